package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;

/**
 * Makes the text of every command sent to a printer.
 * <p>
 * Commands and replies share one plain XML form: a single {@code cmd} element holding one
 * element per value, with no declaration and nothing between elements, so the text ends with
 * {@code </cmd>} (USB reads until it sees that). Text is UTF-8 with {@code & < > "} escaped.
 * <ul>
 * <li>{@code operationID} names the command, and its reply carries operationID + 1: GetCapability
 * 1, GetConfiguration 3, SetConfiguration 5, StartJob 7, EndJob 9, CancelJob 11, GetStatus 13,
 * SendData 15, SetConfigurationWithoutStartJob 17, vendor command 21, SetJobConfiguration 23.
 * While a job runs the printer may also send status replies (14) unasked.</li>
 * <li>A vendor command also has {@code ijoperationID}, answered with ijoperationID + 1: ModeShift
 * 1, PowerOff 3, SetPageConfiguration 5, ResumeError 7, RunConnectivityCheck 9.</li>
 * <li>Every other element is a parameter named as its field in the parameter class
 * ({@code serviceType}, {@code jobID}, {@code hostEnvID}, ...). A settings object becomes an
 * element named as its field ({@code printSettings}, {@code deviceSettings}) holding its own
 * fields. A parameter left at its unset value (0xFFFF, 0x7FFFFFFF, 0xFFFFFFFF or null) is left
 * out.</li>
 * <li>A reply names its values the same way (see CLSSResponseCommon): {@code operationID},
 * {@code serviceType}, {@code response} (1 OK, 2 NG), {@code responseDetail}, {@code jobID}
 * (eight digits; a StartJob reply carries the ID it assigns), and for vendor replies
 * {@code ijoperationID} and {@code ijresponse} (1 OK, 2 NG). Capability, configuration and
 * status replies add their own elements to the same cmd element. Every reply must be in this
 * form, also the one that follows raw BJL data: callers fail on any other text.</li>
 * <li>The print data follows a SendData command directly, as raw bytes.</li>
 * </ul>
 * For example StartJob, and its reply:
 * <pre>
 * &lt;cmd&gt;&lt;operationID&gt;7&lt;/operationID&gt;&lt;serviceType&gt;0&lt;/serviceType&gt;&lt;jobID&gt;00000002&lt;/jobID&gt;&lt;hostEnvID&gt;0&lt;/hostEnvID&gt;&lt;bidi&gt;1&lt;/bidi&gt;&lt;keyMisdetection&gt;0&lt;/keyMisdetection&gt;&lt;forcepmdetection&gt;0&lt;/forcepmdetection&gt;&lt;/cmd&gt;
 * &lt;cmd&gt;&lt;operationID&gt;8&lt;/operationID&gt;&lt;serviceType&gt;0&lt;/serviceType&gt;&lt;response&gt;1&lt;/response&gt;&lt;responseDetail&gt;0&lt;/responseDetail&gt;&lt;jobID&gt;00000017&lt;/jobID&gt;&lt;/cmd&gt;
 * </pre>
 */
public class CLSSMakeCommand {

    private static final int OP_GET_CAPABILITY = 1;
    private static final int OP_GET_CONFIGURATION = 3;
    private static final int OP_SET_CONFIGURATION = 5;
    private static final int OP_START_JOB = 7;
    private static final int OP_END_JOB = 9;
    private static final int OP_CANCEL_JOB = 11;
    private static final int OP_GET_STATUS = 13;
    private static final int OP_SEND_DATA = 15;
    private static final int OP_SET_CONFIGURATION_WITHOUT_START_JOB = 17;
    private static final int OP_VENDOR = 21;
    private static final int OP_SET_JOB_CONFIGURATION = 23;

    private static final int IJOP_MODE_SHIFT = 1;
    private static final int IJOP_POWER_OFF = 3;
    private static final int IJOP_SET_PAGE_CONFIGURATION = 5;
    private static final int IJOP_RESUME_ERROR = 7;
    private static final int IJOP_RUN_CONNECTIVITY_CHECK = 9;

    /**
     * @param serviceType 0 print, 1 device, 10 EIS
     */
    public String getGetCapability(int serviceType) throws CLSS_Exception {
        return command(OP_GET_CAPABILITY, 0, service(serviceType));
    }

    /**
     * @param serviceType 0 print, 1 device
     */
    public String getGetConfigration(int serviceType) throws CLSS_Exception {
        return command(OP_GET_CONFIGURATION, 0, service(serviceType));
    }

    public String getGetStatus(CLSSGetStatusParam param) throws CLSS_Exception {
        return command(OP_GET_STATUS, 0, param);
    }

    public String getStartJob(CLSSStartJobParam param) throws CLSS_Exception {
        return command(OP_START_JOB, 0, param);
    }

    public String getEndJob(CLSSEndJobParam param) throws CLSS_Exception {
        return command(OP_END_JOB, 0, param);
    }

    public String getCancelJob(CLSSCancelJobParam param) throws CLSS_Exception {
        return command(OP_CANCEL_JOB, 0, param);
    }

    public String getSendData(CLSSSendDataParam param) throws CLSS_Exception {
        return command(OP_SEND_DATA, 0, param);
    }

    /**
     * Every print and device setting that is set is sent; the printer checks them against what it
     * offers, so neither the print mode (1 CS, 2 LF) nor the capability reply changes the text.
     */
    public String getSetConfiguration(CLSSSetConfigurationParam param, int printMode,
                                      String capabilityXml) throws CLSS_Exception {
        return command(OP_SET_CONFIGURATION, 0, param);
    }

    public String getSetConfigurationWithoutStartJob(CLSSSetConfigurationWithoutStartJobParam param)
            throws CLSS_Exception {
        return command(OP_SET_CONFIGURATION_WITHOUT_START_JOB, 0, param);
    }

    /**
     * As in getSetConfiguration, the capability reply does not change the text.
     */
    public String getSetJobConfiguration(CLSSSetJobConfigurationParam param, String capabilityXml)
            throws CLSS_Exception {
        return command(OP_SET_JOB_CONFIGURATION, 0, param);
    }

    public String getModeShift(CLSSModeShiftParam param) throws CLSS_Exception {
        return command(OP_VENDOR, IJOP_MODE_SHIFT, param);
    }

    public String getPowerOff() throws CLSS_Exception {
        return command(OP_VENDOR, IJOP_POWER_OFF, null);
    }

    public String getSetPageConfiguration(CLSSSetPageConfigurationParam param) throws CLSS_Exception {
        return command(OP_VENDOR, IJOP_SET_PAGE_CONFIGURATION, param);
    }

    public String getResumeError() throws CLSS_Exception {
        return command(OP_VENDOR, IJOP_RESUME_ERROR, null);
    }

    public String getRunConnectivityCheck() throws CLSS_Exception {
        return command(OP_VENDOR, IJOP_RUN_CONNECTIVITY_CHECK, null);
    }

    private static CLSSJobParam service(int serviceType) {
        CLSSJobParam param = new CLSSJobParam();
        param.setServiceType(serviceType);
        return param;
    }

    /**
     * @param ijoperationID 0 for a command that is not a vendor command
     * @param param         parameter object, or null for none
     */
    private static String command(int operationID, int ijoperationID, Object param)
            throws CLSS_Exception {
        StringBuilder xml = new StringBuilder("<cmd>");
        element(xml, "operationID", operationID);
        if (ijoperationID != 0) {
            element(xml, "ijoperationID", ijoperationID);
        }
        if (param != null) {
            fields(xml, param.getClass(), param);
        }
        return xml.append("</cmd>").toString();
    }

    /**
     * Appends the fields of value declared by type and its superclasses, superclass first.
     */
    private static void fields(StringBuilder xml, Class<?> type, Object value)
            throws CLSS_Exception {
        if (type == Object.class) {
            return;
        }
        fields(xml, type.getSuperclass(), value);
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Object fieldValue;
            try {
                field.setAccessible(true);
                fieldValue = field.get(value);
            } catch (Exception e) {
                throw new CLSS_Exception(e.toString());
            }
            if (fieldValue == null || fieldValue.equals(0xFFFF) || fieldValue.equals(0x7FFFFFFF)
                    || fieldValue.equals(0xFFFFFFFFL)) {
                continue;
            }
            if (fieldValue instanceof Number || fieldValue instanceof String
                    || fieldValue instanceof Boolean) {
                element(xml, field.getName(), fieldValue);
            } else {
                xml.append('<').append(field.getName()).append('>');
                fields(xml, fieldValue.getClass(), fieldValue);
                xml.append("</").append(field.getName()).append('>');
            }
        }
    }

    private static void element(StringBuilder xml, String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}
