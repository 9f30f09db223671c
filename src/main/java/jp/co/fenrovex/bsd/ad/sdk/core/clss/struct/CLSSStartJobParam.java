/*
 * Carries the StartJob fields on top of the service type and job ID inherited from CLSSJobParam.
 * Each setter only stores its value; the fields stay package-private for the command builder, and
 * an int left at 0xFFFF or a String left null counts as unset.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of StartJob. The printer answers with the job ID it assigns; uuid lets a caller
 * that does not read that answer find its job in later status replies.
 */
public class CLSSStartJobParam extends CLSSJobParam {

    /**
     * Every int field starts at 0xFFFF and every String at null, so a caller sets only what it
     * needs; nothing resets them, so a reused object keeps earlier values.
     */
    int hostEnvID = 0xFFFF;
    String bidi;
    int keyMisdetection = 0xFFFF;
    int forcepmdetection = 0xFFFF;
    String uuid;
    int applicationID = 0xFFFF;
    int jobExecutionMode = 0xFFFF;
    int jobExecutionTiming = 0xFFFF;
    int box = 0xFFFF;
    String jkey1;
    String jobName;
    String userName;
    String computerName;

    /**
     * Setters take any value without a check; passing 0xFFFF or null again returns a field to
     * unset.
     */
    public void setHostEnvID(int hostEnvID) {
        this.hostEnvID = hostEnvID;
    }

    public void setBidi(String bidi) {
        this.bidi = bidi;
    }

    public void setKeyMisdetection(int keyMisdetection) {
        this.keyMisdetection = keyMisdetection;
    }

    public void setForcepmdetection(int forcepmdetection) {
        this.forcepmdetection = forcepmdetection;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setApplicationID(int applicationID) {
        this.applicationID = applicationID;
    }

    public void setJobExecutionMode(int jobExecutionMode) {
        this.jobExecutionMode = jobExecutionMode;
    }

    public void setJobExecutionTiming(int jobExecutionTiming) {
        this.jobExecutionTiming = jobExecutionTiming;
    }

    public void setBox(int box) {
        this.box = box;
    }

    public void setJkey1(String jkey1) {
        this.jkey1 = jkey1;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }
}
