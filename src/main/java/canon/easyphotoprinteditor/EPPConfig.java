package canon.easyphotoprinteditor;

/**
 * configuration data.
 */
public class EPPConfig {

    /**
     * Public and non-final, so the URL can be replaced at run time.
     */
    public static String versionManagementInfoUrl =
            "https://config.example/epp-editor/conf/ijs_eppe_conf.json";
}
