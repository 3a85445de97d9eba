package se.ralbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import java.util.Map;
import java.util.Stack;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import stubs.SiteServer;

/** The host's part: the stand-in server, the Activity's lifecycle and waiting for its work. */
final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in server and takes a new TextTvActivity through its start; waits for its work. */
    static ActivityController<TextTvActivity> start() throws Exception {
        SiteServer.start();
        ActivityController<TextTvActivity> controller = Robolectric.buildActivity(TextTvActivity.class).setup();
        settle();
        return controller;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Settings as a user changes them after the first start (which stores the settings' version). */
    static SharedPreferences.Editor settings() {
        // Version 20 marks the settings as current, so the start does not migrate them; with
        // version 4, buttonStyle "none" would become "holoLight".
        return prefs().edit().putInt("version", 20);
    }

    static ShadowWebView webView(TextTvActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The HTML that the WebView got last, or null. */
    static String shownPage(TextTvActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = webView(activity).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    static String pageNo(TextTvActivity activity) {
        return ((EditText) activity.findViewById(R.id.pageNoEdit)).getText().toString();
    }

    /** Types a page number into the page field and presses Enter; waits for the page. */
    static void type(TextTvActivity activity, String pageNo) throws InterruptedException {
        EditText edit = (EditText) activity.findViewById(R.id.pageNoEdit);
        edit.setText(pageNo);
        // Only ACTION_DOWN is sent, so the page field must act on the key going down for the page
        // to load.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Follows a link in the page as the WebView does; waits for what it opened. */
    static void follow(TextTvActivity activity, String url) throws InterruptedException {
        WebView view = (WebView) activity.findViewById(R.id.webview);
        // Goes through the WebViewClient, so the Activity's own link handling decides what opens.
        webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, url);
        settle();
    }

    /** The data that the Activity hands to its next instance: provider, history, prev, next, cache. */
    static Object[] state(TextTvActivity activity) {
        return (Object[]) activity.onRetainNonConfigurationInstance();
    }

    static Stack<?> history(TextTvActivity activity) {
        // Index 1 of the retained array; the order here must match the one the Activity returns.
        return (Stack<?>) state(activity)[1];
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> cache(TextTvActivity activity) {
        // Index 4 of the retained array; keys are the page number, a colon and the channel name.
        return (Map<String, String>) state(activity)[4];
    }

    /** Clicks a view, then waits for the work that the click started. */
    static void click(TextTvActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Runs the main looper until the app's threads (fetching, preloading, the remote config) have
     * ended and nothing is left to run on it; at most 30 seconds.
     */
    static void settle() throws InterruptedException {
        // Past the 30 seconds it returns without failing, so a thread that never ends shows up as
        // a failed assertion rather than a hang.
        long end = System.currentTimeMillis() + 30000;
        do {
            // Runs what is queued first, so results posted by threads that just ended are handled
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // Both must hold: a live thread may still post work, and queued work may start a new
            // thread.
            if (!appThreadsRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static boolean appThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with the default "Thread-N" name count, so an app thread given its own
            // name would not be waited for.
            if (thread.isAlive() && thread.getName().startsWith("Thread-")) {
                return true;
            }
        }
        return false;
    }
}
