/*
 * Main activity that paints the content view an off-white and then handles the system bars
 * according to the platform level. On API 35 and above it insets the content view by the larger of
 * the keyboard and system-bar insets, and lays a white strip under the status bar and an off-white
 * strip under the navigation bar. On older releases it reads the current bar colors and saves them
 * as RGB hex strings in private preferences. Both paths end by clearing the application's cached
 * cloud-service list.
 */
package jp.co.fenrovex.bsd.easyphotoprinteditor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EPPActivity extends MainActivity {

    private static final String UI_PREFS = "EppePrefs";
    private static final String KEY_STATUS = "statusBarColor";
    private static final String KEY_NAVI = "navigationBarColor";
    private static final String DEFAULT_BG_COLOR = "#F4F0E8";

    private View statusStrip;
    private View naviStrip;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appView.getView().setBackgroundColor(Color.parseColor(DEFAULT_BG_COLOR));

        final int SDK_INT = Build.VERSION.SDK_INT;

        // Only SDK_INT 35 and above take the inset path; there the content is kept out from under
        // the bars with margins and strip views rather than window bar colors.
        if (SDK_INT > 34) {

            // ステータスバーオーバーレイ
            ViewCompat.setOnApplyWindowInsetsListener(appView.getView(), (v, inset) -> {
                Insets imeInsets = inset.getInsets(WindowInsetsCompat.Type.ime());
                Insets systemBars = inset.getInsets(WindowInsetsCompat.Type.systemBars());

                // Insets.max takes the larger value on each side, so with the keyboard shown the
                // bottom margin becomes the keyboard height (ime bottom 900 against a 48 px bar
                // gives 900); otherwise it is the bar size.
                Insets i = Insets.max(imeInsets, systemBars);

                // Assumes the view's layout params are margin params; any other type would fail
                // this cast.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = i.top;
                mlp.leftMargin = i.left;
                mlp.bottomMargin = i.bottom;
                mlp.rightMargin = i.right;
                v.setLayoutParams(mlp);

                // 常に白
                FrameLayout view = (FrameLayout) v.getParent();

                // Strips are created and added once, on the first inset pass; later passes reuse
                // them and only refresh their heights.
                if (statusStrip == null) {
                    statusStrip = new View(v.getContext());
                    statusStrip.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    view.addView(statusStrip);
                }
                View tempView = statusStrip;
                // The height follows the status-bar inset, so the strip fills the gap left above
                // the content by the top margin.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, systemBars.top);
                lp.gravity = Gravity.TOP;
                tempView.setLayoutParams(lp);

                if (naviStrip == null) {
                    naviStrip = new View(v.getContext());
                    naviStrip.setBackgroundColor(Color.parseColor(DEFAULT_BG_COLOR));
                    view.addView(naviStrip);
                }
                tempView = naviStrip;
                // Sized to the navigation-bar inset alone, while the bottom margin can be larger
                // when the keyboard is shown.
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, systemBars.bottom);
                lp.gravity = Gravity.BOTTOM;
                tempView.setLayoutParams(lp);

                // Consuming the insets keeps them from being passed on to the content view's
                // children, which already sit inside the margins.
                return WindowInsetsCompat.CONSUMED;
            });
        } else {
            TypedValue tv = new TypedValue();
            int colorStatus;
            int colorNavi;

            // A window color of 0 (fully transparent) counts as unset, so the theme's attribute is
            // resolved instead.
            if (getWindow().getStatusBarColor() != 0) {
                colorStatus = getWindow().getStatusBarColor();
            } else {
                // With resolveRefs true, references are followed so tv.data holds the final color
                // int; tv is reused for the navigation color.
                getTheme().resolveAttribute(android.R.attr.statusBarColor, tv, true);
                colorStatus = tv.data;
            }

            if (getWindow().getNavigationBarColor() != 0) {
                colorNavi = getWindow().getNavigationBarColor();
            } else {
                getTheme().resolveAttribute(android.R.attr.navigationBarColor, tv, true);
                colorNavi = tv.data;
            }

            SharedPreferences prefs = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            // AlphaChannel分を除外して一旦変数に保管
            String strStatus = String.format("#%06X", 0xFFFFFF & colorStatus);
            // Masking with 0xFFFFFF drops alpha, so 0xFF1E88E5 becomes "#1E88E5"; %06X keeps
            // leading zeros, so black is "#000000".
            String strNavi = String.format("#%06X", 0xFFFFFF & colorNavi);

            // 書き込み
            edit.putString(KEY_STATUS, strStatus);
            edit.putString(KEY_NAVI, strNavi);

            // apply updates the in-memory preferences at once and writes to disk in the background
            // without reporting a result.
            edit.apply();
        }

        // クラウドサービス一覧をクリア
        EPPApplication.getInstance().clearCloudServiceList();
    }

}
