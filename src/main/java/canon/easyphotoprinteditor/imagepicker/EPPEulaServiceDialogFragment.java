/*
 * Shows a modal terms dialog for a service row chosen in a menu. newInstance stores the row index
 * in the arguments, and onCreateDialog builds the dialog and wires two link buttons and the agree
 * and disagree buttons to the listener. Agreeing records the agreement and copies each pending
 * value stored under a key ending in "_ns" into the same key without the suffix, then returns the
 * row index through agreeEulaService; disagreeing only dismisses and notifies. The listener is set
 * through setEPPEulaServiceListener after creation and is not kept in the arguments, so a dialog
 * restored by the system dismisses itself.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppPreferences;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class EPPEulaServiceDialogFragment extends DialogFragment {
    /**
     * Tag the caller can use when showing this dialog or looking it up in the fragment manager.
     */
    public static final String TAG_EULA_SERVICE_DIALOG = "EPPEulaServiceDialogFragment";
    /**
     * Null until set; each click handler checks it, so without a listener the buttons still
     * dismiss and agree still writes the preferences.
     */
    private EPPEulaServiceListener mEPPEulaServiceListener = null;

    public EPPEulaServiceDialogFragment() {
        // Required empty public constructor
    }

    public static EPPEulaServiceDialogFragment newInstance(int index) {
        EPPEulaServiceDialogFragment myFragment = new EPPEulaServiceDialogFragment();
        Bundle args = new Bundle();
        // The row index is stored under "position" and read back in onCreateDialog, so it survives
        // re-creation of the fragment.
        args.putInt("position", index);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null savedInstanceState means the system rebuilt the fragment, and then the
        // listener field is null again, so the dialog is dismissed rather than left without
        // callbacks.
        if (savedInstanceState != null) {
            EPPLog.i("EPPEulaServiceDialogFragment onActivityCreated. restart from OS. dismiss");
            dismiss(); // dismiss when not defined state
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
        };

        // Get menuRowPosition
        int menuRowPosition = getArguments().getInt("position");

        // Dialog Content
        dialog.setContentView(R.layout.eula_service_dialog);
        // Touches outside the dialog do not dismiss it, so the user has to press one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background and shape show
            // without the default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.findViewById(R.id.eulaDialogTermService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEPPEulaServiceListener != null) {
                    mEPPEulaServiceListener.openTermOfServiceDialog();
                }
            }
        });

        dialog.findViewById(R.id.eulaDialogPrivacyService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEPPEulaServiceListener != null) {
                    mEPPEulaServiceListener.openPPServiceDialog();
                }
            }
        });

        // add listener for agree button
        Button agreeButton = dialog.findViewById(R.id.eulaServiceDialogButtonAgree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EppPreferences.setPreferences("isAgreedEulaService", "true", getActivity().getApplicationContext());
                // Promotes the pending terms-related values: each of termsVersion, pp, eula and
                // locale receives the value stored under its "_ns" key.
                EppPreferences.setPreferences("termsVersion", EppPreferences.getPreferences("termsVersion_ns", getActivity().getApplicationContext()), getActivity().getApplicationContext());
                EppPreferences.setPreferences("pp", EppPreferences.getPreferences("pp_ns", getActivity().getApplicationContext()), getActivity().getApplicationContext());
                EppPreferences.setPreferences("eula", EppPreferences.getPreferences("eula_ns", getActivity().getApplicationContext()), getActivity().getApplicationContext());
                EppPreferences.setPreferences("locale", EppPreferences.getPreferences("locale_ns", getActivity().getApplicationContext()), getActivity().getApplicationContext());
                if (mEPPEulaServiceListener != null) {
                    // Hands the row index from newInstance back, so the caller knows which row to
                    // continue with.
                    mEPPEulaServiceListener.agreeEulaService(menuRowPosition);
                }
            }
        });

        // add listener for disagree button
        Button disAgreeButton = dialog.findViewById(R.id.eulaServiceDialogButtonDisagree);
        disAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing writes no preferences, so isAgreedEulaService keeps whatever value
                // it had before.
                dismiss();
                if (mEPPEulaServiceListener != null) {
                    mEPPEulaServiceListener.disAgreeEulaService();
                }
            }
        });
        return dialog;
    }

    public void setEPPEulaServiceListener(final EPPEulaServiceListener eppEulaServiceListener) {
        mEPPEulaServiceListener = eppEulaServiceListener;
    }

    public interface EPPEulaServiceListener {
        void agreeEulaService(int pos);

        void disAgreeEulaService();

        void openTermOfServiceDialog();

        void openPPServiceDialog();

    }
}
