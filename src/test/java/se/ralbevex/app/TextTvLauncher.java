package se.ralbevex.app;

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
        String page = AppHost.shownPage(AppHost.start().get());
        // A null page prints a note instead of the word null.
        System.out.println(page == null ? "No page was shown." : page);
    }
}
