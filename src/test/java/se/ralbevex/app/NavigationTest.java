/*
 * Exercises page navigation in the Text-TV activity under Robolectric: typed page numbers, the
 * prev, next, home and reload buttons, swipes, links, the back key, the page cache, preloading,
 * rotation and failed fetches. Each test starts an activity through AppHost and drives it with
 * clicks, typed text, touch events or key events. It then checks the page number, the shown page
 * and the history that AppHost reports. Tests that depend on a setting commit it and then start a
 * new activity, so the change is checked from a fresh start.
 */
package se.ralbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * History entries for SVT pages are this prefix plus the page number, as the expected lists
     * below show.
     */
    private static final String SVT = "https://www.svt.se/text-tv/";

    /**
     * Runs after every test because SiteServer's put bodies are held in a static map; otherwise a
     * body put by one test would still be served in the next.
     */
    @After
    public void clearServedFiles() {
        SiteServer.clear();
    }



    /**
     * Sends a down event at (fromX, 200) at time 1000 and an up event at (toX, 200 + dy) millis
     * later, so one call sets the horizontal distance, vertical drift and duration of a gesture.
     * For example, swipe(a, 300, 100, 20, 100) moves 200 px left and 20 px down in 100 ms.
     */
    private static void swipe(TextTvActivity activity, float fromX, float toX, float dy, long millis)
            throws InterruptedException {
        android.view.View view = activity.findViewById(R.id.webview);
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + millis, MotionEvent.ACTION_UP, toX, 200 + dy, 0));
        AppHost.settle();
    }

    /**
     * Calls onKeyDown directly instead of dispatchKeyEvent so the test gets the handled flag; true
     * means the activity used the back key itself.
     */
    private static boolean pressBack(TextTvActivity activity) throws InterruptedException {
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.settle();
        return handled;
    }

    @Test
    public void typingThreeDigitsAndEnterOpensThatPageAndOtherLengthsNothing() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        EditText edit = (EditText) activity.findViewById(R.id.pageNoEdit);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        edit.requestFocus();
        // The field starts empty, so the typed digits are the whole input.
        assertEquals("", edit.getText().toString());
        keyboard.showSoftInput(edit, 0);
        AppHost.type(activity, "101");
        assertTrue(AppHost.shownPage(activity).contains("INRIKES"));
        // Opening a page takes focus from the field and closes the soft keyboard.
        assertFalse(edit.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        for (String typed : new String[] {"13", "1300"}) {
            edit.requestFocus();
            keyboard.showSoftInput(edit, 0);
            AppHost.type(activity, typed);
            assertEquals(2, AppHost.history(activity).size());
            assertFalse(edit.hasFocus());
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }

    @Test
    public void prevNextHomeAndReloadButtonsOpenTheirPages() throws Exception {
        // The home page is set before start, so the activity opens on 130 instead of 100.
        AppHost.settings().putString("svtHomePageNo", "130").commit();
        TextTvActivity activity = AppHost.start().get();
        assertEquals("130", AppHost.pageNo(activity));

        // Prev from 130 gives 129.
        AppHost.click(activity, R.id.prev_button);
        assertEquals("129", AppHost.pageNo(activity));
        AppHost.type(activity, "101");
        // Next counts from the current page, 101, not from the home page, so it gives 102.
        AppHost.click(activity, R.id.next_button);
        assertEquals("102", AppHost.pageNo(activity));
        AppHost.click(activity, R.id.home_button);
        assertEquals("130", AppHost.pageNo(activity));

        AppHost.type(activity, "101");
        // Reload adds the current page again, so the history ends 130, 129, 101, 102, 130, 101,
        // 101, with each opened page in order.
        AppHost.click(activity, R.id.reload_button);
        assertEquals(Arrays.asList(SVT + "130", SVT + "129", SVT + "101", SVT + "102", SVT + "130",
                SVT + "101", SVT + "101"), AppHost.history(activity));
    }

    @Test
    public void longPressOnReloadShowsTheActionBarOrReloadsOnce() throws Exception {
        // hideActionBar starts the bar hidden, and menuOnLongClickReload makes a long press on
        // reload show it.
        AppHost.settings().putBoolean("hideActionBar", true).putBoolean("menuOnLongClickReload", true).commit();
        TextTvActivity activity = AppHost.start().get();
        assertFalse(activity.getActionBar().isShowing());
        activity.findViewById(R.id.reload_button).performLongClick();
        AppHost.settle();
        assertTrue(activity.getActionBar().isShowing());
        // Only the start page is in the history, so the long press loaded nothing.
        assertEquals(1, AppHost.history(activity).size());

        AppHost.settings().putBoolean("menuOnLongClickReload", false).commit();
        activity = AppHost.start().get();
        activity.findViewById(R.id.reload_button).performLongClick();
        AppHost.settle();
        assertFalse(activity.getActionBar().isShowing());
        // With the setting off, the long press reloads page 100 once, leaving two entries.
        assertEquals(Arrays.asList(SVT + "100", SVT + "100"), AppHost.history(activity));
    }

    @Test
    public void quickHorizontalSwipesOpenNextAndPreviousPageAndOtherMovesNothing() throws Exception {
        TextTvActivity activity = AppHost.start().get();

        // 200 px left with 20 px of drift in 100 ms opens the next page.
        swipe(activity, 300, 100, 20, 100);
        assertEquals("101", AppHost.pageNo(activity));
        swipe(activity, 100, 300, 0, 100);
        assertEquals("100", AppHost.pageNo(activity));

        // These four moves are 20 px (too short), 600 ms (too slow), and 120 and 200 px of drift
        // (too steep). None adds an entry, so the history stays at three: 100, 101, 100.
        swipe(activity, 300, 280, 0, 100);
        swipe(activity, 300, 100, 0, 600);
        swipe(activity, 300, 100, 120, 100);
        swipe(activity, 300, 100, 200, 100);
        assertEquals(3, AppHost.history(activity).size());
    }

    @Test
    public void linksOpenProviderPagesInTheAppAndOthersInTheViewOrABrowser() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        ShadowWebView webView = AppHost.webView(activity);

        // An svt.se link naming a page number opens that page inside the app.
        AppHost.follow(activity, "https://www.svt.se/101");
        assertTrue(AppHost.shownPage(activity).contains("INRIKES"));

        AppHost.follow(activity, "https://www.example.org/news");
        // A link to another host is loaded into the web view as it is, and peek returns that URL,
        // the entry just added.
        assertEquals("https://www.example.org/news", webView.getLastLoadedUrl());
        assertEquals("https://www.example.org/news", AppHost.history(activity).peek());

        // With launchExtBrowser on, the same link starts an ACTION_VIEW intent, and the history
        // keeps only the start page.
        AppHost.settings().putBoolean("launchExtBrowser", true).commit();
        activity = AppHost.start().get();
        AppHost.follow(activity, "https://www.example.org/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.org/news", intent.getDataString());
        assertEquals(1, AppHost.history(activity).size());
    }

    @Test
    public void backOpensThePagesBeforeInOrderThenLeaves() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // Builds a history of 100, 101, 130 and the outside link.
        AppHost.click(activity, R.id.next_button);
        AppHost.type(activity, "130");
        AppHost.follow(activity, "https://www.example.org/news");

        // Each back returns true and opens the entry before: first 130, then 101, then 100.
        assertTrue(pressBack(activity));
        assertEquals("130", AppHost.pageNo(activity));
        assertTrue(pressBack(activity));
        assertEquals("101", AppHost.pageNo(activity));
        assertTrue(pressBack(activity));
        assertEquals("100", AppHost.pageNo(activity));
        assertEquals(Arrays.asList(SVT + "100"), AppHost.history(activity));

        // A full press of down and up is dispatched, because the platform's back handling acts on
        // the release. With one entry left, the press finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesAtOnceWhenTheSettingSaysExit() throws Exception {
        AppHost.settings().putString("backAction", "Exit").commit();
        TextTvActivity activity = AppHost.start().get();
        AppHost.click(activity, R.id.next_button);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Page 101 is still shown, so Exit finishes at once without first opening the page before.
        assertEquals("101", AppHost.pageNo(activity));
    }

    @Test
    public void aPageInTheCacheShowsAtOnceAndIsReplacedOnlyWhenTheSiteChangedIt() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // Page 101 is already cached after start, before anyone has opened it.
        assertTrue(AppHost.cache(activity).get("101:st").contains("INRIKES"));

        activity.findViewById(R.id.next_button).performClick();
        // Only the main looper is idled, not settled, so the page shown at this point came from
        // the cache and not from the site.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.shownPage(activity).contains("INRIKES"));
        ShadowWebView.LoadDataWithBaseURL fromCache = AppHost.webView(activity).getLastLoadDataWithBaseURL();
        AppHost.settle();
        // After settling, the last load is still the cached one, because the site's identical copy
        // caused no new load.
        assertSame(fromCache, AppHost.webView(activity).getLastLoadDataWithBaseURL());

        // Reads 101's page file from the stubs.pages directory, changes a word, and puts the
        // result under the same name so the server answers with the changed body.
        String changed = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.pages"), "www.svt.se/text-tv/101")),
                StandardCharsets.UTF_8).replace("Snöoväder", "CHANGED");
        SiteServer.put("www.svt.se/text-tv/101", changed);
        AppHost.click(activity, R.id.reload_button);
        // Reload now sees the changed page, loads it again and replaces the cache entry.
        assertNotSame(fromCache, AppHost.webView(activity).getLastLoadDataWithBaseURL());
        assertTrue(AppHost.shownPage(activity).contains("CHANGED"));
        assertTrue(AppHost.cache(activity).get("101:st").contains("CHANGED"));
    }

    @Test
    public void preloadingFetchesAtMostSixteenLinksAndFollowsItsSettings() throws Exception {
        // Page 160 links to 161 and 162 by anchors and to 161 through 180 by an image map, so it
        // links to 20 distinct pages in all.
        StringBuilder map = new StringBuilder();
        for (int page = 161; page <= 180; page++) {
            map.append("<area HREF=\"").append(page).append("-01.htm\">");
            SiteServer.put("texttv.tv3.se/texttv/" + page + "-01.htm", "<img src=\"images/" + page + "\"></map>");
        }
        SiteServer.put("texttv.tv3.se/texttv/160-01.htm", "<!-- Insert Previous Page Icon image with link to previous page -->"
                + "<a href=\"161-01.htm\"></a><a href=\"162-01.htm\"></a><img src=\"images/160\"><map name=\"m\">" + map + "</map>");
        AppHost.settings().putString("homeChName", "TV3").putString("tv3HomePageNo", "160").commit();
        TextTvActivity activity = AppHost.start().get();
        int preloaded = 0;
        for (int page = 161; page <= 180; page++) {
            preloaded += AppHost.cache(activity).containsKey(page + ":TV3") ? 1 : 0;
        }
        // Only 16 of the 20 linked pages are cached, which is the cap.
        assertEquals(16, preloaded);

        // Lazy preloading (the default) fetches no page that is cached already; without it, all are fetched again.
        SiteServer.put("texttv.tv3.se/texttv/101-01.htm", "<img src=\"images/changed\"></map>");
        // Opening 100 preloads its link to 101, which is not cached yet, so the new body is
        // fetched and stored wrapped in html and body tags.
        AppHost.type(activity, "100");
        assertEquals("<html><body><img src=\"images/changed\"></map></body></html>", AppHost.cache(activity).get("101:TV3"));
        SiteServer.put("texttv.tv3.se/texttv/101-01.htm", "<img src=\"images/again\"></map>");
        AppHost.click(activity, R.id.reload_button);
        // With lazy preloading on, reloading 100 keeps the cached 101 and does not fetch the
        // "again" body.
        assertTrue(AppHost.cache(activity).get("101:TV3").contains("changed"));
        AppHost.settings().putBoolean("lazyPreloading", false).commit();
        ActivityController<TextTvActivity> controller = AppHost.start();
        AppHost.type(controller.get(), "100");
        // With lazy preloading off, a fresh start fetches 101 again even though it is cached.
        assertTrue(AppHost.cache(controller.get()).get("101:TV3").contains("again"));

        AppHost.settings().putBoolean("preloadingEnabled", false).commit();
        activity = AppHost.start().get();
        // With preloading off, the cache holds only the home page.
        assertEquals(1, AppHost.cache(activity).size());
    }

    @Test
    public void rotationKeepsProviderHistoryPrevNextCacheAndTypedPage() throws Exception {
        AppHost.settings().putString("homeChName", "TV3").commit();
        ActivityController<TextTvActivity> controller = AppHost.start();
        AppHost.click(controller.get(), R.id.next_button);
        // The snapshot holds, in the order the asserts below use it: provider, history, prev page,
        // next page and cache.
        Object[] before = AppHost.state(controller.get());

        // Destroys and recreates the activity, as a rotation does.
        controller.recreate();
        AppHost.settle();
        TextTvActivity activity = controller.get();
        Object[] after = AppHost.state(activity);
        assertEquals("TV3", after[0]);
        assertEquals("101", AppHost.pageNo(activity));
        assertTrue(AppHost.shownPage(activity).contains("images/101-01.gif"));
        // The history holds 101 a second time, so the recreated activity opens its page again.
        assertEquals(Arrays.asList("http://texttv.tv3.se/texttv/100-01.htm", "http://texttv.tv3.se/texttv/101-01.htm",
                "http://texttv.tv3.se/texttv/101-01.htm"), after[1]);
        assertEquals("100", after[2]);
        assertEquals("102", after[3]);
        // The recreated activity holds the same cache object, not a copy or a rebuilt one.
        assertSame(before[4], after[4]);
    }

    @Test
    public void aFailedFetchKeepsThePageShownAndThePageNumberAndHistoryThatShowPageSet() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        String shown = AppHost.shownPage(activity);

        // There is no page 999 to fetch.
        AppHost.type(activity, "999");
        assertEquals("999", AppHost.pageNo(activity));
        assertEquals(Arrays.asList(SVT + "100", SVT + "999"), AppHost.history(activity));
        // The exact page object from before is still shown, so nothing was loaded, although the
        // page number and history already took 999.
        assertSame(shown, AppHost.shownPage(activity));
    }
}
