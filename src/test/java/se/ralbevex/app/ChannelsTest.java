/*
 * Runs the Activity against pages that SiteServer serves per host and path, with one test for each
 * provider or skin, and checks the HTML handed to the WebView, its base URL, the page number
 * field, the top of the history and the preload cache. startOn() stores the home channel before
 * the start; settings() also stores the current settings version so the start does not migrate the
 * values. Pages put during a test are cleared afterwards, so they do not leak into the next test.
 * Most tests start on the home page, 100, and then move on with the next button, typed numbers or
 * followed links.
 */
package se.ralbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Markers that the shown pages 100, 101 and 200 must contain in the default provider's default
     * skin.
     */
    private static final String SVT_100_HEADER = "iVBORw0KGgoAAAANSUhEUgAAATIAAAA2";
    private static final String SVT_101_HEADER = "iVBORw0KGgoAAAANSUhEUgAAAPEAAAAw";
    private static final String SVT_200_HEADER = "iVBORw0KGgoAAAANSUhEUgAAAVgAAAA1";
    /**
     * Text the Activity shows when a parser cannot cut its part out of a page.
     */
    private static final String NOT_AVAILABLE = "Page not available";

    @After
    public void clearServedFiles() {
        // Runs after every test, even a failed one, so pages put with SiteServer.put are gone
        // before the next test.
        SiteServer.clear();
    }

    private static TextTvActivity startOn(String homeChannel) throws Exception {
        // commit writes at once, so the start below reads the new home channel.
        AppHost.settings().putString("homeChName", homeChannel).commit();
        return AppHost.start().get();
    }

    private static String baseUrl(TextTvActivity activity) {
        // Relative links and images in the shown HTML resolve against this base; it fails with an
        // exception if nothing has been loaded yet.
        return AppHost.webView(activity).getLastLoadDataWithBaseURL().baseUrl;
    }


    @Test
    public void svtTvSkinShowsSubpagesHeadersAndLinksAndNextOpensTheNextPage() throws Exception {
        // Default settings show the default provider in its default skin, on page 100.
        TextTvActivity activity = AppHost.start().get();
        assertTrue(AppHost.shownPage(activity).contains(SVT_100_HEADER));

        // Next goes from 100 to 101, and the page field follows.
        AppHost.click(activity, R.id.next_button);
        String page = AppHost.shownPage(activity);
        assertEquals("101", AppHost.pageNo(activity));
        assertTrue(page, page.contains(SVT_101_HEADER));
        // Rows keep their fixed-width padding, and page numbers become relative links of the form
        // /106.
        assertTrue(page, page.contains("Snöoväder i norr              <a href=\"/106\">106</a>"));
        assertTrue(page, page.contains("Ny bro öppnas i Umeå          <a href=\"/115\">115</a>"));

        AppHost.type(activity, "200");
        page = AppHost.shownPage(activity);
        assertTrue(page, page.contains(SVT_200_HEADER));
        assertTrue(page, page.contains("Val i Tyskland                <a href=\"/201\">201</a>"));
    }

    @Test
    public void svtWebSkinShowsTheRowsUnderTheWebHeader() throws Exception {
        // The Web skin wraps the rows in a pre block under its own viewport and style header.
        AppHost.settings().putString("svtSkin", "Web").commit();
        TextTvActivity activity = AppHost.start().get();
        AppHost.click(activity, R.id.next_button);

        String page = AppHost.shownPage(activity);
        assertTrue(page, page.startsWith("<html><head><meta name=\"viewport\" content=\"width=400\" /><style type=\"text/css\">\npre { font-size: 4.8vw }"));
        assertTrue(page, page.contains("<body bgcolor=\"#FFFFFF\"><div class=\"TextTVPage\"><pre>"));
        assertTrue(page, page.contains("Snöoväder i norr              <a href=\"/106\">106</a>"));
    }

    @Test
    public void svtPixelArtSkinCutsOutThePageMain() throws Exception {
        // The PixelArt skin cuts out the page's main element and keeps the provider's base URL, so
        // the page's own assets still resolve.
        AppHost.settings().putString("svtSkin", "PixelArt").commit();
        TextTvActivity activity = AppHost.start().get();
        AppHost.click(activity, R.id.next_button);

        String page = AppHost.shownPage(activity);
        assertTrue(page, page.contains("display:none;}\n</style></head><body><main class=\"Page_main\"><h1>SVT Text 101</h1>"));
        assertTrue(page, page.endsWith("</figure>\n</main></pre></div></body></html>"));
        assertEquals("https://www.svt.se/text-tv/", baseUrl(activity));
    }

    @Test
    public void svtFromTexttvNuAfterARemoteConfigDisablesSvt() throws Exception {
        // The remote config disables the default provider; after the start its values are stored
        // as preferences with a prop_ prefix, as the next assert shows.
        SiteServer.put("www.config-server.example/config/texttv.1.properties",
                "configVersion=2\ndisable=Svt\n");
        TextTvActivity activity = AppHost.start().get();
        assertEquals("2", AppHost.prefs().getString("prop_configVersion", null));

        AppHost.click(activity, R.id.next_button);
        String page = AppHost.shownPage(activity);
        // With the default provider disabled, pages come from the fallback API provider instead,
        // under that provider's base URL.
        assertTrue(page, page.contains("INRIKES FRÅN TEXTTV.NU"));
        assertTrue(page, page.endsWith("<a href=\"/106\">106</a></span></div></pre></div></body></html>"));
        assertEquals("https://api.texttv.nu/api/get/", baseUrl(activity));

        AppHost.click(activity, R.id.next_button);
        assertEquals("102", AppHost.pageNo(activity));
        // The history holds the fallback provider's full address for page 102, not the page number
        // alone.
        assertEquals("https://api.texttv.nu/api/get/102", AppHost.history(activity).peek());
    }

    @Test
    public void tv3ShowsTheImageAndMapAndPreloadsMapLinks() throws Exception {
        // This channel shows each page as an image with an image map, and the linked page 101 is
        // preloaded into the cache under the key number:channel.
        TextTvActivity activity = startOn("TV3");
        String page = AppHost.shownPage(activity);
        assertTrue(page, page.startsWith("<html><body><img src=\"images/100-01.gif\" usemap=\"#map100\""));
        assertTrue(page, page.endsWith("HREF=\"200-01.htm\"></map></body></html>"));
        assertEquals("http://texttv.tv3.se/texttv/", baseUrl(activity));
        assertTrue(AppHost.cache(activity).get("101:TV3").contains("images/101-01.gif"));

        AppHost.click(activity, R.id.next_button);
        assertTrue(AppHost.shownPage(activity).contains("<img src=\"images/101-01.gif\""));

        // A page without the prev/next block still has its map links preloaded
        SiteServer.put("texttv.tv3.se/texttv/150-01.htm", "<html><body><img src=\"images/150-01.gif\" usemap=\"#map150\">"
                + "<map name=\"map150\"><area HREF=\"151-01.htm\"></map></body></html>");
        // Page 151 is served, so preloading the only link of page 150 can succeed.
        SiteServer.put("texttv.tv3.se/texttv/151-01.htm", "<html><body><img src=\"images/151-01.gif\"></map></body></html>");
        AppHost.type(activity, "150");
        // Page 150 has no prev/next block, yet its map link 151 was still preloaded.
        assertTrue(AppHost.cache(activity).containsKey("151:TV3"));
    }

    @Test
    public void tv4TurnsThePageXmlIntoImagesWithImageMaps() throws Exception {
        // The XML provider's page becomes one row per subpage: an image whose query carries the
        // page's timestamp, plus a map built from the subpage's links.
        TextTvActivity activity = startOn("TV4");
        String page = AppHost.shownPage(activity);
        assertTrue(page, page.contains("<tr><img src=\"images/1/P100S01.gif?20261212083000\" alt=\"100S01\" usemap=\"#100S01\">"
                + "<map name=\"100S01\"><area shape=\"rect\" coords=\"0,0,320,20\" href=\"xml/101.xml\" alt=\"101\">"));
        // A subpage without links gets no usemap and no map.
        assertTrue(page, page.contains("<tr><img src=\"images/1/P100S02.gif?20261212083000\" alt=\"100S02\"></tr>"));
        assertEquals("http://texttv.tv4.se/texttv-files/", baseUrl(activity));

        AppHost.click(activity, R.id.next_button);
        assertTrue(AppHost.shownPage(activity).contains("P101S01.gif"));
    }

    @Test
    public void bbcChannelsShowTheirPagesWithPrevAndNextFromTheImodePage() throws Exception {
        // These three channels come from one site and differ only in the lowercased channel
        // parameter.
        for (String channel : new String[] {"BBC1", "BBC2", "Aertel"}) {
            String ch = channel.toLowerCase();
            TextTvActivity activity = startOn(channel);
            String page = AppHost.shownPage(activity);
            assertTrue(page, page.startsWith("<html><body><p><IMG BORDER =0 SRC=\"gifs/" + ch + "/100-1.gif\""));
            assertTrue(page, page.contains("HREF=\"txtmaster.php?page=101&channel=" + ch + "\"></MAP></p></body></html>"));

            AppHost.click(activity, R.id.next_button);
            assertTrue(channel, AppHost.shownPage(activity).contains("gifs/" + ch + "/101-1.gif"));
            // Prev returns to 100 after next has gone to 101.
            AppHost.click(activity, R.id.prev_button);
            assertEquals(channel, "100", AppHost.pageNo(activity));
        }
    }

    @Test
    public void markupThatAParserCannotCutShowsPageNotAvailable() throws Exception {
        // Each body below lacks the part its parser cuts out: no image, XML that is cut short, an
        // empty page, and an image without a map.
        SiteServer.put("texttv.tv3.se/texttv/150-01.htm", "<html><body>No image</body></html>");
        SiteServer.put("texttv.tv4.se/texttv-files/xml/150.xml", "<page current=\"150\"><sub");
        SiteServer.put("www.ceefax.tv/txtmaster.php?page=150&channel=bbc1&all_subs=on&fontsize=2", "<html></html>");
        SiteServer.put("www.ceefax.tv/txtmaster.php?page=151&channel=bbc2&all_subs=on&fontsize=2",
                "<html><IMG BORDER =0 SRC=\"x.gif\"></html>");
        TextTvActivity activity = AppHost.start().get();
        for (String url : new String[] {"http://texttv.tv3.se/texttv/150-01.htm",
                "http://texttv.tv4.se/texttv-files/xml/150.xml",
                "http://www.ceefax.tv/txtmaster.php?page=150&channel=bbc1",
                "http://www.ceefax.tv/txtmaster.php?page=151&channel=bbc2"}) {
            // Following a link to another provider shows that provider's page, or the
            // not-available text here.
            AppHost.follow(activity, url);
            assertTrue(url, AppHost.shownPage(activity).contains(NOT_AVAILABLE));
            // Goes back to page 100 of the default provider before the next case.
            AppHost.follow(activity, "https://www.svt.se/text-tv/100");
        }

        // In the PixelArt skin, a page without a main element cannot be cut.
        SiteServer.put("www.svt.se/text-tv/150", "<html><body>No main</body></html>");
        AppHost.settings().putString("svtSkin", "PixelArt").commit();
        activity = AppHost.start().get();
        AppHost.type(activity, "150");
        assertTrue(AppHost.shownPage(activity).contains(NOT_AVAILABLE));

        // Invalid JSON from the fallback provider; the config values are stored directly as if a
        // remote config had disabled the default provider.
        SiteServer.put("api.texttv.nu/api/get/150", "{not json");
        AppHost.prefs().edit().putString("prop_configVersion", "2").putString("prop_disable", "Svt").commit();
        activity = AppHost.start().get();
        AppHost.type(activity, "150");
        assertTrue(AppHost.shownPage(activity).contains(NOT_AVAILABLE));
    }

    @Test
    public void linksOfEachProviderMapBackToTheirPageNumbers() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // Each row: the link followed, the page number the field must then show, and the address
        // that must top the history.
        String[][] links = {
            {"https://www.svt.se/150", "150", "https://www.svt.se/text-tv/150"},
            {"https://www.svt.se/text-tv/151", "151", "https://www.svt.se/text-tv/151"},
            {"http://texttv.tv3.se/texttv/152-01.htm", "152", "http://texttv.tv3.se/texttv/152-01.htm"},
            {"http://texttv.tv4.se/texttv-files/xml/153.xml", "153", "http://texttv.tv4.se/texttv-files/xml/153.xml"},
            {"http://www.ceefax.tv/txtmaster.php?page=154&channel=bbc1", "154",
                "http://www.ceefax.tv/txtmaster.php?page=154&channel=bbc1&all_subs=on&fontsize=2"},
            {"http://www.ceefax.tv/txtmaster.php?page=155&channel=bbc2", "155",
                "http://www.ceefax.tv/txtmaster.php?page=155&channel=bbc2&all_subs=on&fontsize=2"},
            {"http://www.ceefax.tv/txtmaster.php?page=156&channel=aertel", "156",
                "http://www.ceefax.tv/txtmaster.php?page=156&channel=aertel&all_subs=on&fontsize=2"},
        };
        // A short link is widened to the full text-tv path, and ceefax-style links get the
        // all_subs and fontsize parameters added before fetching.
        for (String[] link : links) {
            AppHost.follow(activity, link[0]);
            assertEquals(link[0], link[1], AppHost.pageNo(activity));
            assertEquals(link[0], link[2], AppHost.history(activity).peek());
        }
    }

    @Test
    public void svtPageNumberRangesDecideTheBlueRows() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // The blue-row form: the link wrapped in a span with the bgBl Y classes.
        String blueRow = "<span class=\"bgBl Y\">Fler nyheter på <a href=\"/101\">101</a></span>";

        // Page 130 shows this row in blue, but page 330 shows the same row plain after a newline,
        // so the page-number range decides the styling.
        AppHost.type(activity, "130");
        assertTrue(AppHost.shownPage(activity), AppHost.shownPage(activity).contains(blueRow));
        AppHost.type(activity, "330");
        assertTrue(AppHost.shownPage(activity).contains("\nFler nyheter på <a href=\"/101\">101</a>"));
        assertFalse(AppHost.shownPage(activity).contains(blueRow));

        // Page 100 with fewer than 25 rows
        SiteServer.put("www.svt.se/text-tv/100", "<html><body><div class=\"Content_screenreaderOnly__Gwyfj\"> 100 SVT Text  lördag 12 dec 2026\n"
                + "\n\n\n\n\nKort sida\n\n Inrikes 101</div></body></html>");
        // A page 100 with fewer than 25 rows is still shown, and the number on its last row
        // becomes a link.
        AppHost.type(activity, "100");
        assertTrue(AppHost.shownPage(activity), AppHost.shownPage(activity).contains("Kort sida"));
        assertTrue(AppHost.shownPage(activity).contains("Inrikes <a href=\"/101\">101</a>"));
    }
}
