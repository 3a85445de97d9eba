package se.ralbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class TextTvActivity extends Activity {
	
	private String CONFIG_VERSION;
	
    private abstract class TextTvProvider {
        public String name;
        public double scaleFactor;
        public String urlPath;
        public String homePageNo;
        public int bgColor;
        
        protected static final String 
        DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";

        public TextTvProvider(String name, double scaleFactor, String urlPath) {
            this.name = name;
            this.scaleFactor = scaleFactor;
            this.urlPath = urlPath;
            bgColor = Color.BLACK;
        }
        
        public abstract String getPageNo(String url);

        public abstract String getUrl(String pageNo);

        public abstract boolean isValidUrl(String url);

        public abstract String extractContent(String url, String content);

        public abstract Vector<String> extractLinkedPages(String content);
    }
    
    private enum SvtSkin {
    	WEB,
    	TV,
    	PIXEL_ART
    }

    private final SvtProvider SVT_PROVIDER = new SvtProvider();
    private final Tv3Provider TV3_PROVIDER = new Tv3Provider();
    private final Tv4Provider TV4_PROVIDER = new Tv4Provider();
    private final BbcProvider BBC1_PROVIDER = new BbcProvider("BBC1");
    private final BbcProvider BBC2_PROVIDER = new BbcProvider("BBC2");
    private final BbcProvider AERTEL_PROVIDER = new BbcProvider("Aertel");
    private final TextTvProvider DEFAULT_PROVIDER = SVT_PROVIDER;
    
    private TextTvProvider currentProvider = DEFAULT_PROVIDER;
    private boolean currentProviderInitialized = true;
    private int currentBgColor = 0;
    private int currentScale = 107;
    
    private HashMap<String,String> pageCache;    
    
    private Set<TextTvProvider> providerSet = new HashSet<TextTvProvider>();

    private WebView mWebView = null;
    private AdView adView = null;
    private EditText mPageNoEdit = null;
    private Stack<String> urlHistory;
    private String prevPageNo;
    private String nextPageNo;
    private String homeChName;
    boolean debugMode;
    private boolean launchExtBrowser;
    private boolean hideActionBar = false;
    private boolean hideActionBarHorizontal = false;
    private boolean menuOnLongClickReload = false;
    private boolean exitOnBackKey = false;
    private boolean lazyPreloading = false;
    private boolean preloadingEnabled = true;
    private int shareMode = 0;
    private boolean adDisabled;

    private int width = 1;
    Drawable prevButtonBg = null;
    Drawable homeButtonBg = null;
    Drawable reloadButtonBg = null;
    Drawable nextButtonBg = null;
    private String buttonStyle = "holoLight";
    
    private String configVersion;
    private Properties properties;

	@Override
	protected void onStart() {
		super.onStart();
		restorePreferences();

		// This runs after restorePreferences, because homeChName is only read there.
		if(!currentProviderInitialized) {
			Iterator<TextTvProvider> it = providerSet.iterator();
			while(it.hasNext()) {
				TextTvProvider provider = it.next();
				if(provider.name.equals(homeChName)) {
					currentProvider = provider;
					break;
				}
			}
		}
		// Wide viewport is turned off only for SVT on a white background. Nothing here turns it
		// back on.
		if(currentProvider==SVT_PROVIDER && SVT_PROVIDER.bgColor==Color.WHITE) {
			mWebView.getSettings().setUseWideViewPort(false);
		}
		
		// This syncs the ad view with the current preference: it is stopped if ads were disabled,
		// or started if they were enabled and none exists yet.
		if(adDisabled && adView!=null) {
			stopAdView();
		}
		else if(!adDisabled && adView==null) {
			startAdView();			
		}
		
		if(hideActionBar) {
			// The action bar exists only from API 11 on. The landscape branch below calls it
			// without this check.
			if(Build.VERSION.SDK_INT>=11) {
				getActionBar().hide();
			}
		} else if (hideActionBarHorizontal) {
			Display display = getWindowManager().getDefaultDisplay(); 
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// The action bar is hidden only when the display is wider than it is tall.
			if(metrics.widthPixels > metrics.heightPixels) {
				getActionBar().hide();
			}
		}

		// The initial scale is the view width divided by the provider's factor, e.g. 1080 / 10.0
		// gives 108. It is applied only when it changes, to avoid resetting the zoom on every
		// start.
		int scale = (int)(width/currentProvider.scaleFactor);
		if(currentScale!=scale) {
			mWebView.setInitialScale(scale);
			currentScale = scale;
		}
		
		mWebView.setBackgroundColor(currentProvider.bgColor);
		currentBgColor = currentProvider.bgColor;
		
		String pageNo = mPageNoEdit.getText().toString();
		// A three-digit entry in the page field takes priority over the history. Otherwise the
		// history top is shown, or the home page when the history is empty.
		if(pageNo.length()==3) {
			showPage(pageNo, currentProvider);
		} else if (urlHistory.isEmpty()) {
			showPage(currentProvider.homePageNo, currentProvider);
		} else {
			// The popped URL is shown again rather than peeked, since showPage re-pushes it. An
			// entry with no matching provider is opened as an external page.
			String str = urlHistory.pop();
			TextTvProvider provider = getProviderFromUrl(str);
			if(provider!=null) {
				showPage(provider.getPageNo(str), provider);
			}
			else {
				showExternalPage(str);
			}
		}

		// Styles that change colour on touch keep their listeners; all others drop them
		boolean greyBackgrounds= false;
		boolean clearTouchListeners= true;

		// Both colour-changing styles keep their touch listeners on a grey base. The
		// "androidDefault" style restores the saved drawables instead, and any other value, or
		// missing drawables, gets the plain grey background.
		if(buttonStyle.equals("holoLight")) {
			((ImageButton)findViewById(R.id.prev_button)).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			((ImageButton)findViewById(R.id.home_button)).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			((ImageButton)findViewById(R.id.reload_button)).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			((ImageButton)findViewById(R.id.next_button)).setOnTouchListener(new ButtonOnTouchListener(0xff33b5e5, 0x00000000));
			greyBackgrounds=true;
			clearTouchListeners=false;
		} else if(buttonStyle.equals("changeColor")) {
			((ImageButton)findViewById(R.id.prev_button)).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			((ImageButton)findViewById(R.id.home_button)).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			((ImageButton)findViewById(R.id.reload_button)).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			((ImageButton)findViewById(R.id.next_button)).setOnTouchListener(new ButtonOnTouchListener(Color.DKGRAY, Color.LTGRAY));
			greyBackgrounds=true;
			clearTouchListeners=false;
		} else if(buttonStyle.equals("androidDefault") && prevButtonBg!=null && homeButtonBg!=null && reloadButtonBg!=null && nextButtonBg!=null) {
			 ImageButton button;
			 button = ((ImageButton)findViewById(R.id.prev_button));
			 // Padding is reset to zero because setting a background drawable can apply that
			 // drawable's own padding.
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
			((ImageButton)findViewById(R.id.prev_button)).setBackgroundColor(Color.LTGRAY);
			((ImageButton)findViewById(R.id.home_button)).setBackgroundColor(Color.LTGRAY);
			((ImageButton)findViewById(R.id.reload_button)).setBackgroundColor(Color.LTGRAY);
			((ImageButton)findViewById(R.id.next_button)).setBackgroundColor(Color.LTGRAY);
		}

		if(clearTouchListeners) {
 			((ImageButton)findViewById(R.id.prev_button)).setOnTouchListener(null);
 			((ImageButton)findViewById(R.id.home_button)).setOnTouchListener(null);
 			((ImageButton)findViewById(R.id.reload_button)).setOnTouchListener(null);
 			((ImageButton)findViewById(R.id.next_button)).setOnTouchListener(null);
		}
	}

	@Override
	public void onPause() {
	  // The ad is paused before super.onPause and resumed after super.onResume, mirroring the
	  // lifecycle order.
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
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object[] nonConfData = new Object[6];
		nonConfData[0] = currentProvider.name;
		nonConfData[1] = urlHistory;
		nonConfData[2] = prevPageNo;
		nonConfData[3] = nextPageNo;
		nonConfData[4] = pageCache;
		try {
			// Round-tripping through parseInt stores only numeric input and drops leading zeros,
			// e.g. "0100" becomes "100". Empty or non-numeric text is stored as null.
			nonConfData[5] = Integer.toString(Integer.parseInt(mPageNoEdit.getText().toString()));
		} catch (NumberFormatException e) {
				nonConfData[5] = null;
		}
		return(nonConfData);
	}
	
	@SuppressWarnings("unchecked")
	private void restoreNonConfigurationData(Object[] nonConfData) {
		// Data of any other shape is discarded and state starts fresh. In that case the home
		// channel is picked in onStart.
		if(nonConfData.length!=6) {
			initializeNonConfigurationData();
			return;
		}
		// The saved provider is matched by name, because the provider objects are recreated with
		// the new activity. An unknown name falls back to the default provider.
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
		if(nonConfData[5]!=null) {
			try {
				int pageNo = Integer.parseInt((String)nonConfData[5]);
				mPageNoEdit.setText(Integer.toString(pageNo));
			} catch (NumberFormatException e) {
				// NOP
			}
		}
	}

	private void initializeNonConfigurationData() {
		currentProvider = DEFAULT_PROVIDER;
		// A false value makes onStart replace the default provider with the one whose name equals
		// the homeChName preference. If no name matches, the default provider stays.
		currentProviderInitialized = false;
		urlHistory = new Stack<String>();
		prevPageNo = "100";
		nextPageNo = "100";
		pageCache = new HashMap<String,String>();
	}
	
	private void initProperties() {
		properties.setProperty("configVersion", CONFIG_VERSION);
		SVT_PROVIDER.initProperties(properties);
	}
	
	private void updateFromProperties() {
		configVersion = properties.getProperty("configVersion", CONFIG_VERSION);
		SVT_PROVIDER.update(properties);
	}

	/**
	 * Versions compare as integers, e.g. "10" > "9" is true. Any parse failure, including null,
	 * counts as not newer.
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
	 * The versioned file is tried first, with the unversioned one as fallback. A null result means
	 * neither could be loaded.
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
	 * Any failure, whether network, HTTP or parse, returns null instead of throwing. Stream and
	 * connection are released once the input stream has been opened.
	 */
	private Properties downloadProperties(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				Properties properties = new Properties();
				properties.load(in);
				return properties;
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			// NOP
		}
		return null;
	}

	private void storePropertiesInPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
		SharedPreferences.Editor editor = preferences.edit();
		Enumeration<?> enm = properties.propertyNames();
		while(enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			String value = properties.getProperty(key);
			// Keys are prefixed "prop_" so that restorePropertiesFromPreferences can separate them
			// from ordinary settings.
			editor.putString("prop_"+key, value);
		}
		editor.commit();
	}
	
	private void restorePropertiesFromPreferences(SharedPreferences preferences) {
		Map<String,?> all = preferences.getAll();
		Iterator<?> it = all.entrySet().iterator();
		while(it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String,?> entry = (Map.Entry<String, ?>) it.next();
			try {
				if(entry.getKey().startsWith("prop_")) {
					// Strips the 5-character "prop_" prefix. Each entry is wrapped in its own try,
					// so one bad entry does not stop the rest.
					String key = entry.getKey().substring(5);
					String value = entry.getValue().toString();
					properties.setProperty(key, value);
				}
			} catch (Exception e) {
				// NOP
			}
		}
	}
	
	private void restorePreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String configVersion = preferences.getString("prop_configVersion", "-1");
		// Stored server properties win only when their configVersion is strictly newer than the
		// one already in memory. A missing value ("-1") or a non-numeric one never overrides.
		if(isNewerConfigVersion(configVersion, this.configVersion)) {
			restorePropertiesFromPreferences(preferences);
			updateFromProperties();
		}

		homeChName = preferences.getString("homeChName", DEFAULT_PROVIDER.name);
		launchExtBrowser = preferences.getBoolean("launchExtBrowser", false);
		hideActionBar = preferences.getBoolean("hideActionBar", false);
		hideActionBarHorizontal = preferences.getBoolean("hideActionBarHorizontal", false);
		menuOnLongClickReload = preferences.getBoolean("menuOnLongClickReload", false);
		SVT_PROVIDER.homePageNo = preferences.getString("svtHomePageNo", "100");
		String svtSkin = preferences.getString("svtSkin", "TV");
		SVT_PROVIDER.setSkin(svtSkin);
		TV3_PROVIDER.homePageNo = preferences.getString("tv3HomePageNo", "100");
		TV4_PROVIDER.homePageNo = preferences.getString("tv4HomePageNo", "100");
		BBC1_PROVIDER.homePageNo = preferences.getString("bbc1HomePageNo", "100");
		BBC2_PROVIDER.homePageNo = preferences.getString("bbc2HomePageNo", "100");
		AERTEL_PROVIDER.homePageNo = preferences.getString("aertelHomePageNo", "100");
		adDisabled = preferences.getBoolean("adDisabled", false);
		buttonStyle = preferences.getString("buttonStyle", "holoLight");
		debugMode = preferences.getBoolean("debugInfoEnabled", false);
		preloadingEnabled = preferences.getBoolean("preloadingEnabled", true);
		lazyPreloading = preferences.getBoolean("lazyPreloading", true);
		String backAction = preferences.getString("backAction", "History");
		// Any value other than "Exit", including unknown ones, keeps history navigation for Back.
		if(backAction.equals("Exit")) {
			exitOnBackKey=true;
		} else {
			exitOnBackKey=false;
		}
		// Share modes: 0 shares the page view, 1 shares a screenshot, 2 shares the app link.
		// Unknown values fall back to 0.
		String shareModePref = preferences.getString("shareMode", "sharePage");
		if(shareModePref.equals("shareScreenshot")) {
			shareMode = 1;
		} else if(shareModePref.equals("shareApp")) {
			shareMode = 2;
		} else {
			shareMode = 0;
		}

		// The value 4 is kept only if getInt throws, e.g. when "version" was stored under another
		// type. A missing key yields 1, so a fresh install runs every migration step below.
		int prefsVersion = 4;
		try {
			prefsVersion = preferences.getInt("version", 1);
		}
		catch(Exception e) {
			// NOP
		}
		// Migrate preferences stored by older versions
		if(prefsVersion<20) {
			SharedPreferences.Editor editor = preferences.edit();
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
			editor.putBoolean("adDisabled", false);
			editor.putInt("version", 20);
			editor.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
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
	        case android.R.id.home:
	        	getActionBar().hide();
	            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	private void changeSkin() {
		SvtSkin previousSkin = SVT_PROVIDER.getSkin();
		SvtSkin skin = previousSkin;
		// The loop cycles PixelArt to Web to TV and back, stopping at the first skin that differs
		// from the current one. The cap of 4 bounds the loop in case setSkin never changes the
		// result.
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
            if(Build.VERSION.SDK_INT>=11) {
	        	getActionBar().show();
            }
         	return true;
          case R.id.context_menu_share:
              sharePage(shareMode);
              return true;
          case R.id.context_menu_share_page:
              sharePage(0);
   	       	  return true;
   	      case R.id.context_menu_share_screenshot:
   	          sharePage(1);
   	       	  return true;
          case R.id.context_menu_share_app:
              sharePage(2);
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
        	// Back pops twice: the top entry is the page currently shown, and showPage is expected
        	// to push the target again, so the second pop is the page to return to. The size() > 1
        	// check guarantees both pops succeed.
        	String str = urlHistory.pop();
        	str = urlHistory.pop();
		    TextTvProvider provider = getProviderFromUrl(str);
			if(provider!=null) {
				showPage(provider.getPageNo(str), provider);
			}
			else {
				showExternalPage(str);
			}
            return true;
        }
        // Otherwise fall back to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    public void onClickPrev(View view) {
        showPage(prevPageNo, currentProvider); 
    }

    public void onClickNext(View view) {
        showPage(nextPageNo, currentProvider);
    }
    
    public void onClickHome(View view) {
        showPage(currentProvider.homePageNo, currentProvider); 
    }
    
    public void onClickReload(View view) {
        showPage(mPageNoEdit.getText().toString(), currentProvider); 
    }
    
    private void sharePage(int shareMode) {
    	if(shareMode==2) {
        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_SUBJECT, "TextTV App");
        	intent.putExtra(Intent.EXTRA_TEXT, "Check out Android TextTV App on Google play http://play.google.com/store/apps/details?id=se.ralbevex.app");
        	startActivity(Intent.createChooser(intent, "Share App via"));    		
    	} else {
	    	// Mode 1 captures the whole window; mode 0 captures only the web view. The cache is
	    	// turned off right after copying, so the copied bitmap is all that remains.
	    	View view = mWebView;
	    	if(shareMode==1) {
	    		view = mWebView.getRootView();
	    	}
	    	view.setDrawingCacheEnabled(true);
	    	Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
	    	view.setDrawingCacheEnabled(false);
	   	
	    	try {
	    		// Each share overwrites the same private file. It is exposed through the
	    		// FileProvider authority with a read grant, so the receiving app can open it.
	    		FileOutputStream out = openFileOutput("texttv.png", Context.MODE_PRIVATE);
	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    		out.flush();
	    		out.close();
	    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            File file = getFileStreamPath("texttv.png"); 
				Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), "se.ralbevex.app.fileprovider", file);
		    	String type = this.getContentResolver().getType(uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType(type);
	    		intent.putExtra(Intent.EXTRA_STREAM, uri);
	    		intent.putExtra(Intent.EXTRA_SUBJECT, "TextTV");
	    		intent.putExtra(Intent.EXTRA_TEXT, "Shared with Android TextTV App http://play.google.com/store/apps/details?id=se.ralbevex.app");
	    		if(shareMode==1) {
	    			startActivity(Intent.createChooser(intent, "Share Screenshot via"));
	    		} else if(shareMode==0) {
	    			startActivity(Intent.createChooser(intent, "Share Page via"));
	    		} else {
	    			startActivity(Intent.createChooser(intent, "Share via"));
	    		}
	    	} catch (IOException e) {
	        
	    	}
    	}
    }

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
			// Returning false lets the click handler still receive the event after the colour
			// change.
			return false;
		}
    }

}
