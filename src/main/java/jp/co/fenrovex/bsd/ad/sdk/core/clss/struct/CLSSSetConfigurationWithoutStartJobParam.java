package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of SetConfigurationWithoutStartJob, which changes printer settings outside a job. No
 * caller sets any yet, so the command carries only its operation.
 */
public class CLSSSetConfigurationWithoutStartJobParam {
}
