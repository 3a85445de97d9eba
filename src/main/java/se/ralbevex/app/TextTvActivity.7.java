package se.ralbevex.app;

import android.app.Activity;
import com.google.gson.Gson;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextTvActivity extends Activity {

	static class NuPage {
		public String title;
		public String next_page;
		public String prev_page;

		public String id;
		public String num;
		public String[] content;
		public String permalink;
		public String date_updated_unix;

		public NuPage() {
		}
	}

	private enum SvtSource {
		SVT, NU
	}

	private abstract class TextTvProvider {

		public String urlPath;
		public double scaleFactor;
		public String name;
		public String homePageNo;
		
		public int bgColor = 0xff000000;

		protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>";

		public TextTvProvider(String name, double scaleFactor, String urlPath) {
			this.name = name;
			this.scaleFactor = scaleFactor;
			this.urlPath = urlPath;
		}

		public abstract boolean isValidUrl(String url);

		public abstract String getUrl(String pageNo);

		public abstract String getPageNo(String url);

		public abstract String extractContent(String htmlSource, String url);

		// Extracts the page numbers linked from the source
		public abstract Vector<String> extractLinkedPages(String htmlSource);
	}

	private class SvtProvider extends TextTvProvider {

		final Pattern onlySpace = Pattern.compile("^\\s*$");
		/**
		 * Matches three-digit numbers 100 to 899 that follow a space, dot or dash, and keeps that
		 * character so it is not lost on replacement.
		 */
		final Pattern linkPattern = Pattern.compile("([\\s\\.\\-])([1-8]\\d{2})");
		private String htmlHeader;

		private SvtSource source = SvtSource.SVT;

		private String format100(String[] lines, int i, int no_lines) {
			String formatted_content = "";
			int color = 1;
			for (; i < no_lines; i++) {
				boolean subheader = false;
				// A line followed by an empty line is drawn as a subheader at double height, and
				// the empty line is consumed with it.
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
					// Each blank line toggles between the yellow and cyan colour classes for the
					// lines that follow.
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

		private String formatIndex(String[] lines, int i, int no_lines, boolean hasFooter) {
			String formatted_content = "";

			// With a footer, the last line is left out of the loop and drawn with its own
			// highlighted style.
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
		 * Pads on the left so the text is right-aligned in 40 columns; text already 40 or more
		 * long gets no padding.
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

		private String formatLinks(String line) {
			return linkPattern.matcher(line).replaceAll("$1<a href=\\\"/$2\\\">$2<\\/a>");
		}

		private String extractNuContent(String htmlSource) {
			String res = TextTvProvider.DEFAULT_PAGE;
			try {
				Gson gson = new Gson();
				
		        // Any parse failure, or a page with no content array, falls back to the default
		        // page.
		        NuPage[] pages = gson.fromJson(htmlSource, NuPage[].class);
		        if(pages.length > 0) {
		        	String allContent = "";
			        for(int i = 0; i < pages.length; i++) {
			        	// The content fragments of all pages are joined in order into one block.
			        	for(int j = 0; j < pages[i].content.length; j++) {
			        		allContent += pages[i].content[j];
			        	}
			        }
			        res = htmlHeader + allContent + "</pre></div></body></html>";
		        }
			}
			catch (Exception e) {
			}
			return res;
		}

		@Override
		public Vector<String> extractLinkedPages(String htmlSource) {
			if(source == SvtSource.NU) {
				return extractNuLinkedPages(htmlSource);
			} // else SVT

			Vector<String> links = new Vector<String>(2);
			// The SVT markup is scanned as plain text: footer links come first (previous, then
			// next), and the image-map links after them skip duplicates; the result is only as
			// good as the markup matches these markers.
			int startIndex = htmlSource.indexOf("</footer>");
			if (startIndex != -1) {
				int endIndex = htmlSource.indexOf("<form", startIndex);
				if (endIndex != -1) {
					int formIndex = htmlSource.indexOf("<form", startIndex);
					// When a form comes before the first closing anchor after the footer, no
					// previous-page link exists, so 100 is used in its place.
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
				int nextCloser = htmlSource.indexOf("</map>", startUrl - 4);
				if(nextCloser == -1) {
					// no valid map
					break;
				}
				int urlIndex = htmlSource.indexOf("HREF", startUrl - 4);
				// Only HREF attributes before this map's closing tag count; a later one ends this
				// map's scan.
				while (urlIndex != -1 && urlIndex < nextCloser) {
					urlIndex += 5;

					// Reads the three characters after the one that follows HREF=, so a map link
					// is taken as a three-digit page number.
					String url = htmlSource.substring(urlIndex + 1, urlIndex + 1 + 3);
					addIfUnique(links, url);
					urlIndex = htmlSource.indexOf("HREF", urlIndex);
				}
				startUrl = htmlSource.indexOf("<map", startUrl);
			}
			return links;
		}

		public Vector<String> extractNuLinkedPages(String htmlSource) {
			Vector<String> links = new Vector<String>(2);
			int startUrl = htmlSource.indexOf("prev_page\":\"");
			if (startUrl != -1) {
				// 12 is the length of the key prefix, so the next three characters are the page
				// number.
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
			// 100 is returned when no complete anchor with the expected href follows the offset.
			String link = "100";
			int endIndex = html.indexOf("</a>", offset);
			int hrefIndex = html.indexOf("href=\"/text-tv/", offset);
			if (endIndex != -1 && hrefIndex != -1) {
				// Skips the 15 characters of href="/text-tv/ and takes the next three as the page
				// number.
				link = html.substring(hrefIndex + 5 + 10, hrefIndex + 5 + 10 + 3);
			}

			return link;
		}

		private void addIfUnique(Vector<String> vector, String item) {
			Enumeration<String> e = vector.elements();
			while (e.hasMoreElements()) {
				if (e.nextElement().equals(item)) {
					return;
				}
			}
			vector.addElement(item);
		}
	}

}
