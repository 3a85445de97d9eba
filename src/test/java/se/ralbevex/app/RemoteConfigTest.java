/*
 * Checks the config file that the app fetches from the config server. The app applies the file
 * only when its configVersion is higher than the stored one, and it keeps each entry as a prop_
 * preference that is restored at later starts. force=Web is used as the visible effect: a page
 * shown in the Web skin contains WEB_SKIN. Each test puts a config body, starts the activity,
 * opens the next page and reads the preferences.
 */
package se.ralbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * The versioned name; FALLBACK_CONFIG is fetched when nothing is served under this one.
     */
    private static final String CONFIG = "www.config-server.example/config/texttv.1.properties";
    private static final String FALLBACK_CONFIG = "www.config-server.example/config/texttv.properties";
    private static final String WEB_SKIN = "<body bgcolor=\"#FFFFFF\">";

    @After
    public void clearServedFiles() {
        SiteServer.clear();
    }

    /** Starts the app and tells whether the page it opens on next comes in the Web skin. */
    private static boolean nextPageInWebSkin() throws Exception {
        TextTvActivity activity = AppHost.start().get();
        AppHost.click(activity, R.id.next_button);
        return AppHost.shownPage(activity).contains(WEB_SKIN);
    }

    @Test
    public void aNewerConfigIsAppliedStoredAndRestoredAtTheNextStart() throws Exception {
        SiteServer.put(CONFIG, "configVersion=2\nforce=Web\n");
        TextTvActivity activity = AppHost.start().get();
        // The first page is still in the old skin, so a fetched config takes effect from the next
        // page on.
        assertFalse(AppHost.shownPage(activity).contains(WEB_SKIN));
        AppHost.click(activity, R.id.next_button);
        assertTrue(AppHost.shownPage(activity).contains(WEB_SKIN));
        // Each entry is stored under its key with a prop_ prefix.
        assertEquals("2", AppHost.prefs().getString("prop_configVersion", null));
        assertEquals("Web", AppHost.prefs().getString("prop_force", null));

        // With nothing served, the next start restores the stored config, so even the first page
        // comes in the Web skin.
        SiteServer.clear();
        activity = AppHost.start().get();
        assertTrue(AppHost.shownPage(activity).contains(WEB_SKIN));
    }

    @Test
    public void theUnversionedFileIsTheFallbackAndTheConfigIsFetchedOnce() throws Exception {
        SiteServer.put(FALLBACK_CONFIG, "configVersion=2\nforce=Web\n");
        assertTrue(nextPageInWebSkin());

        AppHost.prefs().edit().clear().commit();
        SiteServer.clear();
        TextTvActivity activity = AppHost.start().get();
        // The config is put only after start and is never applied, because the app fetches it
        // once, at start.
        SiteServer.put(CONFIG, "configVersion=2\nforce=Web\n");
        AppHost.click(activity, R.id.next_button);
        assertFalse(AppHost.shownPage(activity).contains(WEB_SKIN));
        assertNull(AppHost.prefs().getString("prop_configVersion", null));
    }

    @Test
    public void anOlderEqualOrUnreadableConfigChangesNothing() throws Exception {
        for (String config : new String[] {"configVersion=1\nforce=Web\n", "configVersion=two\nforce=Web\n",
                "configVersion=2\nforce=\\u00zz\n"}) {
            SiteServer.put(CONFIG, config);
            assertFalse(config, nextPageInWebSkin());
            assertNull(config, AppHost.prefs().getString("prop_configVersion", null));
        }
    }

    @Test
    public void versionsCompareAsNumbers() throws Exception {
        // With 10 stored, 9 and 10 are both skipped and only 11 applies. Compared as strings, "9"
        // would rank above "10".
        AppHost.settings().putString("prop_configVersion", "10").putString("prop_force", "Web").commit();
        for (String version : new String[] {"9", "10"}) {
            SiteServer.put(CONFIG, "configVersion=" + version + "\nforce=TV\n");
            assertTrue(version, nextPageInWebSkin());
            assertEquals("10", AppHost.prefs().getString("prop_configVersion", null));
        }
        SiteServer.put(CONFIG, "configVersion=11\nforce=TV\n");
        assertFalse(nextPageInWebSkin());

        // A stored configVersion that is not a number, "ten", keeps the stored force=Web from
        // being restored.
        AppHost.prefs().edit().clear().putInt("version", 20).putString("prop_configVersion", "ten")
                .putString("prop_force", "Web").commit();
        SiteServer.clear();
        assertFalse(nextPageInWebSkin());
    }

    @Test
    public void aStoredPropertyThatIsNotAStringStopsNoOther() throws Exception {
        // prop_fontSize is stored as an int; reading it must not keep prop_force from being
        // restored.
        AppHost.settings().putString("prop_configVersion", "2").putInt("prop_fontSize", 22)
                .putString("prop_force", "Web").commit();
        assertTrue(nextPageInWebSkin());
    }
}
