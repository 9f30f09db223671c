/*
 * Logging entry points whose bodies are empty, so every call to them does nothing.
 */
package canon.sdk.rendering;

public class SDKCustomLog {

    public static void d(String tag, String message){
    }

    public static void e(String tag, String message){
    }

    public static void printStackTrace(Exception e) {
    }

    public static void printStackTrace(Error e) {
    }
}
