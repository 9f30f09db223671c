package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of ModeShift: switches the printer into the mode that the following data needs.
 */
public class CLSSModeShiftParam extends CLSSJobParam {

    String ijMode;

    public void setIjMode(String ijMode) {
        this.ijMode = ijMode;
    }
}
