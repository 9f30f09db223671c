package jp.co.fenrovex.oip.android.opal.ccsatp.token;

import jp.co.fenrovex.oip.android.opal.ccsatp.ATPResult;
import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;

/**
 * アクセストークン処理結果格納クラス。
 *
 */
public class ATPResultAccessToken extends ATPResult {
    /** アクセストークン */
    private String _accessToken;
    /** トークンタイプ */
    private String _tokenType;
    /** 有効期限 */
    private int _expiresIn;
    /** スコープ */
    private String _scope;

    /**
     * コンストラクタ。
     *
     * @param statusCode ステータスコード
     * @param errorCode エラーコード
     * @param errorDescription エラーの説明
     * @param accessToken アクセストークン
     * @param tokenType トークンタイプ
     * @param expiresIn 有効期限
     * @param scope スコープ
     */
    public ATPResultAccessToken(
            final int statusCode, final int errorCode,
            final String errorDescription,
            final String accessToken, final String tokenType,
            final int expiresIn, final String scope) {
        super(statusCode, errorCode, errorDescription);
        this._accessToken = accessToken;
        this._tokenType = tokenType;
        this._expiresIn = expiresIn;
        this._scope = scope;
    }

    /**
     * コンストラクタ。
     *
     * @param atpException ATPException
     */
    public ATPResultAccessToken(final ATPException atpException) {
        super(atpException);
        this._accessToken = "";
        this._tokenType = "";
        this._expiresIn = 0;
        this._scope = "";
    }

    /**
     * アクセストークンを返却します。
     *
     * @return アクセストークン
     */
    public String getAccessToken() {
        return _accessToken;
    }

    /**
     * トークンタイプを返却します。
     *
     * @return トークンタイプ
     */
    public String getTokenType() {
        return _tokenType;
    }

    /**
     * 有効期限を返却します。
     *
     * @return 有効期限
     */
    public int getExpiresIn() {
        return _expiresIn;
    }

    /**
     * スコープを返却します。
     *
     * @return スコープ
     */
    public String getScope() {
        return _scope;
    }
}
