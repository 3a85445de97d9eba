package se.ralbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class TextTvActivity extends Activity {

	private abstract class TextTvProvider {
		public String name;
		public String urlPath;
		public double scaleFactor;
		public int bgColor = Color.BLACK;
		public String homePageNo;
		
		public TextTvProvider(String name, double scaleFactor, String urlPath) {
			this.name = name;
			this.scaleFactor = scaleFactor;
			this.urlPath = urlPath;
		}
		
		public abstract boolean isValidUrl(String url);

		public abstract String getUrl(String pageNo);
		
		public abstract String getPageNo(String url);
		
		protected final static String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";
		
		public abstract String extractContent(String pageText, String fullUrl);
		
		public abstract Vector<String> extractLinkedPages(String pageText);
	};
	
	private class BbcProvider extends TextTvProvider {
		
		/**
		 * Any prefix other than "BBC2" or "Aertel" keeps the BBC1 field defaults.
		 */
		public BbcProvider(String prefix) {
			super(prefix, 4.2, "http://www.ceefax.tv");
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
		
		@Override
		public boolean isValidUrl(String url) {
			// The URL must both start with the site root and contain the channel name, which is
			// how the BBC variants, sharing one host, are told apart.
			return url.startsWith(urlPath) && url.contains(channel);
		}

		@Override
		public String getUrl(String pageNo) {
			return urlPath + PAGE_PREFIX + pageNo + pagePostfix;
		}
		
		@Override
		public String getPageNo(String url) {
			// If PAGE_PREFIX is absent, indexOf gives -1 and start falls back near the beginning
			// of the URL. This assumes the page number has exactly three characters.
			final int start = url.indexOf(PAGE_PREFIX) + PAGE_PREFIX.length();
			return url.substring(start,start+3);
		}
		
		@Override
		public String extractContent(String pageText, String fullUrl) {

			int nextStart = 0;
			int nextEnd = 0;
			
			String newPageText = HTLM_HEADER;
					
			try {
				while(true) {
					nextStart = pageText.indexOf(PAGE_START, nextEnd);
					if(nextStart < 0) break;
					// If PAGE_END is missing, indexOf gives -1, and nextEnd falls before
					// nextStart. substring then throws, and the catch below returns DEFAULT_PAGE.
					nextEnd = pageText.indexOf(PAGE_END, nextStart) + PAGE_END.length();
					newPageText = newPageText + "<p>" + pageText.substring(nextStart,nextEnd) + "</p>";
				}
				
				// nextEnd stays 0 only when no PAGE_START block was found at all.
				if(nextEnd == 0) return DEFAULT_PAGE;
				
				// replaceAll treats these constants as regular expressions, which is why the
				// parentheses, quotes and semicolon in them are escaped.
				newPageText = newPageText.replaceAll(linkStart, "");
				newPageText = newPageText.replaceAll(LINK_END, "");
				
				return newPageText + HTLM_FOOTER;	
			}
			catch(Exception e) {
				return DEFAULT_PAGE;
			}
		}
		
		@Override
		public Vector<String> extractLinkedPages(String pageText) {
			// This makes a network request for the i-mode page, so it must run off the UI thread.
			Vector<String> prevAndNextPageNos = extractPrevAndNext(pageText);
			try {
				Set<String> pageNos = new HashSet<String>();
				int startIndex = 0;
				while(true) {
					startIndex = pageText.indexOf(LINK_PREFIX, startIndex);
					if(startIndex == -1) break;
					startIndex += LINK_PREFIX.length();
					// Page numbers are assumed to be three characters. The set removes duplicates,
					// and a link too near the end of the text throws and ends the scan, keeping
					// what has already been collected.
					pageNos.add(pageText.substring(startIndex,startIndex+3));
				}
				// Takes the previous and next pages out of the set so they are not listed twice
				// after the first two entries.
				pageNos.remove(prevAndNextPageNos.get(0));
				pageNos.remove(prevAndNextPageNos.get(1));
				prevAndNextPageNos.addAll(pageNos);
				return prevAndNextPageNos;
			}
			catch(Exception e) {}
			// On failure only the previous and next entries are returned. extractPrevAndNext
			// always supplies both.
			return prevAndNextPageNos;
		}
		
		private String getImodePageNo(String pageText) {
			int startIndex = pageText.indexOf(LINK_PREFIX);
			if(startIndex >= 0) {
				startIndex += LINK_PREFIX.length();
				return pageText.substring(startIndex,startIndex + 3);
			}
			else {
				// "100" is the fallback page number whenever a link cannot be read.
				return "100";
			}
		}
		
		private String getImodeUrl(String pageNo) {
			return imodePrefix + pageNo;
		}
		
		// Reads the previous and next page numbers from the i-mode version of the page, "100" when not found
		private Vector<String> extractPrevAndNext(String pageText) {
			String imodePageNo = getImodePageNo(pageText);
			Vector<String> prevAndNext = new Vector<String>(2);
			int startIndex =0;
			String imodePageUrl = getImodeUrl(imodePageNo);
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
				// The search for the next link starts from where the previous link was found, so
				// the "next" marker is expected after the "previous" one. When the previous marker
				// is missing, startIndex is -1, and indexOf treats that as 0.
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
	
	private TextTvProvider getProviderFromUrl(String pageUrl) {
		// Returns the first matching provider. HashSet order is unspecified, so two providers
		// accepting the same URL would give an arbitrary result. Returns null when none match.
		for(TextTvProvider p : providerSet) {
			if(p.isValidUrl(pageUrl)) return p;
		}
		return null;
	}

	private boolean lazyPreloading = false;
	private boolean preloadingEnabled = true;
	private boolean launchExtBrowser;
	private int width = 1;
	private int widthDpi = 1;
	private String buttonStyle = "holoLight";
	private final SvtProvider SVT_PROVIDER = new SvtProvider();
	
	private class ButtonOnTouchListener implements View.OnTouchListener {

		int pressed;
		int up;
		
		public ButtonOnTouchListener(int _pressed, int _up) {
			pressed = _pressed;
			up = _up;
		}
		
		/**
		 * Always returns false so the view's own click handling still runs after the colour
		 * change.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(buttonStyle.equals("holoLight") || buttonStyle.equals("changeColor")) {
					v.setBackgroundColor(pressed);
				}
				return false;
			case MotionEvent.ACTION_UP:
				if(buttonStyle.equals("holoLight") || buttonStyle.equals("changeColor")) {
					v.setBackgroundColor(up);
				}
				return false;
			default:
				return false;
			}
		}		
	};
	
	private void stopAdView() {
        RelativeLayout cl = (RelativeLayout)findViewById(R.id.controllayout);
        int bh = cl.getHeight();
		ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
		int pbHeight = pb.getHeight();
		LinearLayout wl = (LinearLayout)findViewById(R.id.webviewlayout);
		RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams)wl.getLayoutParams();
		// Resets the bottom margin to just the control bar height, removing the space reserved for
		// the ad. Call this only while adView is non-null.
		if(wlp.bottomMargin != bh) {
			wlp.setMargins(0, pbHeight, 0, bh);
			wl.setLayoutParams(wlp);
		}
		adView.destroy();
		adView = null;
	}

	private void startAdView() {
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.mainlayout);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ABOVE, R.id.controllayout);
		rl.addView(adView,rlp);
		
		if(Build.VERSION.SDK_INT >= 11) {
			adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
					int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
					int adViewHeight = bottom - top;
					int oldAdViewHeight = oldBottom - oldTop;
					// Ignores zero-height and unchanged layouts, so the margins update only when
					// the ad's height really changes.
					if(adViewHeight == 0 || adViewHeight == oldAdViewHeight) return;
					final int adViewHeight_ = adViewHeight;
					((WebView)findViewById(R.id.webview)).post(new Runnable() {
						@Override
						public void run() {
							RelativeLayout cl = (RelativeLayout)findViewById(R.id.controllayout);
					        int bh = cl.getHeight();
	            			ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
	            			int pbHeight = pb.getHeight();
	            			LinearLayout wl = (LinearLayout)findViewById(R.id.webviewlayout);
	        				RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams)wl.getLayoutParams();
	        				wlp.setMargins(0, pbHeight, 0, bh + adViewHeight_);
	        				wl.setLayoutParams(wlp);
						}
					});
				}
			});
		}
		else {
			((WebView)findViewById(R.id.webview)).post(new Runnable() {
				@Override
				public void run() {
	                RelativeLayout cl = (RelativeLayout)findViewById(R.id.controllayout);
	                int bh = cl.getHeight();
	    			ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
	    			int pbHeight = pb.getHeight();
	    			// Before API 11 the ad height cannot be observed, so it is estimated: equal to
	    			// the control bar height at 320 dpi, otherwise half of it.
	    			int sh = bh + (widthDpi == 320 ? bh : bh/2);
	    			LinearLayout wl = (LinearLayout)findViewById(R.id.webviewlayout);
					RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams)wl.getLayoutParams();
					wlp.setMargins(0, pbHeight, 0, sh);
					wl.setLayoutParams(wlp);
				}
			});
		}
		
		Bundle extras = new Bundle();
		extras.putString("max_ad_content_rating", "G");
		
		AdRequest adRequest = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, extras)
			.tagForChildDirectedTreatment(true)
			.build();
		adView.loadAd(adRequest);
	}
	
	private AdView adView = null;
	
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

			// Listeners only observe the touch event. Their return values are ignored, and the web
			// view always handles the event too.
			if(additionalOnTouchListener != null) {
				additionalOnTouchListener.onTouch(this, event);
			}
			if(gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}

			return super.onTouchEvent(event);
		}
	};
    
    private WebView mWebView = null;
    private EditText mPageNoEdit;
    
    /**
     * Shows the cached copy at once if there is one, then fetches the live page on a background
     * thread and reloads the view only when the extracted content differs from the cache.
     */
    private void showPage(final String pageNo, final TextTvProvider provider) {
    	   	
    	if(currentBgColor != provider.bgColor) {
        	mWebView.setBackgroundColor(provider.bgColor);
        	currentBgColor = provider.bgColor;
    	}
    	// Initial scale is the screen width divided by the provider's factor; for example a width
    	// of 480 with the BBC factor 4.2 gives 114.
    	int providerScale = (int)((double)width / provider.scaleFactor);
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
    	
        // These run on the UI thread before the fetch starts, so the page number and history
        // change even if the download later fails.
        currentProvider = provider;
    	mPageNoEdit.setText(pageNo);
    	urlHistory.push(provider.getUrl(pageNo));
    	new Thread(new Runnable() {
    		public void run() {
    			final String fullPageText = getPage(pageNo,provider);
    			if(fullPageText != null) {
    				final String extractedContent = provider.extractContent(fullPageText, pageNo);
    		    	// cachedPage may be null, and equals(null) is false, so a page with no cached
    		    	// copy is always shown and cached.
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
    				// Index 0 and 1 hold the previous and next page numbers; the rest are links
    				// found on the page.
    				Vector<String> linkedPages = provider.extractLinkedPages(fullPageText);
    				if(linkedPages.size() >= 2) {
    					prevPageNo = linkedPages.get(0);
    					nextPageNo = linkedPages.get(1);
    				}
    				addLinksToCache(linkedPages,provider);
    			}
    	    	// The flag is set before the download, so properties are fetched at most once even
    	    	// if the download returns null.
    	    	if(!propertiesDownloaded) {
    	    		propertiesDownloaded = true;
    	    		final Properties props = downloadProperties();
    	    		if(props != null) {
        	    		final String dlConfigVersion = props.getProperty("configVersion");
    	    			mWebView.post(new Runnable() {
    	    				public void run() {
    	    		    		// Applied on the UI thread, and only when the downloaded
    	    		    		// configVersion is newer than the one in use.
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
    
    private Stack<String> urlHistory;
    private String prevPageNo;
    private String nextPageNo;
    
    /**
     * Either loads the URL inside the web view and records it in history, or hands it to an
     * external app without recording it.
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
    
    public String getPage(String pageNoOrUrl, TextTvProvider provider) {
    	
    	// Blocks the calling thread, polling every 100 ms until the web view is no longer busy, so
    	// this must not run on the UI thread.
    	while(isWebViewBusy()) {
    		try {
    			Thread.sleep(100);
    		} catch (InterruptedException e) {}
    	}

   		// Two attempts per call. For SVT_PROVIDER the second attempt uses getAltUrl; every other
   		// provider, and a plain URL, simply retries the same address.
   		for(int attempt = 0; attempt < 2; ++attempt) {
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
    		    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		    	InputStream in = urlConnection.getInputStream();
		    	try {
		    		Reader reader = new InputStreamReader(in);
		    		// Content length is -1 when the server does not send it, and the buffer
		    		// constructor rejects negative sizes, so 4096 is used in that case.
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
		    		// A failure while reading returns null at once without trying again; only
		    		// failures while opening the connection fall through to the second attempt.
		    		return null;
		    	} finally {
		    		in.close();
		    		urlConnection.disconnect();
		    	}
    		}
    		catch(Exception e) {
        		if(debugMode) {
	    			sendDebugInfo(e, "Exception");
        		}
    		}
    	}
    	
    	return null;
    	
    }
    
    // Simple CharArrayBuffer
    private final class CharArrayBuffer {

        private char[] buffer;
        private int length;

        public CharArrayBuffer(int length) {
            if (length < 0) {
                throw new IllegalArgumentException("Buffer capacity may not be negative");
            }
            buffer = new char[length];
        }

        private void expand(int newlen) {
            // Capacity at least doubles, so appending a page in 1024-char chunks copies the array
            // only a logarithmic number of times; for example 4096 grows to 8192 when 4097 chars
            // are needed.
            char newbuffer[] = new char[Math.max(buffer.length << 1, newlen)];
            System.arraycopy(buffer, 0, newbuffer, 0, length);
            buffer = newbuffer;
        }

        public void append(char[] b, int off, int len) {
            if (b == null) {
                return;
            }
            // The (off + len) < 0 test catches int overflow of the sum, which would otherwise pass
            // the upper-bound check.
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
            return new String(buffer, 0, length);
        }
        
    }
    
    boolean debugMode = false;
    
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
    
    private void addLinksToCache(Vector<String> vec, final TextTvProvider provider) {
    	if(!preloadingEnabled) return;
    	final Vector<String> linkVec = vec;
    	new Thread(new Runnable() {
    		public void run() {
    			// Stops after 16 fetch attempts per batch. Failed fetches count toward this, and
    			// pages skipped because they are already cached do not.
    			int loadCount = 0;
    			for(String link : linkVec) {
    				final String pageNo = link;
    				boolean notCached = false;
    				// With lazy preloading, pages already cached are skipped; otherwise every
    				// linked page is fetched again.
    				if(lazyPreloading) {
    					notCached = !isPageInCache(pageNo,provider);
    				}
    				else {
    					notCached = true;
    				}
    				if(notCached) {
    					String pageText = getPage(pageNo,provider);
    					if(pageText != null) {
			    			String extractedContent = provider.extractContent(pageText, link);
	    					addPageToCache(extractedContent,pageNo,provider);
    					}
    					++loadCount;
    				}
    				if(loadCount > 15) break;
    			}
    		}
    	}).start();
    }
    
    private TextTvProvider currentProvider = DEFAULT_PROVIDER;
    private int currentBgColor = 0;
    private int currentScale = 107;
    private Set<TextTvProvider> providerSet = new HashSet<TextTvProvider>();
    private boolean propertiesDownloaded;
    private Properties properties;
    private String configVersion;

}
