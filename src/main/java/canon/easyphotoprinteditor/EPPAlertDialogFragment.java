/*
 * Builds one of five alert styles, chosen by an integer type stored in the fragment arguments
 * together with the message by the matching static factory. onCreateDialog reads those arguments
 * and builds a plain OK alert, a version-up prompt that opens the store page, a two-button confirm
 * that reports "0" or "1" to a Cordova CallbackContext, a custom rating dialog, or an OK alert
 * that calls an OKCallback. The two callbacks are kept in static fields, so the most recent
 * newInstanceForConfirm or newInstanceForOK call sets them for every instance. A fragment
 * recreated from saved state dismisses itself.
 */
package canon.easyphotoprinteditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class EPPAlertDialogFragment extends DialogFragment {

    public interface OKCallback {
        void handleOK();
    }

    private static final int DIALOG_TYPE_NORMAL = 1;
    private static final int DIALOG_TYPE_VERSIONUP = 2;
    private static final int DIALOG_TYPE_CONFIRM = 3;
    private static final int DIALOG_TYPE_RATING = 4;
    private static final int DIALOG_TYPE_OK_CONFIRM = 5;

    /**
     * Static and shared by all instances: a second confirm dialog created before the first is
     * answered replaces the callback the first will report to.
     */
    private static CallbackContext callBack;
    private static OKCallback okCallBack;

    /**
     * Set directly by newInstanceForRating rather than through arguments, so it is null in a
     * fragment the system recreates.
     */
    private EPPDesktop mEppDesktop = null;

    public static EPPAlertDialogFragment newInstance(
            String message) {

        EPPAlertDialogFragment fragment = new EPPAlertDialogFragment();

        //set argument
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("type", DIALOG_TYPE_NORMAL);
        fragment.setArguments(args);

        return fragment;
    }

    public static EPPAlertDialogFragment newInstanceForVersionUp(
            String message) {

        EPPAlertDialogFragment fragment = new EPPAlertDialogFragment();

        //set argument
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("type", DIALOG_TYPE_VERSIONUP);
        fragment.setArguments(args);

        return fragment;
    }

    public static EPPAlertDialogFragment newInstanceForConfirm(
            String message, String[] buttons, CallbackContext callbackContext) {

        EPPAlertDialogFragment fragment = new EPPAlertDialogFragment();
        // Stored statically before the fragment is shown; the button labels travel in the
        // arguments, and onCreateDialog reads index 0 as negative and index 1 as positive.
        callBack = callbackContext;

        //set argument
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putStringArray("buttons",buttons);
        args.putInt("type", DIALOG_TYPE_CONFIRM);
        fragment.setArguments(args);

        return fragment;
    }

    public static EPPAlertDialogFragment newInstanceForRating(
            String message, EPPDesktop mEppDesktopList) {

        EPPAlertDialogFragment fragment = new EPPAlertDialogFragment();
        //set argument
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("type", DIALOG_TYPE_RATING);
        fragment.setArguments(args);

        fragment.mEppDesktop = mEppDesktopList;

        return fragment;
    }

    public static EPPAlertDialogFragment newInstanceForOK(
            String message, OKCallback callback) {

        EPPAlertDialogFragment fragment = new EPPAlertDialogFragment();
        okCallBack = callback;

        //set argument
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("type", DIALOG_TYPE_OK_CONFIRM);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            EPPLog.i("EPPAlertDialogFragment onActivityCreated. "
                    + "restart from OS. dismiss");
            // The static callbacks and mEppDesktop are not in the saved state, so a restored
            // dialog is closed instead of being shown again.
            this.dismiss();	// restart from OS.
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message = getArguments().getString("message");
        int type = getArguments().getInt("type");

        // Types are checked in order; DIALOG_TYPE_NORMAL and any unknown value fall to the final
        // branch.
        if (type == DIALOG_TYPE_VERSIONUP) {
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                    R.style.AlertMessageDialog))
                    .setTitle("")
                    .setMessage(message)
                    .setNegativeButton(R.string.OriginalStringIds_STR_0623,
                            null)
                    .setPositiveButton(R.string.OriginalStringIds_STR_0622,
                            (dialogInterface, i) -> {
                        String pkgName;
                        pkgName = getActivity().getPackageName();
                        Intent i1 = new Intent(Intent.ACTION_VIEW);
                        // The store URL resource is joined directly with the package name, so the
                        // resource has to end with the text that comes before the package name.
                        Uri uri = Uri.parse(getActivity()
                                .getResources()
                                .getString(R.string.googlePlayStoreUrl)
                                + pkgName);
                        i1.setData(uri);
                        startActivity(i1);
                    })
                    .create();
        } else if (type == DIALOG_TYPE_CONFIRM) {
            String[] buttons = getArguments().getStringArray("buttons");
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                            R.style.AlertMessageDialog))
                    .setTitle("")
                    .setMessage(message)
                    .setNegativeButton(buttons[0],
                            (dialog, which) -> callBack.success(
                                            "{ \"result\" : \"0\" }"))
                    .setPositiveButton(buttons[1],
                            ( dialog, which) -> callBack.success(
                                    "{ \"result\" : \"1\" }"))
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        // back key reports the negative result.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            callBack.success("{ \"result\" : \"0\" }");
                            dialog.dismiss();
                            // Consuming the event keeps the default back handling from cancelling
                            // the dialog, so onCancel does not send a second "0".
                            return true;
                        }
                        return false;
                    })
                    .create();
        } else if (type == DIALOG_TYPE_RATING) {
            final AlertDialog alertDialog;
            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater)
                    activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater the fragment dismisses itself and hands back the base class
            // dialog rather than building the custom layout.
            if (inflater == null) {
                this.dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
            View dialogRating = inflater.inflate(R.layout.dialog_review_guide, null);
            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(null)
                    .create();
            // Zero spacing on all sides and the transparent window background let the inflated
            // layout set the dialog's whole look.
            alertDialog.setView(dialogRating, 0, 0, 0, 0);
            alertDialog.setCanceledOnTouchOutside(false);
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            ((TextView)dialogRating.findViewById(R.id.rating_title)).setText(message);

            TextView launchGooglePlay = (TextView) dialogRating.findViewById(R.id.launch_google_play);
            launchGooglePlay.setText(getActivity().getResources().getString(R.string.OriginalStringIds_STR_0944));
            launchGooglePlay.setOnClickListener(v -> {

                String pkgName;
                pkgName = getActivity().getPackageName();
                Intent i1 = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(getActivity().getResources().getString(R.string.googlePlayStoreUrl) + pkgName);
                i1.setData(uri);
                startActivity(i1);

                // The dialog closes after the store activity is started, then the analytics event
                // is sent only if a desktop object was supplied.
                alertDialog.dismiss();

                try {
                    if(mEppDesktop != null) {
                        JSONObject list = new JSONObject();
                        list.put("type", "event");
                        list.put("name", "PrintCount");
                        list.put("RatingDLGToStore", 1);
                        // Sends an event named PrintCount with RatingDLGToStore = 1; JSON errors
                        // are logged and any other exception is only printed.
                        mEppDesktop.sendFirebase(list);
                    }
                } catch (JSONException e) {
                    EPPLog.e("FAIL : PARSING JSON", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            TextView launchLater = (TextView) dialogRating.findViewById(R.id.btnLater);
            launchLater.setText(getActivity().getResources().getString(R.string.OriginalStringIds_STR_0945));
            launchLater.setOnClickListener(v -> {
                alertDialog.dismiss();
            });

            return alertDialog;
        } else if (type == DIALOG_TYPE_OK_CONFIRM) {
            // Touching outside does not close it, but the back key can still cancel it, and then
            // handleOK is not called because onCancel reacts only to the confirm type.
            final AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                            R.style.AlertMessageDialog))
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(R.string.OriginalStringIds_STR_0724,
                            (dialogInterface, i) -> okCallBack.handleOK())
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        } else {
            // One OK button with no listener, so tapping it only closes the dialog.
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                            R.style.AlertMessageDialog))
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(R.string.OriginalStringIds_STR_0724,
                            null)
                    .create();
        }
    }

    /**
     * Cancelling a confirm dialog, for example by touching outside, reports the negative result
     * "0" so the callback still gets an answer; other types ignore cancellation.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        int type = getArguments().getInt("type");
        if (type == DIALOG_TYPE_CONFIRM) {
            callBack.success("{ \"result\" : \"0\" }");
        }
    }
}
