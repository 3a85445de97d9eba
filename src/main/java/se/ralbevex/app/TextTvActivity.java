/*
 * Shows numbered teletext pages from several sources in a WebView, with one provider object per
 * source mapping page numbers to URLs and downloaded text to HTML. showPage paints any cached
 * copy, records the URL in urlHistory, then on a new thread downloads the page with getPage,
 * converts it, posts it to the WebView, caches it and takes previous and next numbers from
 * extractLinkedPages before preloading linked pages. pageCache, urlHistory and those numbers are
 * shared between the main thread and workers, and are handed to the next instance on configuration
 * changes. onCreate must set up properties and this state before onStart reads preferences and
 * shows the first page.
 */
package se.ralbevex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import com.google.gson.Gson;

public class TextTvActivity extends Activity {

    /**
     * Base for the per-source adapters: a subclass maps a page number to a download URL and back,
     * recognises its own URLs, turns a downloaded document into HTML and lists the page numbers it
     * links to. The fields stay public and mutable: restorePreferences writes homePageNo, and
     * setSkin in the SVT providers rewrites name, urlPath, scaleFactor and bgColor at run time.
     * name is also part of every pageCache key and of the lookup in restoreNonConfigurationData.
     */
    private abstract class TextTvProvider {
        /**
         * Fallback that the extractors here return when a page cannot be parsed. showPage caches
         * it like any other result, so a failed parse is served from the cache until a later
         * download replaces it.
         */
        protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";

        /**
         * Background colour the WebView gets while this provider's pages are shown; onStart and
         * showPage push it to the WebView only when it differs from currentBgColor.
         */
        public int bgColor = Color.BLACK;

        /**
         * Divisor for the WebView initial scale. showPage and onStart use width / scaleFactor, so
         * a 1080-pixel-wide screen gets scale 240 with factor 4.5 and 135 with factor 8.0. setSkin
         * rewrites it, so it is read again for every page shown.
         */
        public double scaleFactor;

        /** Short provider name, for display */
        public String name;

        /** Base URL to text tv site. */
        public String urlPath;

        /** The default home page to open for this provider */
        public String homePageNo;

        /**
         * Stores the display name, the scale divisor and the base URL that getUrl builds on;
         * subclasses that call setSkin in their own constructors replace these values right away.
         */
        public TextTvProvider(String providerName, double providerSpecificScaleFactor,
                String providerSpecificBaseUrl) {
            name = providerName;
            scaleFactor = providerSpecificScaleFactor;
            urlPath = providerSpecificBaseUrl;
        }

        /**
         * getProviderFromUrl calls isValidUrl to decide ownership and returns the first match from
         * a HashSet, so two providers accepting the same URL would leave the choice to iteration
         * order. extractLinkedPages is expected to put the previous page at index 0 and the next
         * at index 1, followed by further pages to preload; showPage reads the first two only when
         * at least two are present. extractContent receives as its second argument the page number
         * that showPage asked for.
         */
        public abstract boolean isValidUrl(String url);

        public abstract Vector<String> extractLinkedPages(String currentPage);

        public abstract String getPageNo(String url);

        public abstract String extractContent(String inputHtml, String pageNo);

        public abstract String getUrl(String pageNo);

    }

    /* Final class fields */

    private static final String PREF_KEY_VERSION = "version";

    /**
     * Migration target in restorePreferences: a stored version below it runs the migration block,
     * which then writes this number back, so each upgrade migrates once.
     */
    private static final int CURRENT_PREF_VERSION = 20;

    /**
     * Used when no config version is stored; isNewerConfigVersion("-1", "1") is false, so a first
     * run does not overlay stored properties on the built-in ones.
     */
    private static final String DEFAULT_PREF_CONFIG_VERSION = "-1";

    private static final String DEFAULT_PAGE_NO = "100";

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private static final String PREF_KEY_AD_DISABLED = "adDisabled";

    /**
     * The same key that storePropertiesInPreferences writes for the configVersion property, the
     * prefix plus PROP_KEY_CONFIG_VERSION, so restorePreferences reads the version of the last
     * stored download.
     */
    private static final String PREF_KEY_CONFIG_VERSION = "prop_configVersion";

    private static final int CURRENT_PROP_VERSION = 1;

    /**
     * Marks preference entries that mirror properties. restorePropertiesFromPreferences strips it
     * with substring(5), so the length of this string and that number have to change together.
     */
    private static final String PREF_PROPERTY_KEY_PREFIX = "prop_";

    private static final String PROP_KEY_CONFIG_VERSION = "configVersion";

    private static final int SHARE_PAGE = 0;

    private static final int SHARE_SCREENSHOT = 1;

    private static final int SHARE_APP = 2;

    private static final String NU_CSS = ".TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage {\n  font-family:  Monaco, \"Lucida Console\", monospace;  background: 0x000;\n  color: #ddd;\n  text-align: center;\n  line-height: 1;\n  padding: 10px 10px 40px 0;\n}\n.TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage,\n.ListPageNum {\n  font-size: 4.8vw;\n}\n\n.TextTVPage--skeleton .TextTVPage__inner {\n  position: relative;\n}\n\n.TextTVSkeletonPage {\n  white-space: pre;\n}\n\n.TextTVPage pre,\n.TextTVPage ul,\n.TextTVPage dl,\n.TextTVPage p,\n.TextTVPage input,\n.TextTVPage button,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage span,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-weight: normal;\n  font-family: inherit;\n  font-size: inherit;\n  display: inline;\n  margin: 0;\n  padding: 0;\n  line-height: 100%;\n}\n\n.TextTVPage ul {\n  list-style-type: none;\n}\n\n.TextTVPage a {\n  color: rgb(221, 221, 221);\n}\n.TextTVPage .root {\n  white-space: pre;\n  word-wrap: initial;\n}\n.TextTVPage .root .toprow {\n  color: #ddd;\n  line-height: 1;\n}\n.TextTVPage .inpage-pages {\n  list-style-type: none;\n  margin: 0;\n  padding: 0;\n}\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-size: 100%;\n  display: inline;\n}\n.TextTVPage .B {\n  color: #336;\n}\n.TextTVPage .C {\n  color: #066;\n}\n.TextTVPage .W {\n  color: #333;\n}\n.TextTVPage .Y {\n  color: #660;\n}\n.TextTVPage .DH {\n  font-weight: normal;\n  font-family: inherit;\n  font-weight: 700;\n}\n.TextTVPage .bgW,\n.TextTVPage .bgW a span {\n  background-color: orange;\n}\n.TextTVPage .bgG,\n.TextTVPage .bgG a span {\n  background-color: rgba(0, 255, 0, 0.5);\n}\n.TextTVPage .bgR,\n.TextTVPage .bgR a span {\n  background-color: rgba(255, 0, 0, 0.25);\n}\n.TextTVPage .bgC,\n.TextTVPage .bgC a span {\n  background-color: rgb(0, 200, 238);\n}\n.TextTVPage .R,\n.TextTVPage .R a,\n.TextTVPage .R a:visited,\n.TextTVPage .R a:visited:hover {\n  color: #f00;\n}\n.TextTVPage .B,\n.TextTVPage .B a {\n  color: #12c;\n}\n.TextTVPage .W,\n.TextTVPage .W a {\n  color: #ddd;\n}\n.TextTVPage .Y,\n.TextTVPage .Y a {\n  color: #e2e200;\n}\n.TextTVPage .C,\n.TextTVPage .C a {\n  color: #00c8ee;\n}\n.TextTVPage .bgB,\n.TextTVPage .bgB a {\n  background-color: #00f;\n  color: #ddd;\n}\n.TextTVPage .G,\n.TextTVPage .G a {\n  color: #0f0;\n}\n.TextTVPage .bgY,\n.TextTVPage .bgY a {\n  background-color: #e2e200;\n  color: #12c;\n}\n\n.MomentTime {\n  display: inline-block;\n}\n\n.MomentTime::first-letter {\n  text-transform: uppercase;\n}\n\n.ListHeadline {\n  color:  #e2e200 !important;\n  font-size: 4.8vw !important;\n  font-weight: bold !important;\n}\n.ListHeadlineSidor {\n  color: #e8eaed !important;\n  font-size: 4.8vw !important;\n}\n\n.texttv-header-title-link {\n  color: #ffffff;\n  text-decoration: none;\n}\n\n.texttv-logo {\n  display: inline-block;\n  width: 28px;\n  vertical-align: middle;\n  position: relative;\n  margin-right: 10px;\n}\n\n@media only screen and (min-width: 540px) {\n  .TextTVPage,\n  .TextTVSkeletonPage,\n  .ListHeadline,\n  .ListHeadlineSidor,\n  .u-max-width-texttvpage,\n  .ListPageNum {\n    font-size: 22px !important;\n  }\n}";
    
    private static final String WEB_CSS = "pre { font-size: 4.8vw }\n.root a { color: #000066; }\n.BK { color: #000;}\n.bgBK { }\n.C {color: #006666;}\n.bgC { }\n.G  {color: #006600;}\n.bgG { }\n.M  {color: #660066;}\n.bgM { }\n.R  { color: #660000;}\n.bgR { }\n.W  { color: #333;}\n.bgW { }\n.Y  { color: #666600;}\n.bgY { }\n.B  { color: #333366;}\n.bgB { }\n.DH { font-weight: bold; }\n.updateOff { font-weight: bold; }\n.updateOn {}\n.webView { font-weight: bold; }\n.tvView {}\n.aNormal { font-weight: bold; }\n.aLarger {}\n.aLargest {}\n.upArrow {}";
    
    /* class fields */
    boolean debugMode;

    private boolean adDisabled;

    private final SvtProvider SVT_PROVIDER = new SvtProvider();

    private final Tv3Provider TV3_PROVIDER = new Tv3Provider();

    private final Tv4Provider TV4_PROVIDER = new Tv4Provider();

    /**
     * The three BbcProvider instances differ only in the prefix, which picks channel, query
     * suffix, i-mode URL and link pattern in the BbcProvider constructor and also serves as the
     * provider name in cache keys.
     */
    private final BbcProvider BBC1_PROVIDER = new BbcProvider("BBC1");

    private final BbcProvider BBC2_PROVIDER = new BbcProvider("BBC2");

    private final BbcProvider AERTEL_PROVIDER = new BbcProvider("Aertel");

    /**
     * An alias for the SVT_PROVIDER object, not a separate instance, so the provider set still
     * holds one SVT provider.
     */
    private final TextTvProvider DEFAULT_PROVIDER = SVT_PROVIDER;
    
    /**
     * Provider that the navigation buttons, swipes, skin changes and page box act on. showPage
     * replaces it with the provider of each page it shows, including pages reached through links.
     */
    private TextTvProvider currentProvider = DEFAULT_PROVIDER;

    /**
     * Read from the homeChName preference. onStart compares it with each provider's name to pick
     * the start provider and keeps DEFAULT_PROVIDER when nothing matches. SvtProvider's name
     * follows its skin, so a stored value matches it only while that skin is active.
     */
    private String homeChName;

    /**
     * Searched by getProviderFromUrl and by the name lookups. The shown providers do not override
     * equals or hashCode, so the set holds identities and its iteration order is not the insertion
     * order.
     */
    private Set<TextTvProvider> providerSet = new HashSet<TextTvActivity.TextTvProvider>();

    /**
     * Colour last given to the WebView. The starting value 0 equals neither Color.BLACK nor
     * Color.WHITE, so the first comparison in showPage applies the provider colour.
     */
    private int currentBgColor = 0;

    /**
     * Targets of the prev and next buttons and of swipes. The download thread in showPage writes
     * them from extractLinkedPages and the main thread reads them; they keep their old values when
     * a provider returns fewer than two entries.
     */
    private String prevPageNo;

    private String nextPageNo;

    /**
     * Built-in config version that initProperties stores. configVersion holds the version of the
     * properties actually applied, and downloaded or stored properties must exceed it to replace
     * them.
     */
    private String CONFIG_VERSION = "1";

    private String configVersion = "1";

    private EditText mPageNoEdit;

    private WebView mWebView = null;

    private boolean launchExtBrowser;

    private AdView adView = null;

    Drawable prevButtonBg = null;

    Drawable homeButtonBg = null;

    Drawable reloadButtonBg = null;

    Drawable nextButtonBg = null;

    /**
     * Current key-value settings: built-in values from initProperties, replaced whole by a newer
     * download or overlaid with entries kept in preferences.
     */
    private Properties properties;

    /**
     * Flipped by compareAndSet in showPage's download thread, so one properties download starts
     * per activity instance, however many pages load.
     */
    private AtomicBoolean propertiesDownloaded;

    private boolean hideActionBar = false;

    private boolean hideActionBarHorizontal = false;

    /**
     * When true, a long press on reload opens the action bar or the options menu instead of
     * reloading.
     */
    private boolean menuOnLongClickReload = false;

    /**
     * Set from the backAction preference; when true, onKeyDown leaves the back key to the default
     * handling even when history is present.
     */
    private boolean exitOnBackKey = false;

    /**
     * Preloading switches: preloadingEnabled turns addLinksToCache off entirely, and
     * lazyPreloading makes it skip pages already in pageCache instead of fetching them again.
     */
    private boolean lazyPreloading = false;

    private boolean preloadingEnabled = true;

    /**
     * True unless initializeNonConfigurationData cleared it, and the shown code does not set it
     * back. An instance started without retained data therefore lets each onStart reset
     * currentProvider to the home channel, while a restored instance keeps the provider it
     * inherited.
     */
    private boolean currentProviderInitialized = true;

    /**
     * Share mode for the share menu item and the generic share entry of the context menu, read
     * from the shareMode preference.
     */
    private int shareMode = SHARE_PAGE;

    /**
     * URLs of shown pages, newest on top. showPage and showExternalPage push; onKeyDown and
     * onStart pop before showing a page again, which pushes it back.
     */
    private Stack<String> urlHistory;

    /**
     * Screen width in pixels, used in the scale formula width / scaleFactor. widthDpi is the same
     * width in density-independent units and is read by the pre-Honeycomb ad margin.
     */
    private int width = 1;

    private int widthDpi = 1;

    /**
     * Initial scale last applied to the WebView; onCreate resets it to 0 so that the first onStart
     * applies the provider's scale.
     */
    private int currentScale = 107;

    /**
     * Button look: holoLight, changeColor, androidDefault, or any other value, which onStart
     * treats as plain grey buttons without touch colouring.
     */
    private String buttonStyle = "holoLight";

    /**
     * Extracted HTML per page and provider, keyed "pageNo:name". Download and preload threads
     * write it and the main thread reads it, with every access synchronized on the map itself. The
     * map has no size limit and survives configuration changes through
     * onRetainNonConfigurationInstance.
     */
    private HashMap<String, String> pageCache;

    /**
     * True while the WebView reports load progress below 100; getPage polls it and holds each
     * download until the WebView has finished loading.
     */
    private Boolean mWebViewBusy = false;

    /**
     * Builds the provider registry and an empty properties object before onCreate; the field
     * initialisers have already created the providers, so these adds see complete objects.
     */
    public TextTvActivity()
    {
        providerSet.add(DEFAULT_PROVIDER);
        providerSet.add(TV3_PROVIDER);
        providerSet.add(TV4_PROVIDER);
        providerSet.add(BBC1_PROVIDER);
        providerSet.add(BBC2_PROVIDER);
        providerSet.add(AERTEL_PROVIDER);

        CONFIG_VERSION = "1";
        configVersion = "1";
        properties = new Properties();
        propertiesDownloaded = new AtomicBoolean(false);

        debugMode = false;
    }



    /**
     * Stores extracted HTML under "pageNo:name"; for example, page 101 of the Tv3Provider goes to
     * "101:TV3", and a later call with the same key overwrites it. SvtProvider renames itself per
     * skin, so the same SVT page is cached separately for each skin.
     */
    protected void addPageToCache(String contents, String pageNo, TextTvProvider provider)
    {
        String pageKey = pageNo + ":" + provider.name;

        synchronized (pageCache)
        {
            pageCache.put(pageKey, contents);
        }
    }

    /**
     * Returns null when the page was never cached; showPage then shows nothing new until the
     * download arrives.
     */
    private String getPageFromCache(String pageNo, TextTvProvider provider)
    {
        String pageKey = pageNo + ":" + provider.name;

        synchronized (pageCache) {
            return pageCache.get(pageKey);
        }

    }

    /**
     * Lazy preloading uses it to skip pages that already have an entry; a cached DEFAULT_PAGE also
     * counts as present.
     */
    private boolean isPageInCache(String pageNo, TextTvProvider provider)
    {
        String pageKey = pageNo + ":" + provider.name;
        synchronized (pageCache) {
            return pageCache.containsKey(pageKey);
        }
    }

    private boolean isWebViewBusy() {
        synchronized (mWebViewBusy) {
            return this.mWebViewBusy;
        }
    }

    private void setWebViewBusy(boolean isBusy) {
        synchronized (mWebViewBusy){
            this.mWebViewBusy = isBusy;
        }
    }

    /**
     * The order of setup matters. Properties are loaded and applied to SvtProvider first, then the
     * retained or fresh shared state is put in place, and only then are listeners attached,
     * because they call showPage, which needs urlHistory and pageCache. Display metrics come last;
     * the onStart that follows uses width for the scale.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        mPageNoEdit = (EditText) findViewById(R.id.pageNoEdit);
        // The layout must declare a TextTvWebView for this id, because the cast and
        // setAdditionalOnTouchListener rely on that subclass.
        mWebView = (TextTvWebView) findViewById(R.id.webview);

        // On releases before Froyo, HTTP keep-alive is turned off for the whole process through
        // the system property that the platform's URL connections read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }

        // Puts the built-in defaults into properties. updateFromProperties then applies them, so
        // configVersion becomes CONFIG_VERSION and SvtProvider takes the default header, force and
        // disable values before any preference is read.
        initProperties();

        updateFromProperties();

        // Restore data kept across a configuration change, if any
        final Object[] savedData = (Object[]) getLastNonConfigurationInstance();
        // A non-null value is the six-slot array that onRetainNonConfigurationInstance built in
        // the previous instance.
        if (savedData == null)
        {
            initializeNonConfigurationData();

        }
        else
        {
            restoreNonConfigurationData(savedData);
        }

        // Enter applies the typed number only when it has exactly three characters and drops
        // shorter input. Focus and keyboard are released either way, and returning true keeps
        // Enter from reaching the field.
        mPageNoEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // if the event is a key down event on the enter button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // Perform action on key press
                    if (mPageNoEdit.getText().length() == 3)
                    {
                        showPage(mPageNoEdit.getText().toString(), currentProvider);
                    }
                    mPageNoEdit.clearFocus();
                    InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mPageNoEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Entering the field clears it, so typing replaces the shown page number instead of adding
        // to it.
        mPageNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mPageNoEdit.setText("");
                }
            }
        });

        // Each button's original background is kept so that onStart can restore it when the
        // androidDefault style is chosen after another style replaced it.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev_button);
        prevButtonBg = prevButton.getBackground();

        final ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
        homeButtonBg = homeButton.getBackground();

        final ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
        reloadButtonBg = reloadButton.getBackground();

        // A long press either reveals the menu, through the action bar from Honeycomb on or the
        // options menu before that, or acts as a normal reload; returning true consumes the long
        // press.
        reloadButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v)
            {
                if (menuOnLongClickReload)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        getActionBar().show();
                    }
                    else
                    {
                        openOptionsMenu();
                    }
                }
                else
                {
                    onClickReload(v);
                }
                return true;
            }
        });

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next_button);
        nextButtonBg = nextButton.getBackground();

        mWebView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;

        // Every link tap is intercepted. A URL that a provider claims goes through showPage, so it
        // is extracted, cached and recorded like any other page; anything else goes to
        // showExternalPage. Returning true keeps the WebView from loading the link by itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Process text tv links internally
                TextTvProvider provider = getProviderFromUrl(url);
                // Relative links inside extracted pages resolve against the base URL handed to
                // loadDataWithBaseURL. In SvtProvider's TV and Web skins, an href of /123 becomes
                // SVT_BASE_URL_PATH followed by 123, which isValidUrl accepts and getPageNo reads
                // back as 123.
                if (provider != null)
                {
                    showPage(provider.getPageNo(url), provider);
                }
                else
                {
                    showExternalPage(url);
                }
                return true;
            }

            // A load error only produces a toast with the WebView's description; nothing is
            // retried or removed from history.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
            {
                Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
            }
        });
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

        // From KitKat on, the WebView honours viewport widths and starts zoomed out to the page
        // overview; several SvtProvider headers set a viewport width of 400 in a meta tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Progress below 100 shows the bar and marks the WebView busy. Reaching 100 hides the bar
        // and releases any getPage call waiting in its polling loop.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                if (progress < 100)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                    setWebViewBusy(true);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    setWebViewBusy(false);
                }
            }
        });

        // Horizontal swipes move to the next or previous page
        ((TextTvWebView) mWebView).setAdditionalOnTouchListener(new View.OnTouchListener() {

            // Touch-down position, kept between the down and up events of one gesture.
            float cX;

            float cY;

            // Detects a quick horizontal swipe: under 500 ms, vertical drift under 150 px,
            // horizontal travel more than twice the vertical. For example, down at x=500 and up at
            // x=300 after 300 ms with 40 px drift give oX=200 and a ratio of 5, so the next page
            // opens; the opposite direction opens the previous one. A perfectly level swipe
            // divides by oY=0, gets an infinite ratio and passes. Returning false leaves the event
            // to the WebView.
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        cX = event.getX();
                        cY = event.getY();
                        return false;
                    case MotionEvent.ACTION_UP:
                        float oX = cX - event.getX();
                        float oY = cY - event.getY();
                        long dur = event.getEventTime() - event.getDownTime();
                        boolean vert = Math.abs(oY) < 150;
                        if (dur < 500 && vert && Math.abs(oX / oY) > 2.0f)
                        {
                            if (oX > 30)
                            {
                                showPage(TextTvActivity.this.nextPageNo, currentProvider);
                            }
                            if (oX < -30)
                            {
                                showPage(TextTvActivity.this.prevPageNo, currentProvider);
                            }
                        }
                }
                return false;
            }
        });

        // Get current display metrics and set app width and scale settings
        // accordingly
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        width = metrics.widthPixels;
        // Pixels divided by density; for example, 1080 px at density 3.0 gives 360.
        widthDpi = (int) (metrics.widthPixels / metrics.density);

        currentScale = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // The shorter side in inches is pixels divided by xdpi. A 720 px side at 320 dpi
            // measures 2.25 inches, below the 3-inch threshold, so
            // SVT_PROVIDER.setUseExtraSpaceMargin receives true.
            int minDimPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
                    : metrics.heightPixels;
            if (minDimPixels / metrics.xdpi < 3.0)
            {
                SVT_PROVIDER.setUseExtraSpaceMargin(true);
            }
        }

        // From Lollipop on, the window draws its own status bar background so that the bar can
        // take the blueDark colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blueDark));
        }

        // The action bar shows no title. From Ice Cream Sandwich on, the home icon is clickable,
        // and onOptionsItemSelected turns that click into hiding the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getActionBar().setDisplayShowTitleEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            getActionBar().setHomeButtonEnabled(true);
        }

        // A long press on the WebView opens the context menu built in onCreateContextMenu.
        registerForContextMenu(mWebView);
    }

    /**
     * On xlarge screens, reports a large layout while the menu opens and puts the real value back
     * right after. The Configuration object is shared from getResources, so the restore has to
     * follow the super call.
     */
    @Override
    public void openOptionsMenu()
    {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        }
        else
        {
            super.openOptionsMenu();
        }
    }


    /**
     * Display styles of SvtProvider. With the SVT source, WEB and TV rebuild pages from the
     * screen-reader text and PIXEL_ART copies the page's main element.
     */
    private enum SvtSkin {
        WEB,
        TV,
        PIXEL_ART
    }

    /**
     * Where SvtProvider fetches pages: SVT reads HTML under SVT_URL_PATH, NU reads JSON under
     * NU_URL_PATH. update switches between them from the disable property.
     */
    private enum SvtSource {
        SVT,
        NU
    }

	/**
	 * Runs after onCreate and again after the activity becomes visible once more, for example on
	 * return from the preferences screen, so preference changes take effect here. The order is
	 * preferences, provider choice, ads, action bar, scale and colour, page, then button styling.
	 * The page shown is the one in the page box when it has three characters, else the home page
	 * when history is empty, else the newest history entry.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		restorePreferences();

		if(!currentProviderInitialized) {
			currentProvider = DEFAULT_PROVIDER;
			Iterator<TextTvProvider> it = providerSet.iterator();
			while(it.hasNext()) {
				TextTvProvider provider = it.next();
				if(provider.name.equals(homeChName)) {
					currentProvider = provider;
					break;
				}
			}
		}
		if(currentProvider==SVT_PROVIDER && SVT_PROVIDER.bgColor==Color.WHITE) {
			mWebView.getSettings().setUseWideViewPort(false);
		}
		
		// Ads follow adDisabled on each start: an existing view is removed when ads are disabled,
		// and a new one is created when they are enabled but absent.
		if(adDisabled && adView!=null) {
			stopAdView();
		}
		else if(!adDisabled && adView==null) {
			startAdView();			
		}
		
		// hideActionBar takes precedence; otherwise hideActionBarHorizontal hides the bar only
		// when the screen is currently wider than tall.
		if(hideActionBar) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().hide();
			}
		} else if (hideActionBarHorizontal) {
			Display display = getWindowManager().getDefaultDisplay(); 
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			if(metrics.widthPixels > metrics.heightPixels) {
				getActionBar().hide();
			}
		}

		// Same scale rule as in showPage; for example, width 720 with factor 4.2 gives 171 after
		// truncation.
		int scale = (int)(width/currentProvider.scaleFactor);
		if(currentScale!=scale) {
			mWebView.setInitialScale(scale);
			currentScale = scale;
		}
		
		mWebView.setBackgroundColor(currentProvider.bgColor);
		currentBgColor = currentProvider.bgColor;
		
		String pageNo = mPageNoEdit.getText().toString();
		if(pageNo.length()==3) {
			showPage(pageNo, currentProvider);
		} else if (urlHistory.isEmpty()) {
			showPage(currentProvider.homePageNo, currentProvider);
		} else {
			// Pops the newest URL and shows it again. showPage or showExternalPage pushes it back,
			// which keeps the history length unchanged, except when an external page now opens in
			// a browser, which pushes nothing.
			String url = urlHistory.pop();
			TextTvProvider provider = getProviderFromUrl(url);
			if(provider!=null) {
				showPage(provider.getPageNo(url), provider);
			}
			else {
				showExternalPage(url);
			}
		}

		// Styles that change colour on touch keep their listeners; all others drop them
		boolean greyBackgrounds= false;
		// holoLight and changeColor keep their touch listeners and grey backgrounds.
		// androidDefault restores the saved drawables and drops the listeners. Any other value
		// gets grey backgrounds and no listeners, and so does androidDefault when a saved drawable
		// is missing.
		boolean clearTouchListeners= true;

		if(buttonStyle.equals("holoLight")) {
			findViewById(R.id.prev_button).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			findViewById(R.id.home_button).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			findViewById(R.id.reload_button).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			findViewById(R.id.next_button).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			greyBackgrounds=true;
			clearTouchListeners=false;
		} else if(buttonStyle.equals("changeColor")) {
			findViewById(R.id.prev_button).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			findViewById(R.id.home_button).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			findViewById(R.id.reload_button).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			findViewById(R.id.next_button).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			greyBackgrounds=true;
			clearTouchListeners=false;
		} else if(buttonStyle.equals("androidDefault") && prevButtonBg!=null && homeButtonBg!=null && reloadButtonBg!=null && nextButtonBg!=null) {
			 ImageButton button;
			 button = ((ImageButton)findViewById(R.id.prev_button));
			 button.setBackgroundDrawable(prevButtonBg);
			 button.setPadding(0,0,0,0);
			 button = ((ImageButton)findViewById(R.id.home_button));
			 button.setBackgroundDrawable(homeButtonBg);
			 button.setPadding(0,0,0,0);
			 button = ((ImageButton)findViewById(R.id.reload_button));
			 button.setBackgroundDrawable(reloadButtonBg);
			 button.setPadding(0,0,0,0);
			 button = ((ImageButton)findViewById(R.id.next_button));
			 button.setBackgroundDrawable(nextButtonBg);
			 button.setPadding(0,0,0,0);
			greyBackgrounds=false;
		} else {
			greyBackgrounds=true;
		}

		if(greyBackgrounds) {
			findViewById(R.id.prev_button).setBackgroundColor(Color.LTGRAY);
			findViewById(R.id.home_button).setBackgroundColor(Color.LTGRAY);
			findViewById(R.id.reload_button).setBackgroundColor(Color.LTGRAY);
			findViewById(R.id.next_button).setBackgroundColor(Color.LTGRAY);
		}

		if(clearTouchListeners) {
 			findViewById(R.id.prev_button).setOnTouchListener(null);
 			findViewById(R.id.home_button).setOnTouchListener(null);
 			findViewById(R.id.reload_button).setOnTouchListener(null);
 			findViewById(R.id.next_button).setOnTouchListener(null);
		}
	}

	/**
	 * The ad view follows the activity: it is paused before super.onPause, resumed after
	 * super.onResume and destroyed in onDestroy.
	 */
	@Override
	public void onPause() {
	  if (adView != null) {
	    adView.pause();
	  }
	  super.onPause();
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  if (adView != null) {
	    adView.resume();
	  }
	}

	@Override
	public void onDestroy() {
	  if (adView != null) {
	    stopAdView();
	  }
	  super.onDestroy();
	}
	
	/**
	 * Hands shared state to the next instance in slot order provider name, history, previous,
	 * next, cache, page number, matching restoreNonConfigurationData. The objects themselves are
	 * passed, so the new instance keeps the same history stack and cache map. The page box goes
	 * through parseInt, so text such as "12a" is stored as null.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object[] nonConfData = new Object[6];
		nonConfData[0] = currentProvider.name;
		nonConfData[1] = urlHistory;
		nonConfData[2] = prevPageNo;
		nonConfData[3] = nextPageNo;
		nonConfData[4] = pageCache;
		try {
			nonConfData[5] = Integer.toString(Integer.parseInt(mPageNoEdit.getText().toString()));
		} catch (NumberFormatException e) {
				nonConfData[5] = null;
		}
		return(nonConfData);
	}
	
	/**
	 * Rebuilds state from that array, falling back to fresh state for any other length. The
	 * provider is matched by name and defaults to DEFAULT_PROVIDER. currentProviderInitialized
	 * stays true, so onStart keeps this provider instead of switching to the home channel.
	 */
	@SuppressWarnings("unchecked")
	private void restoreNonConfigurationData(Object[] nonConfData) {
		if(nonConfData.length!=6) {
			initializeNonConfigurationData();
			return;
		}
		currentProvider = DEFAULT_PROVIDER;
		Iterator<TextTvProvider> it = providerSet.iterator();
		while(it.hasNext()) {
			TextTvProvider provider = it.next();
			if(provider.name.equals(nonConfData[0])) {
				currentProvider = provider;
				break;
			}
		}
		urlHistory = (Stack<String>)(nonConfData[1]);
		prevPageNo = (String)nonConfData[2];
		nextPageNo = (String)nonConfData[3];
		pageCache = (HashMap<String,String>)nonConfData[4];
		// A restored number goes back into the page box, where onStart's three-character check
		// picks it up.
		if(nonConfData[5]!=null) {
			try {
				int pageNo = Integer.parseInt((String)nonConfData[5]);
				mPageNoEdit.setText(Integer.toString(pageNo));
			} catch (NumberFormatException e) {
				// NOP
			}
		}
	}

	/**
	 * Fresh state: empty history and cache, previous and next pointing at 100, and
	 * currentProviderInitialized cleared so that onStart selects the home channel.
	 */
	private void initializeNonConfigurationData() {
		currentProvider = DEFAULT_PROVIDER;
		currentProviderInitialized = false;
		urlHistory = new Stack<String>();
		prevPageNo = "100";
		nextPageNo = "100";
		pageCache = new HashMap<String,String>();
	}
	
	private void initProperties() {
		properties.setProperty(PROP_KEY_CONFIG_VERSION, CONFIG_VERSION);
		SVT_PROVIDER.initProperties(properties);
	}
	
	/**
	 * Re-reads configVersion, falling back to CONFIG_VERSION when the key is missing, and lets
	 * SvtProvider apply header, force and disable; it runs after each change to properties.
	 */
	private void updateFromProperties() {
		configVersion = properties.getProperty(PROP_KEY_CONFIG_VERSION, CONFIG_VERSION);
		SVT_PROVIDER.update(properties);
	}

	/**
	 * Compares as integers, so "10" counts as newer than "9". A null or non-numeric value on
	 * either side returns false, which leaves the current properties in place.
	 */
	boolean isNewerConfigVersion(String newVersion, String oldVersion) {
		try {
			return Integer.parseInt(newVersion) > Integer.parseInt(oldVersion);
		} catch (Exception e) {
			// NOP
		}
		return false;
	}
	
	/**
	 * Tries the versioned file first and falls back to the unversioned one only when the first
	 * attempt yields null.
	 */
	private Properties downloadProperties() {
		String url = "https://www.config-server.example/config/texttv.1.properties";
		Properties properties = downloadProperties(url);
		if(properties==null) {
			url = "https://www.config-server.example/config/texttv.properties";
			properties = downloadProperties(url);
		}
		return properties;
	}
	
	/**
	 * Any failure, whether network, HTTP or parse, returns null instead of throwing. The connection
	 * is released in every case, and the stream once it has been opened.
	 */
	private Properties downloadProperties(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				Properties properties = new Properties();
				// Properties.load reads key=value lines as ISO 8859-1, so other characters have to
				// arrive as unicode escapes.
				properties.load(in);
				return properties;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// NOP
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Writes each current property as a string preference under PREF_PROPERTY_KEY_PREFIX plus its
	 * key, configVersion included, and commits synchronously. Stored keys that are absent from
	 * properties are left as they are.
	 */
	private void storePropertiesInPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
		SharedPreferences.Editor editor = preferences.edit();
		Enumeration<?> enm = properties.propertyNames();
		while(enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			String value = properties.getProperty(key);
			editor.putString(PREF_PROPERTY_KEY_PREFIX+key, value);
		}
		editor.commit();
	}
	
	/**
	 * Copies back every preference whose key starts with the prefix and converts each value with
	 * toString; for example, prop_disable becomes the disable property. Entries are added to the
	 * existing properties rather than replacing them, and a failing entry is skipped without
	 * stopping the rest.
	 */
	private void restorePropertiesFromPreferences(SharedPreferences preferences) {
		Map<String,?> all = preferences.getAll();
		Iterator<?> it = all.entrySet().iterator();
		while(it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String,?> entry = (Map.Entry<String, ?>) it.next();
			try {
				if(entry.getKey().startsWith(PREF_PROPERTY_KEY_PREFIX)) {
					String key = entry.getKey().substring(5);
					String value = entry.getValue().toString();
					properties.setProperty(key, value);
				}
			} catch (Exception e) {
				// NOP
			}
		}
	}
	
	/**
	 * Reads the user settings into fields and providers. Stored properties are applied only when
	 * their stored config version is newer than the applied one; for example, a download that
	 * stored version 2 is applied again on the next start over the built-in 1.
	 */
	private void restorePreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String configVersion = preferences.getString(PREF_KEY_CONFIG_VERSION, DEFAULT_PREF_CONFIG_VERSION);
		if(isNewerConfigVersion(configVersion, this.configVersion)) {
			restorePropertiesFromPreferences(preferences);
			updateFromProperties();
		}

		homeChName = preferences.getString("homeChName", DEFAULT_PROVIDER.name);
		launchExtBrowser = preferences.getBoolean("launchExtBrowser", false);
		hideActionBar = preferences.getBoolean("hideActionBar", false);
		hideActionBarHorizontal = preferences.getBoolean("hideActionBarHorizontal", false);
		menuOnLongClickReload = preferences.getBoolean("menuOnLongClickReload", false);
		// Home page numbers default to 100. setSkin passes the requested SVT skin through the
		// force and disable rules, so the skin applied can differ from the one stored.
		SVT_PROVIDER.homePageNo = preferences.getString("svtHomePageNo", "100");
		String svtSkin = preferences.getString("svtSkin", "TV");
		SVT_PROVIDER.setSkin(svtSkin);
		TV3_PROVIDER.homePageNo = preferences.getString("tv3HomePageNo", "100");
		TV4_PROVIDER.homePageNo = preferences.getString("tv4HomePageNo", "100");
		BBC1_PROVIDER.homePageNo = preferences.getString("bbc1HomePageNo", "100");
		BBC2_PROVIDER.homePageNo = preferences.getString("bbc2HomePageNo", "100");
		AERTEL_PROVIDER.homePageNo = preferences.getString("aertelHomePageNo", "100");
		adDisabled = preferences.getBoolean(PREF_KEY_AD_DISABLED, false);
		buttonStyle = preferences.getString("buttonStyle", "holoLight");
		debugMode = preferences.getBoolean("debugInfoEnabled", false);
		preloadingEnabled = preferences.getBoolean("preloadingEnabled", true);
		lazyPreloading = preferences.getBoolean("lazyPreloading", true);
		// Only the exact value Exit selects exiting; any other value, the default History
		// included, walks back through history.
		String backAction = preferences.getString("backAction", "History");
		if(backAction.equals("Exit")) {
			exitOnBackKey=true;
		} else {
			exitOnBackKey=false;
		}
		// SHARE_PAGE shares the page view, SHARE_SCREENSHOT a screenshot and SHARE_APP the app
		// link. Unknown values fall back to SHARE_PAGE.
		String shareModePref = preferences.getString("shareMode", "sharePage");
		if(shareModePref.equals("shareScreenshot")) {
			shareMode = SHARE_SCREENSHOT;
		} else if(shareModePref.equals("shareApp")) {
			shareMode = SHARE_APP;
		} else {
			shareMode = SHARE_PAGE;
		}

		// A missing key gives 1. The 4 remains only when getInt throws, for example when the key
		// holds a value that is not an integer.
		int prefsVersion = 4;
		try {
			prefsVersion = preferences.getInt(PREF_KEY_VERSION, 1);
		}
		catch(Exception e) {
			// NOP
		}
		// Migrate preferences stored by older versions
		if(prefsVersion<CURRENT_PREF_VERSION) {
			SharedPreferences.Editor editor = preferences.edit();
			// Migration steps: before version 5 a buttonStyle of none, and before 12 changeColor,
			// become holoLight; up to 19 the SVT skin is reset to TV and lazy preloading is stored
			// as on; every migration also turns ads back on. buttonStyle is updated along with the
			// stored value, so this onStart already uses it.
			if(prefsVersion<5 && buttonStyle.equals("none")) {
				editor.putString("buttonStyle", "holoLight");
				buttonStyle="holoLight";
			} else if(prefsVersion<12 && buttonStyle.equals("changeColor")) {
			    editor.putString("buttonStyle", "holoLight" );
			    buttonStyle="holoLight";
			}
			if(prefsVersion<=19) {
				editor.putString("svtSkin", "TV");
				SVT_PROVIDER.setSkin("TV");
				editor.putBoolean("lazyPreloading", true);
			}
			adDisabled = false;
			editor.putBoolean(PREF_KEY_AD_DISABLED, false);
			editor.putInt(PREF_KEY_VERSION, CURRENT_PREF_VERSION);
			editor.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // A failed inflation is ignored and true is still returned, so the menu can open empty.
        try {
        	inflater.inflate(R.menu.mainmenu, menu);
        } catch (Exception e) { 
        	// NOP
        }
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	 	switch (item.getItemId()) {
	 		case R.id.menu_share:
	 			sharePage(shareMode);
	 			return true;
	        case R.id.menu_prefs:
	           	startActivity(new Intent(this, TextTvPreferenceActivity.class));
	            return true;
	        case R.id.menu_skin:
	        	changeSkin();
	        	return true;
	        // The home icon enabled in onCreate hides the action bar; the context menu, or a long
	        // press on reload when that option is on, brings it back.
	        case android.R.id.home:
	        	getActionBar().hide();
	            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Moves the SVT skin along PixelArt, Web, TV, PixelArt, retrying because setSkin may map a
	 * request to another skin under the force and disable rules. Example: skin TV with disable
	 * PixelArt asks for PixelArt, gets TV back, then asks for Web and gets it, which ends the
	 * loop. When every request maps to the current skin, it stays unchanged after four tries. The
	 * page in the box is then reloaded with the current provider.
	 */
	private void changeSkin() {
		SvtSkin previousSkin = SVT_PROVIDER.getSkin();
		SvtSkin skin = previousSkin;
		for(int i=0;i<4;i++) {
			if(skin==SvtSkin.PIXEL_ART) { skin=SvtSkin.WEB; SVT_PROVIDER.setSkin("Web");}
			else if(skin==SvtSkin.WEB) { skin=SvtSkin.TV; SVT_PROVIDER.setSkin("TV");}
			else {skin=SvtSkin.PIXEL_ART; SVT_PROVIDER.setSkin("PixelArt");}
			if( SVT_PROVIDER.getSkin() != previousSkin ) {
				break;
			}
		}
		showPage(mPageNoEdit.getText().toString(), currentProvider);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.contextmenu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.context_menu_action_bar:
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
	        	getActionBar().show();
            }
         	return true;
          case R.id.context_menu_share:
              sharePage(shareMode);
              return true;
          case R.id.context_menu_share_page:
              sharePage(SHARE_PAGE);
   	       	  return true;
   	      case R.id.context_menu_share_screenshot:
   	          sharePage(SHARE_SCREENSHOT);
   	       	  return true;
          case R.id.context_menu_share_app:
              sharePage(SHARE_APP);
   	       	  return true;
          case R.id.context_menu_settings:
              startActivity(new Intent(this, TextTvPreferenceActivity.class));
              return true;
          default:
              return super.onContextItemSelected(item);
      }
  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back key and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (urlHistory.size() > 1) && !exitOnBackKey) {
        	// Back with more than one history entry in history mode pops the current page and the
        	// previous one, then shows the previous page, which pushes it again; for example,
        	// [100, 101, 102] becomes [100, 101]. A single entry or exit mode falls through to the
        	// default handling.
        	urlHistory.pop();
        	String url = urlHistory.pop();
		    TextTvProvider provider = getProviderFromUrl(url);
			if(provider!=null) {
				showPage(provider.getPageNo(url), provider);
			}
			else {
				showExternalPage(url);
			}
            return true;
        }
        // Otherwise fall back to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prev and next use the numbers set by the most recently finished download, both 100 after
     * fresh state.
     */
    public void onClickPrev(View view) {
        showPage(prevPageNo, currentProvider); 
    }

    public void onClickNext(View view) {
        showPage(nextPageNo, currentProvider);
    }
    
    /**
     * Each provider's home page number comes from its own preference, read in restorePreferences.
     */
    public void onClickHome(View view) {
        showPage(currentProvider.homePageNo, currentProvider); 
    }
    
    /**
     * Reloads whatever the page box holds through showPage, so a cached copy shows first and the
     * download replaces it if it changed.
     */
    public void onClickReload(View view) {
        showPage(mPageNoEdit.getText().toString(), currentProvider); 
    }
    
    /**
     * SHARE_APP sends only text. The other modes render a view to a PNG in private app storage and
     * share it through FileProvider with a read grant for the receiving app; an IOException while
     * writing ends the share without a message.
     */
    private void sharePage(int shareMode) {
    	if(shareMode==SHARE_APP) {
        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_SUBJECT, "TextTV App");
        	intent.putExtra(Intent.EXTRA_TEXT, "Check out Android TextTV App on Google play http://play.google.com/store/apps/details?id=se.ralbevex.app");
        	startActivity(Intent.createChooser(intent, "Share App via"));    		
    	} else {
	    	// SHARE_SCREENSHOT captures the whole window; SHARE_PAGE only the web view. The cache is
	    	// turned off right after copying, so the copied bitmap is all that remains.
	    	View view = mWebView;
	    	if(shareMode==SHARE_SCREENSHOT) {
	    		view = mWebView.getRootView();
	    	}
	    	// The drawing cache is on only for this copy, and createBitmap copies it, so the
	    	// bitmap stays usable after the cache is released.
	    	view.setDrawingCacheEnabled(true);
	    	Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
	    	view.setDrawingCacheEnabled(false);
	   	
	    	try {
	    		// Each share overwrites the same texttv.png, so only the newest capture is kept.
	    		FileOutputStream out = openFileOutput("texttv.png", Context.MODE_PRIVATE);
	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    		out.flush();
	    		out.close();
	    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            File file = getFileStreamPath("texttv.png"); 
				// The authority must match the FileProvider declared for this app and the file's
				// directory must be one of the paths it exposes, otherwise getUriForFile throws.
				Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), "se.ralbevex.app.fileprovider", file);
		    	// The MIME type comes from the provider, which derives it from the file extension.
		    	String type = this.getContentResolver().getType(uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType(type);
	    		intent.putExtra(Intent.EXTRA_STREAM, uri);
	    		intent.putExtra(Intent.EXTRA_SUBJECT, "TextTV");
	    		intent.putExtra(Intent.EXTRA_TEXT, "Shared with Android TextTV App http://play.google.com/store/apps/details?id=se.ralbevex.app");
	    		if(shareMode==SHARE_SCREENSHOT) {
	    			startActivity(Intent.createChooser(intent, "Share Screenshot via"));
	    		} else if(shareMode==SHARE_PAGE) {
	    			startActivity(Intent.createChooser(intent, "Share Page via"));
	    		} else {
	    			startActivity(Intent.createChooser(intent, "Share via"));
	    		}
	    	} catch (IOException e) {
	        
	    	}
    	}
    }

    /**
     * Colours a button while pressed and resets it on release. The style is checked again on every
     * event, and returning false leaves click handling to the button.
     */
    private class ButtonOnTouchListener implements View.OnTouchListener {
    	int pressed, up;
    	
    	public ButtonOnTouchListener(int pressed, int up) {
    		this.pressed=pressed;
    		this.up=up;
    	}
    	
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				if(buttonStyle.equals("holoLight") || buttonStyle.equals("changeColor")) {
					view.setBackgroundColor(pressed);
				}
				break;
			case MotionEvent.ACTION_UP:
				if(buttonStyle.equals("holoLight") || buttonStyle.equals("changeColor")) {
					view.setBackgroundColor(up);
				}
				break;
			}
			return false;
		}
    }

	private class BbcProvider extends TextTvProvider {
		
		public BbcProvider(String prefix) {
			super(prefix, 4.2, "http://www.ceefax.tv");
			// Field initialisers run before this body, so BBC1 values are the default, and only
			// the BBC2 and Aertel prefixes overwrite them.
			if(prefix.equals("BBC2")) {
				pagePostfix = BBC2_PAGE_POSTFIX;
				imodePrefix = BBC2_IMODE_PREFIX;
				channel = BBC2_CHANNEL;
				linkStart  = BBC2_LINK_START;
			}
			else if(prefix.equals("Aertel")) {
				pagePostfix = AERTEL_PAGE_POSTFIX;
				imodePrefix = AERTEL_IMODE_PREFIX;
				channel = AERTEL_CHANNEL;
				linkStart  = AERTEL_LINK_START;
			}
		}
		
		private static final String PAGE_PREFIX = "/txtmaster.php?page=";
		private static final String BBC1_CHANNEL = "bbc1";
		private static final String BBC2_CHANNEL = "bbc2";
		private static final String AERTEL_CHANNEL = "aertel";
		private static final String BBC1_PAGE_POSTFIX = "&channel=bbc1&all_subs=on&fontsize=2";
		private static final String BBC2_PAGE_POSTFIX = "&channel=bbc2&all_subs=on&fontsize=2";
		private static final String AERTEL_PAGE_POSTFIX = "&channel=aertel&all_subs=on&fontsize=2";
		private static final String BBC1_IMODE_PREFIX = "http://www.ceefax.tv/imode/bbc1_imode21.php?page=";
		private static final String BBC2_IMODE_PREFIX = "http://www.ceefax.tv/imode/bbc2_imode21.php?page=";
		private static final String AERTEL_IMODE_PREFIX = "http://www.ceefax.tv/imode/aertel_imode21.php?page=";
		/**
		 * The link wrappers are regular expressions for replaceAll, hence the escaped brackets,
		 * quotes and semicolon; removing start and end leaves only the text that stood between
		 * them in each link.
		 */
		private static final String BBC1_LINK_START = "javascript:changeURL\\(\\'bbc1\\',\\'";
		private static final String BBC2_LINK_START = "javascript:changeURL\\(\\'bbc2\\',\\'";
		private static final String AERTEL_LINK_START = "javascript:changeURL\\(\\'aertel\\',\\'";
		private static final String LINK_END = "\\'\\)\\;";
		private static final String LINK_PREFIX = "?page=";
		private static final String PAGE_START = "<IMG BORDER =0";
		private static final String PAGE_END = "</MAP>";
		private static final String HTLM_HEADER = "<html><body>";
		private static final String HTLM_FOOTER = "</body></html>";
		private static final String PREV_LINK_PREFIX = "accesskey=\"4\"";
		private static final String NEXT_LINK_PREFIX = "accesskey=\"6\"";
		
		private String pagePostfix = BBC1_PAGE_POSTFIX;
		private String imodePrefix = BBC1_IMODE_PREFIX;
		private String channel = BBC1_CHANNEL;
		private String linkStart  = BBC1_LINK_START;
		
		/**
		 * A URL belongs to this instance when it starts with the shared base and contains its
		 * channel name anywhere, which is how the three instances with one base tell their URLs
		 * apart.
		 */
		@Override
		public boolean isValidUrl(String url) {
			return url.startsWith(urlPath) && url.contains(channel);
		}

		@Override
		public String getUrl(String pageNo) {
			return urlPath + PAGE_PREFIX + pageNo + pagePostfix;
		}
		
		/**
		 * Takes the three characters after PAGE_PREFIX; a URL containing
		 * /txtmaster.php?page=152&channel=bbc1 yields 152.
		 */
		@Override
		public String getPageNo(String url) {
			final int start = url.indexOf(PAGE_PREFIX) + PAGE_PREFIX.length();
			return url.substring(start,start+3);
		}
		
		/**
		 * Joins every block from PAGE_START to the end of the next PAGE_END, each in its own
		 * paragraph. With no block, nextEnd stays 0 and DEFAULT_PAGE is returned. A block without
		 * PAGE_END sets nextEnd to 5, which makes the substring throw, so DEFAULT_PAGE is returned
		 * as well.
		 */
		@Override
		public String extractContent(String pageText, String fullUrl) {

			int nextStart = 0;
			int nextEnd = 0;
			
			String newPageText = HTLM_HEADER;
					
			try {
				while(true) {
					nextStart = pageText.indexOf(PAGE_START, nextEnd);
					if(nextStart < 0) break;
					nextEnd = pageText.indexOf(PAGE_END, nextStart) + PAGE_END.length();
					newPageText = newPageText + "<p>" + pageText.substring(nextStart,nextEnd) + "</p>";
				}
				
				if(nextEnd == 0) return DEFAULT_PAGE;
				
				newPageText = newPageText.replaceAll(linkStart, "");
				newPageText = newPageText.replaceAll(LINK_END, "");
				
				return newPageText + HTLM_FOOTER;	
			}
			catch(Exception e) {
				return DEFAULT_PAGE;
			}
		}
		
		/**
		 * Starts with the previous and next pages read from the i-mode page, which costs a second
		 * blocking download, then adds each distinct three-character value after ?page= in this
		 * page except those two. If a match sits too close to the end for three characters, the
		 * exception leaves only previous and next.
		 */
		@Override
		public Vector<String> extractLinkedPages(String pageText) {
			Vector<String> prevAndNextPageNos = extractPrevAndNext(pageText);
			try {
				Set<String> pageNos = new HashSet<String>();
				int startIndex = 0;
				while(true) {
					startIndex = pageText.indexOf(LINK_PREFIX, startIndex);
					if(startIndex == -1) break;
					startIndex += LINK_PREFIX.length();
					pageNos.add(pageText.substring(startIndex,startIndex+3));
				}
				pageNos.remove(prevAndNextPageNos.get(0));
				pageNos.remove(prevAndNextPageNos.get(1));
				prevAndNextPageNos.addAll(pageNos);
				return prevAndNextPageNos;
			}
			catch(Exception e) {}
			return prevAndNextPageNos;
		}
		
		/**
		 * Takes the first ?page= in the page as the number of the i-mode page, or 100 when there
		 * is none.
		 */
		private String getImodePageNo(String pageText) {
			int startIndex = pageText.indexOf(LINK_PREFIX);
			if(startIndex >= 0) {
				startIndex += LINK_PREFIX.length();
				return pageText.substring(startIndex,startIndex + 3);
			}
			else {
				return "100";
			}
		}
		
		private String getImodeUrl(String pageNo) {
			return imodePrefix + pageNo;
		}
		
		// Reads the previous and next page numbers from the i-mode version of the page, "100" when not found
		private Vector<String> extractPrevAndNext(String pageText) {
			// Always yields exactly two entries. Previous and next each fall back to 100 when
			// their marker, the following ?page= or the three characters are missing, and a failed
			// download yields two 100s.
			String imodePageNo = getImodePageNo(pageText);
			Vector<String> prevAndNext = new Vector<String>(2);
			int startIndex =0;
			String imodePageUrl = getImodeUrl(imodePageNo);
			// getPage with a null provider treats its argument as a complete URL and, like any
			// getPage call, waits until the WebView is idle.
			String imodePageText = getPage(imodePageUrl, null);
			if(imodePageText != null) {
				startIndex = imodePageText.indexOf(PREV_LINK_PREFIX);
				if(startIndex < 0) prevAndNext.addElement("100");
				else {
					startIndex = imodePageText.indexOf(LINK_PREFIX, startIndex);
					if(startIndex < 0) prevAndNext.addElement("100");
					else {
						startIndex += LINK_PREFIX.length();
						try {
							prevAndNext.addElement(imodePageText.substring(startIndex,startIndex+3));
						}
						catch(Exception e) {
							prevAndNext.addElement("100");
						}
					}
				}
				// The search for the next link starts where the search for the previous one ended,
				// so the next link must come after it; after a miss startIndex is -1, which
				// indexOf treats as 0.
				startIndex = imodePageText.indexOf(NEXT_LINK_PREFIX, startIndex);
				if(startIndex < 0) prevAndNext.addElement("100");
				else {
					startIndex = imodePageText.indexOf(LINK_PREFIX, startIndex);
					if(startIndex < 0) prevAndNext.addElement("100");
					else {
						startIndex += LINK_PREFIX.length();
						try {
							prevAndNext.addElement(imodePageText.substring(startIndex,startIndex+3));
						}
						catch(Exception e) {
							prevAndNext.addElement("100");
						}
					}
				}
			}
			else {
				prevAndNext.addElement("100");
				prevAndNext.addElement("100");
			}
			return prevAndNext;
		}
	}
	
	/**
	 * Returns the first provider in set order whose isValidUrl accepts the URL, or null, which
	 * callers treat as an external page.
	 */
	private TextTvProvider getProviderFromUrl(String pageUrl) {
		for(TextTvProvider p : providerSet) {
			if(p.isValidUrl(pageUrl)) return p;
		}
		return null;
	}

	/**
	 * Gives the WebView container its bottom margin without an ad, the control bar height, keeps
	 * the progress bar height on top, then destroys the ad view. The margin is set only when the
	 * bottom differs; callers check that adView is not null first.
	 */
	private void stopAdView() {
        RelativeLayout cl = (RelativeLayout)findViewById(R.id.controllayout);
        int bh = cl.getHeight();
		ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
		int pbHeight = pb.getHeight();
		LinearLayout wl = (LinearLayout)findViewById(R.id.webviewlayout);
		RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams)wl.getLayoutParams();
		if(wlp.bottomMargin != bh) {
			wlp.setMargins(0, pbHeight, 0, bh);
			wl.setLayoutParams(wlp);
		}
		adView.destroy();
		adView = null;
	}

	/**
	 * Adds a smart banner above the control bar and grows the WebView container's bottom margin by
	 * the banner's height. From Honeycomb on, the margin follows the banner's measured height;
	 * before that, the height is estimated.
	 */
	private void startAdView() {
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.mainlayout);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ABOVE, R.id.controllayout);
		rl.addView(adView,rlp);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
					int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
					int adViewHeight = bottom - top;
					int oldAdViewHeight = oldBottom - oldTop;
					// Zero height means the banner is not laid out yet, and an unchanged height
					// needs no update; the margin change is posted so that it runs after this
					// layout callback.
					if(adViewHeight == 0 || adViewHeight == oldAdViewHeight) return;
					findViewById(R.id.webview).post(new Runnable() {
						@Override
						public void run() {
							RelativeLayout cl = (RelativeLayout)findViewById(R.id.controllayout);
					        int bh = cl.getHeight();
	            			ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
	            			int pbHeight = pb.getHeight();
	            			LinearLayout wl = (LinearLayout)findViewById(R.id.webviewlayout);
	        				RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams)wl.getLayoutParams();
	        				wlp.setMargins(0, pbHeight, 0, bh + adViewHeight);
	        				wl.setLayoutParams(wlp);
						}
					});
				}
			});
		}
		else {
			findViewById(R.id.webview).post(new Runnable() {
				@Override
				public void run() {
	                RelativeLayout cl = (RelativeLayout)findViewById(R.id.controllayout);
	                int bh = cl.getHeight();
	    			ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
	    			int pbHeight = pb.getHeight();
	    			// Estimated ad height: the control bar height again at a width of 320 dp, half
	    			// of it otherwise; a 100 px bar gives a bottom margin of 200 or 150.
	    			int sh = bh + (widthDpi == 320 ? bh : bh/2);
	    			LinearLayout wl = (LinearLayout)findViewById(R.id.webviewlayout);
					RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams)wl.getLayoutParams();
					wlp.setMargins(0, pbHeight, 0, sh);
					wl.setLayoutParams(wlp);
				}
			});
		}
		
		// Ads are requested with content rating G and child-directed treatment.
		Bundle extras = new Bundle();
		extras.putString("max_ad_content_rating", "G");
		
		AdRequest adRequest = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, extras)
			.tagForChildDirectedTreatment(true)
			.build();
		adView.loadAd(adRequest);
	}

	/**
	 * WebView that hands every touch event to the extra listener and the gesture detector, when
	 * set, and then to normal WebView handling; their return values are ignored, so scrolling and
	 * zooming keep working during swipes.
	 */
	public static class TextTvWebView extends WebView {
		
		OnTouchListener additionalOnTouchListener = null;
		GestureDetector gestureDetector = null;
		
		public TextTvWebView(Context context, AttributeSet attrs, int defStyleAttr,
				boolean privateBrowsing) {
			super(context, attrs, defStyleAttr, privateBrowsing);
		}

		public TextTvWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public TextTvWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TextTvWebView(Context context) {
			super(context);
		}
		
		public void setAdditionalOnTouchListener(OnTouchListener listener) {
			additionalOnTouchListener = listener;
		}
		
		public void setGestureDetector(GestureDetector gesD) {
			gestureDetector = gesD;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			if(additionalOnTouchListener != null) {
				additionalOnTouchListener.onTouch(this, event);
			}
			if(gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}

			return super.onTouchEvent(event);
		}
	};

    /**
     * Shows a page in two phases. Cached HTML, if any, is painted at once on the calling thread,
     * which has to be the main thread because it touches views. The download thread then repaints
     * only when the new extraction differs from that copy. History gets the URL before the
     * download starts, so a page is recorded even when fetching fails.
     */
    private void showPage(final String pageNo, final TextTvProvider provider) {
    	   	
    	if(currentBgColor != provider.bgColor) {
        	mWebView.setBackgroundColor(provider.bgColor);
        	currentBgColor = provider.bgColor;
    	}
    	int providerScale = (int)(width / provider.scaleFactor);
    	if(currentScale != providerScale) {
        	mWebView.setInitialScale(providerScale);
        	currentScale = providerScale;
    	}
    	
    	final String cachedPage = getPageFromCache(pageNo,provider);
	
    	if(cachedPage != null) {
        	try {
        		mWebView.loadDataWithBaseURL(provider.urlPath, cachedPage, "text/html", "UTF-8", null);
        	}
        	catch(Exception e) {
        		if(debugMode) {
	        		sendDebugInfo(e, "Exception4");
        		}
        	}
    	}
    	
        // currentProvider switches here, so following a link into another provider's pages makes
        // that provider current for the buttons.
        currentProvider = provider;
    	mPageNoEdit.setText(pageNo);
    	// The pushed URL is the provider's download URL for the page, and getProviderFromUrl and
    	// getPageNo must map it back to this provider and page when history is replayed.
    	urlHistory.push(provider.getUrl(pageNo));
    	// One new thread per page shown; several can run at once when pages change quickly, and
    	// each writes the cache and the previous and next numbers when it finishes.
    	new Thread(new Runnable() {
    		public void run() {
    			final String fullPageText = getPage(pageNo,provider);
    			if(fullPageText != null) {
    				final String extractedContent = provider.extractContent(fullPageText, pageNo);
    		    	// A null cachedPage never equals the new content, so a first visit always
    		    	// paints and caches; an unchanged page is neither repainted nor stored again.
    		    	if(!extractedContent.equals(cachedPage)) {
        				mWebView.post(new Runnable() {
    						public void run() {
    				        	try {
    				        		mWebView.loadDataWithBaseURL(provider.urlPath, extractedContent, "text/html", "UTF-8", null);
    				        	}
    				        	catch(Exception e) {
    				        		if(debugMode) {
	    				        		sendDebugInfo(e, "Exception3");
    				        		}
    				        	}
    						}
        				});
	    				addPageToCache(extractedContent,pageNo,provider);
    		    	}
    				Vector<String> linkedPages = provider.extractLinkedPages(fullPageText);
    				// Fewer than two entries keep the old targets; the whole list, previous and
    				// next included, is then offered for preloading.
    				if(linkedPages.size() >= 2) {
    					prevPageNo = linkedPages.get(0);
    					nextPageNo = linkedPages.get(1);
    				}
    				addLinksToCache(linkedPages,provider);
    			}
    	    	// The flag is checked and set in one step before the download, so properties are
    	    	// fetched at most once even if two fetches end together or the download returns null.
    	    	if(propertiesDownloaded.compareAndSet(false, true)) {
    	    		final Properties props = downloadProperties();
    	    		if(props != null) {
        	    		final String dlConfigVersion = props.getProperty(PROP_KEY_CONFIG_VERSION);
    	    			mWebView.post(new Runnable() {
    	    				public void run() {
    	    		    		// The version check runs on the main thread against the
    	    		    		// configVersion in effect at that moment; only a newer download
    	    		    		// replaces properties, is applied and is written to preferences.
    	    		    		if(isNewerConfigVersion(dlConfigVersion,configVersion)) {
    	    		    			properties = props;
    	    		    			updateFromProperties();
    	    		    			storePropertiesInPreferences();
    	    		    		}
    	    				}
    	    			});
    	    	   	}
    	    	}
    		}
    	}).start();
    }

    /**
     * Loads the URL in the WebView and records it, or, with launchExtBrowser set, hands it to
     * another app through ACTION_VIEW without touching history. The load is posted, so it runs
     * after the current callback returns.
     */
    private void showExternalPage(final String url) {
    	if(!launchExtBrowser) {
    		mWebView.post(new Runnable() {
    			public void run() {
    				mWebView.loadUrl(url);
    			}
    		});
    		urlHistory.push(url);
    	}
    	else {
    		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
    	}
    }
    
    /**
     * Blocking download for worker threads. It first polls every 100 ms until the WebView is idle,
     * a state only the main thread clears, so it must not run on the main thread. With a provider
     * the argument is a page number, with null a full URL. Returns the body as text, or null.
     */
    public String getPage(String pageNoOrUrl, TextTvProvider provider) {
    	
    	while(isWebViewBusy()) {
    		try {
    			Thread.sleep(100);
    		} catch (InterruptedException e) {}
    	}

   		// Up to two attempts. The second happens only when opening the connection or stream
   		// throws, since a failure while reading returns null at once; for SVT_PROVIDER the second
   		// attempt uses getAltUrl.
   		for(int attempt = 0; attempt < 2; ++attempt) {
    		HttpURLConnection urlConnection = null;
    		try {
    			URL url;
    			if(provider != null) {
    				if(attempt == 0) {
    					url = new URL(provider.getUrl(pageNoOrUrl));
    				}
    				else if(attempt > 0 && provider == SVT_PROVIDER) {
    					url = new URL(SVT_PROVIDER.getAltUrl(pageNoOrUrl));
    				}
    				else {
    					url = new URL(provider.getUrl(pageNoOrUrl));
    				}
    			}
    			else {
    				url = new URL(pageNoOrUrl);
    			}
    		    urlConnection = (HttpURLConnection)url.openConnection();
		    	InputStream in = urlConnection.getInputStream();
		    	try {
		    		// InputStreamReader without a charset argument decodes with the platform
		    		// default charset.
		    		Reader reader = new InputStreamReader(in);
		    		// The declared content length counts bytes and only sizes the initial buffer;
		    		// -1 for an unknown length gives 4096, and the buffer grows as needed.
		    		CharArrayBuffer buffer = new CharArrayBuffer(urlConnection.getContentLength() < 0 ? 4096 : urlConnection.getContentLength());
		    		char[] tmp = new char[1024];
		    		int l;
		    		while ((l = reader.read(tmp)) != -1) {
		    			buffer.append(tmp, 0, l);
		    		}
		    		return buffer.toString();
		    		
		    	} catch(Exception e) {
		    		if(debugMode) {
		    			sendDebugInfo(e, "Exception2");
		    		}
		    		return null;
		    	} finally {
		    		in.close();
		    	}
    		}
    		catch(Exception e) {
        		if(debugMode) {
	    			sendDebugInfo(e, "Exception");
        		}
    		}
    		finally {
        		if(urlConnection != null) {
        			urlConnection.disconnect();
        		}
    		}
    	}
    	
    	return null;
    	
    }
    
    // Simple CharArrayBuffer
    private final class CharArrayBuffer {

        /**
         * buffer holds the characters and length says how many are in use; capacity beyond length
         * is spare.
         */
        private char[] buffer;
        private int length;

        public CharArrayBuffer(int length) {
            if (length < 0) {
                throw new IllegalArgumentException("Buffer capacity may not be negative");
            }
            buffer = new char[length];
        }

        /**
         * Grows to twice the old capacity or to the needed size, whichever is larger; a capacity
         * of 4096 holding 4000 that appends 1024 needs 5024 and gets 8192.
         */
        private void expand(int newlen) {
            char newbuffer[] = new char[Math.max(buffer.length << 1, newlen)];
            System.arraycopy(buffer, 0, newbuffer, 0, length);
            buffer = newbuffer;
        }

        public void append(char[] b, int off, int len) {
            if (b == null) {
                return;
            }
            // The off + len < 0 test catches int overflow of the sum, which the other checks would
            // let through.
            if ((off < 0) || (off > b.length) || (len < 0) ||
                    ((off + len) < 0) || ((off + len) > b.length)) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return;
            }
            int newlen = length + len;
            if (newlen > buffer.length) {
                expand(newlen);
            }
            System.arraycopy(b, off, buffer, length, len);
            length = newlen;
        }

        @Override
    	public String toString() {
            // Only the first length characters form the string, so spare capacity is left out.
            return new String(buffer, 0, length);
        }
        
    }

    /**
     * Posts to the main thread an email chooser carrying the message, the exception text and the
     * stack trace. The shown callers invoke it only when debugMode is on, and a failing post is
     * ignored.
     */
    private void sendDebugInfo(final Exception e, final String msg) {
    	try {
    		mWebView.post(new Runnable() {
	    		public void run() {
	    			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    			emailIntent.setType("text/plain");
	    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TextTV debug info");
	    			StackTraceElement[] stackElements = e.getStackTrace();
	    			String stackTrace = "";
	    			for(int i=0; i<stackElements.length; ++i) {
	    				stackTrace += stackElements[i].toString()+"\n";
	    			}
	    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg + "\n" + "Message: " + e.getMessage() + "\n" + e.toString() + "\n" + "Stack: " + stackTrace);
	    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"debug@app.example"});
	    			startActivity(Intent.createChooser(emailIntent, "Send debug info with"));
	    		}
	    	});
    	}
    	catch(Exception e1) {}
    }
    
    /**
     * Preloads the given pages one after another on a single new thread, each through getPage and
     * the provider's extractContent. With lazy preloading, cached pages are skipped and not
     * counted. Each attempted download counts, failed or not, and the loop stops once the count
     * passes 15, so one call downloads at most 16 pages.
     */
    private void addLinksToCache(Vector<String> vec, final TextTvProvider provider) {
    	if(!preloadingEnabled) return;
    	new Thread(new Runnable() {
    		public void run() {
    			int loadCount = 0;
    			for(String pageNo : vec) {
    				boolean notCached = false;
    				if(lazyPreloading) {
    					notCached = !isPageInCache(pageNo,provider);
    				}
    				else {
    					notCached = true;
    				}
    				if(notCached) {
    					String pageText = getPage(pageNo,provider);
    					if(pageText != null) {
			    			String extractedContent = provider.extractContent(pageText, pageNo);
	    					addPageToCache(extractedContent,pageNo,provider);
    					}
    					++loadCount;
    				}
    				if(loadCount > 15) break;
    			}
    		}
    	}).start();
    }

	/**
	 * Reads XML page descriptions and builds HTML showing one GIF per subpage, with a clickable
	 * image map when the subpage lists areas.
	 */
	private class Tv4Provider extends TextTvProvider {
		private static final String PAGE_SUFFIX = ".xml";

		private static final String PAGE_PREFIX = "xml/";
		private static final String HTLM_HEADER =
				"<html><head><style type=\"text/css\">"
						+ "img {background-color:white;}"
						+ "</style></head><body><table>";
		private static final String HTLM_FOOTER = "</table></body></html>";

		public Tv4Provider() {
			super("TV4", 4.2, "http://texttv.tv4.se/texttv-files/");
		}

		@Override
		public boolean isValidUrl(String url) {
			return url.startsWith(urlPath);
		}

		@Override
		public String getUrl(String pageNo) {
			return urlPath + PAGE_PREFIX + pageNo + PAGE_SUFFIX;
		}

		@Override
		public String getPageNo(String url) {
			// The page number sits just before the .xml suffix: for a URL ending in xml/123.xml,
			// the last seven characters are 123.xml and the three before .xml are 123.
			return url.substring(url.length() - 7, url.length() - 4);
		}

		/**
		 * A failed parse returns null and the first field access throws, giving DEFAULT_PAGE.
		 * Image paths are relative to urlPath: current 123, sub 2 and updated U give
		 * images/1/P123S2.gif?U. Area hrefs use the same xml/NNN.xml form as getUrl, so clicks
		 * resolve to URLs that isValidUrl accepts.
		 */
		@Override
		public String extractContent(String xmlPage, String url) {
			try {
				PageData pageData = parse(xmlPage);
				String html = HTLM_HEADER;
				for (PageData.Sub sub : pageData.subs) {
					String subpageId = pageData.current + "S" + sub.page;
					if (sub.areaPage.isEmpty()) {
						html += "<tr><img src=\"images/" + pageData.current.charAt(0) + "/P"
								+ subpageId + ".gif?"
								+ pageData.updated + "\" alt=\"" + subpageId + "\"></tr>";
					} else {
						html += "<tr><img src=\"images/" + pageData.current.charAt(0) + "/P"
								+ subpageId + ".gif?"
								+ pageData.updated + "\" alt=\"" + subpageId + "\" usemap=\"#"
								+ subpageId + "\">";
						html += "<map name=\"" + subpageId + "\">";
						for (int i = 0; i < sub.areaPage.size(); i++) {
							html += "<area shape=\"rect\" coords=\"" + sub.x1.get(i) + "," +
									sub.y1.get(i) + "," + sub.x2.get(i) + "," + sub.y2.get(i) +
									"\" href=\"" + PAGE_PREFIX + sub.areaPage.get(i) + PAGE_SUFFIX
									+
									"\" alt=\"" + sub.areaPage.get(i) + "\">";
						}
						html += "</map></tr>";
					}
				}
				html += HTLM_FOOTER;
				return html;
			} catch (Exception e) {
				return DEFAULT_PAGE;
			}

		}

		/**
		 * Parses with SAX into a PageData; external general and parameter entities are switched
		 * off where the parser supports it, and any failure returns null.
		 */
		private PageData parse(String xmlPage) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// Keep external entities out of the downloaded page
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// Parser without support for these features
				}
				PageData pageData = new PageData();
				reader.setContentHandler(pageData);
				reader.parse(new InputSource(new StringReader(xmlPage)));
				return pageData;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Previous and next come from the page attributes when they are three characters long,
		 * otherwise 100, followed by each distinct area target except those two.
		 */
		@Override
		public Vector<String> extractLinkedPages(String httpContent) {
			Vector<String> linkedPages = new Vector<String>(2);
			try {
				PageData pageData = parse(httpContent);
				if (pageData.previous != null && pageData.previous.length() == 3) {
					linkedPages.addElement(pageData.previous);
				} else {
					linkedPages.addElement("100");
				}
				if (pageData.next != null && pageData.next.length() == 3) {
					linkedPages.addElement(pageData.next);
				} else {
					linkedPages.addElement("100");
				}
				Set<String> extraPages = new HashSet<String>();
				for (PageData.Sub sub : pageData.subs) {
					extraPages.addAll(sub.areaPage);
				}
				extraPages.remove(linkedPages.get(0));
				extraPages.remove(linkedPages.get(1));
				linkedPages.addAll(extraPages);
			} catch (Exception e) {
				// When parse returns null, pageData.previous throws NullPointerException, and the
				// list falls back to two "100" entries. The search form scan below can still put
				// its previous and next pages in their place and add more pages after these.
				linkedPages.addElement("100");
				linkedPages.addElement("100");
			}
			// Search form
			int index = httpContent.indexOf("<form action=\"\" class=\"page-search\">");
			// When the text contains this search form, the first two xml/ references after it
			// overwrite previous and next, and later ones are appended, minus those two.
			if (index != -1) {
				index = httpContent.indexOf(PAGE_PREFIX, index);
				if (index != -1) {
					index += PAGE_PREFIX.length();
					linkedPages.set(0, httpContent.substring(index, index + 3));
					index = httpContent.indexOf(PAGE_PREFIX, index);
					if (index != -1) {
						index += PAGE_PREFIX.length();
						linkedPages.set(1, httpContent.substring(index, index + 3));
						Set<String> extraPages = new HashSet<String>();
						while ((index = httpContent.indexOf(PAGE_PREFIX, index)) != -1) {
							index += PAGE_PREFIX.length();
							extraPages.add(httpContent.substring(index, index + 3));
						}
						extraPages.remove(linkedPages.get(0));
						extraPages.remove(linkedPages.get(1));
						linkedPages.addAll(extraPages);
						return linkedPages;
					}
				}
			}
			return linkedPages;
		}

		/**
		 * SAX handler that collects the attributes of the page element and, for each sub element,
		 * its areas. Each area appends one value to each of the five Sub lists, so index i in all
		 * of them describes area i; areas before any sub are ignored. Elements match by qName or
		 * localName, which covers parsers that leave one of them empty.
		 */
		private class PageData extends DefaultHandler {

			public String updated = null;
			public String current = null;
			public String next = null;
			public String previous = null;
			private Sub sub = null;
			public List<Sub> subs = new LinkedList<Sub>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (qName.equals("page") || localName.equals("page")) {
					updated = attributes.getValue("updated");
					current = attributes.getValue("current");
					next = attributes.getValue("next");
					previous = attributes.getValue("previous");
				} else if (qName.equals("sub") || localName.equals("sub")) {
					sub = new Sub();
					subs.add(sub);
					sub.page = attributes.getValue("page");
				} else if (qName.equals("area") || localName.equals("area")) {
					if (sub != null) {
						sub.x1.add(attributes.getValue("x1"));
						sub.y1.add(attributes.getValue("y1"));
						sub.x2.add(attributes.getValue("x2"));
						sub.y2.add(attributes.getValue("y2"));
						sub.areaPage.add(attributes.getValue("page"));
					}
				}
			}

			/**
			 * One subpage: its number and the index-aligned area coordinates and target pages.
			 */
			private class Sub {
				public String page = null;
				public List<String> x1 = new LinkedList<String>();
				public List<String> y1 = new LinkedList<String>();
				public List<String> x2 = new LinkedList<String>();
				public List<String> y2 = new LinkedList<String>();
				public List<String> areaPage = new LinkedList<String>();
			}

		}

	}

	/**
	 * Scrapes HTML pages: the content runs from the first images/ img tag to the next </map> and
	 * is wrapped so that the footer closes the map.
	 */
	private class Tv3Provider extends TextTvProvider {

		private static final String PAGE_PREFIX = "<a href=\"";
		private static final String MAP_PAGE_PREFIX = "HREF=\"";
		private static final String HTLM_HEADER = "<html><body>";
		private static final String HTLM_FOOTER = "</map></body></html>";

		public Tv3Provider() {
			super("TV3", 4.2, "http://texttv.tv3.se/texttv/");
		}

		@Override
		public boolean isValidUrl(String url) {
			return url.startsWith(urlPath);
		}

		/**
		 * Page 123 becomes urlPath plus 123-01.htm, and getPageNo reads the three characters after
		 * urlPath back.
		 */
		@Override
		public String getUrl(String pageNo) {
			return urlPath + pageNo + "-01" + ".htm";
		}

		@Override
		public String getPageNo(String url) {
			return url.substring(urlPath.length(), urlPath.length() + 3);
		}

		/**
		 * Without the img marker start is -1 and the substring throws, giving DEFAULT_PAGE; the
		 * same happens when no </map> follows.
		 */
		@Override
		public String extractContent(String mainPage, String url) {
			int start = mainPage.indexOf("<img src=\"images/");
			int end = mainPage.indexOf("</map>", start);
			try {
				return HTLM_HEADER + mainPage.substring(start, end) + HTLM_FOOTER;
			} catch (Exception e) {
				return DEFAULT_PAGE;
			}
		}

		/**
		 * Previous and next come from the part after the previous-page comment: a notleftarrow or
		 * notrightarrow image later in the text means 100, otherwise the next anchor's first three
		 * characters are used if numeric. Map targets after <map name= are added when numeric.
		 * Without a map the list can hold fewer than two entries, which showPage then ignores.
		 */
		@Override
		public Vector<String> extractLinkedPages(String mainPage) {
			Vector<String> linkedPages = new Vector<String>(2);
			int index = mainPage.indexOf("<!-- Insert Previous Page Icon image with link to " +
															"previous page -->");
			if (index != -1) {
				String pageNo;
				if (mainPage.indexOf("../images/notleftarrow.gif", index) != -1) {
					linkedPages.addElement("100");
				} else {
					index = mainPage.indexOf(PAGE_PREFIX, index);
					if (index != -1) {
						index += PAGE_PREFIX.length();
						pageNo = mainPage.substring(index, index + 3);
						try {
							Integer.parseInt(pageNo);
							linkedPages.addElement(pageNo);
						} catch (NumberFormatException e) {
							linkedPages.addElement("100");
						}
					}
				}
				if (mainPage.indexOf("../images/notrightarrow.gif", index) != -1) {
					linkedPages.addElement("100");
				} else {
					int index2 = mainPage.indexOf(PAGE_PREFIX, index);
					if (index2 != -1) {
						index2 += PAGE_PREFIX.length();
						pageNo = mainPage.substring(index2, index2 + 3);
						try {
							Integer.parseInt(pageNo);
							linkedPages.addElement(pageNo);
						} catch (NumberFormatException e) {
							linkedPages.addElement("100");
						}
					}
				}
			}
			index = mainPage.indexOf("<map name=");
			if (index != -1) {
				Set<String> extraPages = new HashSet<String>();
				while ((index = mainPage.indexOf(MAP_PAGE_PREFIX, index)) != -1) {
					index += MAP_PAGE_PREFIX.length();
					String pageNo = mainPage.substring(index, index + 3);
					try {
						Integer.parseInt(pageNo);
						extraPages.add(pageNo);
					} catch (NumberFormatException e) {
						// Ignore invalid page
					}
				}
				// When the previous/next comment block was missing or an anchor was not found,
				// "100" stands in for the missing entries, so indexes 0 and 1 hold previous and next.
				while (linkedPages.size() < 2) {
					linkedPages.addElement("100");
				}
				extraPages.remove(linkedPages.get(0));
				extraPages.remove(linkedPages.get(1));
				linkedPages.addAll(extraPages);
			}
			return linkedPages;
		}
	}

	/**
	 * Covers the tv and web page trees under TV_URL_PATH and WEB_URL_PATH plus their alternative
	 * hosts; setSkin switches between the trees and their headers.
	 */
	private class OldSvtProvider extends TextTvProvider {

		private static final String TV_URL_PATH =
				"https://www.svt.se/svttext/tv/pages/";
		private static final String WEB_URL_PATH =
				"https://www.svt.se/svttext/web/pages/";
		private static final String ALT_TV_URL_PATH = "http://svt.se/svttext/tv/pages/";
		private static final String ALT_WEB_URL_PATH = "http://svt.se/svttext/web/pages/";

		private static final String HTLM_FOOTER =
				"</pre></div></body></html>";
		private static final String WEB_HTLM_HEADER = "<html><link href=\"../locals/localstyle.css\" rel=\"stylesheet\" type=\"text/css\" /><body bgcolor=\"#FFFFFF\">";

		private static final String TV_HTLM_HEAD = "<html><head>";
		private static final String TV_HTLM_HEAD_KITKAT =
				"<html><head><meta name=\"viewport\" content=\"width=400\" />";
		private static final String TV_HTLM_HEADER =
				"<style type=\"text/css\">\n" +
						"body { background-color:#000; }\n" +
						"pre.root { \n" +
						"\tcolor: #FFF;\n" +
						"\tbackground-color: #000;\n" +
						"\tfont-size: 14px;\n" +
						"\tletter-spacing: 1px;\n" +
						"\tline-height: 16px;\n" +
						"}\n" +
						".root a { color: #FFF;}\n" +
						".BK, .BK a, .BK a:visited, .BK a:visited:hover { color: #000;}\n" +
						".bgBK { background-color: #000;}\n" +
						".C, .C a, .C a:visited, .C a:visited:hover {color: #0FF;}\n" +
						".bgC { background-color: #0FF;}\n" +
						".G, .G a, .G a:visited, .G a:visited:hover {color: #0F0;}\n" +
						".bgG { background-color: #0F0;}\n" +
						".M, .M a, .M a:visited, .M a:visited:hover {color: #F0F;}\n" +
						".bgM { background-color: #F0F;}\n" +
						".R, .R a, .R a:visited, .R a:visited:hover { color: #F00;}\n" +
						".bgR { background-color: #F00;}\n" +
						".W, .W a, .W a:visited, .W a:visited:hover { color: #FFF;}\n" +
						".bgW { background-color: #FFF;}\n" +
						".Y, .Y a, .Y a:visited, .Y a:visited:hover { color: #FF0;}\n" +
						".bgY { background-color: #FF0;}\n" +
						".B, .B a, .B a:visited, .B a:visited:hover { color: #00F;}\n" +
						".bgB { background-color: #00F;}\n" +
						".DH { font-size: 19px; letter-spacing: -2px; line-height: 18px; }\n" +
						".sizeSetting { display:none; }\n" +
						".subarea \t{ display: none }\n" +
						".updateOff\t{ font-weight: bold; }\n" +
						".updateOn\t{}\n" +
						".webView\t{}\n" +
						".tvView\t\t{ font-weight: bold; }\n" +
						".aNormal \t{ font-weight: bold; }\n" +
						".aLarger \t{}\n" +
						".aLargest \t{}\n" +
						".upArrow\t{}\n" +
						"</style></head><body>";
		private static final String TV_HTLM_HEADER_OLD =
				"<html><link href=\"../locals/localstyle.css\" rel=\"stylesheet\" type=\"text/css\" /><body>";

		private String htmlHeader;
		private Pattern addSpaceMargin = null;

		public OldSvtProvider() {
			super("SVT", 4.5, TV_URL_PATH);
			setSkin("TV");
			setUseExtraSpaceMargin(false);
		}

		@Override
		public boolean isValidUrl(String url) {
			return url.startsWith(TV_URL_PATH) || url.startsWith(WEB_URL_PATH) ||
					url.startsWith(ALT_TV_URL_PATH) ||
					url.startsWith(ALT_WEB_URL_PATH);
		}

		@Override
		public String getUrl(String pageNo) {
			return urlPath + pageNo + ".html";
		}

		/**
		 * Same page under the alternative host of whichever tree urlPath points at.
		 */
		public String getAltUrl(String pageNo) {
			if (WEB_URL_PATH.equals(urlPath)) {
				return ALT_WEB_URL_PATH + pageNo + ".html";
			} else {
				return ALT_TV_URL_PATH + pageNo + ".html";
			}
		}

		/**
		 * Each branch skips its own prefix length; a failure or an unknown prefix gives
		 * homePageNo.
		 */
		@Override
		public String getPageNo(String url) {
			try {
				if (url.startsWith(TV_URL_PATH)) {
					return url.substring(TV_URL_PATH.length(), TV_URL_PATH.length() + 3);
				} else if (url.startsWith(WEB_URL_PATH)) {
					return url.substring(WEB_URL_PATH.length(), WEB_URL_PATH.length() + 3);
				} else if (url.startsWith(ALT_TV_URL_PATH)) {
					return url.substring(ALT_TV_URL_PATH.length(), ALT_TV_URL_PATH.length() + 3);
				} else if (url.startsWith(ALT_WEB_URL_PATH)) {
					return url.substring(ALT_WEB_URL_PATH.length(), ALT_WEB_URL_PATH.length() + 3);
				}
			} catch (Exception e) {
				// Do nothing
			}
			return homePageNo;
		}

		/**
		 * Keeps the text after the first ?> up to the last </pre> and wraps it in the skin header.
		 * With the margin pattern set, the whitespace of the first match is repeated after it:
		 * with only two groups, $12 in the replacement reads as group 1 followed by a literal 2,
		 * so " 2123" becomes " 2123 ".
		 */
		@Override
		public String extractContent(String mainPage, String url) {
			int start = mainPage.indexOf("?>");
			if (start > 0) {
				start += 2;
				int end = mainPage.lastIndexOf("</pre>");
				try {
					String page = htmlHeader + mainPage.substring(start, end) + HTLM_FOOTER;
					if (addSpaceMargin != null) {
						Matcher m = addSpaceMargin.matcher(page);
						page = m.replaceFirst("$12$2$1");
					}
					return page;
				} catch (Exception e) {
					// ignore
				}
			}
			return DEFAULT_PAGE;
		}

		/**
		 * Collects the three characters before each .html after the first <form and stops when the
		 * first collected number appears again; 099, 101, 099 yields [099, 101].
		 */
		@Override
		public Vector<String> extractLinkedPages(String mainPage) {
			Vector<String> linkedPages = new Vector<String>(2);

			int start = mainPage.indexOf("<form");
			if (start != -1) {
				int pos = mainPage.indexOf(".html", start);
				while (pos != -1) {
					String pageNo = mainPage.substring(pos - 3, pos);
					if (linkedPages.size() > 0 && pageNo.equals(linkedPages.firstElement())) {
						return linkedPages;
					} else {
						linkedPages.addElement(pageNo);
					}
					pos = mainPage.indexOf(".html", pos + 5);
				}
			}
			return linkedPages;
		}

		/**
		 * TV picks header and scale by release: 8.0 from KitKat, 4.2 from Honeycomb MR1, otherwise
		 * 4.5 with the older stylesheet link. Any other name selects the web tree on white, with
		 * 4.2 from Honeycomb MR1.
		 */
		public void setSkin(String skin) {
			scaleFactor = 4.5;
			if (skin.equals("TV")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					htmlHeader = TV_HTLM_HEAD_KITKAT + TV_HTLM_HEADER;
					scaleFactor = 8.0;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					htmlHeader = TV_HTLM_HEAD + TV_HTLM_HEADER;
					scaleFactor = 4.2;
				} else {
					htmlHeader = TV_HTLM_HEADER_OLD;
				}
				urlPath = TV_URL_PATH;
				bgColor = Color.BLACK;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					scaleFactor = 4.2;
				}
				htmlHeader = WEB_HTLM_HEADER;
				urlPath = WEB_URL_PATH;
				bgColor = Color.WHITE;
			}
		}

		/**
		 * A non-null pattern makes extractContent add the margin.
		 */
		public void setUseExtraSpaceMargin(boolean useExtraSpaceMargin) {
			if (useExtraSpaceMargin) {
				addSpaceMargin = Pattern.compile("(\\s)2(\\d{3})");
			} else {
				addSpaceMargin = null;
			}
		}

	}

	/**
	 * Gson fills these fields by name from each element of the JSON array; extractNuContent uses
	 * only content, whose strings it concatenates.
	 */
	static class NuPage {
		public String id;
		public String num;
		public String title;
		public String date_updated_unix;
		public String permalink;
		public String prev_page;
		public String next_page;
		public String[] content;

		public NuPage() {}
	}

    /**
     * Three skins over two sources. With the SVT source, TV and Web rebuild each subpage from the
     * screen-reader text through formatSvtContent and PixelArt copies the main element; with the
     * NU source pages come as JSON. setSkin also renames the provider to st, sw or spa, which
     * separates cache entries per skin, and update lets the downloaded force and disable
     * properties change skin and source.
     */
    private class SvtProvider extends TextTvProvider {
        private static final String NU_HTLM_HEADER = "<style type=\"text/css\">\n.TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage {\n  font-family:  Monaco, \"Lucida Console\", monospace;  background: 0x000;\n  color: #ddd;\n  text-align: center;\n  line-height: 1;\n  padding: 10px 10px 40px 0;\n}\n.TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage,\n.ListPageNum {\n  font-size: 4.8vw;\n}\n\n.TextTVPage--skeleton .TextTVPage__inner {\n  position: relative;\n}\n\n.TextTVSkeletonPage {\n  white-space: pre;\n}\n\n.TextTVPage pre,\n.TextTVPage ul,\n.TextTVPage dl,\n.TextTVPage p,\n.TextTVPage input,\n.TextTVPage button,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage span,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-weight: normal;\n  font-family: inherit;\n  font-size: inherit;\n  display: inline;\n  margin: 0;\n  padding: 0;\n  line-height: 100%;\n}\n\n.TextTVPage ul {\n  list-style-type: none;\n}\n\n.TextTVPage a {\n  color: rgb(221, 221, 221);\n}\n.TextTVPage .root {\n  white-space: pre;\n  word-wrap: initial;\n}\n.TextTVPage .root .toprow {\n  color: #ddd;\n  line-height: 1;\n}\n.TextTVPage .inpage-pages {\n  list-style-type: none;\n  margin: 0;\n  padding: 0;\n}\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-size: 100%;\n  display: inline;\n}\n.TextTVPage .B {\n  color: #336;\n}\n.TextTVPage .C {\n  color: #066;\n}\n.TextTVPage .W {\n  color: #333;\n}\n.TextTVPage .Y {\n  color: #660;\n}\n.TextTVPage .DH {\n  font-weight: normal;\n  font-family: inherit;\n  font-weight: 700;\n}\n.TextTVPage .bgW,\n.TextTVPage .bgW a span {\n  background-color: orange;\n}\n.TextTVPage .bgG,\n.TextTVPage .bgG a span {\n  background-color: rgba(0, 255, 0, 0.5);\n}\n.TextTVPage .bgR,\n.TextTVPage .bgR a span {\n  background-color: rgba(255, 0, 0, 0.25);\n}\n.TextTVPage .bgC,\n.TextTVPage .bgC a span {\n  background-color: rgb(0, 200, 238);\n}\n.TextTVPage .R,\n.TextTVPage .R a,\n.TextTVPage .R a:visited,\n.TextTVPage .R a:visited:hover {\n  color: #f00;\n}\n.TextTVPage .B,\n.TextTVPage .B a {\n  color: #12c;\n}\n.TextTVPage .W,\n.TextTVPage .W a {\n  color: #ddd;\n}\n.TextTVPage .Y,\n.TextTVPage .Y a {\n  color: #e2e200;\n}\n.TextTVPage .C,\n.TextTVPage .C a {\n  color: #00c8ee;\n}\n.TextTVPage .bgB,\n.TextTVPage .bgB a {\n  background-color: #00f;\n  color: #ddd;\n}\n.TextTVPage .G,\n.TextTVPage .G a {\n  color: #0f0;\n}\n.TextTVPage .bgY,\n.TextTVPage .bgY a {\n  background-color: #e2e200;\n  color: #12c;\n}\n\n.MomentTime {\n  display: inline-block;\n}\n\n.MomentTime::first-letter {\n  text-transform: uppercase;\n}\n\n.ListHeadline {\n  color:  #e2e200 !important;\n  font-size: 4.8vw !important;\n  font-weight: bold !important;\n}\n.ListHeadlineSidor {\n  color: #e8eaed !important;\n  font-size: 4.8vw !important;\n}\n\n.texttv-header-title-link {\n  color: #ffffff;\n  text-decoration: none;\n}\n\n.texttv-logo {\n  display: inline-block;\n  width: 28px;\n  vertical-align: middle;\n  position: relative;\n  margin-right: 10px;\n}\n\n@media only screen and (min-width: 540px) {\n  .TextTVPage,\n  .TextTVSkeletonPage,\n  .ListHeadline,\n  .ListHeadlineSidor,\n  .u-max-width-texttvpage,\n  .ListPageNum {\n    font-size: 22px !important;\n  }\n}</style></head><body><div class=\"TextTVPage\"><pre>";
		private static final String NU_BASE_URL_PATH = "https://api.texttv.nu/";

		private static final String HTLM_FOOTER =
				"</pre></div></body></html>";
        private static final String NU_URL_PATH = "https://api.texttv.nu/api/get/";
        private static final String PA_HTLM_HEADER = "<style type=\"text/css\">\nbody { background-color:#000; padding:0;margin:0;border:0;background:#000;color:#fff;font-family: Publik,Helvetica,Arial,sans-serif;}\nh1 { color:#000;font-size:1px;display:none;}\nfigure { padding:0;margin:0;border:0;}\nfigcaption { color:#000;font-size:1px;display:none;}\n.Content_screenreaderOnly__Gwyfj { color:#000;font-size:1px;display:none;}\n</style></head><body>";
        private static final String PROP_KEY_DISABLE = "disable";
        private static final String PROP_KEY_FORCE = "force";
        public static final String PROP_KEY_SVT_HEADER = "svtHeader";
        private static final String SVT_100_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAATIAAAA2AQMAAAB+7ockAAAABlBMVEVHcEz///+flKJDAAAAAXRSTlMAQObYZgAAAItJREFUeF7d1LENwyAUBuFDLlwygkfxZiHZjFEYgZLCykWkSBSJAQJPuup99U9QH1awHaqZTbXxvc3CMs5VXIPg2/UAOOzZOJ9E7zO7XbVyIxbUvI7reLOki1+X2StJS//y9y6o95FTK8HKHA7i2GVgVUdURi5pmcOpA9fTSrriPC4zcJyfnWQ3r+JeX1OjS/+l1dsAAAAASUVORK5CYII=');background-size: 100% 100%;top: 1ex;left: 3.5ex;width: 26ex;height: 6ex;\"></em>";
        private static final String SVT_101_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAPEAAAAwAQMAAAD6sQ5bAAAABlBMVEVHcEz///+flKJDAAAAAXRSTlMAQObYZgAAAHdJREFUeF7V07ENAyEQRNE5XUBICS7FpbHu7Eq5EhwSIMa7EyDZDXj5EeIRILSAHavnLLzwVXL/LZ+zV774Rhvl1v2PgQfZXcgrh8+Td2OHvI1KQxyGL7ZwCx+QM7a9cC+nm8SzZL7eV9UdXfOt90/r0DDr//3bPwO6ouMqKIOfAAAAAElFTkSuQmCC');background-size: 100% 100%;top: .75ex;left: 3.5ex;width: 22ex;height: 6ex;\"></em>";
        private static final String SVT_104_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAQQAAAAwAQMAAADNWpZGAAAABlBMVEVHcEz///+flKJDAAAAAXRSTlMAQObYZgAAAHZJREFUeF7V07ENhTAMhOFDFJQZgVGyWtjsjeQyBeJHtiyht4Fz7X2NZVuZPuQ5+DH1l+VEYyhTVjDVnwMeV3fMoj52QDph1hLRqoFCNC5Mcr5hi4oRAi8AF5KqC/PuBKywyL1EtqVFfkPupZJwneoTefjRVBEvatjIQnk/vLAAAAAASUVORK5CYII=');background-size: 100% 100%;top: .75ex;left: 3.5ex;width: 24ex;height: 6ex;\"></em>";
        private static final String SVT_200_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVgAAAA1AQMAAAA+v2EzAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAHhJREFUSMft1LENgCAUhOEzFpaOwChuJo7mKI5gaUH4fYQQY2MPSEXuPhogT12skeOzd/y2YjsAW7JcWuCUT4EmiJqxILsqrRGtZn2Qw8juU50Pz8S8cbRvISWgYoMeu9VtL0ltW3vjvu0A5Uc3Z61+z7NyIURVbG9sO14cBc0v5QAAAABJRU5ErkJggg==');background-size: 100% 100%;top: 0ex;left: 0ex;width: 30ex;height: 6.75ex;\"></em>";
        private static final String SVT_201_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAASsAAAA1AQMAAAAjwV+oAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAIFJREFUSMfllMENhSAQBTEcOFKCpfzSpLRfiiV43IPhOUKiluDiu7A7DCQEQhgksjbMJdo3tDN+tazKSYX/q0n/SVIJSdBMuTnQKJY9q0StTVt21tD0DSiG0SzcWm+gUcSg7rQKmET6rFeNzGNqIk+tPcuQoOZFe/wh150WAPT92gFvW9FCJnD/wAAAABJRU5ErkJggg==');background-size: 100% 100%;top: 0ex;left: 0ex;width: 27ex;height: 6.75ex;\"></em>";
        private static final String SVT_250_IMAGE = "\n<span style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAREAAAA1AQMAAABcEE1ZAAAABlBMVEUAAAD//wCI23BQAAAAAXRSTlMAQObYZgAAAHhJREFUOMvt0bEJgDAQheETC0tHcJSMZtwsoziCpYXk952ICPaSiAfXHN8rHmd1zgAsZi2zWUf6kGlkGiC2gN3HQ+Waq1dFZkQGSL4KgK8MsWYTsrqP21G1Z1LIJ2Q/lG8AmbNXLWbtiX7VIfzmbYMMyMDzX8TSzA7nrzdcAJ5jKQAAAABJRU5ErkJggg==');background-size: 100% 100%;top: 0ex;left: 0ex;width: 24ex;height: 6.75ex;\"></em>";
        private static final String SVT_300_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVQAAABAAgMAAAA4zGcfAAAACVBMVEUAAAD//////wBeekruAAAAAXRSTlMAQObYZgAAAMFJREFUWMPt1r0NwyAQBWASKY17lvAUHiGF2YdRXKKbMvyc8oSS5qSA4uS9AokDPjf4hPtEVpGjK1D9LtXvVP9bvYUAdZEukeoE9RJqNj3j2ySn1e9tRx42VEqeXFKI6ngVYB76ya7LWa0TXcHPuqobqf6A6nDmvVrqvVrGq2ioTlDRBwBZVLTug+oMFdsNKoKLEKmeVe0atcamOu3eieog1f7O0vhSeU29A1RHq4iqpuB7i0iien4Vsal4J1Mdoz4AhfmRNkytNwgAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 0ex;width: 30ex;height: 6.75ex;\"></em>";
        private static final String SVT_400_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAARcAAAA1AQMAAABRDj0eAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAItJREFUOMvd1LENhTAMBND7SpHyj8AoGS0ZjVEyAiUFynGOAIFgAEOqs/VSWJGDp5PapXRtMmK9mVReb55m/9On4Qz8OCGTVYFsgTUHBUQVns1Q1BpVJBkW6zab67Wmz70onEwFdfybTJ6MAuDWIE62CgMRP2bIw+y7g2DBr+lpey8b0ky/2T8sb2YFBEt9pb5y4RUAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 0ex;width: 25ex;height: 6.75ex;\"></em>";
        private static final String SVT_500_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAATEAAAA1AQMAAAATTU6JAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAItJREFUSMfl1MENwyAMheEX5ZAjI3SUjka6GaN0hBxzQPzNa0RVNgjEB2TZH0iWJeRg9xlY1cRC+uVDuPC+lZvpxgWK3Qy4HbMUgTQBL2Dtw7Ep5sNl6VkWt7bH90JxwfOO5XadTqdLU3Xq03m/jfN+O3RH0s7rwoDO06t1itCd+/9fqlN2Ul+4uvsAPp5dFWS7VxMAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 0ex;width: 27ex;height: 6.75ex;\"></em>";
        private static final String SVT_700_IMAGE = "\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAdoAAABAAgMAAADAAF6tAAAADFBMVEUAAAD//////wD/AABY4y+mAAAAAXRSTlMAQObYZgAAARZJREFUWMPtl9ENwyAMROGDEbIPI/AR9ut3p+sGrXMpPUjVqJGiVA13PxGczVMk2wJ3hS5udw3ZhRx9rjTajvM5miuuuFCwtI12TgYHz76Q7Uxh4or7My4it3HZR5ncWegjcfvjDrU5jMi1RSlHc6D4Qk0LbtYqqHqBHHF744Y5l1zWMyl0oESb4mmVPGLFFfdYLq+hruUu28GjS2hTnmF1i0JR3PNz79CtNtMqlzW6wm2ukFBzCRC3Oy4ivuGuzEm8rosSpi65uEUkccU9kmvCgQ13OXjLGZ/7iDMdv8I+ErcrbigFSi5Obyb3+/uIYazn6GZKKHWNxKeTxO2Ku5NYz61Yz+KK+0fc0kemNH9LP8ER9+zcBwhxbgvsxLdhAAAAAElFTkSuQmCC');background-size: 100% 100%;top: 0ex;left: 0ex;width: 42ex;height: 7.75ex;\"></em>";
        private static final String SVT_800_IMAGE = "\n<span style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAE4AAAAwAQMAAACFTN7vAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAC5JREFUKM9j+P+DgaH+PxAwkMf8QzrzDxDTm4lwOn2ZZLsXBEhnMgJZ/xgoYAIALUkhKu5q50sAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 1.5ex;width: 8ex;height: 6.75ex;\"></em>";
        private static final String SVT_BASE_URL_PATH = "https://www.svt.se/";
        private static final String SVT_URL_PATH = "https://www.svt.se/text-tv/";
        private static final String TV_HTLM_HEAD = "<html><head>";
        private static final String TV_HTLM_HEADER_OLD = "<html><link href=\"../locals/localstyle.css\" rel=\"stylesheet\" type=\"text/css\" /><body>";
        private static final String TV_HTLM_HEAD_KITKAT = "<html><head><meta name=\"viewport\" content=\"width=400\" />";
        private static final String WEB_HTLM_HEADER = "<style type=\"text/css\">\npre { font-size: 4.8vw }\n.root a { color: #000066; }\n.BK { color: #000;}\n.bgBK { }\n.C {color: #006666;}\n.bgC { }\n.G  {color: #006600;}\n.bgG { }\n.M  {color: #660066;}\n.bgM { }\n.R  { color: #660000;}\n.bgR { }\n.W  { color: #333;}\n.bgW { }\n.Y  { color: #666600;}\n.bgY { }\n.B  { color: #333366;}\n.bgB { }\n.DH { font-weight: bold; }\n.updateOff { font-weight: bold; }\n.updateOn {}\n.webView { font-weight: bold; }\n.tvView {}\n.aNormal { font-weight: bold; }\n.aLarger {}\n.aLargest {}\n.upArrow {}</style></head><body bgcolor=\"#FFFFFF\"><div class=\"TextTVPage\"><pre>";
        /**
         * A space, dot or hyphen followed by a number from 100 to 899. formatLinks keeps the
         * separator and turns the number into a root-relative link, so " 123" becomes " <a
         * href="/123">123</a>".
         */
        final Pattern linkPattern = Pattern.compile("([\\s\\.\\-])([1-8]\\d{2})");
        private String paHtmlHeader = PA_HTLM_HEADER;
        /**
         * Matches empty or whitespace-only rows.
         */
        final Pattern onlySpace = Pattern.compile("^\\s*$");
        /**
         * Captures the page number, the text after the label and a final four-digit group, which
         * the top-row replacement rearranges into a styled header.
         */
        final Pattern svtTopRow = Pattern.compile("\\s*(\\d{3}) SVT Text(.*)\\s(\\d{4})");

        public SvtProvider() {
            // getPageNo looks for the same SVT_URL_PATH prefix, so getUrl and getPageNo agree.
            super("SVT", 4.5, SVT_URL_PATH);
            setSkin("TV");
            setUseExtraSpaceMargin(false);
        }

        /**
         * PixelArt accepts only the full SVT page path; the other skins accept anything under the
         * SVT or NU host roots, which is where root-relative links from formatLinks land.
         */
        @Override
        public boolean isValidUrl(String url) {
            return this.skin == SvtSkin.PIXEL_ART ? url.startsWith(SVT_URL_PATH) : url.startsWith(NU_BASE_URL_PATH) || url.startsWith(SVT_BASE_URL_PATH);
        }

        /**
         * Page 100 gives NU_URL_PATH plus 100 with the NU source, otherwise urlPath plus 100.
         */
        @Override
        public String getUrl(String pageNo) {
            return this.source == SvtSource.NU ? getNuUrl(pageNo) : this.urlPath + pageNo;
        }

        public String getAltUrl(String pageNo) {
            return getUrl(pageNo);
        }

        private String getNuUrl(String pageNo) {
            return NU_URL_PATH + pageNo;
        }

        /**
         * The substring offsets are the prefix lengths: 27 for SVT_URL_PATH, 19 for
         * SVT_BASE_URL_PATH, 30 for NU_URL_PATH and 22 for NU_BASE_URL_PATH, so changing a prefix
         * means changing its number. Unmatched or too-short URLs give homePageNo.
         */
        @Override
        public String getPageNo(String url) {
            // The page number is the three characters right after the URL prefix
            try {
                if (this.source == SvtSource.SVT) {
                    if (url.startsWith(SVT_URL_PATH)) {
                        return url.substring(27, 30);
                    }
                    if (url.startsWith(SVT_BASE_URL_PATH)) {
                        return url.substring(19, 22);
                    }
                } else if (url.startsWith(NU_URL_PATH)) {
                    return url.substring(30, 33);
                } else {
                    if (url.startsWith(NU_BASE_URL_PATH)) {
                        return url.substring(22, 25);
                    }
                }
            } catch (Exception e) {
            }
            return this.homePageNo;
        }

        /**
         * Chooses the extractor from source and skin: NU JSON, SVT text reconstruction for TV and
         * Web, or the copied main element for PixelArt.
         */
        @Override
        public String extractContent(String html, String pageNo) {
            if (this.source == SvtSource.NU) {
                return extractNuContent(html);
            } else {
                if (this.source == SvtSource.SVT && this.skin != SvtSkin.PIXEL_ART) {
                    return extractSvtContent(html, pageNo);
                }
                // Index 0 counts as missing too; the +7 below is the length of </main>, so the
                // copied part includes the closing tag.
                int mainStart = html.indexOf("<main");
                if (mainStart <= 0) {
                    return DEFAULT_PAGE;
                }
                try {
                    return this.htmlHeader + html.substring(mainStart, html.indexOf("</main>", mainStart) + 7) + HTLM_FOOTER;
                } catch (Exception e) {
                    return DEFAULT_PAGE;
                }
            }
        }

        /**
         * Each screen-reader div is one subpage, formatted in order, numbered from 1, at most 59
         * of them. A page number that fails to parse becomes -1, which matches no page-specific
         * layout.
         */
        private String extractSvtContent(String html, String pageNo) {
            int pageNumber = -1;
            try {
                pageNumber = Integer.parseInt(pageNo);
            } catch (Exception e) {
            }
            String page = this.htmlHeader;
            int searchFrom = 0;
            int subPage = 1;
            while (subPage < 60) {
                // The 45 below is the length of this opening tag, so content starts right after
                // it. A missing closing div makes searchFrom -1, the substring throws, and the
                // whole page becomes DEFAULT_PAGE.
                int divStart = html.indexOf("<div class=\"Content_screenreaderOnly__Gwyfj\">", searchFrom);
                if (divStart <= 0) {
                    break;
                }
                // Skip past the opening div tag
                int contentStart = divStart + 45;
                searchFrom = html.indexOf("</div>", contentStart);
                try {
                    page = page + formatSvtContent(html.substring(contentStart, searchFrom), pageNumber, subPage);
                    subPage++;
                } catch (Exception e) {
                    return DEFAULT_PAGE;
                }
            }
            return page + HTLM_FOOTER;
        }

    	/**
    	 * Header of the Web skin on KitKat and later and below Honeycomb MR1; TV_HEADER_2012
    	 * serves the releases in between.
    	 */
    	private static final String DEFAULT_TV_HEADER = 
			"<html><head><meta name=\"viewport\" content=\"width=400\" />" +
    		"<style type=\"text/css\">\n" +
    		"pre { font-size: 4.8vw }\n" +
    		".root a { color: #000066; }\n" + 
    		".BK { color: #000;}\n" +
    		".bgBK { }\n" +
    		".C {color: #006666;}\n" +
    		".bgC { }\n" +
    		".G  {color: #006600;}\n" +
    		".bgG { }\n" +
    		".M  {color: #660066;}\n" +
    		".bgM { }\n" +
    		".R  { color: #660000;}\n"+
    		".bgR { }\n" +
    		".W  { color: #333;}\n" +
    		".bgW { }\n" +
    		".Y  { color: #666600;}\n" +
    		".bgY { }\n" +
    		".B  { color: #333366;}\n" +
    		".bgB { }\n" +
    		".DH { font-weight: bold; }\n" +
    		".updateOff { font-weight: bold; }\n" +
    		".updateOn {}\n" +
    		".webView { font-weight: bold; }\n" +
    		".tvView {}\n" +
    		".aNormal { font-weight: bold; }\n" +
    		".aLarger {}\n" +
    		".aLargest {}\n" +
    		".upArrow {}" +
    		"</style></head><body bgcolor=\"#FFFFFF\"><div class=\"TextTVPage\"><pre>";
    	private static final String TV_HEADER_2012 = 
    		"<html><head>" +
    		"<style type=\"text/css\">\n" +
    		"pre { font-size: 4.8vw }\n" +
    		".root a { color: #000066; }\n" + 
    		".BK { color: #000;}\n" +
    		".bgBK { }\n" +
    		".C {color: #006666;}\n" +
    		".bgC { }\n" +
    		".G  {color: #006600;}\n" +
    		".bgG { }\n" +
    		".M  {color: #660066;}\n" +
    		".bgM { }\n" +
    		".R  { color: #660000;}\n"+
    		".bgR { }\n" +
    		".W  { color: #333;}\n" +
    		".bgW { }\n" +
    		".Y  { color: #666600;}\n" +
    		".bgY { }\n" +
    		".B  { color: #333366;}\n" +
    		".bgB { }\n" +
    		".DH { font-weight: bold; }\n" +
    		".updateOff { font-weight: bold; }\n" +
    		".updateOn {}\n" +
    		".webView { font-weight: bold; }\n" +
    		".tvView {}\n" +
    		".aNormal { font-weight: bold; }\n" +
    		".aLarger {}\n" +
    		".aLargest {}\n" +
    		".upArrow {}" +
    		"</style></head><body bgcolor=\"#FFFFFF\"><div class=\"TextTVPage\"><pre>";
    	// Style of the TV skin, without the leading html/head tags
    	private static final String TV_STYLE = 
    		"<style type=\"text/css\">\n" +
    		".TextTVPage,\n" +
    		".TextTVSkeletonPage,\n" +
    		".u-max-width-texttvpage {\n" +
    		"  font-family:  Monaco, \"Lucida Console\", monospace;  background: 0x000;\n" +
    		"  color: #ddd;\n" +
    		"  text-align: center;\n" +
    		"  line-height: 1;\n" +
    		"  padding: 10px 10px 40px 0;\n" +
    		"}\n" +
    		".TextTVPage,\n" +
    		".TextTVSkeletonPage,\n" +
    		".u-max-width-texttvpage,\n" +
    		".ListPageNum {\n" +
    		"  font-size: 4.8vw;\n" +
    		"}\n" +
    		"\n" +
    		".TextTVPage--skeleton .TextTVPage__inner {\n" +
    		"  position: relative;\n" +
    		"}\n" +
    		"\n" +
    		".TextTVSkeletonPage {\n" +
    		"  white-space: pre;\n" +
    		"}\n" +
    		"\n" +
    		".TextTVPage pre,\n" +
    		".TextTVPage ul,\n" +
    		".TextTVPage dl,\n" +
    		".TextTVPage p,\n" +
    		".TextTVPage input,\n" +
    		".TextTVPage button,\n" +
    		".TextTVPage body,\n" +
    		".TextTVPage pre,\n" +
    		".TextTVPage span,\n" +
    		".TextTVPage body,\n" +
    		".TextTVPage pre,\n" +
    		".TextTVPage h1,\n" +
    		".TextTVPage h2 {\n" +
    		"  font-weight: normal;\n" +
    		"  font-family: inherit;\n" +
    		"  font-size: inherit;\n" +
    		"  display: inline;\n" +
    		"  margin: 0;\n" +
    		"  padding: 0;\n" +
    		"  line-height: 100%;\n" +
    		"}\n" +
    		"\n" +
    		".TextTVPage ul {\n" +
    		"  list-style-type: none;\n" +
    		"}\n" +
    		"\n" +
    		".TextTVPage a {\n" +
    		"  color: rgb(221, 221, 221);\n" +
    		"}\n" +
    		".TextTVPage .root {\n" +
    		"  white-space: pre;\n" +
    		"  word-wrap: initial;\n" +
    		"}\n" +
    		".TextTVPage .root .toprow {\n" +
    		"  color: #ddd;\n" +
    		"  line-height: 1;\n" +
    		"}\n" +
    		".TextTVPage .inpage-pages {\n" +
    		"  list-style-type: none;\n" +
    		"  margin: 0;\n" +
    		"  padding: 0;\n" +
    		"}\n" +
    		".TextTVPage h1,\n" +
    		".TextTVPage h2 {\n" +
    		"  font-size: 100%;\n" +
    		"  display: inline;\n" +
    		"}\n" +
    		".TextTVPage .B {\n" +
    		"  color: #336;\n" +
    		"}\n" +
    		".TextTVPage .C {\n" +
    		"  color: #066;\n" +
    		"}\n" +
    		".TextTVPage .W {\n" +
    		"  color: #333;\n" +
    		"}\n" +
    		".TextTVPage .Y {\n" +
    		"  color: #660;\n" +
    		"}\n" +
    		".TextTVPage .DH {\n" +
    		"  font-weight: normal;\n" +
    		"  font-family: inherit;\n" +
    		"  font-weight: 700;\n" +
    		"}\n" +
    		".TextTVPage .bgW,\n" +
    		".TextTVPage .bgW a span {\n" +
    		"  background-color: orange;\n" +
    		"}\n" +
    		".TextTVPage .bgG,\n" +
    		".TextTVPage .bgG a span {\n" +
    		"  background-color: rgba(0, 255, 0, 0.5);\n" +
    		"}\n" +
    		".TextTVPage .bgR,\n" +
    		".TextTVPage .bgR a span {\n" +
    		"  background-color: rgba(255, 0, 0, 0.25);\n" +
    		"}\n" +
    		".TextTVPage .bgC,\n" +
    		".TextTVPage .bgC a span {\n" +
    		"  background-color: rgb(0, 200, 238);\n" +
    		"}\n" +
    		".TextTVPage .R,\n" +
    		".TextTVPage .R a,\n" +
    		".TextTVPage .R a:visited,\n" +
    		".TextTVPage .R a:visited:hover {\n" +
    		"  color: #f00;\n" +
    		"}\n" +
    		".TextTVPage .B,\n" +
    		".TextTVPage .B a {\n" +
    		"  color: #12c;\n" +
    		"}\n" +
    		".TextTVPage .W,\n" +
    		".TextTVPage .W a {\n" +
    		"  color: #ddd;\n" +
    		"}\n" +
    		".TextTVPage .Y,\n" +
    		".TextTVPage .Y a {\n" +
    		"  color: #e2e200;\n" +
    		"}\n" +
    		".TextTVPage .C,\n" +
    		".TextTVPage .C a {\n" +
    		"  color: #00c8ee;\n" +
    		"}\n" +
    		".TextTVPage .bgB,\n" +
    		".TextTVPage .bgB a {\n" +
    		"  background-color: #00f;\n" +
    		"  color: #ddd;\n" +
    		"}\n" +
    		".TextTVPage .G,\n" +
    		".TextTVPage .G a {\n" +
    		"  color: #0f0;\n" +
    		"}\n" +
    		".TextTVPage .bgY,\n" +
    		".TextTVPage .bgY a {\n" +
    		"  background-color: #e2e200;\n" +
    		"  color: #12c;\n" +
    		"}\n" +
    		"\n" +
    		".MomentTime {\n" +
    		"  display: inline-block;\n" +
    		"}\n" +
    		"\n" +
    		".MomentTime::first-letter {\n" +
    		"  text-transform: uppercase;\n" +
    		"}\n" +
    		"\n" +
    		".ListHeadline {\n" +
    		"  color:  #e2e200 !important;\n" +
    		"  font-size: 4.8vw !important;\n" +
    		"  font-weight: bold !important;\n" +
    		"}\n" +
    		".ListHeadlineSidor {\n" +
    		"  color: #e8eaed !important;\n" +
    		"  font-size: 4.8vw !important;\n" +
    		"}\n" +
    		"\n" +
    		".texttv-header-title-link {\n" +
    		"  color: #ffffff;\n" +
    		"  text-decoration: none;\n" +
    		"}\n" +
    		"\n" +
    		".texttv-logo {\n" +
    		"  display: inline-block;\n" +
    		"  width: 28px;\n" +
    		"  vertical-align: middle;\n" +
    		"  position: relative;\n" +
    		"  margin-right: 10px;\n" +
    		"}\n" +
    		"\n" +
    		"@media only screen and (min-width: 540px) {\n" +
    		"  .TextTVPage,\n" +
    		"  .TextTVSkeletonPage,\n" +
    		"  .ListHeadline,\n" +
    		"  .ListHeadlineSidor,\n" +
    		"  .u-max-width-texttvpage,\n" +
    		"  .ListPageNum {\n" +
    		"    font-size: 22px !important;\n" +
    		"  }\n" +
    		"}" +
    		"</style></head><body><div class=\"TextTVPage\"><pre>";
    	/**
    	 * Default PixelArt header when the svtHeader property is missing; initProperties stores
    	 * the same text as the built-in value.
    	 */
    	private static final String PA_HEADER_ANDROID_v2 = 
    		"<style type=\"text/css\">\n" +
    		"body { background-color:#000; padding:0;margin:0;border:0;background:#000;color:#fff;font-family: Publik,Helvetica,Arial,sans-serif;}\n" +
    		"h1 { color:#000;font-size:1px;display:none;}\n" +
    		"figure { padding:0;margin:0;border:0;}\n" +
    		"figcaption { color:#000;font-size:1px;display:none;}\n" +
    		".Content_screenreaderOnly__Gwyfj { color:#000;font-size:1px;display:none;}\n" +
    		"</style></head><body>";
        private static final String DEFAULT_SVT_PATH = "https://www.svt.se/text-tv/";
    	private static final String NU_API_BASE_PATH = "https://api.texttv.nu/api/get/";
    	private Pattern addSpaceMargin = null;

    	private SvtSkin skin = SvtSkin.TV;
    	private SvtSource source = SvtSource.SVT;
		/**
		 * FORCE and DISABLE are the defaults that update falls back to, and "None" contains none
		 * of the keywords that setSkin and update look for; force and disable hold the values in
		 * effect.
		 */
		private String FORCE = "None";
		private String force = "None";
		private String DISABLE = "None";
		private String disable = "None";
		private String htmlHeader;

        /**
         * Lays out one subpage of SVT text. totalRows is 25 or one less than the row count,
         * whichever is smaller, and rows[totalRows] is printed last as the footer: 26 rows give
         * body rows 0 to 24 and footer 25, 10 rows give footer 9. The first non-empty row becomes
         * the styled top row; selected pages then get a logo and blue header rows, and the rest
         * goes through the generic loop.
         */
        private String formatSvtContent(String pageContent, int pageNo, int subpage) {
            StringBuilder content = new StringBuilder(5500);
            if (subpage > 1)
                content.append("\n");
            
            // Rows split on LF or CRLF. An empty subpage splits into one empty row, which gives
            // totalRows 0 and a footer of 40 spaces.
            String []rows   = pageContent.split("\\r?\\n");
            int curRow      = 0;
            int totalRows   = 25;
            if (totalRows >= rows.length)
                totalRows = rows.length-1;
            boolean colorFg = false;
            boolean topRowFound = false;
            
            // Pre-parsing the rows
            for ( ; curRow < totalRows; curRow++)
                if (rows[curRow].length() > 0) {
                    // A row that does not match svtTopRow stays as it is; the three replace calls
                    // then swap three weekday spellings for their accented forms.
                    String topRow = svtTopRow.matcher(rows[curRow]).replaceFirst("<span class=\\\"toprow\\\">   $1 <span class=\\\"Y\\\">SVT Text</span>$2 $3 </span>")
                                             .replace("l rdag","lördag").replace("s ndag","söndag").replace("m ndag","måndag");
                    content.append(topRow);
                    curRow++;
                    topRowFound = true;
                    break;
                }
            
            if (!topRowFound) {
                // Only empty rows: nothing but the last row is added
                curRow = totalRows;
            }
            else if (pageNo == 100) {
                // Page 100 stops its body one row earlier; rows[24] then becomes the footer, and
                // row 25 is never shown. A shorter page keeps its own last row as the footer.
                if (totalRows > 24)
                    totalRows = 24;
                // Five header rows must fit before totalRows; a shorter page skips only one row
                // and continues in the generic loop.
                if (curRow+4 < totalRows) {
                    // Use color for top yellow rows
                    content.append(SVT_100_IMAGE+fillTo40Chars(rows[curRow]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+1]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+2]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+3]));
                    content.append("</span>\n").append(fillTo40Chars(rows[curRow+4]));
                    curRow += 5;
                    
                    // format100 handles the rest of page 100 and curRow jumps to totalRows, so the
                    // generic loop adds nothing.
                    content.append(format100(rows, curRow, totalRows));
                    curRow = totalRows;
                }
                else
                    curRow++;
            }
            else if (pageNo == 101 || pageNo == 102 || pageNo == 103) {
                if (curRow+4 < totalRows) {
                    // Use color for top yellow rows
                    content.append(SVT_101_IMAGE+fillTo40Chars(rows[curRow]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+1]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+2]));
                    content.append("</span>\n").append(fillTo40Chars(rows[curRow+3]));
                    content.append("\n<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+4]));
                    content.append("</span>");
                    curRow += 5;
                    
                    content.append(formatIndex(rows, curRow, totalRows, true));
                    curRow = totalRows;
                }
                else
                    curRow++;
            }
            else {
                // These pages get no alternating blue rows
                if (    (pageNo >= 200 && pageNo <= 299) ||
                        (pageNo >= 330 && pageNo <= 399) ||
                        (pageNo >= 400 && pageNo <= 499) ||
                        (pageNo >= 530 && pageNo <= 549) ||
                        (pageNo >= 600 && pageNo <= 624) ||
                        (pageNo >= 650 && pageNo <= 656) ||
                         pageNo == 676 || pageNo == 680 || pageNo == 702 || pageNo == 703 || (pageNo >= 708 && pageNo <= 711) ||
                        (pageNo >= 800)) {
                    colorFg = true;
                }
                
                if (pageNo == 104 || pageNo == 105) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        content.append(SVT_104_IMAGE+fillTo40Chars(rows[curRow]));
                        content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+1]));
                        content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+2]));
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow+3]));
                        content.append("\n<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+4]));
                        content.append("</span>");
                        curRow += 5;
                        
                        content.append(formatIndex(rows, curRow, totalRows, true));
                        curRow = totalRows;
                    }
                    else
                        curRow++;
                }
                else if (pageNo == 200 || (pageNo == 249 && subpage == 1)) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_200_IMAGE+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
                        content.append("</span>\n").append("<span class=\"bgB\">").append(row3);
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow]));
                        curRow++;
                        
                        content.append(formatIndex(rows, curRow, totalRows, false));
                        curRow = totalRows;
                    }
                    else
                        curRow++;
                }                
                else if (pageNo == 201 || (pageNo == 249 && subpage == 2)) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_201_IMAGE+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
                        content.append("</span>\n").append("<span class=\"bgB\">").append(row3);
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow]));
                        curRow++;
                        
                        content.append(formatIndex(rows, curRow, totalRows, false));
                        curRow = totalRows;
                    }
                    else
                        curRow++;
                }                
                else if (pageNo == 250) {
                    // Pages 250, 500, 800 and 801 do not jump to totalRows after their header
                    // rows, so the generic loop formats the remaining rows.
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_250_IMAGE+row1).append("</span>\n");
                        content.append(row2).append("\n");
                        content.append(row3).append("\n");
                        content.append(fillTo40Chars(rows[curRow]));
                        curRow++;
                        content.append("\n<span class=\"bgB\">").append(fillTo40Chars(rows[curRow]));
                        content.append("</span>");
                        curRow++;
                    }
                    else
                        curRow++;
                }
                else if (pageNo == 300 || pageNo == 301 || pageNo == 302) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        content.append(SVT_300_IMAGE+fillTo40Chars(rows[curRow]));
                        content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+1]));
                        content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+2]));
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow+3]));
                        content.append("\n<span class=\"bgB\">").append(formatLinks(fillTo40Chars(rows[curRow+4])));
                        content.append("</span>");
                        curRow += 5;
                        
                        content.append(formatIndex(rows, curRow, totalRows, true));
                        curRow = totalRows;
                    }
                    else
                        curRow++;
                }
                else if (pageNo == 400) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_400_IMAGE+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
                        content.append("</span>\n").append("<span class=\"bgB\">").append(row3);
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow]));
                        curRow++;
                        
                        content.append(formatIndex(rows, curRow, totalRows, false));
                        curRow = totalRows;
                    }
                    else
                        curRow++;
                }
                else if (pageNo == 500) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_500_IMAGE+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
                        content.append("</span>\n").append("<span class=\"bgB\">").append(row3);
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow]));
                        curRow++;
                    }
                    else
                        curRow++;
                }
                else if (pageNo == 700 || pageNo == 701 || pageNo == 704 || pageNo == 705 || pageNo == 706) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_700_IMAGE+row1).append("</span>\n<span class=\"bgB\">");
                        content.append(row2).append("</span>\n<span class=\"bgB\">");
                        content.append(row3).append("</span>\n<span class=\"bgB\">").append(fillTo40Chars(rows[curRow]));
                        curRow++;
                        content.append("</span>");
                        
                        content.append(formatIndex(rows, curRow, totalRows, false));
                        curRow = totalRows;
                    }
                    else
                        curRow++;
                }
                else if (pageNo == 800 || pageNo == 801) {
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append(SVT_800_IMAGE+row1).append("</span>\n");
                        content.append(row2).append("\n");
                        content.append(row3).append("\n");
                        content.append(fillTo40Chars(rows[curRow]));
                        curRow++;
                        content.append("\n").append(fillTo40Chars(rows[curRow]));
                        curRow++;
                    }
                    else
                        curRow++;
                }
                else {
                    // Use color for top yellow rows
                    content.append("\n<span class=\"bgB\">").append(fillTo40Chars(rows[curRow]));
                    content.append("</span>");
                    curRow++;
                }
            }
            
            // Generic loop. Rows print plainly until the first non-blank one; on pages below 200
            // or from 300, that row becomes a double-height yellow headline when the next row is
            // exactly empty. After it, each whitespace-only row flips colorBlue and non-blank rows
            // print on blue while it is set, unless colorFg keeps it off.
            boolean colorBlue = false;
            boolean lastLineWithoutWhitespace = false;
            for ( ; curRow < totalRows; curRow++) {
                if (!lastLineWithoutWhitespace) {
                    // First content row, possibly shown as a double height headline
                    boolean scaledRow = false;
                    if (pageNo < 200 || pageNo >= 300) {
                        boolean isEmptyRow = rows[curRow].length() <= 0 || onlySpace.matcher(rows[curRow]).matches();
                        if (!isEmptyRow) {
                            int nextRow = curRow+1;
                            boolean lastLineOfPrevRowIsAllWhitespace = 
                                nextRow < totalRows &&
                                rows[nextRow].length() == 0;
                            if (lastLineOfPrevRowIsAllWhitespace) {
                                content.append("\n<span class=\"bgBl Y\" style=\"display:inline-block;transform:scaleY(2);transform-origin:top;\">");
                                content.append(formatLinks(rows[curRow]));
                                content.append("</span>");
                                scaledRow = true;
                            }
                            lastLineWithoutWhitespace = true;
                        }
                    }
                    else
                        lastLineWithoutWhitespace = true;
                    
                    if (!scaledRow) {
                        content.append("\n");
                        content.append(formatLinks(rows[curRow]));
                    }
                    continue;
                }
                
                // Example on a page without colorFg: rows A, blank, B, C, blank, D after the
                // headline give A plain, B and C on blue, D plain.
                boolean isEmptyRow = onlySpace.matcher(rows[curRow]).matches();
                if (isEmptyRow) {
                    // Row contains whitespace
                    colorBlue = !colorBlue;
                    // don't use blue yellow green on certain pages
                    if (colorFg)
                        colorBlue = false;
                    content.append("\n");
                }
                else if (colorBlue) {
                    content.append("\n<span class=\"bgBl Y\">");
                    content.append(formatLinks(rows[curRow]));
                    content.append("</span>");
                }
                else {
                    content.append("\n");
                    content.append(formatLinks(rows[curRow]));
                }
                // end if (colorBlue)...
            }
            
            // The footer row prints plain for 200 to 245, 249, 251 to 299 and 800 upward, and on
            // blue for all other pages, 246 to 248 and 250 included.
            if ((pageNo >= 200 && pageNo <= 245) || (pageNo == 249) || (pageNo >= 251 && pageNo < 300) || (pageNo >= 800)) {
                content.append("\n");
                content.append(formatLinks(fillTo40Chars(rows[totalRows])));
                content.append("\n");
            }
            else {
                content.append("\n<span class=\"bgB\">");
                content.append(formatLinks(fillTo40Chars(rows[totalRows])));
                content.append("</span>\n");
            }
            
            return content.toString();
        }

		/**
		 * Formats the body of page 100. color starts at 1, yellow. A line followed by an exactly
		 * empty line becomes a double-height subheader in yellow or cyan and consumes that empty
		 * line; a whitespace-only line flips the colour; other lines print in the current colour.
		 * Lines of at most 10 characters are centred: a 6-character line gets (40-6)/2 = 17 spaces
		 * on each side plus one leading space.
		 */
		private String format100(String[] lines, int i, int no_lines) {
			String formatted_content = "";
			int color = 1;
			for (; i < no_lines; i++) {
				boolean subheader = false;
				if (i + 1 < no_lines) {
					if (lines[i + 1].length() == 0) { // the next line is
														// empty, this is a
														// subheader

						if (color == 1) {
							formatted_content += "\n<span class=\"bgBl Y\" style=\"display:inline-block;transform:scaleY(2);transform-origin:top;\">"
									+ formatLinks(lines[i]) + "</span>\n";
						} else {
							formatted_content += "\n<span class=\"bgBl C\" style=\"display:inline-block;transform:scaleY(2);transform-origin:top;\">"
									+ formatLinks(lines[i]) + "</span>\n";
						}
						i++;
						subheader = true;
					}
				}

				if (!subheader) {
					// see if it's just whitespace
					Matcher m = onlySpace.matcher(lines[i]);
					if (m.matches()) { // just space, switches the colour
						color ^= 1;
						formatted_content += "\n";
					} else {
						if (lines[i].length() <= 10) {
							// fit in 40 chars by centering
							int cols = (40 - lines[i].length()) / 2;
							String centering = "";
							for (int j = 0; j < cols; j++) {
								centering += " ";

							}
							if (color == 1) {
								formatted_content += "\n " + centering
										+ "<span class=\"bgBl Y\">" + formatLinks(lines[i]) + "</span>" + centering;
								
							} else {
								formatted_content += "\n " + centering
										+ "<span class=\"bgBl C\">" + formatLinks(lines[i]) + "</span>" + centering;
							}
						} else {
							if (color == 1) {
								formatted_content += "\n<span class=\"bgBl Y\">" + formatLinks(lines[i]) + "</span>";
							} else {
								formatted_content += "\n<span class=\"bgBl C\">" + formatLinks(lines[i]) + "</span>";
							}
						}
					}
				}
			}

			return formatted_content;
		}

		/**
		 * Prints rows up to no_lines; with hasFooter, the last of them, no_lines-1, is printed
		 * yellow on blue instead. This row is separate from the footer that formatSvtContent adds
		 * from rows[totalRows].
		 */
		private String formatIndex(String[] lines, int i, int no_lines, boolean hasFooter) {
			String formatted_content = "";

			int last_line = hasFooter ? no_lines - 1 : no_lines;

			while (i < last_line) {
				formatted_content += "\n" + formatLinks(lines[i]);
				i++;
			}
			if (hasFooter) {
				formatted_content += "\n<span class=\"bgY B\">" + formatLinks(lines[last_line]) + "</span>";
			}
			return formatted_content;
		}

		/**
		 * Right-aligns text in 40 columns by padding on the left, so "abc" gets 37 spaces in
		 * front; longer text comes back unchanged because the loop does not run.
		 */
		private String fillTo40Chars(String text) {
			int len = text.length();
			if (len == 40) {
				return text;
			} else {
				StringBuilder sb = new StringBuilder(40 + 2);
				for (int i = 0; i < 40 - len; i++) {
					sb.append(' ');
				}
				sb.append(text);
				return sb.toString();
			}
		}

		/**
		 * In a Matcher replacement a backslash escapes the next character, so the escaped quotes
		 * and slash come out literally.
		 */
		private String formatLinks(String line) {
			return linkPattern.matcher(line).replaceAll("$1<a href=\\\"/$2\\\">$2<\\/a>");
		}

		/**
		 * Parses the JSON array and concatenates every content string of every element, in order,
		 * inside the skin header. An empty array, an element without content, empty input or
		 * unparsable input leave DEFAULT_PAGE.
		 */
		private String extractNuContent(String htmlSource) {
			String res = TextTvProvider.DEFAULT_PAGE;
			try {
				Gson gson = new Gson();
				
		        NuPage[] pages = gson.fromJson(htmlSource, NuPage[].class);
		        if(pages.length > 0) {
		        	String allContent = "";
			        for(int i = 0; i < pages.length; i++) {
			        	for(int j = 0; j < pages[i].content.length; j++) {
			        		allContent += pages[i].content[j];
			        	}
			        }
			        res = htmlHeader + allContent + HTLM_FOOTER;
		        }
			}
			catch (Exception e) {
			}
			return res;
		}

		/**
		 * For SVT HTML, links are read only when a form follows </footer>. Previous comes from the
		 * first anchor after the footer, or is 100 when the form comes before that anchor; next
		 * comes from the first anchor after the form. All HREF targets of each map are then
		 * appended without duplicates.
		 */
		@Override
		public Vector<String> extractLinkedPages(String htmlSource) {
			if(source == SvtSource.NU) {
				return extractNuLinkedPages(htmlSource);
			} // else SVT

			Vector<String> links = new Vector<String>(2);
			int startIndex = htmlSource.indexOf("</footer>");
			if (startIndex != -1) {
				int endIndex = htmlSource.indexOf("<form", startIndex);
				if (endIndex != -1) {
					int formIndex = htmlSource.indexOf("<form", startIndex);
					if (formIndex < htmlSource.indexOf("</a>", startIndex)) {
						links.addElement("100");
					} else {
						String href = getLinkFromA(htmlSource, startIndex);
						links.addElement(href);
					}
					if (formIndex != -1) {
						String href = getLinkFromA(htmlSource, formIndex);
						links.addElement(href);
					}

				}
			}
			int startUrl = htmlSource.indexOf("<map");
			while (startUrl != -1) {
				startUrl += 4; // skip past map marker
				// nextCloser bounds the HREF scan to the current map; a map without a closing tag
				// ends the scan.
				int nextCloser = htmlSource.indexOf("</map>", startUrl - 4);
				if(nextCloser == -1) {
					// no valid map
					break;
				}
				int urlIndex = htmlSource.indexOf("HREF", startUrl - 4);
				while (urlIndex != -1 && urlIndex < nextCloser) {
					urlIndex += 5;

					// Skips HREF= and the opening quote, so HREF="123 yields 123.
					String url = htmlSource.substring(urlIndex + 1, urlIndex + 1 + 3);
					addIfUnique(links, url);
					urlIndex = htmlSource.indexOf("HREF", urlIndex);
				}
				startUrl = htmlSource.indexOf("<map", startUrl);
			}
			return links;
		}

		/**
		 * Finds the first prev_page and next_page values by plain text search rather than JSON
		 * parsing; 12 is the length of the key with its quote, colon and opening quote. A missing
		 * key adds nothing, so the list can have fewer than two entries and offers no further
		 * pages to preload.
		 */
		public Vector<String> extractNuLinkedPages(String htmlSource) {
			Vector<String> links = new Vector<String>(2);
			int startUrl = htmlSource.indexOf("prev_page\":\"");
			if (startUrl != -1) {
				startUrl += 12;
				String url = htmlSource.substring(startUrl, startUrl + 3);
				links.addElement(url);
			}
			startUrl = htmlSource.indexOf("next_page\":\"");
			if (startUrl != -1) {
				startUrl += 12;
				String url = htmlSource.substring(startUrl, startUrl + 3);
				links.addElement(url);
			}
			return links;
		}

		private String getLinkFromA(String html, int offset) {
			String link = "100";
			int endIndex = html.indexOf("</a>", offset);
			int hrefIndex = html.indexOf("href=\"/text-tv/", offset);
			if (endIndex != -1 && hrefIndex != -1) {
				// 15 is the length of href="/text-tv/, so the next three characters form the page
				// number; without a closing anchor or such an href after offset, the result is
				// 100.
				link = html.substring(hrefIndex + 5 + 10, hrefIndex + 5 + 10 + 3);
			}

			return link;
		}

		/**
		 * A linear scan, so adding n items costs on the order of n squared comparisons.
		 */
		private void addIfUnique(Vector<String> vector, String item) {
			Enumeration<String> e = vector.elements();
			while (e.hasMoreElements()) {
				if (e.nextElement().equals(item)) {
					return;
				}
			}
			vector.addElement(item);
		}

    	public void setSkin(String skinNameIn) {
    		String skinName = skinNameIn;

    		// A forced skin wins over every disable rule, since these checks come first. Each
    		// disable branch below tests the caller's skinNameIn, not the value already chosen,
    		// and picks the first remaining skin among PixelArt, TV and Web, where a disabled Svt
    		// source rules out PixelArt. For example, with disable "TV,PixelArt" or "Svt,TV" a
    		// request for TV becomes Web.
    		if (force.equals("Web")) {
    			skinName = "Web";
        	} else if (force.equals("TV")) {
        		skinName = "TV";
        	} else if (force.equals("PixelArt")) {
        		skinName = "PixelArt";
        	// Disable just TV
        	} else if (disable.contains("TV") && skinNameIn.equals("TV")) {
        		if (disable.contains("PixelArt") || disable.contains("Svt")) {
        			skinName = "Web";
        		} else {
        			skinName = "PixelArt";
        		}
        	// Disable just Web
        	} else if (disable.contains("Web") && skinNameIn.equals("Web")) {
        		if (disable.contains("PixelArt") || disable.contains("Svt")) {
        			skinName = "TV";
        		} else {
        			skinName = "PixelArt";
        		}
        	// Disable just Pixel Art
        	} else if (disable.contains("PixelArt") && skinNameIn.equals("PixelArt")) {
        		if (disable.contains("TV")) {
        			skinName = "Web";
        		} else {
        			skinName = "TV";
        		}
        	// No Pixel Art when the Svt source is disabled
        	} else if (disable.contains("Svt") && skinNameIn.equals("PixelArt")) {
        		if (disable.contains("TV")) {
        			skinName = "Web";
        		} else {
        			skinName = "TV";
        		}
        	}
    		// scaleFactor restarts at 4.5 on every call; the branches below raise it to 8.0 from
    		// KitKat or set 4.2 from Honeycomb MR1. Each skin also sets its own name, st, sw or
    		// spa, which changes the pageCache key and the name that restoreNonConfigurationData
    		// and homeChName match against.
    		scaleFactor = 4.5;
        	if (skinName.equals("PixelArt")) {
    			skin = SvtSkin.PIXEL_ART;
    			name = "spa";
    			// PixelArt uses paHtmlHeader, which update may have replaced from the svtHeader
    			// property, so such a change shows only after setSkin runs again. PixelArt ignores
    			// source and uses DEFAULT_SVT_PATH.
    			htmlHeader = TV_HTLM_HEAD + paHtmlHeader;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    				htmlHeader = TV_HTLM_HEAD_KITKAT + paHtmlHeader;
    				scaleFactor = 8.0;
    			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    				htmlHeader = TV_HTLM_HEAD + paHtmlHeader;
    				scaleFactor = 4.2;
    			} else {
    				htmlHeader = TV_HTLM_HEADER_OLD;
    			}
    			urlPath = DEFAULT_SVT_PATH;
    			bgColor = Color.BLACK;
    		} else if (skinName.equals("Web")) {
    			skin = SvtSkin.WEB;
    			// Web and TV take their base URL from source, so NU pages get NU_API_BASE_PATH as
    			// the base for their links.
    			name = "sw";
    			if (source == SvtSource.SVT) {
    				urlPath = DEFAULT_SVT_PATH;
    			} else {
    				urlPath = NU_API_BASE_PATH;
    			}
    			htmlHeader = DEFAULT_TV_HEADER;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    				htmlHeader = DEFAULT_TV_HEADER;
    				scaleFactor = 8.0;
    			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    				htmlHeader = TV_HEADER_2012;
    				scaleFactor = 4.2;
    			}
    		} else {
    			skin = SvtSkin.TV;
    			name = "st";
    			if (source == SvtSource.SVT) {
    				urlPath = DEFAULT_SVT_PATH;
    			} else {
    				urlPath = NU_API_BASE_PATH;
    			}
    			htmlHeader = TV_HTLM_HEAD_KITKAT + TV_STYLE;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    				htmlHeader = TV_HTLM_HEAD_KITKAT + TV_STYLE;
    				scaleFactor = 8.0;
    			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    				htmlHeader = TV_HTLM_HEAD + TV_STYLE;
    				scaleFactor = 4.2;
    			}
    		}

    	}
    	
    	public SvtSkin getSkin() {
    		return skin;
    	}
    	
    	public void setUseExtraSpaceMargin(boolean use) {
    		if (use) {
    			addSpaceMargin = null;
    		} else {
    			addSpaceMargin = null;
    		}
    	}
    	
    	public void update(Properties props) {
    		// Missing keys fall back to the built-in header and to None for force and disable.
    		paHtmlHeader = props.getProperty(PROP_KEY_SVT_HEADER, PA_HEADER_ANDROID_v2);
    		force = props.getProperty(PROP_KEY_FORCE, FORCE);
    		disable = props.getProperty(PROP_KEY_DISABLE, DISABLE);
    		int reapplySkin = 0;
    		String skinName = "";

    		// reapplySkin only records whether setSkin must run again. A disabled source or any
    		// disabled skin is enough to trigger a reapply, even when no skin is forced.
    		if (disable.contains("Svt")) {
    			// disable is tested by substring, so a value such as Svt,TV both switches the
    			// source to NU and disables the TV skin; Svt wins over Alt when both appear.
    			source = SvtSource.NU;
    			reapplySkin = 1;
    		} else if (disable.contains("Alt")) {
    			source = SvtSource.SVT;
    			reapplySkin = 1;
    		} else		
    		// Any skin disabled
    		if (disable.contains("TV") || disable.contains("Web") || disable.contains("PixelArt")) {
        		reapplySkin = 1;
        	}
    		if (this.force.equals("Web")) {
    			reapplySkin = 1;
    			skinName = "Web";
        	} else if (this.force.equals("TV")) {
    			reapplySkin = 1;
    			skinName = "TV";
        	} else if (this.force.equals("PixelArt")) {
    			reapplySkin = 1;
    			skinName = "PixelArt";
        	}
    		if (reapplySkin == 1) {
    			// Without a forced skin, the current skin is requested again so that new disable
    			// rules or a new source take effect; PixelArt with disable Svt becomes TV, or Web
    			// when TV is disabled too.
    			if (skinName.equals("")) {
					skinName = skinEnumToString(skin);
    			}
        		setSkin(skinName);
    		}
    	}

    /**
     * Inverse of the names that setSkin accepts, so update can request the current skin again.
     */
    private String skinEnumToString(SvtSkin skin) {
      return skin == SvtSkin.PIXEL_ART ? "PixelArt" : skin == SvtSkin.WEB ? "Web" : "TV";
    }


    /**
     * Seeds the built-in SvtProvider properties: the PixelArt header, with the same text as
     * PA_HEADER_ANDROID_v2, and None for force and disable.
     */
    public void initProperties(Properties properties) {
      String svtHeader =
        "<style type=\"text/css\">\n" +
          "body { background-color:#000; padding:0;margin:0;border:0;background:#000;color:#fff;font-family: Publik,Helvetica,Arial,sans-serif;}\n" +
          "h1 { color:#000;font-size:1px;display:none;}\n" +
          "figure { padding:0;margin:0;border:0;}\n" +
          "figcaption { color:#000;font-size:1px;display:none;}\n" +
          ".Content_screenreaderOnly__Gwyfj { color:#000;font-size:1px;display:none;}\n" +
          "</style></head><body>";
      properties.setProperty(PROP_KEY_SVT_HEADER, svtHeader);
      properties.setProperty(PROP_KEY_FORCE, FORCE);
      properties.setProperty(PROP_KEY_DISABLE, DISABLE);
    }
    }

}
