package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Print status, filled by CLSSStatusResponsePrint. status: 1 idle, 2 processing, 3 and 4 error
 * (see statusDetail), 5 suspended, 6 canceling. The per-entry arrays (details, inks, bins) run in
 * step.
 */
public class CLSSStatusPrintInfo {

    public int status;
    public int statusDetail;
    public String support_codeID;
    public String jobID;
    /** Pages printed so far in the job. */
    public int complete_impression;

    public int listNum;
    public String[] itemId;
    public int[] severity;
    public String[] summary;
    public String[] errorCode;

    public String[] inkinfo_model;
    public int[] inkinfo_color;
    public int[] inkinfo_inkstatus;
    public int[] inkinfo_level;
    public int[] inkinfo_order;

    /** -1 when the printer has no battery. */
    public int batteryInfo_level;
    /** Ends at the first 0xFFFF. */
    public int[] batteryInfo_status;

    public int[] bininfo_number;
    public long[] bininfo_current_papersize_width;

    public CLSSStatusPrintInfo() {
        init();
    }

    protected void init() {
        status = 0xFFFF;
        statusDetail = 0xFFFF;
        support_codeID = null;
        jobID = null;
        complete_impression = 0;
        listNum = 0;
        itemId = null;
        severity = null;
        summary = null;
        errorCode = null;
        inkinfo_model = null;
        inkinfo_color = null;
        inkinfo_inkstatus = null;
        inkinfo_level = null;
        inkinfo_order = null;
        batteryInfo_level = -1;
        batteryInfo_status = null;
        bininfo_number = null;
        bininfo_current_papersize_width = null;
    }
}
