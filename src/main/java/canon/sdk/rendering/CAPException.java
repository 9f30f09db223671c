package canon.sdk.rendering;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An exception class representing the operation result.
 */
public class CAPException extends Exception {

    /**
     * The operation result code.
     */
    public final CAPResultCode code;

    /**
     * The operation result message.
     */
    public final String message;

    /**
     * Exception name (file which throw exception etc,)
     */
    public final String name;

    /**
     * code must match a CAPResultCode. An unknown value makes valueOf throw
     * IllegalArgumentException, so the exception cannot be built. message always comes from the
     * enum and never from name.
     */
    public CAPException(int code, String name) {
        this.code = CAPResultCode.valueOf(code);
        this.name = name;
        this.message = this.code.message;
    }

    /**
     * Both message getters return the enum's fixed text. name is not part of it.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getLocalizedMessage() {
        return this.message;
    }

    /**
     * Gets the JSON representation.
     *
     * @return the JSON representation
     */
    public JSONObject toJSONObject() {
        // The JSON carries only code and message; name is left out.
        JSONObject json = new JSONObject();
        try {
            json.put("code", this.code.code);
            json.put("message", getMessage());
        } catch (JSONException e) {
            // NOP
        }
        return json;
    }

    /**
     * Any exception that is not a CAPException maps to FAILED, which gives
     * {"code":1001,"message":"FAILED"}.
     */
    public static JSONObject toJSONObject(Exception e) {
        CAPException ce;
        if (e instanceof CAPException) {
            ce = (CAPException) e;
        } else {
            ce = new CAPException(CAPResultCode.FAILED.code, "Unknown exception");
        }
        return ce.toJSONObject();
    }

    /**
     * Codes 0 to 2 are general, 1001 to 1008 come from the library side, and 2001 to 2017 are SDK
     * operations. Codes must stay unique because valueOf returns the first match.
     */
    public enum CAPResultCode {

        /**
         * The operation was succeeded.
         */
        SUCCESS(0, "Success"),

        /**
         * An unknown error occured.
         */
        ERROR(1, "Unknown error"),

        /**
         * No item was found.
         */
        NOT_EXIST(2, "Not exist"),

        FAILED(1001, "FAILED"),

        /**
         * failed to open a file
         */
        FILEOPEN(1002, "FILEOPEN"),

        /**
         * no enough memory
         */
        NOMEMORY(1003, "NOMEMORY"),

        /**
         * invalid param at library's side
         */
        INVALIDPARAM(1004, "INVALIDPARAM"),

        /**
         * included in other error code
         */
        SEQUENCE(1005, "SEQUENCE"),

        /**
         * various
         */
        VARIOUS(1006, "VARIOUS"),

        /**
         * it was cancelled
         */
        CANCEL(1007, "CANCEL"),

        /**
         * rendering was cancelled
         */
        RENDERING_CANCEL(1008, "Rendering cancelled."),

        /**
         * An error occurred in initializing.
         */
        INIT_ERROR(2001, "Init error"),

        /**
         * An argument was wrong or invalid.
         */
        ARGUMENT_ERROR(2002, "Argument error"),

        /**
         * An error occurred in getting values.
         */
        GET_VALUES_ERROR(2003, "Getting values error"),

        /**
         * Someting goes wrong with the communication with the printer.
         */
        COMMUNICATION_ERROR(2004, "Communication error"),

        /**
         * PrinterStatus is busy.
         */
        PRINTER_BUSY(2005, "printer busy error"),

        /**
         * An error occurred in setting values.
         */
        SETTING_VALUES_ERROR(2006, "Setting values error"),

        /**
         * A value set is incorrect.
         */
        INVALID_VALUE(2007, "Invalid value error"),

        START_PRINT_ERROR(2008, "Start print error"),

        STOP_PRINT_ERROR(2009, "Stop print error"),

        CREATE_PREVIEW_IMAGE_ERROR(2010, "Create preview image error"),
        FILE_OPEN_ERROR(2011, "Open file error"),
        MEMORY_ERROR(2012, "Memory error"),
        STOP_DISCOVERY_ERROR(2013, "Stop discovery error"),
        ADD_PRINTER_ERROR(2014, "Add printer error"),
        REMOVE_PRINTER_ERROR(2015, "Remove printer error"),
        CREATE_JOB_ERROR(2016,"Create job error"),
        DESTROY_JOB_ERROR(2017 , "Destroy job error");

        public final int code;

        public final String message;

        private CAPResultCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public static CAPResultCode valueOf(int code) {
            for (CAPResultCode r : values()) {
                if (r.code == code) {
                    return r;
                }
            }
            // An unlisted code is an error here, not a fallback to ERROR.
            throw new IllegalArgumentException("Unknown result code: " + code);
        }
    }

}
