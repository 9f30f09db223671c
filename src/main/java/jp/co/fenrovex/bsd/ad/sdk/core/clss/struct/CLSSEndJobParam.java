package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of EndJob: ends the job after its data was sent.
 */
public class CLSSEndJobParam extends CLSSJobParam {
}
