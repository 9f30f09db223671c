/*
 * Receives the redirect that ends a cloud service authorization, forwards it to
 * ImagePickerActivity and finishes. A VIEW intent's data URI is copied to the new intent. When
 * CloudConnect.isUsedChormeCustomTab is true, the flags are CLEAR_TOP with SINGLE_TOP, so an
 * existing picker receives the intent instead of being recreated. Otherwise the flags are
 * CLEAR_TOP with NEW_TASK.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import canon.easyphotoprinteditor.CloudConnect;
import canon.easyphotoprinteditor.EPPLog;

public class CloudAuthReceiveActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EPPLog.i("CloudAuthReceiveActivity onCreate. authorize callback received. back to ImagePickerActivity.");

        Intent intent = new Intent(this, ImagePickerActivity.class);

        Intent requestIntent = getIntent();
        if (Intent.ACTION_VIEW.equals(requestIntent.getAction())) {
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = requestIntent.getData();
            if (uri != null) {
                intent.setData(uri);
            }
        }

        boolean isCromeTab = CloudConnect.isUsedChormeCustomTab(this);
        EPPLog.i("CloudAuthReceiveActivity current browser is chrome=" + isCromeTab);

        if (isCromeTab) {
            // single top
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else{
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

        // Finishing removes this relay activity from the back stack.
        finish();
    }
}
