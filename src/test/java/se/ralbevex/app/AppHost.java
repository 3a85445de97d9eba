package se.ralbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import stubs.SiteServer;

/** The host's part: the stand-in server, the Activity's lifecycle and waiting for its pages. */
final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in server and takes a new TextTvActivity through onCreate, onStart and onResume. */
    static ActivityController<TextTvActivity> start() throws Exception {
        SiteServer.start();
        return Robolectric.buildActivity(TextTvActivity.class).setup();
    }

    static ShadowWebView webView(TextTvActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The HTML that the WebView got last, or null. */
    static String shownPage(TextTvActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = webView(activity).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** Runs the main looper until the page shown contains the text, for at most 20 seconds. */
    static String waitForPage(TextTvActivity activity, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String page = shownPage(activity);
        while ((page == null || !page.contains(text)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            page = shownPage(activity);
        }
        return page;
    }
}
