package se.ralbevex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class TextTvActivity extends Activity {

	private enum SvtSource {
		SVT,
		NU;
	}
	
	private enum SvtSkin {
		WEB,
		TV,
		PIXEL_ART;
	}
	
	/**
	 * Each provider supplies the page URLs, pulls page content and linked page numbers out of
	 * fetched HTML, and holds the display settings for its pages.
	 */
	private abstract class TextTvProvider {
		/**
		 * Returned in place of page content when a page cannot be shown.
		 */
		protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";
		public String name;
		public double scaleFactor;
		public String homePageNo;
		public int bgColor = Color.BLACK;
		public String urlPath;
        
		public TextTvProvider(String name, double scaleFactor, String urlPath) {
			super();
			this.name = name;
			this.scaleFactor = scaleFactor;
			this.urlPath = urlPath;
		}

		public abstract boolean isValidUrl(String urlStr);
		public abstract String getUrl(String pageNo);
		public abstract String extractContent(final String htmlSrc, final String pageNo);
		public abstract String getPageNo(String htmlSrc);
		public abstract Vector<String> extractLinkedPages(String htmlSrc);
	}
	
	/**
	 * Serves pages from SVT or the alternate API, drawn in one of three skins that the force and
	 * disable properties can override.
	 */
	private class SvtProvider extends TextTvProvider {
    	/**
    	 * The viewport meta tag fixes the page width at 400, matching the 8.0 scale used with this
    	 * header from KITKAT on.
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
    	/**
    	 * Same as DEFAULT_TV_HEADER but without the viewport meta tag; used for API levels from
    	 * HONEYCOMB_MR1 up to before KITKAT.
    	 */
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
    	 * Ends with the closing head tag and opening body tag, so it must follow an opening html
    	 * and head.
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
		 * The upper-case names hold the defaults used when a property is absent; the lower-case
		 * ones hold the values last read in update.
		 */
		private String FORCE = "None";
		private String force = "None";
		private String DISABLE = "None";
		private String disable = "None";
		private String htmlHeader;
		
    	/**
    	 * Sets skin, name, urlPath, htmlHeader and scaleFactor together, so they always describe
    	 * the same skin. Any name that is not "PixelArt" or "Web" selects the TV skin.
    	 */
    	public void setSkin(String skinNameIn) {
    		String skinName = skinNameIn;

    		// A forced skin wins over every disable rule, since these checks come first. Each
    		// disable branch below tests the caller's skinNameIn, not the value already chosen,
    		// and picks the first remaining skin among PixelArt, TV and Web. For example, with
    		// disable "TV,PixelArt" a request for TV becomes Web.
    		if (force.equals("Web")) {
    			skinName = "Web";
        	} else if (force.equals("TV")) {
        		skinName = "TV";
        	} else if (force.equals("PixelArt")) {
        		skinName = "PixelArt";
        	// Disable just TV
        	} else if (disable.contains("TV") && skinNameIn.equals("TV")) {
        		if (disable.contains("PixelArt")) {
        			skinName = "Web";
        		} else {
        			skinName = "PixelArt";
        		}
        	// Disable just Web
        	} else if (disable.contains("Web") && skinNameIn.equals("Web")) {
        		if (disable.contains("PixelArt")) {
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
    		// This 4.5 stays in effect only on API levels below HONEYCOMB_MR1; newer levels
    		// overwrite it with 4.2, or with 8.0 from KITKAT on, where the 400px viewport meta tag
    		// is also added.
    		scaleFactor = 4.5;
        	if (skinName.equals("PixelArt")) {
    			skin = SvtSkin.PIXEL_ART;
    			name = "spa";
    			// paHtmlHeader carries no html or head opening tags of its own, so they are
    			// prepended here; on the oldest API levels it is skipped for a local stylesheet
    			// link.
    			htmlHeader = "<html><head>" + paHtmlHeader;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    				htmlHeader = "<html><head><meta name=\"viewport\" content=\"width=400\" />" + paHtmlHeader;
    				scaleFactor = 8.0;
    			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    				htmlHeader = "<html><head>" + paHtmlHeader;
    				scaleFactor = 4.2;
    			} else {
    				htmlHeader = "<html><link href=\"../locals/localstyle.css\" rel=\"stylesheet\" type=\"text/css\" /><body>";
    			}
    			// Pixel Art always uses the SVT path regardless of source, unlike the Web and TV
    			// skins below.
    			urlPath = DEFAULT_SVT_PATH;
    			bgColor = Color.BLACK;
    		} else if (skinName.equals("Web")) {
    			skin = SvtSkin.WEB;
    			name = "sw";
    			// The Web and TV skins follow the source chosen in update, so calling setSkin
    			// before update uses the SVT default.
    			if (source == SvtSource.SVT) {
    				urlPath = DEFAULT_SVT_PATH;
    			} else {
    				urlPath = NU_API_BASE_PATH;
    			}
    			// Below HONEYCOMB_MR1 the header set here is kept and the scale stays at 4.5.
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
    			// TV_STYLE has no leading html or head tags, so every branch must prepend them;
    			// only KITKAT and later get the viewport tag.
    			htmlHeader = "<html><head><meta name=\"viewport\" content=\"width=400\" />" + TV_STYLE;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    				htmlHeader = "<html><head><meta name=\"viewport\" content=\"width=400\" />" + TV_STYLE;
    				scaleFactor = 8.0;
    			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    				htmlHeader = "<html><head>" + TV_STYLE;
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
    	
    	/**
    	 * Reads the header, force and disable settings, then reapplies the skin only when one of
    	 * them calls for a change.
    	 */
    	public void update(Properties props) {
    		// These three reads replace the header, force and disable values on every call, so a
    		// key missing from props falls back to the built-in default rather than keeping the
    		// earlier value.
    		paHtmlHeader = props.getProperty("svtHeader", PA_HEADER_ANDROID_v2);
    		force = props.getProperty("force", FORCE);
    		disable = props.getProperty("disable", DISABLE);
    		int force = 0;
    		String skinName = "";

    		// The local int force only records whether setSkin must run again; the string field is
    		// read through this.force, because the local name shadows it from here on. A disabled
    		// source or any disabled skin is enough to trigger a reapply, even when no skin is
    		// forced.
    		if (disable.contains("Svt")) {
    			// Disabling "Svt" selects the alternate source, and "Alt" selects SVT; the two are
    			// checked in this order, so a value containing both ends with the alternate
    			// source.
    			source = SvtSource.NU;
    			force = 1;
    		} else if (disable.contains("Alt")) {
    			source = SvtSource.SVT;
    			force = 1;
    		} else		
    		// Any skin disabled
    		if (disable.contains("TV") || disable.contains("Web") || disable.contains("PixelArt")) {
        		force = 1;
        	}
    		if (this.force.equals("Web")) {
    			force = 1;
    			skinName = "Web";
        	} else if (this.force.equals("TV")) {
    			force = 1;
    			skinName = "TV";
        	} else if (this.force.equals("PixelArt")) {
    			force = 1;
    			skinName = "PixelArt";
        	}
    		if (force == 1) {
    			// When only a disable rule applies, the current skin is fed back through setSkin,
    			// so the disable branches there can move it off a skin that is no longer allowed.
    			if (skinName.equals("")) {
					skinName = skinEnumToString(skin);
    			}
        		setSkin(skinName);
    		}
    	}
	}
	
}
