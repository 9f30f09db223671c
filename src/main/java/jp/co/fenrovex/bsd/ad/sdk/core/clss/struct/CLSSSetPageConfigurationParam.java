package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of SetPageConfiguration, sent before a page: whether a next page follows and the
 * disc print preparation step. Fields follow the rules of CLSSJobParam.
 */
public class CLSSSetPageConfigurationParam {

    String jobID;
    int nextPage = 0xFFFF;
    int preparation = 0xFFFF;

    public void setjobID(String jobID) {
        this.jobID = jobID;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public void setPreraration(int preparation) {
        this.preparation = preparation;
    }
}
