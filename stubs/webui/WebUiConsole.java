/*
 * Stand-in for the app's web UI, which is not in this repository. It boots the app under Robolectric from
 * EPPActivity's launcher intent, then reads lines "Service action [json-args]" from standard input, hands
 * each to Cordova's JS bridge as cordova.js does (same secret, callback ids and argument JSON), and prints
 * every callback the plugins send back, later ones included. Started by the README's start command.
 * Inside build/netns.sh's namespace (EPP_PRINTER_ADDRESS set) it also starts the stand-in printers there (and
 * the sharing app's provider offering the inkjet one) and gives the simulated Wi-Fi the namespace's Wi-Fi
 * address, enabled and connected. Its device's storage reports the free space of the folder the app writes to,
 * and its network is validated while the server stand-in answers.
 */
package webui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.system.OsConstants;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import printer.SharedPrinterProvider;
import printer.StandInPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WebUiConsole {
    private static final String EOF = "\u0000eof";
    private static final long STEP_MS = 10;

    /** The page's side of the bridge: what cordova.js does in the WebView. */
    public static class Page {
        private final CordovaBridge bridge;
        private final String secret;
        private final PrintStream out;
        // The WebView's bridge thread, which has a Looper, as plugins that post to Looper.myLooper() expect.
        private final Handler jsThread;
        private int callbackId = 0;
        private long lastOutput = System.currentTimeMillis();
        private final Map<String, List<String>> results = new ConcurrentHashMap<>();
        private final Set<String> unanswered = ConcurrentHashMap.newKeySet();
        public final ActivityController<? extends Activity> activity;

        public Page(PrintStream out) throws Exception {
            this.out = out;
            HandlerThread bridgeThread = new HandlerThread("JavaBridge");
            bridgeThread.start();
            jsThread = new Handler(bridgeThread.getLooper());
            Context context = RuntimeEnvironment.getApplication();
            // Robolectric's native graphics runtime fills its JNI class cache on first use, and aborts the JVM
            // ("Class not found: java/nio/...") when several threads first use it at once, as the plugins'
            // worker threads decoding images do: have this thread use it first.
            File blank = new File(context.getCacheDir(), "blank");
            blank.createNewFile();
            BitmapFactory.decodeFile(blank.getPath());
            device(context);
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            activity = Robolectric.buildActivity(main, launch).setup();
            CordovaWebViewImpl webView = (CordovaWebViewImpl) field(activity.get(), "appView");
            bridge = (CordovaBridge) field(webView.getEngine(), "bridge");
            // cordova.js asks for the bridge secret with a prompt; mode 0 leaves messages to be polled.
            secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0");
        }

        private static Object field(Object target, String name) throws Exception {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException(name);
        }

        /** Runs one "Service action [json-args]" line as cordova.exec would; returns the callback id. */
        public String exec(String line) throws Exception {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                print("? expected: Service action [json-args]");
                return null;
            }
            String id = parts[0] + (++callbackId);
            String args = parts.length > 2 ? parts[2] : "[]";
            unanswered.add(id);
            FutureTask<String> done = new FutureTask<>(() -> bridge.jsExec(Integer.parseInt(secret), parts[0], parts[1], id, args));
            jsThread.post(done);
            while (!done.isDone()) {
                idle();
            }
            printMessages(done.get());
            return id;
        }

        /** Lets the main looper run for one step of real time and prints what arrived meanwhile. */
        public void step() throws Exception {
            idle();
            String more;
            while ((more = bridge.jsRetrieveJsMessages(Integer.parseInt(secret), false)) != null) {
                printMessages(more);
            }
        }

        private static void idle() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }

        /** Runs a line and waits for its first callback: "<status> [keep] <message>", or null on timeout. */
        public String call(String line, long timeoutMillis) throws Exception {
            return await(exec(line), timeoutMillis);
        }

        /** Waits for the next callback to the given id that has not been taken yet. */
        public String await(String id, long timeoutMillis) throws Exception {
            long end = System.currentTimeMillis() + timeoutMillis;
            List<String> got = results.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
            while (got.isEmpty()) {
                if (System.currentTimeMillis() > end) {
                    return null;
                }
                step();
            }
            return got.remove(0);
        }

        public long quietMillis() {
            return System.currentTimeMillis() - lastOutput;
        }

        /** Whether a call passed on has had no callback yet. */
        public boolean waiting() {
            return !unanswered.isEmpty();
        }

        void print(String s) {
            out.println(s);
            out.flush();
            lastOutput = System.currentTimeMillis();
        }

        /** Decodes NativeToJsMessageQueue's packed form: "<length> <message>" repeated, '*' when more wait. */
        private void printMessages(String packed) {
            if (packed == null) {
                return;
            }
            int i = 0;
            while (i < packed.length() && packed.charAt(i) != '*') {
                int space = packed.indexOf(' ', i);
                int len = Integer.parseInt(packed.substring(i, space));
                String message = describe(packed.substring(space + 1, space + 1 + len));
                int idEnd = message.indexOf(' ');
                unanswered.remove(message.substring(0, idEnd));
                results.computeIfAbsent(message.substring(0, idEnd), k -> new CopyOnWriteArrayList<>())
                        .add(message.substring(idEnd + 1));
                print(message);
                i = space + 1 + len;
            }
        }

        private static String describe(String msg) {
            if (msg.charAt(0) == 'J') {
                return "js " + msg.substring(1);
            }
            int space = msg.indexOf(' ');
            int next = msg.indexOf(' ', space + 1);
            PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(msg.substring(2, space))];
            return msg.substring(space + 1, next) + " " + status + (msg.charAt(1) == '1' ? " keep " : " ")
                    + payload(msg.substring(next + 1));
        }

        private static String payload(String p) {
            if (p.isEmpty()) {
                return "";
            }
            switch (p.charAt(0)) {
                case 't': return "true";
                case 'f': return "false";
                case 'N': return "null";
                case 'n':
                case 's': return p.substring(1);
                case 'S':
                case 'A': return "base64:" + p.substring(1);
                default: return p;
            }
        }
    }

    /**
     * What a device reports around the app: its memory page size (Robolectric's sysconf has none), its storage
     * (data and external) the free space of the folder the app writes to, and its active network an internet
     * connection, validated while the server stand-in answers, as a device's connectivity check finds.
     */
    private static void device(Context context) throws Exception {
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096);
        File files = context.getFilesDir();
        for (File root : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(root, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()),
                    blocks(files.getUsableSpace()));
        }
        try {
            ((HttpURLConnection) new URL(server.StandInServer.BASE).openConnection()).getResponseCode();
        } catch (IOException e) {
            return;
        }
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities == null) {
            capabilities = ShadowNetworkCapabilities.newInstance();
        }
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
    }

    /**
     * Inside build/netns.sh's namespace: starts the stand-in printer (model stubs/printer/cs-model.xml) at
     * EPP_PRINTER_ADDRESS, keeping jobs in spool, has the sharing app's provider offer it, and sets the
     * simulated Wi-Fi on and connected with EPP_WIFI_ADDRESS. Returns null outside it.
     */
    public static StandInPrinter startPrinter(File spool) throws Exception {
        String address = System.getenv("EPP_PRINTER_ADDRESS");
        if (address == null) {
            return null;
        }
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getenv("EPP_WIFI_ADDRESS")));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        StandInPrinter printer = new StandInPrinter(address, new File("stubs/printer/cs-model.xml"), spool);
        SharedPrinterProvider.share(printer);
        return printer;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            long settle = Long.getLong("webui.settleMillis", 3000);
            long wait = Long.getLong("webui.waitMillis", 60000);
            server.StandInServer.start();
            Page page = new Page(System.out);
            Host host = new Host(page);
            if (System.getProperty("webui.pictures") != null) {
                host.pictures(new File(System.getProperty("webui.pictures")));
            }
            StandInPrinter printer = startPrinter(new File("target/printer-jobs"));
            StandInPrinter largeFormat = printer == null ? null : new StandInPrinter(System.getenv("EPP_LF_PRINTER_ADDRESS"),
                    new File("stubs/printer/lf-model.xml"), new File("target/printer-jobs"));
            LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
            InputStream in = System.in;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(EOF);
            });
            reader.setDaemon(true);
            reader.start();
            boolean eof = false;
            while (!eof || page.quietMillis() < (page.waiting() ? wait : settle)) {
                String line = eof ? null : lines.poll(STEP_MS, TimeUnit.MILLISECONDS);
                if (EOF.equals(line)) {
                    eof = true;
                } else if (line != null && !line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    if (!host.command(line)) {
                        host.uncover();
                        page.exec(line);
                    }
                }
                page.step();
                host.step();
            }
            if (printer != null) {
                printer.close();
                largeFormat.close();
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
