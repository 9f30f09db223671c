package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;
import android.content.SharedPreferences;

import welraria.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * \if JAPANESE
 * プリンタのインスタンスを保存・管理するためのクラス。
 * \else
 * The class for storing and managing an instance of the printer.
 * \endif
 */
public class PrinterManager {

    // プリンタ一覧のSharedPreferences名
    private static final String PREF_PRINTER_LIST = "printer_list";
    // 当クラス用のSharedPreferences名
    private static final String PREF_PRINTER_MANAGER = "printer_manager";
    // プリンタのパラメータ保存用接頭辞
    private static final String PREFIX_PREF_COMMON_PRINTER = "common_printer";

    // 現在最大のプリンタIDのキー
    private static final String KEY_PRINTER_MANAGER_MAX_ID = "printer_manager_max_id";
    // 選択アイテムのプリンタIDのキー
    private static final String KEY_PRINTER_MANAGER_SELECTED_ID = "printer_manager_selected_id";

    /**
     * One lock shared by every instance, because the selected-printer cache is static. ID
     * assignment and selection changes run under it. getAllPrinters, getNumAllPrinters and
     * isRegistered read without it.
     */
    private static final Object LOCK = new Object();

    /**
     * Process-wide cache of the selected printer. setSelectedPrinter and getSelectedPrinter fill
     * it, and deletePrinter clears it. While it is non-null, the stored selected ID is not read.
     */
    private static Printer sSelectedPrinter = null;

    protected Context mContext;

    /**
     * \if JAPANESE
     * コンストラクタ。
     * \else
     * The constructor.
     * \endif
     * 
     * @param context
     *            \if JAPANESE Context クラス \else A Context Class \endif
     */
    public PrinterManager(Context context) {

        // Every operation reads or writes SharedPreferences through this context.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        mContext = context;
    }

    /**
     * \if JAPANESE
     * MACアドレスが一致するプリンタをコレクションから探して返す。
     * \else
     * Find and return a printer that matches the MAC address from the collection.
     * \endif
     * 
     * @param macAddress
     *            \if JAPANESE MACアドレス \else MAC address. \endif
     * @return
     *         \if JAPANESE プリンタオブジェクト。macAddress に一致するプリンタが存在しない場合は null \else
     *         The Printer object. <br />
     *         null if no printer exists matched macAddress \endif
     */
    public Printer getPrinter(String macAddress) {

        if (macAddress == null) {
            throw new IllegalArgumentException("macAddress cannot be null");
        }

        synchronized (LOCK) {

            SharedPreferences preferences = mContext.getSharedPreferences(
                    PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            // The "printer_list" file maps a MAC address to a printer ID string.
            String printerId = preferences.getString(macAddress, null);

            if (printerId == null) {
                return null;
            }

            // Throws IllegalStateException if the stored device category is missing or unknown.
            return getPrinterById(printerId);
        }
    }

    /**
     * \if JAPANESE
     * 選択アイテムのプリンタ情報を取得する。
     * \else
     * Get the selected printer's information.
     * \endif
     * 
     * @return
     *         \if JAPANESE プリンタオブジェクト。選択アイテムのプリンタが存在しない場合は null \else
     *         The Printer object. <br />
     *         null if no printer is selected \endif
     */
    public Printer getSelectedPrinter() {

        synchronized (LOCK) {

            // 既にインスタンスをメモリ上に保持していれば、それを返す
            if (sSelectedPrinter != null) {
                // The cached instance may be the exact object passed to setSelectedPrinter, not
                // one rebuilt from storage.
                return sSelectedPrinter;
            }

            SharedPreferences preferences = mContext.getSharedPreferences(
                    PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            String printerId = preferences.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null);

            if (printerId == null) {
                // Nothing is cached here, so the next call reads storage again.
                return null;
            }

            sSelectedPrinter = getPrinterById(printerId);

            return sSelectedPrinter;
        }
    }



    /**
     * \if JAPANESE
     * 選択アイテムのプリンタのインデックス番号を返す。
     * \else
     * Returns the index number of the selected printer.
     * \endif
     * 
     * @return
     *         \if JAPANESE 選択アイテムのプリンタのインデックス番号、存在しない場合は0 \else
     *         The index number of the selected printer. <br />
     *         0 is returned if none exists. \endif
     */
    public int getSelectedPrinterIndex() {

        final List<Printer> printers;

        synchronized (LOCK) {

            // The list is built before the cache check so both paths search the same freshly
            // loaded list.
            printers = getAllPrinters();

            // 既にインスタンスをメモリ上に保持していれば、その番号を返す
            if (sSelectedPrinter != null) {
                // The list holds new instances, so the match depends on Printer.equals. If no
                // element matches, indexOf gives -1, not 0.
                return printers.indexOf(sSelectedPrinter);
            }

            SharedPreferences preferences = mContext.getSharedPreferences(
                    PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            String printerId = preferences.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null);

            if (printerId == null) {
                // 選択アイテムが存在しない場合は0
                return 0;
            }

            sSelectedPrinter = getPrinterById(printerId);
            return printers.indexOf(sSelectedPrinter);
        }
    }

    /**
     * Builds a new Printer from the file "common_printer" + id; for example, ID "3" reads
     * "common_printer3". A missing category key reads as 0, which hits the default branch and
     * throws.
     */
    private Printer getPrinterById(String id) {

        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFIX_PREF_COMMON_PRINTER + id, Context.MODE_PRIVATE);

        Printer printer;
        int category = preferences.getInt("key_device_category", 0);

        // 保存されたデバイス種別に応じてプリンタを生成する
        switch (category) {

        case 1:
            printer = IjPrinterFactory.createIjPrinter(IjPrinter.getIjDeviceCategory(preferences));
            break;

        case 2:
            printer = IcpPrinterFactory.createIcpPrinter();
            break;

        case 3:
            printer = EPPrinterFactory.createEPPrinter(
                    preferences.getString("key_ip_address", ""),
                    preferences.getString("key_mac_address", ""),
                    preferences.getString("key_model_name", ""));
            break;

        case 4:
            printer = PrintServerFactory.createPrintServer(
                    preferences.getString("key_print_server_input_address", ""));
            break;

        default:
            printer = null;
        }

        // An unknown category throws instead of returning null, so callers never get a null
        // printer from here.
        if (printer == null) {
            throw new IllegalStateException("printer cannot be null");
        }

        // Stored attributes are applied to the new instance after the factory has built it.
        printer.load(preferences);

        return printer;
    }

    /**
     * \if JAPANESE
     * 指定したインデックス番号のプリンタ情報を取得する。
     * \else
     * Get printer's information with the specified index number.
     * \endif
     * 
     * @param index
     *            \if JAPANESE プリンタのインデックス番号 \else The index number of the printer. \endif
     * @return
     *         \if JAPANESE プリンタオブジェクト \else The Printer object. \endif
     */
    public Printer getPrinterByIndex(int index) {
        List<Printer> printers = getAllPrinters();
        // The whole list is rebuilt on each call. An index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return printers.get(index);
    }

    /**
     * \if JAPANESE
     * 登録されている全てのプリンタのリストを取得する。
     * プリンタはプリンタIDにもとづいて逆順ソートされる。
     * \else
     * Get a list of all registered printers. <br />
     * Printers are sorted in descending order of their printer IDs.
     * \endif
     * 
     * @return
     *         \if JAPANESE プリンタオブジェクトのリスト \else List of Printer objects. \endif
     */
    public List<Printer> getAllPrinters() {

        // 全てのIDを取得（次のList生成時にID降順に並ぶように型をIntegerに変更）
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        Map<String, ?> entrySet = preferences.getAll();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        for (Object o : entrySet.values()) {
            if (o instanceof String) {
                // IDs are parsed so they sort as numbers, not text. A non-numeric value would
                // throw NumberFormatException.
                ids.add(Integer.valueOf((String)o));
            }
        }

        // 並び変え
        Collections.sort(ids, Collections.reverseOrder());

        // プリンタのインスタンスを生成
        ArrayList<Printer> printers = new ArrayList<Printer>();

        for (Integer id : ids) {
            // Each printer is created anew on every call, and one unknown category makes the whole
            // call throw.
            Printer printer = getPrinterById(String.valueOf(id));
            printers.add(printer);
        }
        return printers;
    }

    /**
     * \if JAPANESE
     * 登録されている全てのプリンタの数を取得する。
     * \else
     * Gets the number of all registered printers.
     * \endif
     * 
     * @return
     *         \if JAPANESE プリンタの登録数 \else The number of printers. \endif
     */
    public int getNumAllPrinters() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        Map<String, ?> entrySet = preferences.getAll();
        // Counts the MAC entries without loading any printer.
        return entrySet.size();
    }

    /**
     * \if JAPANESE
     * 指定したプリンタインスタンスを選択アイテムにする。<br />
     * </br> 選択済みプリンタとして新規設定の場合、選択アイテムのIDは最大プリンタIDに基づく。
     * 
     * \else
     * Set to the printer which has the specified instance. <br />
     * If set as a new printer, the ID is based on the largest printer ID.
     * 
     * \endif
     * @param printer
     *            \if JAPANESE プリンタオブジェクト \else The Printer object. \endif
     * @return
     *         \if JAPANESE true: 処理成功 \else Success \endif
     */
    public boolean setSelectedPrinter(Printer printer) {

        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        SharedPreferences preferencesManager = mContext.getSharedPreferences(
                PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences preferencesList = mContext.getSharedPreferences(
                PREF_PRINTER_LIST, Context.MODE_PRIVATE);

        String macAddress = printer.getMacAddress();

        synchronized (LOCK) {

            String printerId;

            // Only the MAC-to-ID entry and the selected ID are written here. The printer's
            // attributes are stored by savePrinter.
            if (preferencesList.contains(macAddress)) {
                printerId = preferencesList.getString(macAddress, null);
            } else {
                // IDを割り当てる
                printerId = assignPrinterId(macAddress);
            }

            // 選択アイテムをセット
            SharedPreferences.Editor editor = preferencesManager.edit();
            editor.putString(KEY_PRINTER_MANAGER_SELECTED_ID, printerId);
            // apply() writes asynchronously. The cache set below keeps this instance visible to
            // readers straight away.
            editor.apply();

            // メモリ上にもインスタンスを保持
            sSelectedPrinter = printer;

            // This always returns true; failures surface only as exceptions.
            return true;
        }
    }

    /**
     * Callers must hold LOCK, because this reads the maximum ID, increments it and writes it back.
     * With a stored maximum of 5, the new ID is "6". The first ID ever assigned is "1".
     * deletePrinter never lowers the maximum, so IDs are not reused.
     */
    private String assignPrinterId(String macAddress) {

        SharedPreferences preferencesManager = mContext.getSharedPreferences(
                PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);

        // IDを生成
        int newMaxId = preferencesManager.getInt(KEY_PRINTER_MANAGER_MAX_ID, 0);
        newMaxId++;
        String printerId = String.valueOf(newMaxId);

        // 最大IDを更新
        SharedPreferences.Editor editor = preferencesManager.edit();
        editor.putInt(KEY_PRINTER_MANAGER_MAX_ID, newMaxId);
        // The in-memory preferences change at once, so the next assignment in this process sees
        // the new maximum even before the disk write ends.
        editor.apply();

        // ID割り当て
        SharedPreferences preferencesList = mContext.getSharedPreferences(
                PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferencesList.edit();
        // Writing this entry is what makes isRegistered and getPrinter find the MAC address.
        editor2.putString(macAddress, printerId);
        editor2.apply();

        return printerId;
    }

    /**
     * \if JAPANESE
     * 引数で指定したプリンタインスタンスの属性を保存する。
     * MACアドレスに基づいて既存のプリンタであることを認識し、既存のプリンタであればそのIDを、新規のプリンタであれば新しいIDを用い、
     * MACアドレスとIDをリスト登録する。 また、その後IDに基づいてプリンタパラメータを登録する。
     * \else
     * Save attributes of the specified printer instance in the parameter. <br />
     * Register the MAC address and ID. <br />
     * Also, register the printer parameter based on the following ID.
     * \endif
     * @param printer
     *            \if JAPANESE プリンタオブジェクト \else Printer object. \endif
     */
    public void savePrinter(Printer printer) {

        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        String macAddress = printer.getMacAddress();

        // The MAC address is the key into "printer_list", so it cannot be absent.
        if (macAddress == null) {
            throw new IllegalArgumentException("MAC address cannot be null");
        }

        String printerId;

        // 新規取得の場合：IDを新しくして属性をセット
        // 更新の場合：古いIDに対して属性をセット
        synchronized (LOCK) {

            // 選択アイテムを更新すべきか
            if (sSelectedPrinter != null && sSelectedPrinter.equals(printer)) {
                // An equal printer replaces the cached one, so the cache holds the instance whose
                // attributes are being saved.
                sSelectedPrinter = printer;
            }

            // MACアドレスに基づくID検索
            SharedPreferences preferences = mContext.getSharedPreferences(
                    PREF_PRINTER_LIST, Context.MODE_PRIVATE);

            if (preferences.contains(macAddress)) {
                printerId = preferences.getString(macAddress, null);
            } else {
                // IDを割り当てる
                printerId = assignPrinterId(macAddress);
            }
        }

        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFIX_PREF_COMMON_PRINTER + printerId, Context.MODE_PRIVATE);
        // The attribute write runs outside LOCK, after the ID is fixed.
        printer.save(preferences);
    }

    /**
     * \if JAPANESE
     * 引数で指定したプリンタインスタンスの登録を削除する。
     * \else
     * Deletes the specified printer instance from the registry.
     * \endif
     * @param printer
     *            \if JAPANESE 登録を削除するプリンタオブジェクト \else The Printer object to remove from
     *            the registry. \endif
     */
    public void deletePrinter(Printer printer) {

        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        synchronized (LOCK) {

            SharedPreferences preferencesList = mContext.getSharedPreferences(
                    PREF_PRINTER_LIST, Context.MODE_PRIVATE);

            String macAddress = printer.getMacAddress();
            String id = preferencesList.getString(macAddress, null);

            // プリンタの属性をクリア
            if (id != null) {
                // The attributes file is emptied, but the ID stays consumed in the maximum-ID
                // counter.
                SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFIX_PREF_COMMON_PRINTER + id,
                        Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
            }

            // ID削除
            SharedPreferences.Editor editor = preferencesList.edit();
            editor.remove(macAddress);
            editor.apply();

            // 選択アイテムの場合
            if (printer.equals(sSelectedPrinter) || (id != null && id.equals(mContext
                    .getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE)
                    .getString(KEY_PRINTER_MANAGER_SELECTED_ID, null)))) {

                sSelectedPrinter = null;

                // 選択アイテムクリア
                SharedPreferences preferencesManager = mContext.getSharedPreferences(
                        PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferencesManager.edit();
                // Putting null removes the key, so later reads get the null default.
                editor2.putString(KEY_PRINTER_MANAGER_SELECTED_ID, null);
                editor2.apply();
            }
        }
    }

    /**
     * \if JAPANESE
     * 指定したプリンタが登録済みかどうか確認する。
     * \else
     * Determines if the specified printer has already been registered.
     * \endif
     * @param printer
     *            \if JAPANESE プリンタオブジェクト \else The Printer object. \endif
     * @return
     *         \if JAPANESE 登録済みの場合はtrue、未登録の場合はfalseを返す \else true if the specified printer
     *         has already been registered. <br />
     *         false if not registered \endif
     * @throws IllegalArgumentException
     *             \if JAPANESE 引数にnullが指定された場合。 \else The parameter is null. \endif
     */
    public boolean isRegistered(Printer printer) {

        if (printer == null) {
            throw new IllegalArgumentException("printer cannot be null");
        }

        SharedPreferences preferences = mContext.getSharedPreferences(PREF_PRINTER_LIST,
                Context.MODE_PRIVATE);
        // Registration is decided only by the MAC address key.
        return preferences.contains(printer.getMacAddress());
    }
}
