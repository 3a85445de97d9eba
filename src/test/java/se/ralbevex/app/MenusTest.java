/*
 * Checks the options and context menus, sharing, the settings screen and how stored settings act
 * once the Activity comes back, hiding the action bar in landscape, migrating old settings, button
 * touch colours, extra-large screens, and the fallbacks for unknown setting values. DrawnWebView
 * is installed for every test, so the WebView gets a laid-out size and a drawing cache. Tests
 * change preferences and then either start a new Activity through AppHost or call
 * comeBackFromSettings(), which takes the running one through pause, stop, restart and resume.
 * shared() takes the next started activity, checks that it is a chooser with the expected title
 * and returns the intent inside it.
 */
package se.ralbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnWebView.class)
public class MenusTest {

    /**
     * The four navigation buttons whose touch colours are checked, in the order prev, home,
     * reload, next.
     */
    private static final int[] BUTTONS = {R.id.prev_button, R.id.home_button, R.id.reload_button, R.id.next_button};

    /**
     * The host's part: Robolectric gives each test a new files dir, while FileProvider keeps the
     * roots that it read first for the rest of the JVM.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its parsed roots in a private static map; clearing it makes the next
        // test's FileProvider read its roots again against that test's own files dir, otherwise
        // content URIs would point into an earlier test's dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The intent inside the chooser that the Activity started last. */
    private static Intent shared(TextTvActivity activity, String chooserTitle) {
        // This removes the intent from the queue, so each call checks the next started activity;
        // it fails with an exception when nothing was started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void select(TextTvActivity activity, int itemId) throws InterruptedException {
        // A RoboMenuItem carries only the id, which is all the handler uses; settle waits for any
        // fetch the item starts.
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        AppHost.settle();
    }

    private static void comeBackFromSettings(ActivityController<TextTvActivity> controller) throws InterruptedException {
        // This is the sequence the Activity sees when the settings screen closes, and settings
        // changed in the meantime take effect here.
        controller.pause().stop().restart().resume();
        AppHost.settle();
    }

    @Test
    public void optionsMenuSharesOpensSettingsAndTheHomeIconHidesTheBar() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Share", menu.findItem(R.id.menu_share).getTitle().toString());
        assertEquals("Skin", menu.findItem(R.id.menu_skin).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.menu_prefs).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // With the default share mode, Share sends the page as a PNG.
        assertEquals("image/png", shared(activity, "Share Page via").getType());
        shadowOf(activity).clickMenuItem(R.id.menu_prefs);
        assertEquals(TextTvPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The home icon hides the action bar.
        select(activity, android.R.id.home);
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void skinMenuCyclesTheSvtSkinsAndShowsThePageAgain() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // The skin item cycles from the default TV skin to PixelArt (main element), then to Web
        // (white body), then back to TV (toprow span).
        select(activity, R.id.menu_skin);
        assertTrue(AppHost.shownPage(activity).contains("<main class=\"Page_main\">"));
        select(activity, R.id.menu_skin);
        assertTrue(AppHost.shownPage(activity).contains("<body bgcolor=\"#FFFFFF\">"));
        select(activity, R.id.menu_skin);
        assertTrue(AppHost.shownPage(activity).contains("<span class=\"toprow\">"));
        // Each switch loads the page again and pushes it, so the start plus three switches gives 4
        // history entries.
        assertEquals(4, AppHost.history(activity).size());

        // When the config disables PixelArt, the cycle skips it and goes from TV straight to Web.
        AppHost.settings().putString("prop_configVersion", "2").putString("prop_disable", "PixelArt").commit();
        activity = AppHost.start().get();
        select(activity, R.id.menu_skin);
        assertTrue(AppHost.shownPage(activity).contains("<body bgcolor=\"#FFFFFF\">"));

        // With Web forced by the config, the skin item still ends up on the Web skin.
        AppHost.settings().putString("prop_configVersion", "3").putString("prop_force", "Web").commit();
        activity = AppHost.start().get();
        select(activity, R.id.menu_skin);
        assertTrue(AppHost.shownPage(activity).contains("<body bgcolor=\"#FFFFFF\">"));
    }

    @Test
    public void contextMenuShowsTheBarSharesAndOpensSettings() throws Exception {
        // The bar starts hidden, and shareApp makes the plain share item send the app link.
        AppHost.settings().putBoolean("hideActionBar", true).putString("shareMode", "shareApp").commit();
        TextTvActivity activity = AppHost.start().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.webview), null);
        // The context menu has six items.
        assertEquals(6, menu.size());

        assertFalse(activity.getActionBar().isShowing());
        // The action-bar item shows the hidden bar again.
        activity.onContextItemSelected(menu.findItem(R.id.context_menu_action_bar));
        assertTrue(activity.getActionBar().isShowing());
        activity.onContextItemSelected(menu.findItem(R.id.context_menu_share));
        // The plain share item follows shareMode, so here it sends the app link as text/plain.
        assertEquals("text/plain", shared(activity, "Share App via").getType());
        activity.onContextItemSelected(menu.findItem(R.id.context_menu_share_page));
        shared(activity, "Share Page via");
        activity.onContextItemSelected(menu.findItem(R.id.context_menu_share_screenshot));
        shared(activity, "Share Screenshot via");
        activity.onContextItemSelected(menu.findItem(R.id.context_menu_share_app));
        shared(activity, "Share App via");
        activity.onContextItemSelected(menu.findItem(R.id.context_menu_settings));
        assertEquals(TextTvPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharingSendsAPngThroughTheFileProviderOrTheAppLink() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        // Both the page share and the screenshot share write texttv.png to the files dir and send
        // it by content URI with a read grant.
        for (int itemId : new int[] {R.id.context_menu_share_page, R.id.context_menu_share_screenshot}) {
            activity.onContextItemSelected(new RoboMenuItem(itemId));
            Intent intent = shared(activity, itemId == R.id.context_menu_share_page ? "Share Page via" : "Share Screenshot via");
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals(Uri.parse("content://se.ralbevex.app.fileprovider/files/texttv.png"),
                    intent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("image/png", intent.getType());
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "texttv.png").toPath());
            // Bytes 1 to 3 of a PNG file are the ASCII letters PNG.
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        }
        activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_share_app));
        Intent intent = shared(activity, "Share App via");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The app share sends text that ends with the app's store details id.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=se.ralbevex.app"));
    }

    @Test
    public void settingsScreenShowsEverySettingAndChangesTakeEffectOnReturn() throws Exception {
        // Builds the settings screen on its own to check that every listed key has a preference
        // there.
        PreferenceScreen screen = Robolectric.buildActivity(TextTvPreferenceActivity.class).setup().get().getPreferenceScreen();
        for (String key : new String[] {"homeChName", "launchExtBrowser", "hideActionBar", "hideActionBarHorizontal",
                "menuOnLongClickReload", "svtHomePageNo", "svtSkin", "tv3HomePageNo", "tv4HomePageNo", "bbc1HomePageNo",
                "bbc2HomePageNo", "aertelHomePageNo", "buttonStyle", "debugInfoEnabled", "preloadingEnabled",
                "lazyPreloading", "backAction", "shareMode"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // adDisabled is stored and migrated but never offered on the screen.
        assertNull(screen.findPreference("adDisabled"));
        // The home-channel list offers these six values, in this order.
        assertEquals(Arrays.asList("SVT", "TV3", "TV4", "BBC1", "BBC2", "Aertel"),
                Arrays.asList(((ListPreference) screen.findPreference("homeChName")).getEntryValues()));

        ActivityController<TextTvActivity> controller = AppHost.start();
        TextTvActivity activity = controller.get();
        // The settings change while the Activity runs; they are applied only once it comes back.
        AppHost.settings().putString("homeChName", "TV3").putString("tv3HomePageNo", "101")
                .putBoolean("hideActionBar", true).putString("backAction", "Exit")
                .putString("shareMode", "shareScreenshot").putBoolean("launchExtBrowser", true).commit();
        comeBackFromSettings(controller);

        // After coming back, the new channel shows the current page number, 100, rather than
        // jumping to its home page.
        assertTrue(AppHost.shownPage(activity).contains("images/100-01.gif"));
        AppHost.click(activity, R.id.home_button);
        // Home then opens the new channel's home page, 101.
        assertTrue(AppHost.shownPage(activity).contains("images/101-01.gif"));
        assertFalse(activity.getActionBar().isShowing());
        select(activity, R.id.menu_share);
        shared(activity, "Share Screenshot via");
        // With launchExtBrowser on, a link to a foreign site starts an ACTION_VIEW intent instead
        // of loading in the WebView.
        AppHost.follow(activity, "https://www.example.org/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        AppHost.settings().putString("homeChName", "SVT").commit();
        comeBackFromSettings(controller);
        assertEquals("https://www.svt.se/text-tv/", AppHost.webView(activity).getLastLoadDataWithBaseURL().baseUrl);
        // Switching back to the default channel keeps page number 101.
        assertTrue(AppHost.shownPage(activity).contains("<span class=\"toprow\">   101 "));
        // With backAction set to Exit, a full back press finishes the Activity instead of going
        // back through the history.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void actionBarHidesInLandscapeOnlyWhenThatIsSet() throws Exception {
        // In landscape the bar shows by default and hides only when hideActionBarHorizontal is
        // set.
        TextTvActivity activity = AppHost.start().get();
        assertTrue(activity.getActionBar().isShowing());
        AppHost.settings().putBoolean("hideActionBarHorizontal", true).commit();
        activity = AppHost.start().get();
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void settingsOfOlderVersionsAreMigrated() throws Exception {
        // Version 4 values: buttonStyle none becomes holoLight, the Web skin becomes TV, lazy
        // preloading turns on, ads turn back on, and the stored version is raised to 20.
        AppHost.prefs().edit().putInt("version", 4).putString("buttonStyle", "none").putString("svtSkin", "Web")
                .putBoolean("lazyPreloading", false).putBoolean("adDisabled", true).commit();
        AppHost.start();
        assertEquals("holoLight", AppHost.prefs().getString("buttonStyle", null));
        assertEquals("TV", AppHost.prefs().getString("svtSkin", null));
        assertTrue(AppHost.prefs().getBoolean("lazyPreloading", false));
        assertFalse(AppHost.prefs().getBoolean("adDisabled", true));
        assertEquals(20, AppHost.prefs().getInt("version", 0));

        // changeColor is reset to holoLight when the stored version is 11.
        AppHost.prefs().edit().putInt("version", 11).putString("buttonStyle", "changeColor").commit();
        AppHost.start();
        assertEquals("holoLight", AppHost.prefs().getString("buttonStyle", null));

        // From version 12 on, changeColor is kept, so that reset applies only below 12.
        AppHost.prefs().edit().putInt("version", 12).putString("buttonStyle", "changeColor").commit();
        AppHost.start();
        assertEquals("changeColor", AppHost.prefs().getString("buttonStyle", null));

        // The stored version is already 20 here, so nothing is migrated.
        AppHost.prefs().edit().putString("svtSkin", "Web").putString("buttonStyle", "none").commit();
        AppHost.start();
        assertEquals("Web", AppHost.prefs().getString("svtSkin", null));
        assertEquals("none", AppHost.prefs().getString("buttonStyle", null));

        // A version stored as a string is treated as an old one, so migration runs again and
        // buttonStyle none becomes holoLight.
        AppHost.prefs().edit().putString("version", "12").commit();
        AppHost.start();
        assertEquals("holoLight", AppHost.prefs().getString("buttonStyle", null));
    }

    @Test
    public void buttonStylesColourTheButtonsWhileTouched() throws Exception {
        // Per style, the colour while pressed and after release: holoLight goes to 0xff33b5e5 and
        // then transparent, changeColor to dark gray and then light gray; both start light gray.
        int[][] styles = {{0xff33b5e5, 0x00000000}, {Color.DKGRAY, Color.LTGRAY}};
        String[] names = {"holoLight", "changeColor"};
        for (int i = 0; i < names.length; i++) {
            AppHost.settings().putString("buttonStyle", names[i]).commit();
            TextTvActivity activity = AppHost.start().get();
            for (int id : BUTTONS) {
                View button = activity.findViewById(id);
                assertEquals(Color.LTGRAY, ((ColorDrawable) button.getBackground()).getColor());
                button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                assertEquals(names[i], styles[i][0], ((ColorDrawable) button.getBackground()).getColor());
                button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
                assertEquals(names[i], styles[i][1], ((ColorDrawable) button.getBackground()).getColor());
            }
        }

        // androidDefault leaves the theme's background, which is not a ColorDrawable, even while
        // touched.
        AppHost.settings().putString("buttonStyle", "androidDefault").commit();
        TextTvActivity activity = AppHost.start().get();
        for (int id : BUTTONS) {
            View button = activity.findViewById(id);
            assertFalse(button.getBackground() instanceof ColorDrawable);
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertFalse(button.getBackground() instanceof ColorDrawable);
        }

        // With none, a touch leaves the button light gray.
        AppHost.settings().putString("buttonStyle", "none").commit();
        activity = AppHost.start().get();
        for (int id : BUTTONS) {
            View button = activity.findViewById(id);
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(Color.LTGRAY, ((ColorDrawable) button.getBackground()).getColor());
        }
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void optionsMenuOnAnExtraLargeScreenKeepsTheScreenLayout() throws Exception {
        // Opening the menu on an extra-large screen keeps the xlarge size bits, and the menu is
        // still created.
        TextTvActivity activity = AppHost.start().get();
        activity.openOptionsMenu();
        assertEquals(Configuration.SCREENLAYOUT_SIZE_XLARGE,
                activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        assertNotNull(shadowOf(activity).getOptionsMenu());
    }

    @Test
    public void unknownShareModeAndBackActionFallBack() throws Exception {
        // Unknown values fall back: Share sends the page as a PNG, and back goes back through the
        // history.
        AppHost.settings().putString("shareMode", "shareNothing").putString("backAction", "Stay").commit();
        TextTvActivity activity = AppHost.start().get();
        select(activity, R.id.menu_share);
        shared(activity, "Share Page via");
        AppHost.click(activity, R.id.next_button);
        // Back from 101 is consumed, and it returns to 100 instead of closing the Activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppHost.settle();
        assertEquals("100", AppHost.pageNo(activity));
    }
}
