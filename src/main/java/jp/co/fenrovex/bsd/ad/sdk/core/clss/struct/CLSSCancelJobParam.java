package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of CancelJob: cancels the job.
 */
public class CLSSCancelJobParam extends CLSSJobParam {
}
