/*
 * Reads what the print path needs from a JPEG: the baseline frame header (SOF0) and the EXIF
 * Orientation tag. readFrom opens the content URI, parseHeader walks the marker segments from the
 * start up to the scan marker, and the orientation comes from an ExifInterface supplied by
 * JpegUtil. An IOException, or a header that fails a check, yields null rather than a partial
 * result. Instances are Parcelable so they can travel inside ImageData.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class JpegInfo implements Parcelable {

    public static final int EXIF_ORIENTATION_UNDEFINED = -1;
    public static final int EXIF_ORIENTATION_1_HORIZONTAL = 1;
    public static final int EXIF_ORIENTATION_2_MIRROR_HORIZONTAL = 2;
    public static final int EXIF_ORIENTATION_3_ROTATE_180 = 3;
    public static final int EXIF_ORIENTATION_4_MIRROR_VERTICAL = 4;
    public static final int EXIF_ORIENTATION_5_MIRROR_HORIZONTAL_AND_ROTATE_270_CW = 5;
    public static final int EXIF_ORIENTATION_6_90_CW = 6;
    public static final int EXIF_ORIENTATION_7_MIRROR_HORIZONTAL_AND_ROTATE_90_CW = 7;
    public static final int EXIF_ORIENTATION_8_Rotate_270_CW = 8;

    /**
     * Length in bytes of both a marker and a segment length field.
     */
    private static final int SEGMENT_BYTES_SIZE = 2;

    private BaselineInfo mBaselineInfo;
    /**
     * Stays -1 unless readFrom finds a tag value from 1 to 8.
     */
    private int mExifOrientation = EXIF_ORIENTATION_UNDEFINED;

    private JpegInfo() {}

    private JpegInfo(Parcel source) {
        mBaselineInfo = source.readParcelable(JpegInfo.class.getClassLoader());
        mExifOrientation = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBaselineInfo, 0);
        dest.writeInt(mExifOrientation);
    }

    public static final Parcelable.Creator<JpegInfo> CREATOR = new Parcelable.Creator<JpegInfo>() {
        @Override
        public JpegInfo createFromParcel(Parcel source) {
            return new JpegInfo(source);
        }

        @Override
        public JpegInfo[] newArray(int size) {
            return new JpegInfo[size];
        }
    };

    public BaselineInfo getBaselineInfo() {
        return mBaselineInfo;
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }

    public static JpegInfo readFrom(ContentResolver resolver, Uri jpegUri) {

        ParcelFileDescriptor imageParcelFileDescriptor = null;
        InputStream jpegInputStream = null;

        // The descriptor and the stream built on it are closed in finally whether parsing
        // succeeds, returns null or throws.
        try {
            imageParcelFileDescriptor = resolver.openFileDescriptor(jpegUri, "");
            if (imageParcelFileDescriptor == null) {
                return null;
            }

            FileDescriptor fileDescriptor = imageParcelFileDescriptor.getFileDescriptor();
            jpegInputStream = new FileInputStream(fileDescriptor);

            JpegInfo jpegInfo = parseHeader(jpegInputStream);
            if (jpegInfo == null) {
                return null;
            }

            // Set only after the header parsed, so input rejected by parseHeader never reaches the
            // EXIF lookup.
            jpegInfo.mExifOrientation = getExifOrientation(JpegUtil.getExifInterface(resolver, jpegUri, ""));

            return jpegInfo;

        } catch (IOException ioe) {
            Mes.e(ioe.toString());
            return null;
        } finally {
            if (imageParcelFileDescriptor != null) {
                try {
                    imageParcelFileDescriptor.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
            if (jpegInputStream != null) {
                try {
                    jpegInputStream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * Returns null in three cases: the first two bytes do not match SOI, a declared segment length
     * leaves no data, or a skip comes up short. Running out of bytes throws IOException from read.
     * The baseline stays null if no SOF0 segment comes before SOS, which readyImageProcess treats
     * as not printable.
     */
    private static JpegInfo parseHeader(InputStream jpegInputStream) throws IOException {

        JpegInfo jpegInfo = new JpegInfo();
        MARKER marker;

        byte[] segmentBytes = read(jpegInputStream, SEGMENT_BYTES_SIZE);
        if (!MARKER.SOI.is(segmentBytes)) {
            return null;
        }

        while (true) {

            segmentBytes = read(jpegInputStream, SEGMENT_BYTES_SIZE);
            // SOS ends the walk before its length is read, so the scan data itself is never
            // touched.
            marker = MARKER.parse(segmentBytes);
            if (MARKER.SOS == marker) {
                break;
            }

            segmentBytes = read(jpegInputStream, SEGMENT_BYTES_SIZE);
            // Big-endian 16-bit length that counts its own two bytes: bytes 0 and 17 give 17,
            // leaving 15 bytes of segment data.
            int segmentLength = Util.b2u(segmentBytes[0]) * 256;
            segmentLength += Util.b2u(segmentBytes[1]);
            /* セグメント長を含むのでセグメントデータはセグメント長 -2*/
            segmentLength -= SEGMENT_BYTES_SIZE;

            // A declared length of 2 or less leaves no segment data and aborts parsing.
            if (segmentLength < 1) {
                return null;
            }

            // Unrecognized markers parse to null and are skipped by length, as is SOI; only SOF0
            // is decoded. Because SOS has already broken the loop, the switch never sees it.
            if (marker == null || marker == MARKER.SOI) {

                /* 不明なフィールド・APP1は読み飛ばす */
                if (jpegInputStream.skip(segmentLength) != segmentLength) {
                    return null;
                }

            } else {
                // マーカごとに異なるセグメント長を持つ可能性はないと想定
                switch (marker) {
                    case SOF0:

                        segmentBytes = read(jpegInputStream, segmentLength);
                        jpegInfo.mBaselineInfo = BaselineInfo.parse(segmentBytes);
                        break;
                    default:
                        /* 上記2種以外のマーカーのセグメントは定義されていないので到達しない */
                        throw new RuntimeException();
                }
            }
        }
        return jpegInfo;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; end of stream before
     * bytesSize bytes throws IOException, which readFrom turns into null.
     */
    private static byte[] read(InputStream jpegInputStream, int bytesSize) throws IOException {

        byte[] bytes = new byte[bytesSize];
        int offset = 0;
        do {
            int readDataSize = jpegInputStream.read(bytes, offset, bytesSize - offset);
            if (readDataSize == -1) {
                throw new IOException();
            }
            offset += readDataSize;

            if (offset == bytesSize) {
                return bytes;
            }
        } while (true);
    }

    private static int getExifOrientation(ExifInterface exifInterface) {

        if (exifInterface == null) {
            return EXIF_ORIENTATION_UNDEFINED;
        }

        // A missing tag reads as -1 and, like any value outside 1 to 8, maps to
        // EXIF_ORIENTATION_UNDEFINED.
        int orientationTag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        if (orientationTag < 1 || orientationTag > 8) {
            return EXIF_ORIENTATION_UNDEFINED;
        } else {
            return orientationTag;
        }
    }

    enum MARKER {

        SOI(new byte[]{}),
        SOF0(new byte[]{}),
        SOS(new byte[]{});

        static final int BYTES_SIZE = 2;
        final byte[] bytes;

        MARKER(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Matches the bytes against each constant's bytes by content; no match returns null, which
         * parseHeader treats as a segment to skip.
         */
        static MARKER parse(byte[] bytes) {
            for (MARKER m : values()) {
                if (Arrays.equals(bytes, m.bytes)) {
                    return m;
                }
            }
            return null;
        }

        boolean is(byte[] bytes) {
            return Arrays.equals(bytes, this.bytes);
        }
    }
}
