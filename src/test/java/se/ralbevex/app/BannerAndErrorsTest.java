/*
 * Checks the ad banner's placement and lifecycle, what happens when ads are turned off, the
 * debug-mail offer after a failed fetch, and the load-error toast and progress bar.
 * RecordingAdView is installed as the AdView shadow for every test here, so each pause, resume or
 * destroy that the Activity sends to the banner is appended to a list instead of reaching the ads
 * library, and calls() reads that list back. banner() finds the banner among the main layout's
 * direct children, and pageBottomMargin() reads the room the page layout leaves at its bottom.
 * Each test starts a fresh Activity through AppHost, which also waits for the background work.
 */
package se.ralbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerAndErrorsTest.RecordingAdView.class)
public class BannerAndErrorsTest {

    /** Records what the Activity asks of the ad banner stand-in. */
    @Implements(AdView.class)
    public static class RecordingAdView extends ShadowView {
        /**
         * Each AdView instance has its own shadow, so this list holds one banner's calls in the
         * order they arrived.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void pause() {
            calls.add("pause");
        }

        @Implementation
        protected void resume() {
            calls.add("resume");
        }

        @Implementation
        protected void destroy() {
            calls.add("destroy");
        }
    }

    /**
     * Looks only at the main layout's direct children and returns null when none is an AdView,
     * which is how the ads-off test proves the banner was never added.
     */
    private static AdView banner(TextTvActivity activity) {
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.mainlayout);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof AdView) {
                return (AdView) main.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> calls(AdView adView) {
        // The cast holds because the class-level Config binds RecordingAdView to every AdView.
        return ((RecordingAdView) Shadow.extract(adView)).calls;
    }

    private static int pageBottomMargin(TextTvActivity activity) {
        View page = activity.findViewById(R.id.webviewlayout);
        // With a banner this should equal the control bar's height plus the banner's, for example
        // 48 + 50 = 98; without one, the bar's height alone.
        return ((RelativeLayout.LayoutParams) page.getLayoutParams()).bottomMargin;
    }

    @Test
    public void theBannerSitsAboveTheControlBarAndFollowsTheLifecycle() throws Exception {
        ActivityController<TextTvActivity> controller = AppHost.start();
        TextTvActivity activity = controller.get();
        AdView adView = banner(activity);
        int bar = activity.findViewById(R.id.controllayout).getHeight();
        // The ABOVE rule stores the id of its anchor, so this proves the banner is laid out
        // directly above the control bar.
        assertEquals(R.id.controllayout, ((RelativeLayout.LayoutParams) adView.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
        assertTrue(adView.getHeight() > 0);
        assertEquals(bar + adView.getHeight(), pageBottomMargin(activity));

        // setup() resumes the Activity once, so the banner has seen a single resume and no pause
        // before it.
        assertEquals(List.of("resume"), calls(adView));
        controller.pause().resume();
        // Each pause and resume of the Activity is passed to the banner once, in the same order.
        assertEquals(List.of("resume", "pause", "resume"), calls(adView));
        controller.pause().stop().destroy();
        // stop adds nothing; destroy comes after the final pause.
        assertEquals(List.of("resume", "pause", "resume", "pause", "destroy"), calls(adView));
    }

    @Test
    public void theBannerGoesAwayWhenAdsAreDisabled() throws Exception {
        ActivityController<TextTvActivity> controller = AppHost.start();
        TextTvActivity activity = controller.get();
        AdView adView = banner(activity);

        // commit writes at once, so the flag is already stored when the Activity comes back below.
        AppHost.prefs().edit().putBoolean("adDisabled", true).commit();
        // The Activity picks up the flag on this return path and removes the banner.
        controller.pause().stop().restart().resume();
        AppHost.settle();
        assertEquals("destroy", calls(adView).get(calls(adView).size() - 1));
        // With the banner gone, the page only leaves room for the control bar.
        assertEquals(activity.findViewById(R.id.controllayout).getHeight(), pageBottomMargin(activity));
        controller.pause();
        // A later pause is not passed on to the destroyed banner, so destroy stays the last entry.
        assertEquals("destroy", calls(adView).get(calls(adView).size() - 1));

        // A new Activity started with ads off never adds a banner.
        activity = AppHost.start().get();
        assertNull(banner(activity));
    }

    @Test
    public void aFailedFetchOffersDebugInfoByMailOnlyWhenThatIsSet() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // Page 999 is not served, so its fetch fails.
        AppHost.type(activity, "999");
        // Debug info is off by default, so the failure starts no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // settings() also stores the current settings version, so these values survive the next
        // start without being migrated.
        AppHost.settings().putBoolean("debugInfoEnabled", true).putBoolean("preloadingEnabled", false).commit();
        activity = AppHost.start().get();
        AppHost.type(activity, "999");
        // The chooser wraps the mail intent, which is read from its EXTRA_INTENT below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Send debug info with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text starts with a fixed heading, the address that failed and the exception's
        // class name.
        assertTrue(text, text.startsWith("Exception\nMessage: https://www.svt.se/text-tv/999\njava.io.FileNotFoundException"));
        // A stack trace follows the message.
        assertTrue(text, text.contains("\nStack: "));
    }

    @Test
    public void aLoadErrorShowsALongToastAndTheProgressBarShowsWhileLoading() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressbar);

        // The error's description is shown as a toast word for word, with a long duration.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.example.org/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Progress below 100 shows the bar and sets its value; 100 hides it again.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }
}
