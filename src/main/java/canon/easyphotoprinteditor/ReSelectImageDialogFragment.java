package canon.easyphotoprinteditor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

// Re-select images from scratch.
public class ReSelectImageDialogFragment extends DialogFragment {
    public static final String TAG_RESELECT_IMAGE_DIALOG =
            "ReSelectImageDialogFragment";

    /**
     * The listener is not saved in the instance state, so a recreated fragment does not have it.
     */
    private ReSelectImageListener mReSelectImageListener;

    // generate an instance.
    public static ReSelectImageDialogFragment newInstance() {
        return new ReSelectImageDialogFragment();
    }

    /**
     * Called whenever a dialog activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored dialog would have no listener, so it is closed instead of being shown again.
        if (savedInstanceState != null) {
            // close the dialog when it is restored.
            dismiss();
        }
    }

    /**
     * Called when creating a dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
        };
        dialog.setContentView(R.layout.reselect_image_dialog);
        // The dialog can only be closed with one of its two buttons.
        dialog.setCanceledOnTouchOutside(false);

        // transparent background.
        if (dialog.getWindow() != null) {
            // The window background is made transparent so only the layout's own background is
            // drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        // Agree button click.
        Button btnAgree = dialog.findViewById(R.id.dialogButtonAgree);
        btnAgree.setOnClickListener(view -> {
            // The dialog is dismissed before the callback runs. The callback is skipped when no
            // listener is set.
            dismiss();
            if (mReSelectImageListener != null) {
                mReSelectImageListener.agree();
            }
        });

        // Disagree button click.
        Button btnDisagree = dialog.findViewById(R.id.dialogButtonDisagree);
        btnDisagree.setOnClickListener(view -> {
            dismiss();
            if (mReSelectImageListener != null) {
                mReSelectImageListener.disAgree();
            }
        });

        return dialog;
    }

    // set listener.
    public void setReSelectImageListener(ReSelectImageListener listener) {
        mReSelectImageListener = listener;
    }

    /**
     * listener of ReSelectImageDialog.
     */
    public interface ReSelectImageListener {
        // call when agree is pressed.
        void agree();
        // call when disagree is pressed.
        void disAgree();
    }
}
