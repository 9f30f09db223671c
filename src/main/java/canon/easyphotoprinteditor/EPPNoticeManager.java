/*
 * Keeps a local notice-list.json in the template directory in step with a remote notice feed, and
 * tracks whether the user has seen it. updateNotice asks CMSConnect for the feed since the stored
 * lastUpdate. It downloads the RSS document named by the first content entry, turns each <item>
 * into a JSON object, and rewrites the file with the list, the new lastUpdate, the locale it was
 * fetched for and a read flag. getNotice returns the stored list and rewrites the file with read
 * set to true, and checkNotice reports only that flag. The file is the only state the three
 * methods share.
 */
package canon.easyphotoprinteditor;

import android.app.Activity;
import android.util.Xml;

import java.io.File;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class EPPNoticeManager {

    /**
     * update notice-list.json
     * @param act
     * @return success(true), fail(false)
     */
    public static boolean updateNotice(Activity act) {

        // Every return in this method yields true, including download and parse failures, so the
        // result does not say whether the file changed. On those failures the existing file is
        // left as it was.
        EppDataManager edm = EppDataManager.getInstance();
        EPPLocale epl = EPPLocale.getInstance();

        // get template directory
        File templateDir = edm.getTemplateDirectory();
        // create Object to designate notice-list.json
        File noticeFile = new File(templateDir, "notice-list.json");

        try {
            // Anything before currentTime is not added.
            long currentTime = 0;
            // previous notice list.
            JSONArray currentNoticeList = null;
            // read flag of previous file.
            boolean readFlg = true ;

            // A missing file leaves currentTime at 0 and currentNoticeList null, which later makes
            // the new file start with read set to false.
            if (noticeFile.exists()) {
                // read notice-list.json.
                String jsonDataStr = edm.readFile(noticeFile);
                if (jsonDataStr != null) {
                    // getJSONArray throws when the stored file has no list, which jumps to the
                    // outer catch and skips the whole update.
                    JSONObject jsonData = new JSONObject(jsonDataStr);
                    // get notice list.
                    currentNoticeList = jsonData.getJSONArray("list");
                    // get lastUpdate.
                    currentTime = jsonData.optLong("lastUpdate", 0);

                    // get read flag.
                    readFlg = jsonData.optBoolean("read", true);

                    // If the stored file was fetched for a different AREA, LANG or REGION, its
                    // lastUpdate is discarded so the feed is requested in full for the current
                    // locale. The old list is still kept for the guid comparison below.
                    if (!epl.AREA.equals(jsonData.optString("AREA")) ||
                        !epl.LANG.equals(jsonData.optString("LANG")) ||
                        !epl.REGION.equals(jsonData.optString("REGION"))) {
                        // if difference Locale : "leastest" from currentTime
                        currentTime = 0;
                    }
                }
            }

            CMSConnect cmsConnect = CMSConnect.getInstance(act);
            // get notice list.
            Map<String, Object> noticeMap = cmsConnect.getNoticeFeed(currentTime);
            // A null or empty feed map counts as a failed request, and the stored file is not
            // touched.
            if (noticeMap == null || noticeMap.isEmpty()) {
                // server access failed
                EPPLog.d("download Feed error.");
                return true;
            }

            // notiece CMS information.
            List<Map<String, String>> noticeList = (List<Map<String, String>>) noticeMap.get("content_list");
            if (noticeList == null || noticeList.isEmpty()) {
                // notice data none.
                return true;
            }
            // Only the first content entry is used; its information_url is the RSS address
            // downloaded below.
            String informationUrl = noticeList.get(0).get("information_url");

            // The new file is built from scratch, so old entries that the RSS no longer carries
            // are dropped.
            JSONObject jsonData = new JSONObject();
            // set lastUpdate
            jsonData.put("lastUpdate", noticeMap.get("lastUpdate"));

            // notice list (new)
            JSONArray newList = new JSONArray();
            Response response = null;
            try {
                XmlPullParser xpp = Xml.newPullParser();
                // open RSS(information_url)
                URL url = new URL(informationUrl);
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient();
                // execute blocks the calling thread until the response arrives.
                response = okHttpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // download failed
                    EPPLog.d("download Feed error.");
                    return true;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    // download failed
                    EPPLog.d("download Feed error.");
                    return true;
                }
                xpp.setInput(body.byteStream(), "UTF-8");
                JSONObject resultMap = null;

                // The input pattern reads a day name, day, English month name, year, time and zone
                // offset. Locale.ENGLISH lets those names parse whatever the device language is.
                // The output is formatted in the device's default time zone.
                SimpleDateFormat inputDf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                SimpleDateFormat outputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                int eventType = XmlPullParser.START_DOCUMENT;
                // The loop walks every parser event. Title, guid, pubDate and description are
                // captured only once an <item> has started, so a channel-level title before the
                // first item is ignored.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.next();
                    if (eventType == XmlPullParser.START_TAG && "item".equals(xpp.getName())) {
                        // set <item>
                        resultMap = new JSONObject();
                    } else if (eventType == XmlPullParser.START_TAG && "title".equals(xpp.getName())) {
                        // set <title>
                        if (resultMap != null) {
                            resultMap.put("title", xpp.nextText());
                        }
                    } else if (eventType == XmlPullParser.START_TAG && "guid".equals(xpp.getName())) {
                        // set <guid>
                        if (resultMap != null) {
                            resultMap.put("guid", xpp.nextText());
                        }
                    } else if (eventType == XmlPullParser.START_TAG && "pubDate".equals(xpp.getName())) {
                        // set <pubDate>
                        if (resultMap != null) {
                            // nextText returns the element's text and moves the parser to its end
                            // tag.
                            String inputDate = xpp.nextText();
                            ParsePosition parsePosition=new ParsePosition(0);
                            Date rssDate = inputDf.parse(inputDate,parsePosition);
                            if (rssDate != null) {
                                String outputDate = outputDf.format(rssDate);
                                // An entry whose date cannot be parsed gets no pubDate key rather
                                // than a wrong one.
                                if(parsePosition.getErrorIndex()==-1){
                                    resultMap.put("pubDate", outputDate);
                                }
                            }
                        }
                    } else if (eventType == XmlPullParser.START_TAG && "description".equals(xpp.getName())) {
                        // set <description>
                        if (resultMap != null) {
                            // & is replaced first so the ampersands brought in by the later
                            // replacements are not escaped a second time.
                            String description = xpp.nextText();
                            // escape HTML special characters
                            resultMap.put("description", description.replaceAll("&", "&amp")
                                    .replaceAll("'", "&#x27").replaceAll("`", "&#x60")
                                    .replaceAll("\"", "&quot").replaceAll("<", "&lt")
                                    .replaceAll(">", "&gt"));
                        }
                    } else if (eventType == XmlPullParser.END_TAG && "item".equals(xpp.getName())) {
                        // <item> end
                        if (resultMap != null) {
                            // Items are appended in document order when their closing tag is
                            // reached.
                            newList.put(resultMap);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Network and parse errors are logged here and nothing is written, so the previous
                // file stays as it was.
                EPPLog.d("updateNotice Xml Parse Error");
                return true;
            }
            finally {
                if (response != null) {
                    // Closing the response releases the connection whether parsing succeeded,
                    // failed or returned early.
                    response.close();
                }
            }
            // set notice list.
            jsonData.put("list", newList);

            // create read flag.
            if (currentNoticeList == null) {
                // first notice.
                jsonData.put("read", false);
            }
            else if (hasNewGuid(newList, currentNoticeList)) {
                // notice updated.
                jsonData.put("read", false);
            }
            else {
                // notice not updated.
                jsonData.put("read", readFlg);
            }

            // Storing the locale lets the next call notice a language or region change and fetch
            // the feed in full.
            jsonData.put("AREA", epl.AREA);
            jsonData.put("LANG", epl.LANG);
            jsonData.put("REGION", epl.REGION);

            // write json data.
            edm.writeFile(noticeFile.getPath(), jsonData.toString());
        }
        catch (JSONException jsonex) {
            // JSON errors, such as a stored file without a list, leave the file as it was.
            EPPLog.d("updateNotice Json Error");

            // fall at it over.
        }

        // success return.
        return true;
    }

    /**
     * Check the GUID of current notice-list and previous notice-list.
     * @param newList current notice-list.
     * @param oldList previous notice-list.
     * @return true : can read no match GUID , false : otherwise
     */
    private static boolean hasNewGuid(JSONArray newList, JSONArray oldList) {
        try {
            // Each new item is checked against every old item, and the method returns true at the
            // first new guid with no match. Items lacking a guid compare as the empty string, so
            // two such items match. An empty new list gives false.
            for(int nlIndex = 0; newList.length() > nlIndex; ++nlIndex) {
                JSONObject newItem = (JSONObject) newList.get(nlIndex);

                boolean match = false ;
                for(int olIndex = 0; oldList.length() > olIndex; ++olIndex) {
                    JSONObject oldItem = (JSONObject) oldList.get(olIndex);

                    if (newItem.optString("guid").equals(oldItem.optString("guid"))) {
                        match = true;
                    }
                }

                if (!match) {
                    // found : can read.
                    return true;
                }
            }
        }
        catch( JSONException jex) {
            // treated as all match.
        }
        // end loop above : all match.
        return false;
    }

    /**
     * get notice list(notice-list.json).
     * @return notice list.
     */
    public static String getNotice() {

        // Reading the notices marks them as read: the file is written back with read set to true,
        // and the same text is returned.
        EppDataManager edm = EppDataManager.getInstance();
        // get template directory
        File templateDir = edm.getTemplateDirectory();
        // create Object to designate notice-list.json
        File noticeFile = new File(templateDir, "notice-list.json");

        JSONObject noticeData = null;
        String dataKey = "list";
        String fallbackData = "{\"List\":[],\"read\":true}";
        try {
            // read notice-list.json.
            if (noticeFile.exists()) {
                String dataString = edm.readFile(noticeFile);
                if (dataString != null) {
                    noticeData = new JSONObject(dataString);
                    noticeData.remove("read");
                }
                else {
                    // file none.
                    noticeData = new JSONObject();
                    // A missing or unreadable file is replaced by one holding an empty list and
                    // read true, so a later checkNotice reports true.
                    noticeData.put(dataKey, new JSONArray());
                }
            }
            else {
                // file none.
                noticeData = new JSONObject();
                noticeData.put(dataKey, new JSONArray());
            }

            // create read flag = true
            noticeData.put("read", true);
            String newData = noticeData.toString();

            // write json data.
            edm.writeFile(noticeFile.getPath(), newData);

            return newData;

        } catch (JSONException ex) {
            // A JSONException, for example from a file that is not valid JSON, returns the fixed
            // fallback text without writing anything.
            EPPLog.e("updateNotice Json Error", ex);
        }
        // Anything wrong
        return fallbackData;
    }

    /**
     * Check the notice.
     * @return The result of check
     */
    public static String checkNotice() {

        EppDataManager edm = EppDataManager.getInstance();
        // get template directory
        File templateDir = edm.getTemplateDirectory();
        // create Object to designate notice-list.json
        File noticeFile = new File(templateDir, "notice-list.json");

        try {
            // read notice-list.json
            if (noticeFile.exists()) {
                String dataString = edm.readFile(noticeFile);
                if (dataString != null) {
                    // Boolean.valueOf on the string form is true only for "true", ignoring case. A
                    // missing read key yields an empty string and so false.
                    JSONObject noticeData = new JSONObject(dataString);

                    JSONObject result = new JSONObject();
                    // set read flag.
                    result.put("read", Boolean.valueOf(noticeData.optString("read")));

                    // The result carries only the read flag, for example {"read":false} after an
                    // update that brought a new guid.
                    return result.toString();
                }
                // fall at it over.
            }
            // fall at it over.
        }
        // cannot read notice-list.json.
        catch (JSONException ex) {
            // A missing, unreadable or malformed file ends in an empty JSON object, which callers
            // must tell apart from one carrying read.
            EPPLog.d("updateNotice Json Error");
        }

        // Anything wrong
        return "{}";
    }
}
