/*
 * Turns the device's default Locale into a set of code strings (locale, language, REGION, AREA,
 * LANG, CSS_LANG) and two area flags. Static tables map a locale key or a country code to each
 * value, and each lookup falls back to a fixed default on a miss. The locale key is the language
 * code, or "zh-CN"/"zh-TW" for Chinese as chosen by script and country. Until initialize runs, the
 * fields keep their Japanese defaults. getInstance returns the instance held by the application,
 * and the flags come from comparing AREA with comma-separated resource lists.
 */
package canon.easyphotoprinteditor;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class EPPLocale {
    /**
     * These values are defaults until initialize overwrites them from the device locale.
     */
    public String locale = "ja_JP";
    public String language = "jp";
    public String REGION = "asia";
    public String AREA = "JP";
    public String LANG = "JP";
    public String CSS_LANG = "ja";
    /**
     * This matches the fallback getIJLang returns for an unknown key.
     */
    static public final String LANG_DEFAULT = "EN";
    /**
     * Both flags are reset and recomputed on each initialize call.
     */
    public boolean isGANonTargetArea = false;
    public boolean isFirebaseNonTargetArea = false;

    /**
     * Locale.getLanguage can report Indonesian as the legacy "in", so both "in" and "id" are
     * listed. "no" and "nb" both map to "nb_NO".
     */
    private static final Map<String, String> eppLocaleMap = new HashMap<String, String>() {
        {
            put("en", "en_US");
            put("ja", "ja_JP");
            put("fr", "fr_FR");
            put("de", "de_DE");
            put("es", "es_ES");
            put("it", "it_IT");
            put("pt", "pt_BR");
            put("nl", "nl_NL");
            put("da", "da_DK");
            put("no", "nb_NO");
            put("nb", "nb_NO");
            put("sv", "sv_SE");
            put("fi", "fi_FI");
            put("pl", "pl_PL");
            put("cs", "cs_CZ");
            put("ru", "ru_RU");
            put("zh-CN", "zh_CN");
            put("zh-TW", "zh_TW");
            put("ko", "ko_KR");
            put("th", "th_TH");
            put("id", "id_ID");
            put("in", "id_ID");
        }
    };

    /**
     * This table covers more languages than eppLocaleMap. For example, "el" gives LANG "EL" while
     * locale falls back to "en_US".
     */
    private static final Map<String, String> ijLanguageMap = new HashMap<String, String>() {
        {
            put("ja", "JP");
            put("en", "EN");
            put("de", "DE");
            put("fr", "FR");
            put("it", "IT");
            put("es", "ES");
            put("nl", "NL");
            put("pt", "PT");
            put("pl", "PL");
            put("ru", "RU");
            put("da", "DA");
            put("no", "NO");
            put("nb", "NO");
            put("sv", "SV");
            put("fi", "FI");
            put("el", "EL");
            put("cs", "CS");
            put("hu", "HU");
            put("tr", "TR");
            put("hr", "HR");
            put("zh-CN", "SC");
            put("zh-TW", "TC");
            put("ko", "KO");
            put("th", "TH");
            put("id", "ID");
            put("in", "ID");
            put("et", "ET");
            put("lv", "LV");
            put("lt", "LT");
            put("sl", "SL");
            put("uk", "UK");
            put("sk", "SK");
            put("bg", "BG");
            put("ro", "RO");
            put("ar", "AR");
            put("fa", "FA");
        }
    };

    /**
     * This is an identity map used as a membership check: a listed country keeps its code and any
     * other becomes "Others". For example, "AE" gives AREA "Others".
     */
    private static final Map<String, String> ijAreaMap = new HashMap<String, String>() {
        {
            put("AR", "AR");
            put("BR", "BR");
            put("CA", "CA");
            put("CL", "CL");
            put("MX", "MX");
            put("PA", "PA");
            put("US", "US");
            put("AT", "AT");
            put("BE", "BE");
            put("BG", "BG");
            put("HR", "HR");
            put("CZ", "CZ");
            put("DK", "DK");
            put("EE", "EE");
            put("FI", "FI");
            put("FR", "FR");
            put("DE", "DE");
            put("GR", "GR");
            put("HU", "HU");
            put("IE", "IE");
            put("IT", "IT");
            put("LV", "LV");
            put("LT", "LT");
            put("LU", "LU");
            put("NL", "NL");
            put("NO", "NO");
            put("PL", "PL");
            put("PT", "PT");
            put("RO", "RO");
            put("RU", "RU");
            put("SK", "SK");
            put("SI", "SI");
            put("ZA", "ZA");
            put("ES", "ES");
            put("SE", "SE");
            put("CH", "CH");
            put("TR", "TR");
            put("GB", "GB");
            put("CN", "CN");
            put("HK", "HK");
            put("IN", "IN");
            put("ID", "ID");
            put("JP", "JP");
            put("KR", "KR");
            put("MO", "MO");
            put("MY", "MY");
            put("PH", "PH");
            put("SG", "SG");
            put("TW", "TW");
            put("TH", "TH");
            put("VN", "VN");
            put("SY", "SY");
            put("IR", "IR");
            put("KP", "KP");
            put("AU", "AU");
            put("NZ", "NZ");
        }
    };

    /**
     * A country missing here gets REGION "america" from getIJRegion. For example, "AE" gives
     * "america".
     */
    private static final Map<String, String> ijRegionMap = new HashMap<String, String>() {
        {
            put("AR", "america");
            put("BR", "america");
            put("CA", "america");
            put("CL", "america");
            put("MX", "america");
            put("PA", "america");
            put("US", "america");
            put("AT", "europe");
            put("BE", "europe");
            put("BG", "europe");
            put("HR", "europe");
            put("CZ", "europe");
            put("DK", "europe");
            put("EE", "europe");
            put("FI", "europe");
            put("FR", "europe");
            put("DE", "europe");
            put("GR", "europe");
            put("HU", "europe");
            put("IE", "europe");
            put("IT", "europe");
            put("LV", "europe");
            put("LT", "europe");
            put("LU", "europe");
            put("NL", "europe");
            put("NO", "europe");
            put("PL", "europe");
            put("PT", "europe");
            put("RO", "europe");
            put("RU", "europe");
            put("SK", "europe");
            put("SI", "europe");
            put("ZA", "europe");
            put("ES", "europe");
            put("SE", "europe");
            put("CH", "europe");
            put("TR", "europe");
            put("GB", "europe");
            put("CN", "asia");
            put("HK", "asia");
            put("IN", "asia");
            put("ID", "asia");
            put("JP", "asia");
            put("KR", "asia");
            put("MO", "asia");
            put("MY", "asia");
            put("PH", "asia");
            put("SG", "asia");
            put("TW", "asia");
            put("TH", "asia");
            put("VN", "asia");
            put("AU", "oceania");
            put("NZ", "oceania");
        }
    };

    /**
     * Japanese maps to "jp" rather than "ja", which matches the language field's default.
     */
    private static final Map<String, String> templateLanguageMap = new HashMap<String, String>() {
        {
            put("ja", "jp");
            put("en", "en");
            put("de", "de");
            put("fr", "fr");
            put("it", "it");
            put("es", "es");
            put("nl", "nl");
            put("pt", "pt");
            put("pl", "pl");
            put("ru", "ru");
            put("da", "da");
            put("no", "no");
            put("nb", "no");
            put("sv", "sv");
            put("fi", "fi");
            put("el", "el");
            put("cs", "cs");
            put("hu", "hu");
            put("tr", "tr");
            put("zh-CN", "sc");
            put("zh-TW", "tc");
            put("ko", "ko");
            put("th", "th");
            put("id", "id");
            put("in", "id");
            put("et", "et");
            put("lv", "lv");
            put("lt", "lt");
            put("sl", "sl");
            put("uk", "uk");
            put("sk", "sk");
            put("bg", "bg");
            put("ro", "ro");
        }
    };

    /**
     * Chinese keys map to lower-case hyphenated codes, and "no" maps to "nb".
     */
    private static final Map<String, String> ccsLanguageMap = new HashMap<String, String>() {
        {
            put("ja", "ja");
            put("en", "en");
            put("fr", "fr");
            put("de", "de");
            put("es", "es");
            put("it", "it");
            put("zh-CN", "zh-cn");
            put("zh-TW", "zh-tw");
            put("nl", "nl");
            put("pt", "pt");
            put("pl", "pl");
            put("ru", "ru");
            put("ko", "ko");
            put("da", "da");
            put("fi", "fi");
            put("no", "nb");
            put("nb", "nb");
            put("sv", "sv");
            put("cs", "cs");
            put("th", "th");
            put("id", "id");
            put("in", "id");
        }
    };

    /**
     * Each lookup returns a fixed default when the key is absent. HashMap.get(null) returns null,
     * so a null key gets the default too.
     */
    private static String geEppLocale(String key) {
        String r = eppLocaleMap.get(key);
        return (r != null) ? r : "en_US";
    }

    private static String getIJLang(String key) {
        String r = ijLanguageMap.get(key);
        return (r != null) ? r : "EN";
    }

    private static String getIJRegion(String key) {
        String r = ijRegionMap.get(key);
        return (r != null) ? r : "america";
    }

    private static String getIJArea(String key) {
        String r = ijAreaMap.get(key);
        // The "Others" default is not a code in the table, so unknown countries stay distinct from
        // any listed one.
        return (r != null) ? r : "Others";
    }

    private static String getTemplateLang(String key) {
        String r = templateLanguageMap.get(key);
        return (r != null) ? r : "en";
    }

    private static String geCCSLang(String key) {
        String r = ccsLanguageMap.get(key);
        return (r != null) ? r : "en";
    }

    /**
     * The context is used only for the resource reads in initialize.
     */
    private final Context mContext;

    public EPPLocale(Context context) {
        mContext = context;
    }

    /**
     * A script decides before the country. For example, language "zh", country "HK", script "Hant"
     * gives "zh-TW", and "zh"/"HK" with no script gives "zh-CN". Non-Chinese languages pass
     * through unchanged.
     */
    private static String getLocaleKey(String language, String country, String script) {
        String result;
        if(language.equals("zh")) {
            if("Hans".equals(script)) {
                result ="zh-CN";
            } else if("Hant".equals(script)) {
                result ="zh-TW";
            } else if(country.equals("CN")) {
                result ="zh-CN";
            } else if(country.equals("TW")) {
                result ="zh-TW";
            } else {
                result ="zh-CN";
            }
        } else {
            result = language;
        }
        return result;
    }

    /**
     * The instance is created and held by the application object, not here.
     */
    public static EPPLocale getInstance() {
        return EPPApplication.getInstance().getEPPLocaleInstance();
    }

    public void initialize() {
        // Locale.getDefault is read on every call, so calling initialize again after a locale
        // change refreshes all fields.
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        // Locale.toString appends "_#" and the script when one is present, then "_" and any
        // extensions. For example, "zh_TW_#Hant" and "zh_HK_#Hant_u-fw-mon" give script "Hant".
        String lang = locale.toString();
        // The script runs from after '#' to the next '_' or the end. For "zh_TW_#Hant", idx is 6
        // and the script is "Hant". A locale with no '#' leaves the script empty.
        int idx = lang.indexOf('#');
        String script = "";
        if( idx > 0 ) {
            script = lang.substring(idx + 1);
            int end = script.indexOf('_');
            if( end >= 0 ) {
                script = script.substring(0, end);
            }
        }

        // For example, device ja_JP gives key "ja", locale "ja_JP", REGION "asia", AREA "JP", LANG
        // "JP", language "jp" and CSS_LANG "ja".
        String localeKey = getLocaleKey(language, country, script);
        this.locale = geEppLocale(localeKey);
        // REGION and AREA are keyed by country, not by the locale key, so language and area can
        // disagree, for example "fr" with "CA".
        this.REGION = getIJRegion(country);
        this.AREA = getIJArea(country);
        this.LANG = getIJLang(localeKey);
        this.language = getTemplateLang(localeKey);
        this.CSS_LANG = geCCSLang(localeKey);

        // The flag is reset before the scan so a repeated initialize cannot keep a stale true.
        this.isGANonTargetArea = false;
        // split with limit 0 drops trailing empty entries. The match is exact and case-sensitive,
        // so an entry written as " JP" with a space would not match "JP".
        String[] ganonTargetAreas = mContext.getResources().getString(R.string.gaNonTargetArea).split(",", 0);
        for(int i = 0; ganonTargetAreas.length > i; i++) {
            if(this.AREA.equals(ganonTargetAreas[i])) {
                this.isGANonTargetArea = true;
                break;
            }
        }

        // This uses the same reset-then-scan pattern as above, against a different resource list.
        this.isFirebaseNonTargetArea = false;
        String[] firebaseNonTargetAreas = mContext.getResources().getString(R.string.firebaseNonTargetArea).split(",", 0);
        for(int i = 0; firebaseNonTargetAreas.length > i; i++) {
            if(this.AREA.equals(firebaseNonTargetAreas[i])) {
                this.isFirebaseNonTargetArea = true;
                break;
            }
        }
    }
}
