/*
 * Stand-in for libsdk-core's print capability parser (the native library can't be had): a Robolectric
 * shadow of CLSSCapabilityResponsePrint whose natives read the capability reply in the XML form of
 * CLSSMakeCommand (stubs/printer/cs-model.xml shows one) and fill the struct tables through the Java
 * callbacks, as the library does. Lists carry the names of CLSSPrintSettingsInfo's fields.
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBorderInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSImageProcess;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobCapabilityInfo;

@Implements(CLSSCapabilityResponsePrint.class)
public class ShadowCLSSCapabilityResponsePrint {
    @RealObject
    private CLSSCapabilityResponsePrint real;

    /** Whether every setting that is set is one the printer lists, and borderless only on media that allow it. */
    @Implementation
    protected boolean WrapperCLSSParseCapabilityResponsePrintIsPrintableSettings(String save, CLSSPrintSettingsInfo settings, int mst) {
        Element cap = Xml.parse(save);
        for (Field f : CLSSPrintSettingsInfo.class.getDeclaredFields()) {
            if (!Modifier.isPublic(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            long value;
            try {
                value = ((Number) f.get(settings)).longValue();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            long[] offered = Xml.longs(cap, f.getName());
            boolean unset = value == 0xFFFF || value == 0x7FFFFFFF || value == 0xFFFFFFFFL;
            if (!unset && offered != null && java.util.Arrays.stream(offered).noneMatch(v -> v == value)) {
                return false;
            }
        }
        for (Element media : Xml.children(cap, "mediaInfo")) {
            if (Xml.integer(media, "papertypeID", -1) == settings.mediatype) {
                if (settings.borderlessprint == 2 && !Xml.bool(media, "borderlessprintAvailable")) {
                    return false;
                }
                int[] colors = Xml.ints(media, "colormodeID");
                return settings.colormode == 0xFFFF || colors == null || Xml.contains(colors, settings.colormode);
            }
        }
        return settings.mediatype == 0xFFFF;
    }

    @Implementation
    protected boolean WrapperParseCapabilityResponsePrintHasHostApplication(String save, int mst) {
        return Xml.contains(Xml.ints(Xml.parse(save), "hostApplication"), mst);
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintPaperSizeNum(String save, int mst) {
        return Xml.children(Xml.parse(save), "papersizeInfo").size();
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintPaperSize(String save, int sizenum, int mst) {
        List<Element> sizes = Xml.children(Xml.parse(save), "papersizeInfo");
        for (int i = 0; i < Math.min(sizenum, sizes.size()); i++) {
            Element s = sizes.get(i);
            real.setPaperSizeInfo(i, Xml.integer(s, "papersizeID", 0xFFFF),
                    Xml.integer(s, "borderprintWidth", 0), Xml.integer(s, "borderprintLength", 0),
                    Xml.integer(s, "borderlessprintWidth", 0), Xml.integer(s, "borderlessprintLength", 0),
                    Xml.integer(s, "duplexprintWidth", 0), Xml.integer(s, "duplexprintLength", 0),
                    Xml.ints(s, "marginBorder"), Xml.ints(s, "marginBorderless"), Xml.ints(s, "marginDuplex"),
                    Xml.ints(s, "availableinputbin"));
        }
        return sizes.size();
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaTypeNum(String save) {
        return Xml.children(Xml.parse(save), "mediaInfo").size();
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaType(String save, int mediaNum) {
        List<Element> media = Xml.children(Xml.parse(save), "mediaInfo");
        for (int i = 0; i < Math.min(mediaNum, media.size()); i++) {
            Element m = media.get(i);
            real.setMediaInfo(i, Xml.integer(m, "papertypeID", 0xFFFF), Xml.bool(m, "borderlessprintAvailable"),
                    Xml.bool(m, "borderprintAvailable"), Xml.ints(m, "duplexID"), Xml.ints(m, "colormodeID"));
        }
        return media.size();
    }

    @Implementation
    protected boolean WrapperParseCapabilityResponsePrintFormatType(String save, int type) {
        return Xml.contains(Xml.ints(Xml.parse(save), "format"), type);
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintInputbin(String save, int inputbinNum) {
        List<Element> bins = Xml.children(Xml.parse(save), "inputbinInfo");
        for (int i = 0; i < Math.min(inputbinNum, bins.size()); i++) {
            Element b = bins.get(i);
            real.setInputbinInfo(i, Xml.integer(b, "inputbin", 0xFFFF), Xml.integer(b, "inputbinid", 0xFFFF),
                    Xml.integer(b, "binType", 0xFFFF), Xml.longs(b, "margin_border"),
                    Xml.longs(b, "papersize_custom_width"), Xml.ints(b, "margin_borderless"),
                    Xml.longs(b, "papersize_custom_height"), Xml.longs(b, "papersize_custom_height_recommended"));
        }
        return bins.size();
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintColormode(String save, int colormodeNum) {
        List<Element> modes = Xml.children(Xml.parse(save), "printcolormodeInfo");
        for (int i = 0; i < Math.min(colormodeNum, modes.size()); i++) {
            Element m = modes.get(i);
            real.setPrintColormodeInfo(i, Xml.integer(m, "type", 0xFFFF), Xml.integer(m, "direction2K", 0xFFFF),
                    Xml.ints(m, "relativeKColorChara"));
        }
        return modes.size();
    }

    @Implementation
    protected boolean WrapperParseCapabilityResponsePrintPrintScaling(String save, int type) {
        return Xml.contains(Xml.ints(Xml.parse(save), "printscaling"), type);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintNextPage(String save, int type) {
        return Xml.integer(Xml.parse(save), "nextpage", 0);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintDateTime(String save) {
        return Xml.integer(Xml.parse(save), "support_datetime", 0xFFFF);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintPrintPreparation(String save, int type) {
        return Xml.integer(Xml.parse(save), "dvd_print_preparation", 0);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(String save, int type) {
        return Xml.integer(Xml.parse(save), "device_side_guide", 0);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaDetection(String save, int type) {
        return Xml.integer(Xml.parse(save), "media_detection", 0);
    }

    @Implementation
    protected boolean WrapperCLSSParseCapabilityResponsePrintJobQueue(String save) {
        return Xml.bool(Xml.parse(save), "job_queue");
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintHostEnvironment(String save, int type) {
        return Xml.integer(Xml.parse(save), "host_environment", 0);
    }

    @Implementation
    protected boolean WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(String save) {
        return Xml.bool(Xml.parse(save), "isDiscLabelPrint");
    }

    @Implementation
    protected boolean WrapperParseCapabilityResponsePrintMinimalMarginPrinting(String save) {
        return Xml.bool(Xml.parse(save), "isMinimalMarginPrinting");
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintStartJobCapabilityInfo(String save, CLSSStartJobCapabilityInfo startJobInfo) {
        return 0;
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintSetJobCapabilityInfo(String save, CLSSSetJobCapabilityInfo setJobInfo) {
        setJobInfo.jobcopies = Xml.ints(Xml.parse(save), "jobcopies");
        return 0;
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintSndDataCapabilityInfo(String save, CLSSSendDataCapabilityInfo sndDataInfo) {
        return 0;
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintEndJobCapabilityInfo(String save, CLSSEndJobCapabilityInfo endJobInfo) {
        return 0;
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintImageProcess(String save, int type, CLSSImageProcess imgProcInfo) {
        Element cap = Xml.parse(save);
        imgProcInfo.imagecorrection = Xml.ints(cap, "imagecorrection");
        imgProcInfo.sharpness = Xml.ints(cap, "sharpness");
        return 0;
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintBorderlessInfo(String save, CLSSBorderInfo[] borderInfo) {
        int[] ext = Xml.ints(Xml.parse(save), "borderlessextension");
        for (int i = 0; ext != null && i < Math.min(ext.length, borderInfo.length); i++) {
            borderInfo[i].extension = ext[i];
        }
        return 0;
    }

    private static int[] list(String save, String name) {
        return Xml.ints(Xml.parse(save), name);
    }

    /** A print-area entry: its first value 2 when the setting is offered. */
    private static int[] area(String save, String name) {
        int[] v = list(save, name);
        return v == null ? new int[] {0xFFFF} : v;
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSizeSettings(String save, int mst) {
        return list(save, "papersize");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMediaSettings(String save, int mst) {
        return list(save, "mediatype");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintBorderSettings(String save, int mst) {
        return list(save, "borderlessprint");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintColorSettings(String save, int mst) {
        return list(save, "colormode");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintDuplexSettings(String save, int mst) {
        return list(save, "duplexprint");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintQualitySettings(String save, int mst) {
        return list(save, "quality");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintInputBinSettings(String save, int mst) {
        return list(save, "inputbin");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintPaperGapSettings(String save, int mst) {
        return list(save, "papergap");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintLoadMediaTypeSettings(String save, int mst) {
        return list(save, "loadmediatype");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMultiTrayType(String save, int mst) {
        return list(save, "multitraytype");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMultiTrayPos(String save, int mst) {
        return list(save, "multitraypos");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableQualityDetail(String save, int mst) {
        return list(save, "quality_detail");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableCustomPapertype(String save, int mst) {
        return list(save, "custom_papertype");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintPurpose(String save, int mst) {
        return list(save, "print_purpose");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintColorModeIntent(String save, int mst) {
        return list(save, "printcolormode_intent");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePaperOrient(String save, int mst) {
        return list(save, "paper_orient");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaLeft(String save, int mst) {
        return area(save, "printarea_left");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaTop(String save, int mst) {
        return area(save, "printarea_top");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaWidth(String save, int mst) {
        return area(save, "printarea_width");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaHeight(String save, int mst) {
        return area(save, "printarea_height");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableRollfit(String save, int mst) {
        return list(save, "rollfit");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePaperSave(String save, int mst) {
        return list(save, "paper_save");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableGrayscaleThroughMode(String save, int mst) {
        return list(save, "grayscale_through_mode");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableRotate(String save, int mst) {
        return list(save, "rotate");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableFitPage(String save, int mst) {
        return list(save, "fit_page");
    }

    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableRenderingResolution(String save, int mst) {
        return list(save, "rendering_resolution");
    }

    @Implementation
    protected long[] WrapperCLSSParseCapabilityResponsePrintGetSpotcolorFilterRange(String save) {
        return Xml.longs(Xml.parse(save), "spotcolor_filter");
    }

    /** Settings 29 to 32: image correction, sharpness, print scaling, borderless extension. */
    @Implementation
    protected int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSettings(String save, int mst, int prnSet) {
        String[] names = {"imagecorrection", "sharpness", "printscaling", "borderlessextension"};
        return (prnSet >= 29 && prnSet <= 32) ? list(save, names[prnSet - 29]) : null;
    }

    @Implementation
    protected int[] WrapperParseCapabilityPrintGetMarginWideRecommendPapertype(String data) {
        return list(data, "marginWideRecommendPapertype");
    }
}
