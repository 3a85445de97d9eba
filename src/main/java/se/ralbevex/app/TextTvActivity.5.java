package se.ralbevex.app;

import android.app.Activity;
import java.util.Vector;
import java.util.regex.Pattern;

public class TextTvActivity extends Activity {
    /**
     * Base for one teletext source: builds page URLs, maps URLs back to page numbers and cuts the
     * displayable part out of a fetched HTML page.
     */
    private abstract class TextTvProvider {
        protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";
        /**
         * -16777216 is 0xFF000000 as an ARGB int, which is opaque black.
         */
        public int bgColor = -16777216;
        public String homePageNo;
        public String name;
        public double scaleFactor;
        public String urlPath;

        /**
         * Returns a complete HTML document for the page, or a fallback page when nothing can be
         * extracted.
         */
        public abstract String extractContent(String html, String pageNo);

        public abstract Vector<String> extractLinkedPages(String html);

        /**
         * Inverse of getUrl: recovers the page number from a URL this provider produced.
         */
        public abstract String getPageNo(String url);

        public abstract String getUrl(String pageNo);

        /**
         * Decides whether a URL belongs to this provider.
         */
        public abstract boolean isValidUrl(String url);

        public TextTvProvider(String name, double scaleFactor, String urlPath) {
            this.name = name;
            this.scaleFactor = scaleFactor;
            this.urlPath = urlPath;
        }
    }

    private enum SvtSkin {
        WEB,
        TV,
        PIXEL_ART
    }

    private enum SvtSource {
        SVT,
        NU
    }

    /**
     * Provider for SVT Text-TV. The page can be fetched from the SVT site or from the texttv.nu
     * API. The skin picks which part of the SVT HTML is kept.
     */
    private class SvtProvider extends TextTvProvider {
        private static final String NU_HTLM_HEADER = "<style type=\"text/css\">\n.TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage {\n  font-family:  Monaco, \"Lucida Console\", monospace;  background: 0x000;\n  color: #ddd;\n  text-align: center;\n  line-height: 1;\n  padding: 10px 10px 40px 0;\n}\n.TextTVPage,\n.TextTVSkeletonPage,\n.u-max-width-texttvpage,\n.ListPageNum {\n  font-size: 4.8vw;\n}\n\n.TextTVPage--skeleton .TextTVPage__inner {\n  position: relative;\n}\n\n.TextTVSkeletonPage {\n  white-space: pre;\n}\n\n.TextTVPage pre,\n.TextTVPage ul,\n.TextTVPage dl,\n.TextTVPage p,\n.TextTVPage input,\n.TextTVPage button,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage span,\n.TextTVPage body,\n.TextTVPage pre,\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-weight: normal;\n  font-family: inherit;\n  font-size: inherit;\n  display: inline;\n  margin: 0;\n  padding: 0;\n  line-height: 100%;\n}\n\n.TextTVPage ul {\n  list-style-type: none;\n}\n\n.TextTVPage a {\n  color: rgb(221, 221, 221);\n}\n.TextTVPage .root {\n  white-space: pre;\n  word-wrap: initial;\n}\n.TextTVPage .root .toprow {\n  color: #ddd;\n  line-height: 1;\n}\n.TextTVPage .inpage-pages {\n  list-style-type: none;\n  margin: 0;\n  padding: 0;\n}\n.TextTVPage h1,\n.TextTVPage h2 {\n  font-size: 100%;\n  display: inline;\n}\n.TextTVPage .B {\n  color: #336;\n}\n.TextTVPage .C {\n  color: #066;\n}\n.TextTVPage .W {\n  color: #333;\n}\n.TextTVPage .Y {\n  color: #660;\n}\n.TextTVPage .DH {\n  font-weight: normal;\n  font-family: inherit;\n  font-weight: 700;\n}\n.TextTVPage .bgW,\n.TextTVPage .bgW a span {\n  background-color: orange;\n}\n.TextTVPage .bgG,\n.TextTVPage .bgG a span {\n  background-color: rgba(0, 255, 0, 0.5);\n}\n.TextTVPage .bgR,\n.TextTVPage .bgR a span {\n  background-color: rgba(255, 0, 0, 0.25);\n}\n.TextTVPage .bgC,\n.TextTVPage .bgC a span {\n  background-color: rgb(0, 200, 238);\n}\n.TextTVPage .R,\n.TextTVPage .R a,\n.TextTVPage .R a:visited,\n.TextTVPage .R a:visited:hover {\n  color: #f00;\n}\n.TextTVPage .B,\n.TextTVPage .B a {\n  color: #12c;\n}\n.TextTVPage .W,\n.TextTVPage .W a {\n  color: #ddd;\n}\n.TextTVPage .Y,\n.TextTVPage .Y a {\n  color: #e2e200;\n}\n.TextTVPage .C,\n.TextTVPage .C a {\n  color: #00c8ee;\n}\n.TextTVPage .bgB,\n.TextTVPage .bgB a {\n  background-color: #00f;\n  color: #ddd;\n}\n.TextTVPage .G,\n.TextTVPage .G a {\n  color: #0f0;\n}\n.TextTVPage .bgY,\n.TextTVPage .bgY a {\n  background-color: #e2e200;\n  color: #12c;\n}\n\n.MomentTime {\n  display: inline-block;\n}\n\n.MomentTime::first-letter {\n  text-transform: uppercase;\n}\n\n.ListHeadline {\n  color:  #e2e200 !important;\n  font-size: 4.8vw !important;\n  font-weight: bold !important;\n}\n.ListHeadlineSidor {\n  color: #e8eaed !important;\n  font-size: 4.8vw !important;\n}\n\n.texttv-header-title-link {\n  color: #ffffff;\n  text-decoration: none;\n}\n\n.texttv-logo {\n  display: inline-block;\n  width: 28px;\n  vertical-align: middle;\n  position: relative;\n  margin-right: 10px;\n}\n\n@media only screen and (min-width: 540px) {\n  .TextTVPage,\n  .TextTVSkeletonPage,\n  .ListHeadline,\n  .ListHeadlineSidor,\n  .u-max-width-texttvpage,\n  .ListPageNum {\n    font-size: 22px !important;\n  }\n}</style></head><body><div class=\"TextTVPage\"><pre>";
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
        private String FORCE = "None";
        private String DISABLE = "None";
        private Pattern addSpaceMargin = null;
        private String disable = "None";
        private String force = "None";
        private String htmlHeader;
        /**
         * Matches a space, dot or hyphen followed by a three-digit page number from 100 to 899.
         * Group 2 is the page number, and group 1 keeps the separator so it can be written back.
         */
        final Pattern linkPattern = Pattern.compile("([\\s\\.\\-])([1-8]\\d{2})");
        private String paHtmlHeader = "<style type=\"text/css\">\nbody { background-color:#000; padding:0;margin:0;border:0;background:#000;color:#fff;font-family: Publik,Helvetica,Arial,sans-serif;}\nh1 { color:#000;font-size:1px;display:none;}\nfigure { padding:0;margin:0;border:0;}\nfigcaption { color:#000;font-size:1px;display:none;}\n.Content_screenreaderOnly__Gwyfj { color:#000;font-size:1px;display:none;}\n</style></head><body>";
        /**
         * Matches a string that is empty or holds only whitespace.
         */
        final Pattern onlySpace = Pattern.compile("^\\s*$");
        /**
         * Top row such as " 100 SVT Text ... 1234". Group 1 is the page number and group 3 is the
         * trailing four digits.
         */
        final Pattern svtTopRow = Pattern.compile("\\s*(\\d{3}) SVT Text(.*)\\s(\\d{4})");
        private SvtSource source = SvtSource.SVT;
        private SvtSkin skin = SvtSkin.TV;

        public SvtProvider() {
            // The URL path is the same as SVT_URL_PATH, so getUrl and getPageNo agree on the
            // prefix.
            super("SVT", 4.5, "https://www.svt.se/text-tv/");
            setSkin("TV");
            setUseExtraSpaceMargin(false);
        }

        @Override
        public boolean isValidUrl(String url) {
            // The pixel-art skin accepts only text-tv pages. The other skins accept any URL on
            // either host.
            return this.skin == SvtSkin.PIXEL_ART ? url.startsWith("https://www.svt.se/text-tv/") : url.startsWith("https://api.texttv.nu/") || url.startsWith("https://www.svt.se/");
        }

        @Override
        public String getUrl(String pageNo) {
            return this.source == SvtSource.NU ? getNuUrl(pageNo) : this.urlPath + pageNo;
        }

        /**
         * Gives the same URL as getUrl.
         */
        public String getAltUrl(String pageNo) {
            return getUrl(pageNo);
        }

        private String getNuUrl(String pageNo) {
            return "https://api.texttv.nu/api/get/" + pageNo;
        }

        @Override
        public String getPageNo(String url) {
            // The page number is the three characters right after the URL prefix
            try {
                if (this.source == SvtSource.SVT) {
                    if (url.startsWith("https://www.svt.se/text-tv/")) {
                        return url.substring(27, 30);
                    }
                    if (url.startsWith("https://www.svt.se/")) {
                        return url.substring(19, 22);
                    }
                } else if (url.startsWith("https://api.texttv.nu/api/get/")) {
                    return url.substring(30, 33);
                } else {
                    if (url.startsWith("https://api.texttv.nu/")) {
                        return url.substring(22, 25);
                    }
                }
            } catch (Exception unused) {
            }
            // Reached when no prefix matches or the URL is too short for its substring. The URL
            // then maps to homePageNo.
            return this.homePageNo;
        }

        @Override
        public String extractContent(String html, String pageNo) {
            // The NU source is checked first, so its extraction applies whatever the skin.
            if (this.source == SvtSource.NU) {
                return extractNuContent(html);
            } else {
                if (this.source == SvtSource.SVT && this.skin != SvtSkin.PIXEL_ART) {
                    return extractSvtContent(html, pageNo);
                }
                // A match at index 0 is treated the same as no match at all.
                int indexOf = html.indexOf("<main");
                if (indexOf <= 0) {
                    return DEFAULT_PAGE;
                }
                try {
                    // The +7 keeps the closing "</main>" tag. Any exception from the substring
                    // call, for example a missing closing tag, yields DEFAULT_PAGE.
                    return this.htmlHeader + html.substring(indexOf, html.indexOf("</main>", indexOf) + 7) + "</pre></div></body></html>";
                } catch (Exception unused) {
                    return DEFAULT_PAGE;
                }
            }
        }

        private String extractSvtContent(String html, String pageNo) {
            // Stays -1 when pageNo is not a number.
            int pageNumber = -1;
            try {
                pageNumber = Integer.parseInt(pageNo);
            } catch (Exception unused) {
            }
            String page = this.htmlHeader;
            int searchFrom = 0;
            int subPage = 1;
            // Collects at most 59 subpages. Each one is a screen-reader div in the HTML.
            while (subPage < 60) {
                int indexOf = html.indexOf("<div class=\"Content_screenreaderOnly__Gwyfj\">", searchFrom);
                if (indexOf <= 0) {
                    break;
                }
                // Skip past the opening div tag
                int contentStart = indexOf + 45;
                // The next search continues from this closing tag. If the closing tag is missing
                // this is -1, and the substring below throws.
                searchFrom = html.indexOf("</div>", contentStart);
                try {
                    // Subpages are numbered from 1 in document order.
                    page = page + formatSvtContent(html.substring(contentStart, searchFrom), pageNumber, subPage);
                    subPage++;
                } catch (Exception unused2) {
                    // One malformed subpage discards the whole page, not just that subpage.
                    return DEFAULT_PAGE;
                }
            }
            // Closes the div and pre elements that the header leaves open.
            return page + "</pre></div></body></html>";
        }
    }
}
