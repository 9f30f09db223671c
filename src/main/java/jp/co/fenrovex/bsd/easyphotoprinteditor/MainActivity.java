package jp.co.fenrovex.bsd.easyphotoprinteditor;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova's activity: sets up the web view and loads the launch page named in config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
