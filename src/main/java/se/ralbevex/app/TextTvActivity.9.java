package se.ralbevex.app;

import android.app.Activity;
import android.graphics.Color;
import java.util.Properties;
import java.util.Vector;

public class TextTvActivity extends Activity {

  private class SvtProvider extends TextTvProvider {

    private String FORCE = "None";
    private String DISABLE = "None";

    private String skinEnumToString(SvtSkin skin) {
      // Anything other than PIXEL_ART or WEB, null included, maps to "TV", so TV is the fallback
      // skin name.
      return skin == SvtSkin.PIXEL_ART ? "PixelArt" : skin == SvtSkin.WEB ? "Web" : "TV";
    }


    public void initProperties(Properties properties) {
      // The header closes the head and opens the body, so it must be spliced in after an opened
      // head and before page content. Headings, captions and screen-reader-only text are hidden so
      // that only the page image and text show on black.
      String svtHeader =
        "<style type=\"text/css\">\n" +
          "body { background-color:#000; padding:0;margin:0;border:0;background:#000;color:#fff;font-family: Publik,Helvetica,Arial,sans-serif;}\n" +
          "h1 { color:#000;font-size:1px;display:none;}\n" +
          "figure { padding:0;margin:0;border:0;}\n" +
          "figcaption { color:#000;font-size:1px;display:none;}\n" +
          ".Content_screenreaderOnly__Gwyfj { color:#000;font-size:1px;display:none;}\n" +
          "</style></head><body>";
      properties.setProperty("svtHeader", svtHeader);
      // Both keys are always set, with "None" when nothing is forced or disabled, so readers never
      // see a missing property.
      properties.setProperty("force", FORCE);
      properties.setProperty("disable", DISABLE);
    }
  }


  private enum SvtSource {
    SVT, NU
  }

  private enum SvtSkin {
    WEB, TV, PIXEL_ART
  }


  private abstract class TextTvProvider {

    public TextTvProvider(String name, double scaleFactor, String urlPath) {
      this.name = name;
      this.scaleFactor = scaleFactor;
      this.urlPath = urlPath;
    }
    /**
     * Provider name.
     **/
    public String name;

    /**
     * Scale factor for this provider.
     **/
    public double scaleFactor;

    /**
     * Provider background color.
     **/
    public int bgColor = Color.BLACK;

    /**
     * Provider home page number.
     **/
    public String homePageNo;
    public String urlPath;

    public abstract boolean isValidUrl(String url);

    /**
     * Shown in white on the black background when a page cannot be loaded.
     */
    protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";

    /**
     * Extracts the page number or name from the url.
     **/
    public abstract String getPageNo(String url);

    public abstract String getUrl(String pageNo);

    public abstract Vector<String> extractLinkedPages(String url);

    public abstract String extractContent(String url, String pageNo);
  }
}
