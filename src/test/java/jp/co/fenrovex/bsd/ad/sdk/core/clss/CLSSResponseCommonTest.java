/*
 * Checks that CLSSResponseCommon reads the same <cmd> form whether it comes from CLSSMakeCommand
 * or from a device reply. Absent integers read 0xFFFF, an absent jobID reads null, and malformed
 * input throws CLSS_Exception. Also checks that a set-configuration command includes only the
 * print settings that were set, and that CLSSConfigurationResponseDevice reads its agreement
 * fields.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;

public class CLSSResponseCommonTest {

    @Test
    public void commandAndReplyShareOneForm() throws Exception {
        CLSSModeShiftParam param = new CLSSModeShiftParam();
        param.setServiceType(2);
        param.setIjMode("1");
        param.setJobID("00000002");
        // The built mode-shift command is parsed back. operationID 21 and ijoperationID 1 come
        // from the builder, while serviceType 2 and jobID come from param.
        CLSSResponseCommon command = new CLSSResponseCommon(new CLSSMakeCommand().getModeShift(param));
        assertEquals(21, command.operationID);
        assertEquals(1, command.ijoperationID);
        assertEquals(2, command.serviceType);
        assertEquals("00000002", command.jobID);

        CLSSResponseCommon reply = new CLSSResponseCommon("<cmd><operationID>22</operationID>"
                + "<serviceType>2</serviceType><response>1</response><responseDetail>0</responseDetail>"
                + "<ijoperationID>2</ijoperationID><ijresponse>1</ijresponse><jobID>00000017</jobID></cmd>");
        assertEquals(22, reply.operationID);
        assertEquals(2, reply.serviceType);
        assertEquals(1, reply.response);
        assertEquals(0, reply.responseDetail);
        assertEquals(2, reply.ijoperationID);
        assertEquals(1, reply.ijresponse);
        assertEquals("00000017", reply.jobID);
    }

    @Test
    public void ngReplyKeepsItsDetailAndAbsentValuesReadUnset() throws Exception {
        CLSSResponseCommon reply = new CLSSResponseCommon(
                "<cmd><operationID>6</operationID><response>2</response><responseDetail>2</responseDetail></cmd>");
        assertEquals(2, reply.response);
        assertEquals(2, reply.responseDetail);
        // ijresponse is missing from this reply, so it reads the unset value 0xFFFF rather than 0.
        assertEquals(0xFFFF, reply.ijresponse);
        assertNull(reply.jobID);
    }

    @Test
    public void malformedRepliesThrow() {
        // Null, empty text, key=value text, an unclosed <cmd>, a root other than <cmd> and a
        // non-numeric operationID must each throw.
        String[] replies = {null, "", "BJLSTART\nControlMode=Common\nBJLEND",
                "<cmd><operationID>8</operationID>", "<status><operationID>14</operationID></status>",
                "<cmd><operationID>eight</operationID></cmd>"};
        for (String reply : replies) {
            try {
                new CLSSResponseCommon(reply);
                // Reached only if the constructor accepted the input; the failure message is that
                // input.
                fail(reply);
            } catch (CLSS_Exception expected) {
                // the callers' failure branch
            }
        }
    }

    @Test
    public void setConfigurationSendsOnlyTheSettingsThatAreSet() throws Exception {
        CLSSSetConfigurationParam param = new CLSSSetConfigurationParam();
        param.setServiceType(0);
        param.setJobID("00000017");
        // Only papersize is set, so the printSettings element is expected to contain papersize and
        // nothing else.
        param.getPrintSettings().papersize = 4;
        String command = new CLSSMakeCommand().getSetConfiguration(param, 1, null);
        assertTrue(command, command.startsWith("<cmd><operationID>5</operationID><serviceType>0</serviceType>"
                + "<jobID>00000017</jobID><printSettings><papersize>4</papersize></printSettings>"));
        assertTrue(command, command.endsWith("</cmd>"));
    }

    @Test
    public void configurationReplyGivesTheDeviceSettings() throws Exception {
        CLSSConfigurationResponseDevice device = new CLSSConfigurationResponseDevice("<cmd><operationID>4</operationID>"
                + "<serviceType>1</serviceType><response>1</response><pli_agreement>1</pli_agreement>"
                + "<purpose_agreement_version>3</purpose_agreement_version></cmd>");
        assertEquals(1, device.pli_agreement);
        assertEquals(3, device.getPurposeAgreementVersion());
        // webservice_agreement is missing from the reply and reads 0xFFFF.
        assertEquals(0xFFFF, device.webservice_agreement);
    }
}
