package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

import java.io.InputStream;
import java.util.HashMap;

/**
 * APOHttpResponseは受信データを保持するクラスです.
 */
public class APOHttpResponse {

    /** HTTPステータスコード. */
    private int httpStatusCode = 0;
    /** HTTPヘッダ情報. */
    private HashMap<String, String> httpHeaders = null;
    /** レスポンスボディ. */
    private String responseBody;
    /** ステータス行. */
    private String statusLine;
    /** HTTPバージョン. */
    private String httpVersion;
    /** HTTPステータスメッセージ. */
    private String httpStatusMessage;
    /** Content-Encoding. */
    private String contentEncoding;
    /** Content-Length. */
    private int contentLength;
    /** Content-Type. */
    private String contentType;
    /** レスポンス本文Stream. */
    private InputStream responseBodyStream;

    /**
     * コンストラクタ.
     */
    APOHttpResponse() {
        // The constructor is package-private, so only classes in this package create responses.
        this.httpHeaders = new HashMap<String, String>();
    }

    /**
     * HTTPステータスコードを設定します.
     * 
     * @param statusCode ステータスコード
     */
    void setHttpStatusCode(int statusCode) {
        this.httpStatusCode = statusCode;
    }

    /**
     * HTTPステータスコードを取得します.
     * 
     * @return HTTPステータスコード
     */
    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    /**
     * HTTPヘッダを追加します.
     * 
     * @param key キー
     * @param value 値
     */
    void addHttpHeader(String key, String value) {
        this.httpHeaders.put(key, value);
    }

    /**
     * HTTPヘッダを取得します.
     * 
     * @return HTTPヘッダ情報
     */
    public HashMap<String, String> getHttpHeader() {
        // This returns the live map, not a copy. Keys keep the server's spelling, and lookups are
        // case-sensitive.
        return this.httpHeaders;
    }

    /**
     * この通信で取得したレスポンスボディを設定します.
     * 
     * @param responseBody レスポンスボディ
     */
    void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * レスポンスボディを取得します.
     * 
     * @return レスポンスボディ
     */
    public String getResponseBody() {
        return this.responseBody;
    }

    /**
     * この通信で取得したレスポンスボディのストリームを設定します.
     * 
     * @param inputStream レスポンスボディストリーム
     */
    void setResponseBodyStream(InputStream inputStream) {
        // The stream belongs to the connection. cleanUpConnection disconnects it, so read it fully
        // before calling that. The caller must close it.
        this.responseBodyStream = inputStream;
    }

    /**
     * レスポンスボディのストリームを取得します.
     * 
     * @return レスポンスボディストリーム
     */
    public InputStream getResponseBodyStream() {
        return this.responseBodyStream;
    }

    /**
     * ステータス行を設定します.
     * 
     * @param statusLine ステータス行
     */
    void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    /**
     * ステータス行を取得します.
     * 
     * @return ステータス行
     */
    public String getStatusLine() {
        return this.statusLine;
    }

    /**
     * HTTPバージョンを設定します.
     * 
     * @param httpVersion HTTPバージョン
     */
    void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    /**
     * HTTPバージョンを取得します.
     * 
     * @return HTTPバージョン
     */
    public String getHttpVersion() {
        return this.httpVersion;
    }

    /**
     * HTTPステータスメッセージを設定します.
     * 
     * @param httpStatusMessage HTTPステータスメッセージ
     */
    void setHttpStatusMessage(String httpStatusMessage) {
        this.httpStatusMessage = httpStatusMessage;
    }

    /**
     * HTTPステータスメッセージを取得します.
     * 
     * @return HTTPステータスメッセージ
     */
    public String getHttpStatusMessage() {
        return this.httpStatusMessage;
    }

    /**
     * コンテンツエンコーディングを設定します.
     * 
     * @param contentEncoding コンテンツエンコーディング
     */
    void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * コンテンツエンコーディングを取得します.
     * 
     * @return コンテンツエンコーディング
     */
    public String getContentEncoding() {
        return this.contentEncoding;
    }

    /**
     * コンテンツ長を設定します.
     * 
     * @param contentLength コンテンツ長
     */
    void setContentLength(int contentLength) {
        // A value of -1 means the length was not known.
        this.contentLength = contentLength;
    }

    /**
     * コンテンツ長を取得します.
     * 
     * @return コンテンツ長
     */
    public int getContentLength() {
        return this.contentLength;
    }

    /**
     * コンテンツタイプを設定します.
     * 
     * @param contentType コンテンツタイプ
     */
    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * コンテンツタイプを取得します.
     * 
     * @return コンテンツタイプ
     */
    public String getContentType() {
        return this.contentType;
    }
}
