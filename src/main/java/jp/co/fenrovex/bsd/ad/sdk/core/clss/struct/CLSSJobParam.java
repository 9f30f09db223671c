package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Service type and job ID, the parameters every job command carries. As in CLSSSendDataParam the
 * fields are package-private: CLSSMakeCommand reads them by name, and a field still holding its
 * unset value (0xFFFF, null) is left out of the command.
 */
public class CLSSJobParam {

    int serviceType = 0xFFFF;
    String jobID;

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Job IDs are eight-digit decimal strings such as "00000002"; null leaves the ID out.
     */
    public void setJobID(String jobID) {
        this.jobID = jobID;
    }
}
