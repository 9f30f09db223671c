/*
 * Adds a job-name string to the base print properties; the constructor only passes the file list
 * to the base class, and the name stays null until setJobName is called.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

public class LfPrintProperties extends PrintProperties
{
    private String mJobName;

    /**
     * Constructor
     * 
     * Accept a list of PrintFile object as the argument.
     * 
     */
    public LfPrintProperties(List<PrintFile> files)
    {
        super(files);
    }

    public String getJobName()
    {
        return mJobName;
    }

    public void setJobName(String job_name)
    {
        mJobName = job_name;
    }
}
