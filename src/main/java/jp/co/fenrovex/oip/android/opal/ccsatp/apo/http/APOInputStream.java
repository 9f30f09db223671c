/*
 * Presents a request body as an InputStream whose total length is known before reading, which
 * writeRequestBody needs for Content-Length and upload progress. Each constructor reads its input
 * fully into memory, gzipped or not, and stores the bytes as a ByteArrayInputStream in
 * mInputStreamList. The overridden reads, skip, available and mark/reset treat that list as one
 * stream joined in order, with mPosition naming the current element and moving forward when an
 * element is exhausted. getContentLength returns the byte count fixed at construction, not the
 * number of bytes still unread.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * APOInputStreamはInputStreamを拡張して、入力ストリームに対するGZIP実行とデータ長取得が
 * できるようにする為のクラスです.
 */
public class APOInputStream extends InputStream {
    /** InputStreamリスト. */
    ArrayList<InputStream> mInputStreamList;
    /** InputStreamリスト位置. */
    private int mPosition = 0;
    /** InputStreamマーク位置. */
    private int mMarkPosition = 0;
    /** 総データ数. */
    private long mTotalBytes = -1;

    /**
     * InputStreamをGZIP実行して入力ストリームに設定するコンストラクタです（GZIP実行版）.
     *
     * @param inputStream InputStream
     * @throws IOException the input could not be read
     */
    public APOInputStream(InputStream inputStream) throws IOException {
        super();

        mInputStreamList = new ArrayList<InputStream>();

        // mTotalBytes is the compressed size. A read error goes to the caller, so no empty body is
        // sent in place of the data.
        byte[] gzipped = gzip(inputStream);
        // The length is that of the gzipped bytes, so Content-Length matches what is actually
        // sent.
        mTotalBytes = gzipped.length;
        mInputStreamList.add(new ByteArrayInputStream(gzipped));
    }

    /**
     * 文字列を入力ストリームに設定するコンストラクタです（テキスト対応）.
     *
     * @param text 文字列
     * @param enableGzip true=GZIPあり / false=GZIPなし
     */
    public APOInputStream(String text, boolean enableGzip) {
        super();

        mInputStreamList = new ArrayList<InputStream>();
        // Set to 0 before the try, so if gzip throws the list stays empty, reads return -1 at once
        // and the length reported is 0.
        mTotalBytes = 0;

        try {
            if (enableGzip) {
                byte[] gzipped = gzip(new ByteArrayInputStream(text.getBytes()));
                mTotalBytes = gzipped.length;
                mInputStreamList.add(new ByteArrayInputStream(gzipped));
            } else {
                // getBytes uses the platform default charset; ASCII text such as abc yields 3
                // bytes, so mTotalBytes becomes 3.
                byte[] byteData = text.getBytes();
                mTotalBytes = byteData.length;
                mInputStreamList.add(new ByteArrayInputStream(byteData));
            }
        } catch (IOException e) {
            // NOP
        }
    }

    /**
     * Reads the stream to its end, without closing it (the caller closes it), and returns its
     * bytes gzipped.
     */
    private static byte[] gzip(InputStream inputStream) throws IOException {
        int readSize = 0;
        // Reads in 16 KB chunks until read returns -1; a return of 0 simply loops again.
        byte[] stackBuffer = new byte[16 * 1024];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

        do {
            readSize = inputStream.read(stackBuffer);

            if (readSize > 0) {
                gzipOutputStream.write(stackBuffer, 0, readSize);
            }

        } while (readSize >= 0);

        gzipOutputStream.flush();
        // close writes the gzip trailer, so it must come before toByteArray, or the bytes would
        // lack their ending.
        gzipOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * ＜Override funcitons＞.
     * 以降に、InputStream機能をオーバーライドします。
     */

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read()
            throws IOException {

        int readResult = -1;

        while (true) {
            // Past the last element, -1 is returned as end of stream.
            if (mPosition >= mInputStreamList.size()) {
                break;
            }

            readResult = mInputStreamList.get(mPosition).read();

            if (readResult >= 0) {
                break;
            } else {
                // An exhausted element is passed over and the next one is tried within the same
                // call.
                mPosition++;
            }
        }

        return readResult;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public int available()
            throws IOException {

        int available = 0;

        while (true) {
            if (mPosition >= mInputStreamList.size()) {
                available = 0;
                break;
            }

            available = mInputStreamList.get(mPosition).available();

            // Elements that report 0 are passed over by moving mPosition, so available can also
            // move the read position past empty elements.
            if (available > 0) {
                break;
            } else {
                mPosition++;
            }
        }

        return available;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public void close()
            throws IOException {

        for (int ii = 0; ii < mInputStreamList.size(); ii++) {
            mInputStreamList.get(ii).close();
        }

    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(int readLimit) {
        mMarkPosition = mPosition;
        // Only the current element's position is marked; mPosition must index an element, since
        // past the end the list lookup throws IndexOutOfBoundsException.
        mInputStreamList.get(mMarkPosition).mark(readLimit);
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {

        boolean isSupported = true;

        for (int ii = 0; ii < mInputStreamList.size(); ii++) {
            // True only when every element supports marks; ByteArrayInputStream does, so both
            // constructors yield true.
            if (!mInputStreamList.get(ii).markSupported()) {
                isSupported = false;
                break;
            }
        }

        return isSupported;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] bufferData, int offset, int requestLength)
            throws IOException {

        int totalReadCount = 0;
        int readCount = -1;
        int readSize = requestLength;
        int readOffset = offset;

        // A zero-length request returns 0 at once, as InputStream requires, even at end of stream.
        if (requestLength == 0) {
            return 0;
        }

        while (true) {
            if (mPosition >= mInputStreamList.size()) {
                break;
            }

            // Fills the buffer across elements: asking for 10 bytes when the current element has 4
            // left takes those 4; the next read returns -1, which moves to the next element, and
            // that element supplies the other 6, giving 10.
            readCount = mInputStreamList.get(mPosition).read(bufferData, readOffset, readSize);

            if (readCount > 0) {
                readSize -= readCount;
                readOffset += readCount;
                totalReadCount += readCount;
                if (readSize == 0) {
                    break;
                }
            } else {
                mPosition++;
            }
        }

        // -1 is returned only when nothing was read; data read before the end comes back as a
        // positive count, and the following call then returns -1.
        if ((readCount < 0) && (totalReadCount == 0)) {
            totalReadCount = -1;
        }

        return totalReadCount;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] bufferData)
            throws IOException {

        return read(bufferData, 0, bufferData.length);

    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset()
            throws IOException {

        mPosition = mMarkPosition;
        // Returns to the marked element and resets it to its own mark.
        mInputStreamList.get(mPosition).reset();

    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long byteCount)
            throws IOException {

        long totalSkip = 0;
        long skip = 0;
        long requestSkipSize = byteCount;

        while (true) {
            if (mPosition >= mInputStreamList.size()) {
                break;
            }

            // A short skip moves on to the next element for the rest: skipping 10 with 4 left in
            // the current element skips 4, then 6 from the next.
            skip = mInputStreamList.get(mPosition).skip(requestSkipSize);

            totalSkip += skip;
            requestSkipSize -= skip;

            if (requestSkipSize == 0) {
                break;
            } else {
                mPosition++;
            }
        }

        return totalSkip;
    }

    /*
     * (non-Javadoc)
     * ＜Override funcitons＞.
     * 以上に、InputStream機能をオーバーライドします。
     */

    /**
     * 総データ数を取得します.
     *
     * @return 総データ数
     */
    public long getContentLength() {
        // Fixed at construction; reading does not lower it.
        return mTotalBytes;
    }
}
