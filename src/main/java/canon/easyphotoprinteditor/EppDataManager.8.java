package canon.easyphotoprinteditor;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テンプレートデータ管理クラス.
 */
public class EppDataManager {
    private final Context mContext;

    /**
     * カテゴリのテンプレートリストをサーバより最新の状態にする.
     * @param category 最新の状態いしたいカテゴリ
     * @return 成功した場合 true, 失敗した場合 false
     */
    public boolean updateTemplateList(final String category) {
        File templateDirectory = getTemplateDirectory();
        File templateListFile = new File(templateDirectory, "template-list.json");
        String str = readFile(templateListFile);
        if ((str == null) || (str.length() == 0)) {
            EPPLog.e("template list not Found.");
            setErrorJson("1002", "0101", "template list not Found.");
            return false;
        }
        try {
            JSONObject localInfo = new JSONObject(str);
            // 既存のリスト取得
            JSONArray localList   = localInfo.getJSONArray("content_list");
            long lastUpdate = localInfo.optLong("lastUpdate" + category, 0L);
            EPPLocale loc = EPPLocale.getInstance();
            if ((!loc.AREA.equals(localInfo.optString("AREA"))) || (!loc.LANG.equals(localInfo.optString("LANG"))) || (!loc.REGION.equals(localInfo.optString("REGION")))) {
                // 更新日を、0000/00/00 00:00 にする
                lastUpdate = 0L;
            }

            // サーバより、リストを取得
            CMSConnect cms = CMSConnect.getInstance(mContext);
            JSONObject    cmsInfo    = cms.updateTemplateList(category, lastUpdate);
            if (cmsInfo == null) {
                EPPLog.e("CMSConnect updateTemplateList. failed.");
                return false;
            }
            JSONArray cmsList = cmsInfo.optJSONArray("content_list");
            if (cmsList == null) {
                // リストが無ければ何もせずに正常終了
                return true;
            }

            // 追加・更新データの検索
            List<JSONObject> updateCms = new ArrayList<JSONObject>();
            List<JSONObject> addCms = new ArrayList<JSONObject>();
            List<JSONObject> deleteLocal = new ArrayList<JSONObject>();
            for (int i = 0; i < cmsList.length(); i++) {
                JSONObject cmsTemplate = cmsList.getJSONObject(i);
                JSONObject localTemplate = getTemplateInfo(cmsTemplate.getString("content_aid"), localList);
                if (localTemplate == null) {
                    // 追加
                    addCms.add(cmsTemplate);
                } else {
                    // 更新
                    String localVersion = localTemplate.optString("content_version", "");
                    String cmsVersion = cmsTemplate.optString("content_version", "");
                    if (!localVersion.equals(cmsVersion)) {
                        updateCms.add(cmsTemplate);
                    }
                }
            }

            // サムネイルのダウンロード
            ArrayList<Pair<String, String>> reqList = new ArrayList<Pair<String, String>>();
            for (int i=0; i < updateCms.size(); i++) {
                JSONObject template = updateCms.get(i);
                String url = template.optString("thumbnail_url");
                String id = template.optString("content_aid");
                if (!isSingleName(id)) {
                    EPPLog.e("updateTemplateList invalid content_aid.");
                    continue;
                }
                File file = new File(getTemplateDirectory(), "thumbnails/" + id + ".png");
                reqList.add(new Pair<String, String>(url, file.getPath()));
            }
            for (int i=0; i < addCms.size(); i++) {
                JSONObject template = addCms.get(i);
                String url = template.optString("thumbnail_url");
                String id = template.optString("content_aid");
                if (!isSingleName(id)) {
                    EPPLog.e("updateTemplateList invalid content_aid.");
                    continue;
                }
                File file = new File(getTemplateDirectory(), "thumbnails/" + id + ".png");
                reqList.add(new Pair<String, String>(url, file.getPath()));
            }
            if (!cms.downloadTemplateThumbnails(reqList)) {
                EPPLog.e("CMSConnect downloadTemplateThumbnails. failed.");
                return false;
            }

            // template-list.jsonの作り直し
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            json.put("content_list", array);
            handlePutLastUpdate(category, lastUpdate, cmsInfo, localInfo, json);

            if (getListTypePre().contains(category) && (cmsList == null)) {
                // ローカルのリストをそのまま引き継ぐ
                for (int i = 0; i < localList.length(); i++) {
                    JSONObject localTemplate = localList.getJSONObject(i);
                    if (localTemplate != null) {
                        array.put(localTemplate);
                    }
                }
            } else {
                // カテゴリー毎にtemplate-list.jsonの作り直し
                for (int i = 0; i < localList.length(); i++) {
                    JSONObject localTemplate = localList.getJSONObject(i);
                    if (!category.equals(localTemplate.getString("content_category"))) {
                        // カテゴリーが異なれば、引き継ぐ
                        array.put(localTemplate);
                    } else {
                        // 更新データの取得
                        JSONObject updateObj = getUpdateTemplateInfo(cmsList, localTemplate);
                        if (updateObj == null) {
                            // 削除対象として記録
                            deleteLocal.add(localTemplate);
                        } else {
                            array.put(updateObj);
                        }
                    }
                }
            }

            // 追加したテンプレートも含める
            for (int i = 0; i < addCms.size(); i++) {
                array.put(addCms.get(i));
            }

            // template-list.json保存
            json.put("AREA", loc.AREA);
            json.put("LANG", loc.LANG);
            json.put("REGION", loc.REGION);
            str = json.toString();
            if (!writeFile(templateListFile.getPath(), str)) {
                EPPLog.e("updateTemplateList save template-list.json failed.");
                return false;
            }

            // download.jsonのcontent_idリストテーブル構築
            List<String> downloadList = new ArrayList<String>();
            for (int i = 0; i < deleteLocal.size(); i++) {
                JSONObject delDownload = deleteLocal.get(i);
                downloadList.add(delDownload.optString("content_aid"));
            }
            for (int i = 0; i < updateCms.size(); i++) {
                JSONObject updateDownload = updateCms.get(i);
                downloadList.add(updateDownload.optString("content_aid"));
            }

            // download.jsonを開く
            File downloadFile = new File(templateDirectory, "download.json");
            if (downloadFile.exists()) {
	        	String downloadStr = readFile(downloadFile);
	        	if (downloadStr != null) {
		            // download.jsonよりcontent_idを取得
		            JSONArray downloadArray = new JSONArray(downloadStr);
		            removeDownload(downloadArray, downloadList);
	        	}
            }
            return true;
        } catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
        }

        return false;
    }

    private void handlePutLastUpdate(String category, long lastUpdate, JSONObject cmsInfo, JSONObject localInfo, JSONObject json) throws JSONException{
        List<String> listType = getListTypePre();
        Iterator<String> it = listType.iterator();
        while (it.hasNext()) {
            String type = it.next();
            if (TextUtils.equals(type, category)) {
                long cmsLastUpdate = cmsInfo.optLong("lastUpdate", lastUpdate);
                // lastUpdate更新
                json.put("lastUpdate" + category, cmsLastUpdate);
            } else {
                long localLastUpdate = localInfo.optLong("lastUpdate" + type, 0L);
                json.put("lastUpdate" + type, localLastUpdate);
            }
        }
    }

    private ArrayList<String> getListTypePre() {
        String strInfo = EppPreferences.getPreferences("key_list_type_info", mContext.getApplicationContext());
        ArrayList<String> listType = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(strInfo);
            for (int i = 0; i < array.length(); i++) {
                listType.add(array.getString(i));
            }
        } catch (JSONException e) {
            EPPLog.e("FAIL : PARSING JSONArray", e);
            listType = new ArrayList<String>();
        }
        return listType;
    }

    private void removeDownload(JSONArray downloadArray, List<String> downloadList) throws JSONException{
        JSONArray newDowanloadArray = new JSONArray();
        for (int i = 0; i < downloadArray.length(); i++) {
            JSONObject downloadObj = downloadArray.getJSONObject(i);
            String downloadContentId = downloadObj.getString("templateId");
            // downloadList上に該当のcontent_idが在るならば削除
            if (!downloadList.contains(downloadContentId)) {
                newDowanloadArray.put(downloadObj);
            }
        }

        // download.jsonのコンテンツ再構築
        File templateDirectory = getTemplateDirectory();
        File downloadFile = new File(templateDirectory, "download.json");
        String newDownloadStr = newDowanloadArray.toString();
        writeFile(downloadFile.getPath(), newDownloadStr);
        for (String id : downloadList) {
            if (!isSingleName(id)) {
                continue;
            }
            File deleteTemplateDir = getTemplateDirectory(id);
            deleteDirectoryRecursive(deleteTemplateDir);
        }
    }

    private static boolean isSingleName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

    private JSONObject getTemplateInfo(String id, JSONArray list) throws JSONException  {
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            if (id.equals(json.optString("content_aid"))) {
                return json;
            }
        }
        return null;
    }

    private JSONObject getUpdateTemplateInfo(JSONArray cmsList, JSONObject localObj) throws JSONException {
        // CMSに該当のcontent_idが在るか調査
        JSONObject cmstemplateObj = getTemplateInfo(localObj.optString("content_aid"), cmsList);
        if (cmstemplateObj != null) {
            // CMS側の情報を返す
            return cmstemplateObj;
        } else {
            // CMSに該当のcontent_idがない
            // プリセットならばローカルの情報を引き継ぎ、そうでなければ null
            JSONObject deleteTemplateObj = null;
            boolean preset = localObj.optBoolean("preset");
            if (preset) {
                deleteTemplateObj = localObj;
            }
            return deleteTemplateObj;
        }
    }

    /**
     * テンプレートのダウンロード処理.
     * @param jsonStr テンプレートID
     * @return JSON文字列
     */
    public String downloadTemplate(String jsonStr) {
        // ディスク空き容量の確保
        try {
            // download.jsonを読み込み、データの取得
            File templateDirectory = getTemplateDirectory();
            File downloadFile = new File(templateDirectory, "download.json");
            JSONArray downloadJson = null;
            if (downloadFile.exists()) {
	            String str = readFile(downloadFile);
	            if (str == null) {
	                downloadJson = new JSONArray();
	            } else {
	                downloadJson = new JSONArray(str);
	            }
            } else {
                downloadJson = new JSONArray();
            }
            downloadJson = purgeDownloadTemplate(downloadJson, freeDiskspace());

            File templateListPath = new File(templateDirectory, "template-list.json");
            String str = readFile(templateListPath);
            if (str == null) {
                setErrorJson("1002", "0040", "downloadTemplate template-list.json Not Found");
                return null;
            }
            JSONObject templateJson = new JSONObject(str);
            JSONArray contentList = templateJson.getJSONArray("content_list");

            // download対象のcontent_url検索
            JSONObject jsonObj = getTemplateInfo(jsonStr, contentList);
            if (jsonObj == null) {
                setErrorJson("1002", "0040", "download Target template Not Found");
                return null;
            }
            String strUrl = jsonObj.optString("content_url");
            CMSConnect cms = CMSConnect.getInstance(mContext);
            String zipPath = cms.downloadTemplate(jsonStr, strUrl);
            if (zipPath == null) {
                return null;
            }

            // 一時ディレクトリの作成
            File zipOutputPath = getTempDirectory(jsonStr);
            if (!extractZip(zipPath, zipOutputPath.getPath())) {
                setErrorJson("1002", "0030", "Download Template zip extract failed.");
                return null;
            }

            // エンコードファイルの展開、整合性をチェック
            if (!prepareTemplate(jsonStr, zipOutputPath.getPath(), false)) {
                setErrorJson("1002", "0102", "Prepare Downloaded Template failed. invalid template data.");
                return null;
            }

            // downloadしたテンプレートを登録
            setDownload(downloadJson, jsonObj);
            str = downloadJson.toString();
            if (!writeFile(downloadFile.getPath(), str)) {
                setErrorJson("1002", "0030", "Download Template donwload.json save failed.");
                return null;
            }

            // 一時ファイルの削除
            new File(zipPath).delete();
            deleteDirectoryRecursive(zipOutputPath);

            str = "{}";
            return str;
        } catch (JSONException e) {
            EPPLog.d("invalid JSON data.", e);
            setErrorJson("1002", "0103", "Prepare Downloaded Template failed. invalid JSON data.");
            return null;
        }
    }

    private JSONArray purgeDownloadTemplate(JSONArray json, long freeDrive) throws JSONException {
        // ディスク空きサイズの閾値を取得
        int availableTemplateDownloadFreeSpaceLimit = mContext.getResources().getInteger(R.integer.availableTemplateDownloadFreeSpaceLimit);
        long spaceLimit = availableTemplateDownloadFreeSpaceLimit * 1024 * 1024;


	    // ディスク空き容量が閾値を下回っている間ループ
	    for (;;) {
	        if (freeDrive >= spaceLimit) {
	        	break;
	        }
	
	        if (json.length() == 0) {
                // download.json内のエントリが 0
                break;
            }

	        // download.json 内より一番古いダウンロードテンプレートを検索
	        long oldDownloadDate = 0;
	        int oldDownloadIdx = -1;
	        for(int i = 0; json.length() > i; i++){
	            JSONObject temp = json.getJSONObject(i);
	            long downloadDate = temp.optLong("date");
	            if(oldDownloadDate > downloadDate || oldDownloadDate == 0){
	                oldDownloadIdx = i;
	                oldDownloadDate = downloadDate;
	            }
	        }

            if (oldDownloadIdx == -1) {
                // download.json内に登録が無い
                break;
            }

	        JSONObject pickup = json.getJSONObject(oldDownloadIdx);
            // ダウンロードフォルダを削除する
	        String contentId = pickup.optString("templateId");
            if (isSingleName(contentId)) {
                File templateDirectory = getTemplateDirectory(contentId );
                if (templateDirectory.exists()) {
                	deleteDirectoryRecursive(templateDirectory);
                }
            }
            // download.jsonから削除する
            JSONArray newJson = new JSONArray();
	        for(int j = 0; json.length() > j; j++){
	            if(oldDownloadIdx != j){
	                JSONObject temp = json.getJSONObject(j);
	                newJson.put(temp);
	            }
	        }

	        // 先頭にもどってループを再開
            json = newJson;
	        freeDrive = freeDiskspace();
	    }
	    return json;
    }

    private boolean extractZip(String zipFile, String outputPath) {
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                File unzippedFile = new File(outputPath,  ze.getName());
                String outputPathCanonical = new File(outputPath).getCanonicalPath();
                String zipPathCanonical = unzippedFile.getCanonicalPath();
                EPPLog.d("extractZip - outputPath:            " + outputPath);
                EPPLog.d("extractZip - canonicalPath(output): " + outputPathCanonical);
                EPPLog.d("extractZip - canonicalPath(zip):    " + zipPathCanonical);
                if (!zipPathCanonical.startsWith(outputPathCanonical)) {
                    EPPLog.d("extractZip - illegal path");
                    return false;
                }
                if (ze.isDirectory()) {
                    unzippedFile.mkdirs();
                    continue;
                } else {
                    BufferedOutputStream out = null;
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(unzippedFile));
                    } catch(FileNotFoundException e) {
                        // 書き込めないファイルはスキップする
                        EPPLog.d("Skip. extract template zip. " + unzippedFile);
                        continue;
                    }
                    byte[] readData = new byte[1024];
                    int count = 0;
                    while ((count = zis.read(readData)) != -1)
                        out.write(readData, 0, count);
                    EPPLog.d("extract template zip. " + unzippedFile);
                    zis.closeEntry();
                    out.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private void setDownload(JSONArray downloadJson, JSONObject jsonObj) throws JSONException {
        // download.json内に登録
        boolean match = false;
        for (int i = 0; i < downloadJson.length(); i++){
            JSONObject json = downloadJson.getJSONObject(i);
            if (json.getString("templateId").equals(jsonObj.optString("content_aid"))) {
                // 既にダウンロード済み
                match = true;
                break;
            }
        }
        if (!match) {
            JSONObject downloadJsonTemp = new JSONObject();
            downloadJsonTemp.put("templateId", jsonObj.optString("content_aid"));
            downloadJsonTemp.put("version", jsonObj.optString("content_version"));
            java.util.Date date = new java.util.Date();
            downloadJsonTemp.put("date", date.getTime());
            downloadJson.put(downloadJsonTemp);
        }
    }

    /**
     * レンダリング準備処理.
     * @param contentId テンプレートID
     * @param jsonArray 画像情報一覧
     * @param fromPrintSettings スクリーンの短辺の最大長を使うかどうか
     * @return タイプ変換後画像一覧JSON文字列
     */
    public String prepareRendering(final String contentId, final JSONArray jsonArray, final boolean fromPrintSettings) {
        JSONArray retArray = new JSONArray();
        if (jsonArray == null) {
            return retArray.toString();
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject)jsonArray.get(i);
                String encImageId = json.optString("encImageId");
                String printImagePath = json.optString("printImagePath");
                File imageFile = getTemplatesInWorkDirectory(contentId);
                imageFile = new File(imageFile, printImagePath);
                File decodeFile = getTempDirectory("DecodedImages");
                decodeFile = new File(decodeFile, printImagePath);

                File decodeDir = decodeFile.getParentFile();
                if (decodeDir != null) {
                    decodeDir.mkdirs();
                }

                JSONObject retJson = new JSONObject();
                retJson.put("encImageId", encImageId);
                if  (isEzp(printImagePath)) {
                    String str = decodeTemplateEncImage(imageFile.getAbsolutePath(), decodeFile.getAbsolutePath());
                    retJson.put("url", str);
                } else if (isPAJpeg(printImagePath)) {
                    int maxLength = 0;
                    if (fromPrintSettings) {
                        // スクリーンの短辺の最大長を渡す
                        maxLength = getMaximumShortEdgeLengthInScreen(mContext);
                    }
                    String str = decodePATemplateEncImage(imageFile.getAbsolutePath(), decodeFile.getAbsolutePath(), maxLength);
                    retJson.put("url", str);
                } else {
                    copyFile(imageFile, decodeFile);
                    retJson.put("url", decodeFile.getPath());
                }
                retArray.put(retJson);
            }
        } catch (JSONException e) {
            EPPLog.d("prepareRendering JSONException");
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            EPPLog.d("prepareRendering StringIndexOutOfBoundsException");
        }
        return retArray.toString();
    }

    /**
     * レンダリング終了処理.
     * @return JSON文字列
     */
    public String finishRendering() {
        File decodeDir = getTempDirectory("DecodedImages");
        deleteDirectoryRecursive(decodeDir);
        return "{}";
    }

    /**
     * pickup を整合性のあるものに再構築.
     * @param needForcedUpdate 既存の pickup-cms.json, pickup-list.json を削除するかどうか
     */
    public void correctPickupContentsList(boolean needForcedUpdate) {
        File templateDirectory = getTemplateDirectory();

        // 強制的に更新する場合、最初から作るので既にあるファイルを削除
        if (needForcedUpdate) {
            try {
                File deleteFile = new File(templateDirectory, "pickup-cms.json");
                if (deleteFile.delete()) {
                    EPPLog.d("delete file pickup-cms.json");
                }
                deleteFile = new File(templateDirectory, "pickup-list.json");
                if (deleteFile.delete()) {
                    EPPLog.d("delete file pickup-list.json");
                }
            } catch (Exception e) {
                // 失敗してもログを記録するだけで、例外はスローしない。
                EPPLog.e("delete pickup-cms.json. Error", e);
            }
        }

        try {
            String str = readFile(new File(templateDirectory, "template-list.json"));
            if (str == null) {
                EPPLog.e("EPPDataManager::correctPickupContentsList template-list.json not found.");
                return;
            }
            JSONObject json = new JSONObject(str);

            // プリセットテンプレートのリスト構築
            JSONArray array = json.getJSONArray("content_list");
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject localTemplate = array.getJSONObject(i);
                if (localTemplate.optBoolean("preset")) {
                	JSONArray sizeArray = createPaperSizeList(localTemplate);
                    if (sizeArray.length() >= 1 && !(sizeArray.length() == 1 && sizeArray.getJSONObject(0).getString("value").isEmpty())) {
                        list.add(localTemplate.optString("content_aid"));
                    }
                }
            }

            // ピックアップテンプレートのリスト構築
            Collections.shuffle(list);
            int maxPickup = mContext.getResources().getInteger(R.integer.pickupCount);
            List<String> newlist = list.subList(0, maxPickup);
            JSONArray pickupArray = new JSONArray(newlist.toString());
            File pickupFile = new File(templateDirectory, "pickup.json");
            String pickupStr = pickupArray.toString();
            writeFile(pickupFile.getPath(), pickupStr);
        } catch (JSONException e) {
            EPPLog.d("correctPickupContentsList JSONException");
        }
    }
    private JSONArray correctPickupFromRecommended(JSONObject cmsJson) {
        JSONArray pickupJson = new JSONArray();
        File templateDirectory = getTemplateDirectory();
        String str = readFile(new File(templateDirectory, "template-list.json"));

        if ((str == null) || (str.length() == 0)) {
            EPPLog.e("template list not Found.");
            return pickupJson;
        }
        try {
            JSONObject jsonObject = new JSONObject(str);
            // 既存のリスト取得
            JSONArray array = jsonObject.getJSONArray("content_list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject localTemplate = array.getJSONObject(i);
                JSONArray sizeArray = createPaperSizeList(localTemplate);
                if (sizeArray.length() >= 1 && !(sizeArray.length() == 1 && sizeArray.getJSONObject(0).getString("value").isEmpty())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    JSONArray pickupList = new JSONArray();
                    try {
                        pickupList = cmsJson.getJSONArray("content_list");
                    } catch (JSONException e) {
                        EPPLog.d("get content_list from pickupList error.", e);
                    }

                    for (int pickupIndex = 0; pickupIndex < pickupList.length(); pickupIndex++) {
                        try {
                            if (localTemplate.getString("content_aid").equals(
                                    pickupList.getJSONObject(pickupIndex).getString("content_aid"))) {
                                if (pickupList.getJSONObject(pickupIndex).has("recommended_period")) {
                                    Date currentDate = new Date();
                                    try {
                                        Date start = sdf.parse(pickupList.getJSONObject(pickupIndex)
                                                .getJSONObject("recommended_period").getString("start_date"));
                                        Date end = sdf.parse(pickupList.getJSONObject(pickupIndex)
                                                .getJSONObject("recommended_period").getString("end_date"));
                                        if ((start != null) && (end != null) &&
                                                (start.getTime() - currentDate.getTime() <= 0) &&
                                                ((currentDate.getTime() - end.getTime() <= 0))) {
                                            pickupJson.put(localTemplate);
                                        }
                                    } catch (ParseException e) {
                                    }
                                }
                                break;
                            }
                        } catch (JSONException e) {
                            EPPLog.d("pickup content list JSONException.", e);
                        }
                    }
                }
            }
            return pickupJson;
        } catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
        }
        return pickupJson;
    }
}
