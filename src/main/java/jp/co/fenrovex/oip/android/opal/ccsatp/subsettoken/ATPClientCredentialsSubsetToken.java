package jp.co.fenrovex.oip.android.opal.ccsatp.subsettoken;

/**
 *  <p>JWT（サブクライアントクレデンシャルサブセットトークン） が含まれるJson</p>
 */
public class ATPClientCredentialsSubsetToken {
}
