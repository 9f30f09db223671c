package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of GetStatus: the status of the printer, or of the job when a job ID is set.
 */
public class CLSSGetStatusParam extends CLSSJobParam {
}
