package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of SetJobConfiguration, sent after StartJob for the job as a whole. Fields follow the
 * rules of CLSSJobParam.
 */
public class CLSSSetJobConfigurationParam {

    String jobID;
    String dateTime;
    int deviceSideGuide = 0xFFFF;
    int mediaDetec = 0xFFFF;
    int mismatchMode = 0xFFFF;
    int jobCopies = 0xFFFF;

    public void setjobID(String jobID) {
        this.jobID = jobID;
    }

    /**
     * Local time as yyyyMMddHHmmss; null leaves it out.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setDeviceSideGuide(int deviceSideGuide) {
        this.deviceSideGuide = deviceSideGuide;
    }

    public void setMediaDetec(int mediaDetec) {
        this.mediaDetec = mediaDetec;
    }

    public void setMismatchMode(int mismatchMode) {
        this.mismatchMode = mismatchMode;
    }

    public void setJobCopies(int jobCopies) {
        this.jobCopies = jobCopies;
    }
}
