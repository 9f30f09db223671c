/*
 * Shows a guide dialog with a "don't show again" checkbox before a service row continues. The OK
 * button stores displayGooglePhotoGuideDialog as "false" when the box is checked and "true"
 * otherwise, then returns the row index given to newInstance through handleUserSelectOkButton. The
 * close button unchecks the box and dismisses without storing anything or notifying the listener.
 * The listener is set through setmEPPGooglePhotoServiceListener and is not kept in the arguments,
 * so a dialog restored by the system dismisses itself.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppPreferences;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class EPPGooglePhotoServiceDialogFragment extends DialogFragment {
    public static final String TAG_GOOGLE_PHOTO_SERVICE_DIALOG = "EPPGooglePhotoServiceDialogFragment";
    private EPPGooglePhotoServiceListener mEPPGooglePhotoServiceListener = null;

    public EPPGooglePhotoServiceDialogFragment() {
        // Required empty public constructor
    }

    public static EPPGooglePhotoServiceDialogFragment newInstance(int index) {
        EPPGooglePhotoServiceDialogFragment myFragment = new EPPGooglePhotoServiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("position", index);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The system rebuilt the fragment, which leaves the listener null, so the dialog is closed
        // instead of shown without callbacks.
        if (savedInstanceState != null) {
            EPPLog.i("EPPGooglePhotoDialogFragment onActivityCreated. restart from OS. dismiss");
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
        dialog.setContentView(R.layout.google_photo_service_dialog);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CheckBox dontDisplayDialogAgainCheckBox = dialog.findViewById(R.id.googlePhotoDialogCheckBox);
        LinearLayout googlePhotoCheckLL = dialog.findViewById(R.id.checkBoxWrapContent);
        // The whole wrapper row toggles the checkbox, so tapping the label flips it as well.
        googlePhotoCheckLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontDisplayDialogAgainCheckBox.setChecked(!dontDisplayDialogAgainCheckBox.isChecked());
            }
        });

        ImageButton closeButton = dialog.findViewById(R.id.googlePhotoBtnCloseDialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing writes no preference and does not call the listener, so the stored
                // display setting stays as it was.
                dontDisplayDialogAgainCheckBox.setChecked(false);
                dismiss();
            }
        });

        Button doneButton = dialog.findViewById(R.id.googlePhotoServiceDialogButtonOk);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The stored value is the opposite of the checkbox: checked means the guide is not
                // to be displayed again.
                if (dontDisplayDialogAgainCheckBox.isChecked()) {
                    EppPreferences.setPreferences("displayGooglePhotoGuideDialog", "false", getActivity().getApplicationContext());
                } else {
                    EppPreferences.setPreferences("displayGooglePhotoGuideDialog", "true", getActivity().getApplicationContext());
                }
                if (mEPPGooglePhotoServiceListener != null) {
                    // Called only from OK, after the preference is written, so the caller sees the
                    // updated setting.
                    mEPPGooglePhotoServiceListener.handleUserSelectOkButton(menuRowPosition);
                }
            }
        });

        return dialog;
    }

    public void setmEPPGooglePhotoServiceListener(final EPPGooglePhotoServiceListener listener) {
        mEPPGooglePhotoServiceListener = listener;
    }

    public interface EPPGooglePhotoServiceListener {
        void handleUserSelectOkButton(int pos);
    }
}
