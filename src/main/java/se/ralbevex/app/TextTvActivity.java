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

public class TextTvActivity extends Activity {

    /**
     * Each provider supplies its own base URL, scale factor and page parsing. Page numbers are
     * strings such as "100".
     */
    private abstract class TextTvProvider {
        /**
         * Fallback HTML with white text, used when a provider has no content for a page.
         */
        protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";

        public int bgColor = Color.BLACK;

        public double scaleFactor;

        /** Short provider name, for display */
        public String name;

        /** Base URL to text tv site. */
        public String urlPath;

        /** The default home page to open for this provider */
        public String homePageNo;

        public TextTvProvider(String providerName, double providerSpecificScaleFactor,
                String providerSpecificBaseUrl) {
            name = providerName;
            scaleFactor = providerSpecificScaleFactor;
            urlPath = providerSpecificBaseUrl;
        }

        public abstract boolean isValidUrl(String url);

        public abstract Vector<String> extractLinkedPages(String currentPage);

        public abstract String getPageNo(String url);

        public abstract String extractContent(String inputHtml, String pageNo);

        public abstract String getUrl(String pageNo);

    }

    /* Final class fields */

    private static final String PREF_KEY_VERSION = "version";

    private static final int CURRENT_PREF_VERSION = 20;

    private static final String DEFAULT_PREF_CONFIG_VERSION = "-1";

    private static final String DEFAULT_PAGE_NO = "100";

    /**
     * The ad unit ID identifies where ads are served from. It is kept exactly as given.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private static final String PREF_KEY_AD_DISABLED = "adDisabled";

    private static final String PREF_KEY_CONFIG_VERSION = "prop_configVersion";

    private static final int CURRENT_PROP_VERSION = 1;

    private static final String PREF_PROPERTY_KEY_PREFIX = "prop_";

    private static final String PROP_KEY_CONFIG_VERSION = "configVersion";

    private static final int SHARE_PAGE = 0;

    private static final int SHARE_SCREENSHOT = 1;

    private static final int SHARE_APP = 2;

    /**
     * Style sheet for nu pages. The 4.8vw font size grows with screen width up to 540 px, and from
     * there on it is fixed at 22 px.
     */
    private static final String NU_CSS = ".TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage {\n  font-family:  Monaco, \"Lucida Console\", monospace;  background: 0x000;\n  color: #ddd;\n  text-align: center;\n  line-height: 1;\n  padding: 10px 10px 40px 0;\n}\n.TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage,\n.ListPageNum {\n  font-size: 4.8vw;\n}\n\n.TextTVPage--skeleton .TextTVPage__inner {\n  position: relative;\n}\n\n.TextTVSkeletonPage {\n  white-space: pre;\n}\n\n.TextTVPage pre,\n.TextTVPage ul,\n.TextTVPage dl,\n.TextTVPage p,\n.TextTVPage input,\n.TextTVPage button,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage span,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-weight: normal;\n  font-family: inherit;\n  font-size: inherit;\n  display: inline;\n  margin: 0;\n  padding: 0;\n  line-height: 100%;\n}\n\n.TextTVPage ul {\n  list-style-type: none;\n}\n\n.TextTVPage a {\n  color: rgb(221, 221, 221);\n}\n.TextTVPage .root {\n  white-space: pre;\n  word-wrap: initial;\n}\n.TextTVPage .root .toprow {\n  color: #ddd;\n  line-height: 1;\n}\n.TextTVPage .inpage-pages {\n  list-style-type: none;\n  margin: 0;\n  padding: 0;\n}\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-size: 100%;\n  display: inline;\n}\n.TextTVPage .B {\n  color: #336;\n}\n.TextTVPage .C {\n  color: #066;\n}\n.TextTVPage .W {\n  color: #333;\n}\n.TextTVPage .Y {\n  color: #660;\n}\n.TextTVPage .DH {\n  font-weight: normal;\n  font-family: inherit;\n  font-weight: 700;\n}\n.TextTVPage .bgW,\n.TextTVPage .bgW a span {\n  background-color: orange;\n}\n.TextTVPage .bgG,\n.TextTVPage .bgG a span {\n  background-color: rgba(0, 255, 0, 0.5);\n}\n.TextTVPage .bgR,\n.TextTVPage .bgR a span {\n  background-color: rgba(255, 0, 0, 0.25);\n}\n.TextTVPage .bgC,\n.TextTVPage .bgC a span {\n  background-color: rgb(0, 200, 238);\n}\n.TextTVPage .R,\n.TextTVPage .R a,\n.TextTVPage .R a:visited,\n.TextTVPage .R a:visited:hover {\n  color: #f00;\n}\n.TextTVPage .B,\n.TextTVPage .B a {\n  color: #12c;\n}\n.TextTVPage .W,\n.TextTVPage .W a {\n  color: #ddd;\n}\n.TextTVPage .Y,\n.TextTVPage .Y a {\n  color: #e2e200;\n}\n.TextTVPage .C,\n.TextTVPage .C a {\n  color: #00c8ee;\n}\n.TextTVPage .bgB,\n.TextTVPage .bgB a {\n  background-color: #00f;\n  color: #ddd;\n}\n.TextTVPage .G,\n.TextTVPage .G a {\n  color: #0f0;\n}\n.TextTVPage .bgY,\n.TextTVPage .bgY a {\n  background-color: #e2e200;\n  color: #12c;\n}\n\n.MomentTime {\n  display: inline-block;\n}\n\n.MomentTime::first-letter {\n  text-transform: uppercase;\n}\n\n.ListHeadline {\n  color:  #e2e200 !important;\n  font-size: 4.8vw !important;\n  font-weight: bold !important;\n}\n.ListHeadlineSidor {\n  color: #e8eaed !important;\n  font-size: 4.8vw !important;\n}\n\n.texttv-header-title-link {\n  color: #ffffff;\n  text-decoration: none;\n}\n\n.texttv-logo {\n  display: inline-block;\n  width: 28px;\n  vertical-align: middle;\n  position: relative;\n  margin-right: 10px;\n}\n\n@media only screen and (min-width: 540px) {\n  .TextTVPage,\n  .TextTVSkeletonPage,\n  .ListHeadline,\n  .ListHeadlineSidor,\n  .u-max-width-texttvpage,\n  .ListPageNum {\n    font-size: 22px !important;\n  }\n}";
    
    /**
     * Style sheet for the web view of pages. The vw font size scales text with the screen width.
     */
    private static final String WEB_CSS = "pre { font-size: 4.8vw }\n.root a { color: #000066; }\n.BK { color: #000;}\n.bgBK { }\n.C {color: #006666;}\n.bgC { }\n.G  {color: #006600;}\n.bgG { }\n.M  {color: #660066;}\n.bgM { }\n.R  { color: #660000;}\n.bgR { }\n.W  { color: #333;}\n.bgW { }\n.Y  { color: #666600;}\n.bgY { }\n.B  { color: #333366;}\n.bgB { }\n.DH { font-weight: bold; }\n.updateOff { font-weight: bold; }\n.updateOn {}\n.webView { font-weight: bold; }\n.tvView {}\n.aNormal { font-weight: bold; }\n.aLarger {}\n.aLargest {}\n.upArrow {}";
    
    /* class fields */
    boolean debugMode;

    private boolean adDisabled;

    private final SvtProvider SVT_PROVIDER = new SvtProvider();

    private final Tv3Provider TV3_PROVIDER = new Tv3Provider();

    private final Tv4Provider TV4_PROVIDER = new Tv4Provider();

    private final BbcProvider BBC1_PROVIDER = new BbcProvider("BBC1");

    private final BbcProvider BBC2_PROVIDER = new BbcProvider("BBC2");

    private final BbcProvider AERTEL_PROVIDER = new BbcProvider("Aertel");

    /**
     * SVT is the provider used at start-up until another one is chosen.
     */
    private final TextTvProvider DEFAULT_PROVIDER = SVT_PROVIDER;
    
    private TextTvProvider currentProvider = DEFAULT_PROVIDER;

    private String homeChName;

    private Set<TextTvProvider> providerSet = new HashSet<TextTvActivity.TextTvProvider>();

    private int currentBgColor = 0;

    private String prevPageNo;

    private String nextPageNo;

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

    private Properties properties;

    private boolean propertiesDownloaded;

    private boolean hideActionBar = false;

    private boolean hideActionBarHorizontal = false;

    private boolean menuOnLongClickReload = false;

    private boolean exitOnBackKey = false;

    private boolean lazyPreloading = false;

    private boolean preloadingEnabled = true;

    private boolean currentProviderInitialized = true;

    private int shareMode = SHARE_PAGE;

    private Stack<String> urlHistory;

    private int width = 1;

    private int widthDpi = 1;

    private int currentScale = 107;

    private String buttonStyle = "holoLight";

    private HashMap<String, String> pageCache;

    private Boolean mWebViewBusy = false;

    public TextTvActivity()
    {
        // Every provider is registered here. A provider left out of this set is not in the set
        // used to choose among providers.
        providerSet.add(DEFAULT_PROVIDER);
        providerSet.add(TV3_PROVIDER);
        providerSet.add(TV4_PROVIDER);
        providerSet.add(BBC1_PROVIDER);
        providerSet.add(BBC2_PROVIDER);
        providerSet.add(AERTEL_PROVIDER);

        CONFIG_VERSION = "1";
        configVersion = "1";
        properties = new Properties();
        propertiesDownloaded = false;

        debugMode = false;
    }



    protected void addPageToCache(String contents, String pageNo, TextTvProvider provider)
    {
        // The cache key joins page number and provider name, for example "100:BBC1". The same page
        // number from different providers never collides, but two providers with equal names would
        // share entries.
        String pageKey = pageNo + ":" + provider.name;

        // The cache can be written from threads other than the UI thread, so every access locks
        // the map itself.
        synchronized (pageCache)
        {
            pageCache.put(pageKey, contents);
        }
    }

    private String getPageFromCache(String pageNo, TextTvProvider provider)
    {
        String pageKey = pageNo + ":" + provider.name;

        synchronized (pageCache) {
            return pageCache.get(pageKey);
        }

    }

    private boolean isPageInCache(String pageNo, TextTvProvider provider)
    {
        String pageKey = pageNo + ":" + provider.name;
        synchronized (pageCache) {
            return pageCache.containsKey(pageKey);
        }
    }

    private boolean isWebViewBusy() {
        // Reads and writes of the busy flag go through these two methods. Progress callbacks
        // update the flag while other code polls it.
        synchronized (mWebViewBusy) {
            return this.mWebViewBusy;
        }
    }

    private void setWebViewBusy(boolean isBusy) {
        synchronized (mWebViewBusy){
            this.mWebViewBusy = isBusy;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        mPageNoEdit = (EditText) findViewById(R.id.pageNoEdit);
        mWebView = (TextTvWebView) findViewById(R.id.webview);

        // HTTP keep-alive is turned off on platform versions before Froyo. This must happen before
        // the first connection is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }

        // Properties are loaded before any settings are derived from them. updateFromProperties
        // depends on that order.
        initProperties();

        updateFromProperties();

        // Restore data kept across a configuration change, if any
        final Object[] savedData = (Object[]) getLastNonConfigurationInstance();
        // After a configuration change such as rotation, the previous instance hands over its
        // data. Only a fresh start builds that data from scratch.
        if (savedData == null)
        {
            initializeNonConfigurationData();

        }
        else
        {
            restoreNonConfigurationData(savedData);
        }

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

        mPageNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Focusing the field clears it, so a new page number can be typed without
                    // deleting the shown one.
                    mPageNoEdit.setText("");
                }
            }
        });

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev_button);
        prevButtonBg = prevButton.getBackground();

        final ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
        homeButtonBg = homeButton.getBackground();

        final ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
        reloadButtonBg = reloadButton.getBackground();

        reloadButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v)
            {
                // When this option is set, a long press opens the action bar from Honeycomb on and
                // the options menu on older versions.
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
                onClickReload(v);
                return true;
            }
        });

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next_button);
        nextButtonBg = nextButton.getBackground();

        mWebView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Process text tv links internally
                TextTvProvider provider = getProviderFromUrl(url);
                // Links belonging to a known text TV provider stay inside the app and go through
                // showPage. Any other URL is passed to showExternalPage.
                if (provider != null)
                {
                    showPage(provider.getPageNo(url), provider);
                }
                else
                {
                    showExternalPage(url);
                }
                // Returning true means the WebView never loads the clicked URL itself, whichever
                // branch ran.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
            {
                // Load errors are shown only as a long toast with the WebView's description. The
                // page is left as it is.
                Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
            }
        });
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Overview mode and wide viewport are enabled only from KitKat on, so the page fits
            // the screen width there.
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // The WebView counts as busy until progress reaches 100. The progress bar is shown
                // only during that time.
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

            float cX;

            float cY;

            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        cX = event.getX();
                        cY = event.getY();
                        // Returning false keeps the WebView's own scrolling and zoom working. The
                        // down position is only recorded here.
                        return false;
                    case MotionEvent.ACTION_UP:
                        float oX = cX - event.getX();
                        float oY = cY - event.getY();
                        long dur = event.getEventTime() - event.getDownTime();
                        // A swipe counts only if it drifts less than 150 px vertically, takes
                        // under 500 ms, and is more than twice as wide as it is tall. For example,
                        // oX = 200 and oY = 40 gives a ratio of 5, which is accepted. When oY is
                        // 0, the division yields infinity, which still passes the test.
                        boolean vert = Math.abs(oY) < 150;
                        if (dur < 500 && vert && Math.abs(oX / oY) > 2.0f)
                        {
                            // A positive oX means the finger moved left, which opens the next
                            // page. A negative oX means it moved right, which opens the previous
                            // page. Movements within 30 px either way are ignored.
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
                // The touch is never consumed, so link taps and scrolling still reach the WebView.
                return false;
            }
        });

        // Get current display metrics and set app width and scale settings
        // accordingly
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        width = metrics.widthPixels;
        // Width in density-independent pixels, for example 1080 px at density 3.0 gives 360.
        widthDpi = (int) (metrics.widthPixels / metrics.density);

        // The scale is reset here, which replaces the initial value of 107.
        currentScale = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // The shorter side of the screen is used so the test gives the same answer in portrait
            // and landscape.
            int minDimPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
                    : metrics.heightPixels;
            // Pixels divided by xdpi gives inches. For example, 1080 px at 420 dpi is about 2.57
            // inches, which is below 3, so the SVT layout gets the extra space margin.
            if (minDimPixels / metrics.xdpi < 3.0)
            {
                SVT_PROVIDER.setUseExtraSpaceMargin(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            // The translucent status bar flag has to be cleared and system bar background drawing
            // enabled before setStatusBarColor has any effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blueDark));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Action bar calls exist only from Honeycomb on. The home button setting is applied
            // only from Ice Cream Sandwich on.
            getActionBar().setDisplayShowTitleEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            getActionBar().setHomeButtonEnabled(true);
        }

        // Long presses on the page open a context menu.
        registerForContextMenu(mWebView);
    }

    @Override
    public void openOptionsMenu()
    {
        Configuration config = getResources().getConfiguration();
        // Some platform versions do not show the options menu on extra-large screens. The shared
        // configuration is made to report a large layout only while the super call runs, then the
        // original value is put back. Skipping the restore would leave every later reader of this
        // Configuration object seeing the wrong screen size.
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

}
