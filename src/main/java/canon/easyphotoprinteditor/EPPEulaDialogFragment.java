/*
 * Builds a modal dialog that shows stored license or policy text with agree, disagree or OK
 * buttons. newInstance packs a boot flag and a preference key into the fragment's arguments.
 * onCreateDialog reads them back to pick the back-key behavior, the visible button row, the title
 * and the text, then wires the buttons. The agree and disagree handlers act on the desktop object
 * passed to setEPPDesktopPlugin, and skip those calls when it was never set. A fragment restored
 * from saved state is dismissed in onActivityCreated.
 */
package canon.easyphotoprinteditor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

/**
 * EULAを表示するダイアログを生成、設定するクラス
 */
public class EPPEulaDialogFragment extends DialogFragment {

    /**
     * This is the fully qualified class name, so it cannot collide with tags built the same way
     * from other classes.
     */
    public final static String TAG_EULA_DIALOG = EPPEulaDialogFragment.class.getName();
    /**
     * This field is not kept in the arguments, so an instance the system recreates gets null here.
     * onActivityCreated dismisses such instances.
     */
    private EPPDesktop eppDesktop = null;
    /**
     * インスタンス生成
     * @param isBootDialog 起動確認用ダイアログか。true:起動確認用ダイアログ, false:EPPのManage画面から呼んだダイアログ
     * @param modeConfirm 表示する文書のプリファレンスキー
     * @return dialog : 生成したダイアログ
     */
    public static EPPEulaDialogFragment newInstance(
            boolean isBootDialog, String modeConfirm) {

        EPPEulaDialogFragment dialog = new EPPEulaDialogFragment();
        Bundle args = new Bundle();

        // The literal key must match the getBoolean call in onCreateDialog.
        args.putBoolean("isBootDialog", isBootDialog);
        args.putString(EPPConstants.MODE_CONFIRM, modeConfirm);

        // Values are passed through arguments because arguments survive fragment recreation and
        // fields do not.
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * OSから再生成された場合はダイアログを閉じる
     * @param savedInstanceState 保存用変数
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // savedInstanceState is non-null only when the system restores the fragment. Such an
        // instance lacks the desktop reference, so it is closed.
        if (savedInstanceState != null) {
            // 本アプリケーションの画面回転呼び出し時の場合は画面表示を終了する
            EPPLog.i("EPPEulaDialogFragment onActivityCreated. restart from OS. dismiss");
            dismiss();
        }
    }

    /**
     * EULA確認ダイアログを生成して返却する
     * @param savedInstanceState 保存用変数
     * @return ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A missing key reads as false, so the dialog falls back to the menu variant.
        boolean isBootDialog = getArguments().getBoolean("isBootDialog");
        // If the key is absent, or its value is null, modeConfirm ends up empty or null. Both
        // select the resource text below through TextUtils.isEmpty.
        String modeConfirm = "";
        if(getArguments().containsKey(EPPConstants.MODE_CONFIRM)) {
            modeConfirm = getArguments().getString(EPPConstants.MODE_CONFIRM);
        }


        Dialog dialog;

        // 起動時のEULA表示の場合はバックキーを無効にする
        if (isBootDialog) {
            // The empty onBackPressed swallows the back key. Together with
            // setCanceledOnTouchOutside(false), only the buttons can close the boot dialog.
            dialog = new Dialog(getActivity(), getTheme()) {
                /**
                 * 起動時の同意確認ダイアログの場合はバックキー無効を設定する
                 */
                @Override
                public void onBackPressed() {
                    // 起動時のEULA表示の場合はバックキーを無効にする
                }
            };
        } else {
            // This plain Dialog keeps the default back-key behavior, which cancels it.
            dialog = new Dialog(getActivity(), getTheme()) {
            };
        }
        // Android requires requestWindowFeature before setContentView, so these two calls must
        // stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.eula_dialog); // レイアウトXML
        dialog.setCanceledOnTouchOutside(false);
        // getWindow can return null, so window tweaks are skipped in that case.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wmlp = window.getAttributes();
            wmlp.gravity = Gravity.CENTER;
            // ダイアログの背景を透明にする
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 起動時のEULA表示の場合と、menu画面から表示の場合とで、ボタン表示を変更する
        if (isBootDialog) {
            // Exactly one of the two button areas is made visible here. The other keeps the
            // visibility the layout gives it.
            dialog.findViewById(R.id.eulaBootDialogButtonArea).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.eulaMenuDialogButtonArea).setVisibility(View.VISIBLE);
        }


        String str = "";
        if(TextUtils.isEmpty(modeConfirm)) {
            // モード指定がない場合はリソースの文言を表示する
            str = getString(R.string.OriginalStringIds_STR_1010);
            EPPLocale eppLocale = EPPLocale.getInstance();
            // LANG comes from EPPLocale.initialize. For example, a device language "th" maps to
            // "TH", which appends the second resource string.
            if( eppLocale.LANG.equals("TH") || eppLocale.LANG.equals("RU")) {
                str += getString(R.string.OriginalStringIds_STR_1011);
            }
            TextView textView = dialog.findViewById(R.id.eulaDialogTitle);
            textView.setText(getString(R.string.OriginalStringIds_STR_0815));
        } else {
            // This reads the text stored under the given key, such as "eula" or "pp".
            str = EppPreferences.getPreferences(modeConfirm, getActivity());

            // If EULA text is empty, the handler falls back to EULA_NS. For example, modeConfirm
            // "eula" with an empty stored value reads "eula_ns".
            if(modeConfirm.equals(EPPConstants.EULA) || modeConfirm.equals(EPPConstants.EULA_NS)){
                TextView textView = dialog.findViewById(R.id.eulaDialogTitle);
                textView.setText(getString(R.string.OriginalStringIds_STR_1018));
                if(TextUtils.isEmpty(str)) {
                    str = EppPreferences.getPreferences(EPPConstants.EULA_NS,getActivity().getApplicationContext());
                }

            } else {
                // Any key other than EULA or EULA_NS lands here. For example, "pp" with empty text
                // reads "pp_ns".
                TextView textView = dialog.findViewById(R.id.eulaDialogTitle);
                textView.setText(getString(R.string.OriginalStringIds_STR_1019));
                if(TextUtils.isEmpty(str)) {
                    str = EppPreferences.getPreferences(EPPConstants.PP_NS,getActivity().getApplicationContext());
                }
            }
        }


        // Stored text keeps markup escaped. Unescaping must run before the break replacement, so
        // "&lt;br/&gt;" becomes "<br/>" and then a newline. The reverse order would leave it as
        // literal "<br/>".
        str = str.replace("&lt;", "<");
        str = str.replace("&gt;", ">");
        str = str.replace("<br/>", "\n");
        TextView contentText = dialog.findViewById(R.id.eulaDialogContentText);
        contentText.setText(str);

        // Each button is made visible on its own. Whether it appears also depends on the
        // visibility of the area that contains it.
        Button okButton = dialog.findViewById(R.id.eulaDialogButtonOk);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(v -> dismiss());

        Button agreedButton = dialog.findViewById(R.id.eulaDialogButtonAgree);
        agreedButton.setVisibility(View.VISIBLE);
        // The dialog is dismissed first, then the desktop shows network mode only when its init
        // result is false. The agreement is then saved.
        agreedButton.setOnClickListener(v -> {
            dismiss();
            if(eppDesktop != null && !eppDesktop.getInitResultCms()){
                EPPLog.i("EPPDesktop showNetworkMode at EPPEulaDialog agree");
                eppDesktop.showNetworkMode();
            }
            // 同意済みとして保存する
            EppPreferences.setPreferences("isAgreedEula",
                    "true", getActivity().getApplicationContext());
            // This stores the version string from resources as the agreed version, alongside the
            // "true" flag.
            EppPreferences.setPreferences("lastAgreedEulaVersion",
                    getActivity().getResources().getString(R.string.needAgreedEulaVersion),
                    getActivity().getApplicationContext());

        });


        Button disagreedButton = dialog.findViewById(R.id.eulaDialogButtonDisagree);
        disagreedButton.setVisibility(View.VISIBLE);
        // The disagree handler does not dismiss. With no desktop set, a click leaves the dialog
        // open and does nothing.
        disagreedButton.setOnClickListener(v -> {

            // 選択された場合は、EPPを終了する
            if(eppDesktop != null) {
                // Initialization is cancelled before the task is finished and removed.
                eppDesktop.setCancelInitalize();
                eppDesktop.cordova.getActivity().finishAndRemoveTask();
            }
        });

        return dialog;
    }

    /**
     * 呼び出し元のDesktoPluginから設定
     * @param desktop DesktopPlugin
     */
    public void setEPPDesktopPlugin(EPPDesktop desktop) {
        // Set this before the user clicks, because the agree and disagree handlers read the field
        // at click time.
        eppDesktop = desktop;
    }

}
