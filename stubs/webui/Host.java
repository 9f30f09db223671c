/*
 * Stand-in for what stands around the app on a device, played by the start console (WebUiConsole): Android's
 * launcher, which creates and runs the activities and services of the app's own package that the app starts
 * (activities set up and resumed on top, a finished one's result handed to the activity that started it for
 * one, the one below resumed; services created and given their start command), the system's permission dialog
 * (printed, answered by allow or deny), the media provider (MediaStoreProvider filled from a pictures folder),
 * the browser (an http(s) page the app opens is fetched, redirects followed, and a URL of the app's own scheme it
 * ends at handed back to the app), a plain camera (answered by camera <image file>, or camera to cancel) and the
 * user at the screens: screen lists the top window's visible texts, buttons, check boxes and list rows, tap
 * clicks one of them, back presses back. The device has no custom-tabs browser service.
 */
package webui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;

public class Host {
    private static final long WAIT_MS = 10000;
    private static final long STILL_MS = 500;

    /** An activity on the back stack, with who started it for which result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent request, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
            this.requestCode = requestCode;
        }
    }

    /** A view the user can see: what it is, how it reads, and what tapping it does. */
    private static class Item {
        final View view;
        final String line;

        Item(View view, String line) {
            this.view = view;
            this.line = line;
        }
    }

    private final WebUiConsole.Page page;
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedList<Screen> stack = new LinkedList<>();    // top first
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity asking;    // the activity whose permission dialog is open, and that dialog's intent
    private Intent dialog;
    private Screen camera;      // the camera's request, while it is open
    private int startId;

    public Host(WebUiConsole.Page page) throws Exception {
        this.page = page;
        stack.add(new Screen(page.activity, null, null, -1));
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName capture = new ComponentName("camera.standin", "camera.standin.Capture");
        packages.addActivityIfNotPresent(capture);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(capture, filter);
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /**
     * Registers stubs/mediastore/MediaStoreProvider and fills it from a pictures folder: each subfolder an album
     * (Pictures/<name>/), its image files the album's images.
     */
    public void pictures(File folder) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File[] albums = folder.listFiles(File::isDirectory);
        for (File album : albums == null ? new File[0] : albums) {
            File[] files = album.listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                if (mime == null || !mime.startsWith("image/")) {
                    continue;
                }
                ContentValues row = new ContentValues();
                row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                row.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + album.getName() + "/");
                row.put(MediaStore.Images.Media.MIME_TYPE, mime);
                row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
                row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            }
        }
    }

    private Activity top() {
        return stack.getFirst().controller.get();
    }

    /** Runs what the app asked of the launcher since the last step. */
    public void step() throws Exception {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity root = shadowOf(stack.getLast().controller.get());
        for (ShadowActivity.IntentForResult s; (s = root.getNextStartedActivityForResult()) != null; ) {
            started.add(0, s);
            root.getNextStartedActivity();
        }
        for (ShadowActivity.IntentForResult s : started) {
            launch(s.intent, s.requestCode);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            startService(intent);
        }
        services.values().removeIf(s -> {
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                return true;
            }
            return false;
        });
        for (Screen s : new ArrayList<>(stack)) {
            if (s.controller.get().isFinishing() && stack.size() > 1) {
                close(s, true);
            } else if (s.controller.get().isFinishing() && !s.stopped) {
                stop(s);    // the app's last screen: its task ends
                page.print("finished " + s.controller.get().getClass().getSimpleName());
            }
        }
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The permission dialog, answered by allow or deny.
            asking = top();
            dialog = intent;
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            page.print("permission " + String.join(" ", names) + " (allow or deny)");
            return;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        boolean own = info != null && info.activityInfo.packageName.equals(app.getPackageName());
        Uri data = intent.getData();
        if (!own && Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
            Activity caller = top();
            browse(data.toString());
            if (requestCode >= 0) {
                shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);    // the tab closed
            }
            return;
        }
        if (!own && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            camera = new Screen(null, top(), intent, requestCode);
            page.print("camera open (camera <image file>, or camera to cancel)");
            return;
        }
        if (!own) {
            page.print("outside " + intent.toUri(0));
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        int flags = intent.getFlags();
        Screen existing = null;
        for (Screen s : stack) {
            if (type.isInstance(s.controller.get()) && !s.controller.get().isFinishing()) {
                existing = s;
                break;
            }
        }
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        if (existing != null && (clearTop || (singleTop && existing == stack.getFirst()))) {
            while (stack.getFirst() != existing) {
                top().finish();
                close(stack.getFirst(), false);
            }
            if (!existing.stopped) {
                existing.controller.pause();
            }
            existing.controller.newIntent(intent);
            if (existing.stopped) {
                existing.controller.restart();
                existing.stopped = false;
            }
            existing.controller.resume();
            return;
        }
        Screen below = stack.getFirst();
        stop(below);
        Intent explicit = new Intent(intent).setClassName(app, type.getName());
        stack.addFirst(new Screen(Robolectric.buildActivity(type, explicit).setup(), below.controller.get(), intent,
                requestCode));
    }

    /** Pauses and stops a screen that is still running, as Android does when it is covered or ends. */
    private static void stop(Screen s) {
        if (!s.stopped) {
            s.controller.pause().stop();
            s.stopped = true;
        }
    }

    private void startService(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
            page.print("outside service " + intent.toUri(0));
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The browser: loads the page, following redirects; a URL of another scheme it ends at goes to the app. */
    private void browse(String url) throws Exception {
        page.print("browser " + url);
        try {
            while (url.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code / 100 != 3 || location == null) {
                    page.print("browser " + code + " " + url);
                    return;
                }
                url = URI.create(url).resolve(location).toString();
            }
        } catch (IOException e) {
            page.print("browser unreachable " + url + " (" + e + ")");
            return;
        }
        page.print("browser " + url);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), -1);
    }

    /**
     * Ends a finishing activity: its result goes to the one that started it for one; the one below resumes
     * (when uncovered).
     */
    private void close(Screen s, boolean uncover) {
        boolean wasTop = stack.getFirst() == s;
        stack.remove(s);
        Activity finished = s.controller.get();
        stop(s);
        s.controller.destroy();
        if (s.requestCode >= 0 && s.caller != null && !s.caller.isDestroyed()) {
            shadowOf(s.caller).receiveResult(s.request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        Screen now = stack.getFirst();
        if (uncover && wasTop && now.stopped) {
            now.controller.restart().resume();
            now.stopped = false;
        }
    }

    /** Runs one of the user's lines; false when the line is not one. */
    public boolean command(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        switch (parts[0]) {
            case "screen":
                settle();
                for (Item item : items()) {
                    page.print(item.line);
                }
                return true;
            case "tap":
                tap(parts.length > 1 ? parts[1] : "");
                return true;
            case "back":
                settle();
                back();
                return true;
            case "allow":
            case "deny":
                answer(parts[0].equals("allow"));
                return true;
            case "camera":
                shoot(parts.length > 1 ? new File(parts[1]) : null);
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets the app run while a screen of its own covers the web UI's page (up to a while), as the user can't
     * use the page before that screen is done.
     */
    public void uncover() throws Exception {
        runUntil(() -> stack.size() == 1);
    }

    /** Lets the app run (the page and the launcher) until done, or for a while; returns whether it is done. */
    private boolean runUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT_MS; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            run();
        }
        return done.getAsBoolean();
    }

    private void run() throws Exception {
        page.step();
        step();
    }

    /** Lets the app run until what the top window shows has stayed the same, with no progress shown, for a while. */
    private void settle() throws Exception {
        String last = null;
        long since = System.currentTimeMillis();
        for (long end = since + WAIT_MS; System.currentTimeMillis() < end; ) {
            run();
            String now = lines(items());
            if (!now.equals(last) || !shadowOf(Looper.getMainLooper()).isIdle() || busy(topWindow())) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > STILL_MS) {
                return;
            }
        }
    }

    /** Whether the view shows a progress indicator. */
    private static boolean busy(View v) {
        if (v == null || !v.isShown()) {
            return false;
        }
        boolean busy = v instanceof ProgressBar;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            busy |= busy(((ViewGroup) v).getChildAt(i));
        }
        return busy;
    }

    private static String lines(List<Item> items) {
        StringBuilder b = new StringBuilder();
        items.forEach(i -> b.append(i.line).append('\n'));
        return b.toString();
    }

    /** Taps the item of that number, text or view id name, once the screen shows it. */
    private void tap(String what) throws Exception {
        settle();
        if (!runUntil(() -> find(items(), what) != null)) {
            page.print("? nothing to tap: " + what);
            return;
        }
        Item item = find(items(), what);
        page.print("tap " + item.line);
        if (item.view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.view.getParent();
            int position = list.getPositionForView(item.view);
            list.performItemClick(item.view, position, list.getItemIdAtPosition(position));
        } else {
            item.view.performClick();
        }
        run();
    }

    private static Item find(List<Item> items, String what) {
        if (what.matches("\\d+")) {
            int n = Integer.parseInt(what);
            return n >= 1 && n <= items.size() ? items.get(n - 1) : null;
        }
        for (String pattern : new String[]{" \"" + what + "\"", " " + what + " ", "\"" + what}) {
            for (Item item : items) {
                if ((item.line + " ").contains(pattern)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Presses back on the top window: an activity's or a dialog's. */
    private void back() throws Exception {
        View window = topWindow();
        page.print("back");
        if (window == null || window == top().getWindow().peekDecorView()) {
            top().onBackPressed();
        } else {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        run();
    }

    /** Answers the pending permission request as the system's dialog does. */
    private void answer(boolean allow) throws Exception {
        if (!runUntil(() -> asking != null)) {
            page.print("? no permission request");
            return;
        }
        Activity activity = asking;
        Intent request = dialog;
        asking = null;
        dialog = null;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        run();
    }

    /** The camera: writes the picture to the output the app asked for and returns it, or cancels. */
    private void shoot(File picture) throws Exception {
        if (!runUntil(() -> camera != null)) {
            page.print("? no camera open");
            return;
        }
        Screen request = camera;
        camera = null;
        int code = Activity.RESULT_CANCELED;
        if (picture != null) {
            Uri output = request.request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                Files.copy(picture.toPath(), out);
            }
            code = Activity.RESULT_OK;
        }
        shadowOf(request.caller).receiveResult(request.request, code, new Intent());
        run();
    }

    /** The top window: the last one added that is shown, of the top activity (its own or a dialog's). */
    private View topWindow() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (owner(window) == top() && window.isAttachedToWindow() && window.getVisibility() == View.VISIBLE) {
                return window;
            }
        }
        return null;
    }

    private Activity owner(View window) {
        for (Screen s : stack) {
            if (window == s.controller.get().getWindow().peekDecorView()) {
                return s.controller.get();
            }
        }
        Context c = window.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The top window's visible texts, buttons, check boxes and list rows, numbered. */
    private List<Item> items() {
        List<Item> items = new ArrayList<>();
        View window = topWindow();
        if (window != null) {
            collect(window, false, items);
        }
        return items;
    }

    private void collect(View v, boolean inButton, List<Item> items) {
        if (!v.isShown()) {
            return;
        }
        String kind = null;
        if (v.getParent() instanceof AdapterView || v.getParent() instanceof RecyclerView) {
            kind = "row";
        } else if (v instanceof CompoundButton) {
            kind = ((CompoundButton) v).isChecked() ? "check on" : "check off";
        } else if ((v.isClickable() || v.hasOnClickListeners()) && !(v instanceof ViewGroup && !(v.hasOnClickListeners()))) {
            kind = "button";
        } else if (!inButton && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            kind = "text";
        }
        if (kind != null) {
            String id = v.getParent() instanceof AdapterView || v.getParent() instanceof RecyclerView
                    ? name((View) v.getParent()) + "#" + position(v) : name(v);
            items.add(new Item(v, (items.size() + 1) + " " + kind + " " + id + " \"" + text(v) + "\""
                    + (v.isEnabled() ? "" : " (disabled)")));
        }
        if (v instanceof ViewGroup && !(v instanceof CompoundButton)) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), inButton || kind != null && !kind.equals("text"), items);
            }
        }
    }

    private static int position(View row) {
        if (row.getParent() instanceof AdapterView) {
            return ((AdapterView<?>) row.getParent()).getPositionForView(row);
        }
        return ((RecyclerView) row.getParent()).getChildAdapterPosition(row);
    }

    private static String name(View v) {
        try {
            return v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /** A view's text, or the texts shown inside it. */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().replace("\n", " ");
        }
        List<String> texts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = group.getChildAt(i).isShown() ? text(group.getChildAt(i)) : "";
                if (!t.isEmpty()) {
                    texts.add(t);
                }
            }
        }
        return String.join(" / ", texts);
    }
}
