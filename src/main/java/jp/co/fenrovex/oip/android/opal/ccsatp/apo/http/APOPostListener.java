package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

/**
 * アップロード状態通知リスナー.
 */
public interface APOPostListener {
    /**
     * HTTP通信送信データのアップロード状態を通知します.
     * 
     * @param code リスナをAPOHTTPLibraryに登録したときにリスナに渡したコード
     * @param writeSize 送信済みデータのサイズ
     * @param totalSize 送信データの総サイズ
     */
    public void notifyUploadProgress(int code, long writeSize, long totalSize);
}
