/*
 * Checks a fresh start. SVT page 100 is fetched from the site, and its markup reaches the web view
 * with the SVT text-tv base URL. The page field then shows 100.
 */
package se.ralbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsSvtHomePageFromTheSite() throws Exception {
        TextTvActivity activity = AppHost.start().get();

        String page = AppHost.shownPage(activity);
        assertTrue(page, page.contains("<div class=\"TextTVPage\"><pre><span class=\"toprow\">   100 "));
        // Links in the page stay as relative paths such as /120.
        assertTrue(page, page.contains("Riksbanken lämnar räntan orörd     <a href=\"/120\">120</a>"));
        assertEquals("https://www.svt.se/text-tv/",
                AppHost.webView(activity).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("100", AppHost.pageNo(activity));
    }
}
