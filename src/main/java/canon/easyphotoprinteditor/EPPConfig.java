/*
 * Holds the URL of the version-management JSON in a static field.
 */
package canon.easyphotoprinteditor;

/**
 * configuration data.
 */
public class EPPConfig {

    public static String versionManagementInfoUrl =
            "http://127.0.0.1:18080/config/version-management.json";
}
