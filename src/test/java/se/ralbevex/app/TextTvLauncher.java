package se.ralbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host does: the stand-in server, then TextTvActivity through its
 * lifecycle; waits for the first page and prints the page that the WebView got. Run it with
 * -Dtest=TextTvLauncher (surefire's default test names don't match it).
 */
@RunWith(RobolectricTestRunner.class)
public class TextTvLauncher {

    @Test
    public void start() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        long end = System.currentTimeMillis() + 20000;
        while (AppHost.shownPage(activity) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String page = AppHost.shownPage(activity);
        System.out.println(page == null ? "No page was shown." : page);
    }
}
