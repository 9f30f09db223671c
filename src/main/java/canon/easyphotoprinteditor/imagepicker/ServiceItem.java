package canon.easyphotoprinteditor.imagepicker;

/**
 * ServiceItem.
 */
public class ServiceItem {
    /** ServiceName. */
    public String name;
    /**  icon URL . */
    public String icon;
    /** Service ID. */
    public String sid;
    /** this.image for local icon. */
    public int image;

    /**
     * Constructor.
     *
     * @param pImage image param
     * @param pIcon icon param
     * @param pName name param
     * @param pSid sid param
     */
    public ServiceItem(final int pImage, final String pIcon, final String pName, final String pSid) {
        image = pImage;
        icon = pIcon;
        name = pName;
        sid = pSid;
    }
    @Override
    public String toString() {
        // Returns the display name, which is the adapter's default text.
        return name;
    }
}
