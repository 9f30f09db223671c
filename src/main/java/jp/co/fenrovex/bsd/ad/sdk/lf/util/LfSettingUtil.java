package jp.co.fenrovex.bsd.ad.sdk.lf.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * This is a utility class which has basic function of setting.
 */
public class LfSettingUtil {

    /**
     * These IDs are prepended to the size IDs for kind 0. Their positions must match the scale
     * strings that getPrintSettingsStrings prepends.
     */
    public static final int ROLL_FIT_EXPAND = 61438;
    public static final int ACTUAL_SIZE = 61439;
    
    /**
     * One leading entry is added on the roll path and two on the other path.
     */
    public static final int IMAGE_PRINT_CASE_ADD = 1; 
    
    public static final int OTHER_CASE_ADD = 2;
    
    private static final String TYPE_ARRAY = "array";

    
    /**
     * Get string array of print settings value.
     *
     * @param ctx The Context.
     * @param kind The kind of setting.
     * @param isRoll Whether it is roll paper printer.
     * @param isImageParent Whether the margin list is used for the border setting.
     * @return Print settings value.
     */
    public static String[] getPrintSettingsStrings(Context ctx, int kind, boolean isRoll, boolean isImageParent) {
        String[] ret = null;
        String[] nameArray = null;
        int addCount = OTHER_CASE_ADD;
        switch (kind) {
            case 3:
                ret = getStringList(ctx, "list_pcolormode");
                break;
            case 9:
                ret = getStringList(ctx, "list_ppaper");
                break;
            case 0:
                // Roll gives [scale0, sizes...]; otherwise [scale0, scale1, sizes...]. With three
                // sizes that is four or five entries, index-aligned with getPrintSettings2clssid.
                // The non-roll path needs list_pscale to hold at least two entries.
                nameArray = getStringList(ctx, "list_psize");

                int sizeArrayCount = nameArray.length;

                String[] scaleArray = getStringList(ctx, "list_pscale");
                if (isRoll) {
                    String[] tmp = new String[sizeArrayCount + 1];
                    tmp[0] = scaleArray[0];
                    System.arraycopy(nameArray, 0, tmp, IMAGE_PRINT_CASE_ADD, sizeArrayCount);
                    ret = tmp;
                } else {
                    String[] tmp = new String[sizeArrayCount + addCount];
                    tmp[0] = scaleArray[0];
                    tmp[1] = scaleArray[1];
                    System.arraycopy(nameArray, 0, tmp, addCount, sizeArrayCount);
                    ret = tmp;
                }
                break;
            case 2:
                // The ID list for kind 2 is always list_pborder_clssid, so margin strings are
                // matched to those IDs by position.
                if (isImageParent) {
                    ret = getStringList(ctx, "list_pmargin");
                } else {
                    ret = getStringList(ctx, "list_pborder");
                }
                break;
            // Unlisted kinds return null, which the convert methods turn into an Exception.
            default:
                break;
        }
        
        return ret;
    }

    public static String[] getPrintSettingsStrings(Context ctx, int kind, boolean isRoll) {
        return getPrintSettingsStrings(ctx, kind, isRoll, false);
    }
    
    /**
     * Convert printsettings into clssid array.
     * 
     * @param ctx
     *            The context
     * @param kind
     *            Kind of CLSS setting value
     * @param isRoll
     *            Support roll or not
     * @return value of clss value
     */
    public static int[] getPrintSettings2clssid(Context ctx, int kind, boolean isRoll) {
        int[] returnIds = null;
        final int valueKind = kind;
        int defaultArrayCount = 0;
        switch (valueKind) {
        case 3:
            // Kind 3 strings come from list_pcolormode and are paired with these IDs by index.
            returnIds = getIntList(ctx, "list_pmono_clssid");
            break;
        case 9:
            returnIds = getIntList(ctx, "list_ppaper_clssid");
            break;
        case 0:
            int[] psizeArray = getIntList(ctx, "list_psize_clssid");

            int sizeArrayCount = psizeArray.length;

            if (isRoll) {
                defaultArrayCount = IMAGE_PRINT_CASE_ADD;
                int[] tmp = new int[sizeArrayCount + defaultArrayCount];
                // For example, four sizes give {ROLL_FIT_EXPAND, s0..s3} on roll and
                // {ROLL_FIT_EXPAND, ACTUAL_SIZE, s0..s3} otherwise.
                tmp[0] = ROLL_FIT_EXPAND;
                System.arraycopy(psizeArray, 0, tmp, 1, sizeArrayCount);

                returnIds = tmp;
            } else {
                defaultArrayCount = OTHER_CASE_ADD;
                int[] tmp = new int[sizeArrayCount + defaultArrayCount];
                tmp[0] = ROLL_FIT_EXPAND;
                tmp[1] = ACTUAL_SIZE;
                System.arraycopy(psizeArray, 0, tmp, 2, sizeArrayCount);

                returnIds = tmp;
            }
            break;
        case 2:
            returnIds = getIntList(ctx, "list_pborder_clssid");
            break;
        default:
            break;
        }
        return returnIds;
    }

    /**
     * Convert UI string into CLSS id.
     * 
     * @param ctx
     *            The context
     * @param kind
     *            Kind of CLSS setting value
     * @param uiString
     *            UI string
     * @param isRoll
     *            Support roll or not
     * @throws Exception
     * @return value of clss value
     */
    public static int convertUistring2Clssid(Context ctx, int kind, String uiString, boolean isRoll, boolean isImageParent)
            throws Exception {
        // Returns 0 when no string matches or every matching entry has ID 0. For duplicate
        // strings, the first non-zero ID wins.
        int retClssid = 0;
        
        final String[] values = getPrintSettingsStrings(ctx, kind, isRoll, isImageParent);
        if (values != null) {
            if (uiString == null) {
                throw new Exception();
            }
            
            List<String> valueList = Arrays.asList(values);
            final int[] clssids = getPrintSettings2clssid(ctx, kind, isRoll);
            if (clssids != null) {
                // The loop is bounded by the string count, so the ID array must be at least as
                // long.
                for(int i = 0; i < valueList.size(); i++) {
                    if(uiString.equals(valueList.get(i))) {
                        if(clssids[i] != 0) {
                            retClssid = clssids[i];
                            break;
                        }
                    }
                }
            } else {
                throw new Exception();
            }
        } else {
            throw new Exception();
        }
        
        return retClssid;
    }

    public static int convertUistring2Clssid(Context ctx, int kind, String uiString, boolean isRoll)
        throws Exception {
        return convertUistring2Clssid(ctx, kind, uiString, isRoll, false);
    }
    
    /**
     * Convert CLSS id into UI string.
     * 
     * @param ctx
     *            The context
     * @param kind
     *            Kind of CLSS setting value
     * @param clssid
     *            CLSS id
     * @param isRoll
     *            Support roll or not
     * @throws Exception
     * @return UI string, or null if the id is not found
     */
    public static String convertClssid2Uistring(Context ctx, int kind, int clssid, boolean isRoll, boolean isImageParent)
            throws Exception {
        String retUistring = null;
        
        
        final String[] values = getPrintSettingsStrings(ctx, kind, isRoll, isImageParent);
        if (values != null) {

            int itemPosition = 0;
            List<String> valueList = Arrays.asList(values);
            final int[] clssids = getPrintSettings2clssid(ctx, kind, isRoll);
            if (clssids != null) {
                // The first index holding the ID wins. If none does, itemPosition ends equal to
                // the length and the result stays null.
                for (itemPosition = 0; itemPosition < clssids.length;
                     itemPosition++)
                {
                    if (clssids[itemPosition] == clssid) {
                        break;
                    }
                }
            } else {
                throw new Exception();
            }

            if (itemPosition != clssids.length) {
                // This assumes the string list is at least as long as the ID list.
                retUistring = valueList.get(itemPosition);
            }
           
        } else {
            throw new Exception();
        }

        return retUistring;
    }

    public static String convertClssid2Uistring(Context ctx, int kind, int clssid, boolean isRoll)
        throws Exception {
        return convertClssid2Uistring(ctx, kind, clssid, isRoll, false);
    }
    
    /**
     * Get int array of print settings value.
     * 
     * @param ctx
     *            The Context.
     * @param name
     *            The name of the int array resource
     * @return Print settings list.
     */
    public static int[] getIntList(final Context ctx, final String name) {
        int[] ret = null;
        try {
            final Resources res = ctx.getResources();
            final int id = getSystemID(ctx, TYPE_ARRAY, name);
            // getIdentifier returns 0 for a missing resource. In that case null is returned
            // without reading.
            if (id > 0) {
                ret = res.getIntArray(id);
            }
        } catch (Exception e) {
            Mes.e("");

        }

        return ret;
    }

    /**
     * Get string array of print settings value.
     * 
     * @param ctx
     *            The Context.
     * @param name
     *            The name of the string array resource
     * @return Print settings list.
     */
    public static String[] getStringList(final Context ctx, final String name) {
        String[] ret = null;
        try {
            final Resources res = ctx.getResources();
            final int id = getSystemID(ctx, TYPE_ARRAY, name);
            if (id > 0) {
                ret = res.getStringArray(id);
            }
        } catch (Exception e) {
            Mes.e("");

        }
        // A missing or unreadable array becomes a single empty string, so callers get length 1
        // rather than null.
        if (ret == null) {
            ret = new String[] {
                ""
            };
        }

        return ret;
    }

    /**
     * Returns 0 when the resource is not found or the lookup throws.
     */
    private static int getSystemID(Context ctx, String type, String name) {
        int id = 0;
        try {
            final Resources res = ctx.getResources();
            id = res.getIdentifier(name, type, ctx.getPackageName());
            if (id <= 0) {
                id = res.getIdentifier(name, type, ctx.getPackageName());
                if (id <= 0) {
                    Mes.e("");
                }
            }
        } catch (Exception e) {
            Mes.e("");
        }
        
        return id;
    }
}
