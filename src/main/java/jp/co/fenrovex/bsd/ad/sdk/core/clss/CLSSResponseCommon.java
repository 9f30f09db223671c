package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The part every printer reply shares, read from the XML form described in CLSSMakeCommand. A
 * value whose element is absent reads as 0xFFFF, and jobID as null.
 */
public class CLSSResponseCommon {

    /** Operation of the reply: the command's operation + 1, e.g. 8 for StartJob. */
    public int operationID;
    public int serviceType;
    /** 1 OK, 2 NG. */
    public int response;
    public int responseDetail;
    /** Vendor replies (operation 22): the command's ijoperationID + 1. */
    public int ijoperationID;
    /** Vendor replies: 1 OK, 2 NG. */
    public int ijresponse;
    /** Eight-digit job ID, e.g. "00000017". */
    public String jobID;

    /**
     * @throws CLSS_Exception when the reply is null, is not one well-formed cmd element, or holds
     *                        a value that is not a number where one is expected
     */
    public CLSSResponseCommon(String xml) throws CLSS_Exception {
        Element cmd = parse(xml);
        operationID = readInt(cmd, "operationID");
        serviceType = readInt(cmd, "serviceType");
        response = readInt(cmd, "response");
        responseDetail = readInt(cmd, "responseDetail");
        ijoperationID = readInt(cmd, "ijoperationID");
        ijresponse = readInt(cmd, "ijresponse");
        jobID = readText(cmd, "jobID");
    }

    static Element parse(String xml) throws CLSS_Exception {
        if (xml == null) {
            throw new CLSS_Exception("no reply");
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new CLSS_Exception(e.toString());
        }
        if (!"cmd".equals(root.getTagName())) {
            throw new CLSS_Exception("not a reply: " + root.getTagName());
        }
        return root;
    }

    /**
     * The first element of that name anywhere below the root, trimmed; null when there is none.
     */
    static String readText(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent().trim();
    }

    static int readInt(Element root, String name) throws CLSS_Exception {
        String text = readText(root, name);
        if (text == null) {
            return 0xFFFF;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CLSS_Exception(name + " is not a number: " + text);
        }
    }
}
