/*
 * Shows a fixed two-button layout with a transparent window background and forwards the user's
 * choice to a listener that the caller sets after construction. Either button first dismisses the
 * dialog and then calls agree() or disAgree(). If no listener is set, the dialog only closes. A
 * fragment the system recreates from saved state dismisses itself at once.
 */
package canon.easyphotoprinteditor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class DiscardConfirmDialogFragment extends DialogFragment {

    public interface DiscardConfirmListener {
        void agree();

        void disAgree();
    }

    private DiscardConfirmListener mDiscardConfirmListener;

    public static final String TAG_DISCARD_CONFIRM_DIALOG =
            "DiscardConfirmDialogFragment";

    public static DiscardConfirmDialogFragment newInstance() {
        return  new DiscardConfirmDialogFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The listener lives only in a field, so a restored fragment would have none;
            // dismissing keeps the buttons from being shown with nowhere to report.
            this.dismiss();	// restart from OS.
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
        };
        dialog.setContentView(R.layout.discard_confirm_image_dialog);
        // Only the two buttons close it; the back key is left to the Dialog default.
        dialog.setCanceledOnTouchOutside(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonAgree);
        // The dialog closes before the listener runs, so the listener can open other UI without
        // this dialog still showing.
        okButton.setOnClickListener(view -> {
            this.dismiss();
            if (mDiscardConfirmListener != null) {
                mDiscardConfirmListener.agree();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(
                R.id.dialogButtonDisagree);
        cancelButton.setOnClickListener(view -> {
            this.dismiss();
            if (mDiscardConfirmListener != null) {
                mDiscardConfirmListener.disAgree();
            }
        });
        return dialog;
    }

    public void setDiscardConfirmListener(DiscardConfirmListener listener) {
        mDiscardConfirmListener = listener;
    }
}
