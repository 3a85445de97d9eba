package se.ralbevex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TextTvActivity extends Activity {

	private abstract class TextTvProvider {

		public String name;
		public String urlPath;
		public double scaleFactor;
		public String homePageNo;
		public int bgColor = 0xff000000;

		public abstract String getUrl(String pageNo);

		public abstract boolean isValidUrl(String url);

		public abstract String getPageNo(String url);

		public abstract String extractContent(String httpContent, String url);

		public abstract Vector<String> extractLinkedPages(String httpContent);

		protected static final String DEFAULT_PAGE =
				"<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";

		public TextTvProvider(String name, double scaleFactor, String urlPath) {
			this.name = name;
			this.scaleFactor = scaleFactor;
			this.urlPath = urlPath;
		}

	}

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
			// Takes the three characters just before the four-character ".xml" suffix, so
			// "…/xml/123.xml" gives "123". A URL shorter than seven characters throws
			// StringIndexOutOfBoundsException.
			return url.substring(url.length() - 7, url.length() - 4);
		}

		@Override
		public String extractContent(String xmlPage, String url) {
			try {
				// parse returns null on any parser error. The NullPointerException that follows is
				// caught below, and DEFAULT_PAGE is returned.
				PageData pageData = parse(xmlPage);
				String html = HTLM_HEADER;
				for (PageData.Sub sub : pageData.subs) {
					String subpageId = pageData.current + "S" + sub.page;
					// A sub without area links is shown as a plain image. Otherwise an image map
					// is built so each rectangle links to its page. The x1, y1, x2, y2 and
					// areaPage lists are filled in step, so index i refers to the same area in all
					// five.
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

		@Override
		public Vector<String> extractLinkedPages(String httpContent) {
			Vector<String> linkedPages = new Vector<String>(2);
			try {
				PageData pageData = parse(httpContent);
				// Only three-character page numbers are accepted for previous and next. Anything
				// missing or of another length falls back to "100".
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
				// Previous and next are taken out of the area links so that they appear only once.
				// Indexes 0 and 1 always hold previous and next at this point.
				extraPages.remove(linkedPages.get(0));
				extraPages.remove(linkedPages.get(1));
				linkedPages.addAll(extraPages);
			} catch (Exception e) {
				// When parse returns null, pageData.previous throws NullPointerException, and the
				// list falls back to two "100" entries. The search form scan below can still add
				// more pages after these.
				linkedPages.addElement("100");
				linkedPages.addElement("100");
			}
			// Search form
			int index = httpContent.indexOf("<form action=\"\" class=\"page-search\">");
			if (index != -1) {
				index = httpContent.indexOf(PAGE_PREFIX, index);
				if (index != -1) {
					index += PAGE_PREFIX.length();
					// Assumes at least three characters follow each "xml/" in the search form. A
					// shorter tail throws here, and this part of the method has no catch around
					// it.
					linkedPages.addElement(httpContent.substring(index, index + 3));
					index = httpContent.indexOf(PAGE_PREFIX, index);
					if (index != -1) {
						index += PAGE_PREFIX.length();
						linkedPages.addElement(httpContent.substring(index, index + 3));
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

		private class PageData extends DefaultHandler {

			public String updated = null;
			public String current = null;
			public String next = null;
			public String previous = null;
			private Sub sub = null;
			public List<Sub> subs = new LinkedList<Sub>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Both qName and localName are checked, because which one the parser fills depends
				// on whether it is namespace-aware.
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
					// An area element that comes before any sub element is dropped.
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
			 * One entry per sub element. Its five lists stay parallel: the same index in each
			 * describes one clickable area.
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

		@Override
		public String getUrl(String pageNo) {
			return urlPath + pageNo + "-01" + ".htm";
		}

		@Override
		public String getPageNo(String url) {
			return url.substring(urlPath.length(), urlPath.length() + 3);
		}

		@Override
		public String extractContent(String mainPage, String url) {
			int start = mainPage.indexOf("<img src=\"images/");
			int end = mainPage.indexOf("</map>", start);
			try {
				// If the image marker is missing, start is -1 and substring throws. The same
				// happens if "</map>" is not found. In both cases DEFAULT_PAGE is returned. The
				// header is kept in the output because HTLM_FOOTER closes it with "</map>".
				return HTLM_HEADER + mainPage.substring(start, end) + HTLM_FOOTER;
			} catch (Exception e) {
				return DEFAULT_PAGE;
			}
		}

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
						// Each page number is checked with Integer.parseInt. Three characters that
						// are not digits are replaced by "100".
						pageNo = mainPage.substring(index, index + 3);
						try {
							Integer.parseInt(pageNo);
							linkedPages.addElement(pageNo);
						} catch (NumberFormatException e) {
							linkedPages.addElement("100");
						}
					}
				}
				// Searches from the end of the previous-link scan. If the previous link was not
				// found, index is -1 here, and indexOf then searches from the start of the page.
				if (mainPage.indexOf("../images/notrightarrow.gif", index) != -1) {
					linkedPages.addElement("100");
				} else {
					// The first anchor after the previous link's position is taken as the next
					// link.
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
				// get(0) and get(1) throw ArrayIndexOutOfBoundsException when the previous/next
				// comment block was missing or an anchor was not found. Nothing here catches that.
				extraPages.remove(linkedPages.get(0));
				extraPages.remove(linkedPages.get(1));
				linkedPages.addAll(extraPages);
			}
			return linkedPages;
		}
	}

	private class SvtProvider extends TextTvProvider {
		private static final String NU_BASE_URL_PATH = "https://api.texttv.nu/";

		private static final String HTLM_FOOTER =
				"</pre></div></body></html>";
	}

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
			// All four prefixes are accepted, so pages reached through either skin or either host
			// stay in this provider.
			return url.startsWith(TV_URL_PATH) || url.startsWith(WEB_URL_PATH) ||
					url.startsWith(ALT_TV_URL_PATH) ||
					url.startsWith(ALT_WEB_URL_PATH);
		}

		@Override
		public String getUrl(String pageNo) {
			return urlPath + pageNo + ".html";
		}

		/**
		 * Picks the http host variant that matches the skin currently selected through urlPath.
		 */
		public String getAltUrl(String pageNo) {
			if (WEB_URL_PATH.equals(urlPath)) {
				return ALT_WEB_URL_PATH + pageNo + ".html";
			} else {
				return ALT_TV_URL_PATH + pageNo + ".html";
			}
		}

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
			// Returned both for an unknown prefix and for a URL too short to hold three digits
			// after its prefix.
			return homePageNo;
		}

		@Override
		public String extractContent(String mainPage, String url) {
			// Content starts right after the XML declaration's closing "?>". Everything up to the
			// last "</pre>" is kept, and HTLM_FOOTER then supplies the closing "</pre>".
			int start = mainPage.indexOf("?>");
			if (start > 0) {
				start += 2;
				int end = mainPage.lastIndexOf("</pre>");
				try {
					String page = htmlHeader + mainPage.substring(start, end) + HTLM_FOOTER;
					if (addSpaceMargin != null) {
						Matcher m = addSpaceMargin.matcher(page);
						// Swaps the two captured groups and puts a "2" in between: "$12" is group
						// 1 followed by a literal 2. With pattern "(\s)2(\d{3})", the text " 2123"
						// becomes " 21232 ": whitespace, "2", the three digits, the whitespace
						// again. Only the first match in the page is rewritten.
						page = m.replaceFirst("$12$2$1");
					}
					return page;
				} catch (Exception e) {
					// ignore
				}
			}
			return DEFAULT_PAGE;
		}

		@Override
		public Vector<String> extractLinkedPages(String mainPage) {
			Vector<String> linkedPages = new Vector<String>(2);

			int start = mainPage.indexOf("<form");
			if (start != -1) {
				int pos = mainPage.indexOf(".html", start);
				while (pos != -1) {
					// Each page number is the three characters before ".html". Collection stops
					// when the first number comes round again, so a repeated link list is not
					// added twice.
					String pageNo = mainPage.substring(pos - 3, pos);
					if (linkedPages.size() > 0 && pageNo.equals(linkedPages.firstElement())) {
						return linkedPages;
					} else {
						linkedPages.addElement(pageNo);
					}
					// Skips past the five-character ".html" so the same match is not found again.
					pos = mainPage.indexOf(".html", pos + 5);
				}
			}
			return linkedPages;
		}

		/**
		 * Resets scaleFactor to 4.5 each time, then raises or lowers it by API level. Any skin
		 * other than "TV" is treated as web. On SDK 19 and later the TV header adds a viewport of
		 * width 400, and scaleFactor becomes 8.0.
		 */
		public void setSkin(String skin) {
			scaleFactor = 4.5;
			if (skin.equals("TV")) {
				if (Build.VERSION.SDK_INT >= 19) {
					htmlHeader = TV_HTLM_HEAD_KITKAT + TV_HTLM_HEADER;
					scaleFactor = 8.0;
				} else if (Build.VERSION.SDK_INT >= 12) {
					htmlHeader = TV_HTLM_HEAD + TV_HTLM_HEADER;
					scaleFactor = 4.2;
				} else {
					htmlHeader = TV_HTLM_HEADER_OLD;
				}
				urlPath = TV_URL_PATH;
				bgColor = Color.BLACK;
			} else {
				if (Build.VERSION.SDK_INT >= 12) {
					scaleFactor = 4.2;
				}
				htmlHeader = WEB_HTLM_HEADER;
				urlPath = WEB_URL_PATH;
				bgColor = Color.WHITE;
			}
		}

		public void setUseExtraSpaceMargin(boolean useExtraSpaceMargin) {
			if (useExtraSpaceMargin) {
				addSpaceMargin = Pattern.compile("(\\s)2(\\d{3})");
			} else {
				addSpaceMargin = null;
			}
		}

	}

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

}
