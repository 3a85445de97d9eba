package se.ralbevex.app;

import android.app.Activity;
import android.graphics.Color;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Activity that renders text-TV pages as HTML; each page source is a TextTvProvider subclass
 * nested inside it.
 */
public class TextTvActivity extends Activity { 
    
    /**
     * Base for one text-TV source: holds its display settings and declares how page numbers map to
     * URLs and how the fetched HTML is parsed.
     */
    private abstract class TextTvProvider {
        public String name;
        public double scaleFactor;
        public String homePageNo;
        public String urlPath;
        public int    bgColor       = Color.BLACK;
        
        /**
         * Returned in place of a page that cannot be shown; white text so it stays readable on the
         * default black bgColor.
         */
        protected static final String DEFAULT_PAGE = "<html><body><pre style=\"color:white;\">Page not available</pre></body></html>"; 
        
        public TextTvProvider(String name, double scaleFactor, String urlPath) {
            this.name = name;
            this.scaleFactor = scaleFactor;
            this.urlPath = urlPath;
        }
        
        /** Specify the URL for the given pageNo */
        public abstract String getUrl(String pageNo);
        /** Return true if the URL can be resolved by this provider */
        public abstract boolean isValidUrl(String url);
        /** Get the page number in the html */
        public abstract String getPageNo(String html);
        /** Extract next and prev page nos from the html */
        public abstract Vector<String> extractLinkedPages(String html);
        /** Extract the result between the body tags */
        public abstract String extractContent(String html, String url);
    }
    
    private class SvtProvider extends TextTvProvider {
        final Pattern onlySpace   = Pattern.compile("^\\s*$");
        final Pattern svtTopRow   = Pattern.compile("\\s*(\\d{3}) SVT Text(.*)\\s(\\d{4})");
        
        /**
         * Rebuilds one subpage as styled HTML rows, in three passes: the top row, a page-specific
         * yellow header block, then the body with optional blue bands. The last row is always
         * emitted separately as a footer. Subpages after the first start with a newline so
         * consecutive subpages stay on separate lines.
         */
        private String formatSvtContent(String pageContent, int pageNo, int subpage) {
            StringBuilder content = new StringBuilder(5500);
            if (subpage > 1)
                content.append("\n");
            
            // Accepts both \n and \r\n line endings. An empty pageContent still gives a
            // one-element array, so rows[totalRows] below is in range.
            String []rows   = pageContent.split("\\r?\\n");
            int curRow      = 0;
            // At most 25 body rows are walked; rows[totalRows] is the footer. With fewer rows the
            // last one becomes the footer, e.g. 10 rows give totalRows = 9 and rows 0 to 8 as
            // body.
            int totalRows   = 25;
            if (totalRows >= rows.length)
                totalRows = rows.length-1;
            boolean colorFg = false;
            boolean topRowFound = false;
            
            // Pre-parsing the rows
            for ( ; curRow < totalRows; curRow++)
                if (rows[curRow].length() > 0) {
                    // Wraps the page number, the "SVT Text" label and the trailing four digits in
                    // toprow spans, then restores day names whose accented letter arrived as a
                    // space. A row that does not match is appended unchanged.
                    String topRow = svtTopRow.matcher(rows[curRow]).replaceFirst("<span class=\\\"toprow\\\">   $1 <span class=\\\"Y\\\">SVT Text</span>$2 $3 </span>")
                                             .replace("l rdag","lördag").replace("s ndag","söndag").replace("m ndag","måndag");
                    content.append(topRow);
                    // The break skips the loop's own increment, so curRow is advanced here to
                    // point past the top row.
                    curRow++;
                    topRowFound = true;
                    break;
                }
            
            // Without a top row only the footer row remains to be written.
            if (!topRowFound) {
                // Only empty rows: nothing but the last row is added
                curRow = totalRows;
            }
            else if (pageNo == 100) {
                // Page 100 stops its body one row earlier; rows[24] then becomes the footer, and
                // row 25 is never shown.
                totalRows = 24;
                // Each header block reads rows curRow to curRow+4; this check keeps those reads
                // below totalRows. When it fails, one row is skipped and the rest falls through to
                // the generic body loop.
                if (curRow+4 < totalRows) {
                    // Use color for top yellow rows
                    content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAATIAAAA2AQMAAAB+7ockAAAABlBMVEVHcEz///+flKJDAAAAAXRSTlMAQObYZgAAAItJREFUeF7d1LENwyAUBuFDLlwygkfxZiHZjFEYgZLCykWkSBSJAQJPuup99U9QH1awHaqZTbXxvc3CMs5VXIPg2/UAOOzZOJ9E7zO7XbVyIxbUvI7reLOki1+X2StJS//y9y6o95FTK8HKHA7i2GVgVUdURi5pmcOpA9fTSrriPC4zcJyfnWQ3r+JeX1OjS/+l1dsAAAAASUVORK5CYII=');background-size: 100% 100%;top: 1ex;left: 3.5ex;width: 26ex;height: 6ex;\"></em>"+fillTo40Chars(rows[curRow]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+1]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+2]));
                    content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+3]));
                    content.append("</span>\n").append(fillTo40Chars(rows[curRow+4]));
                    curRow += 5;
                    
                    // format100 renders the rest of the body, so curRow jumps to totalRows and the
                    // generic loop below does nothing.
                    content.append(format100(rows, curRow, totalRows));
                    curRow = totalRows;
                }
                else
                    curRow++;
            }
            else if (pageNo == 101 || pageNo == 102 || pageNo == 103) {
                if (curRow+4 < totalRows) {
                    // Use color for top yellow rows
                    content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAPEAAAAwAQMAAAD6sQ5bAAAABlBMVEVHcEz///+flKJDAAAAAXRSTlMAQObYZgAAAHdJREFUeF7V07ENAyEQRNE5XUBICS7FpbHu7Eq5EhwSIMa7EyDZDXj5EeIRILSAHavnLLzwVXL/LZ+zV774Rhvl1v2PgQfZXcgrh8+Td2OHvI1KQxyGL7ZwCx+QM7a9cC+nm8SzZL7eV9UdXfOt90/r0DDr//3bPwO6ouMqKIOfAAAAAElFTkSuQmCC');background-size: 100% 100%;top: .75ex;left: 3.5ex;width: 22ex;height: 6ex;\"></em>"+fillTo40Chars(rows[curRow]));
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
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAQQAAAAwAQMAAADNWpZGAAAABlBMVEVHcEz///+flKJDAAAAAXRSTlMAQObYZgAAAHZJREFUeF7V07ENhTAMhOFDFJQZgVGyWtjsjeQyBeJHtiyht4Fz7X2NZVuZPuQ5+DH1l+VEYyhTVjDVnwMeV3fMoj52QDph1hLRqoFCNC5Mcr5hi4oRAi8AF5KqC/PuBKywyL1EtqVFfkPupZJwneoTefjRVBEvatjIQnk/vLAAAAAASUVORK5CYII=');background-size: 100% 100%;top: .75ex;left: 3.5ex;width: 24ex;height: 6ex;\"></em>"+fillTo40Chars(rows[curRow]));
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
                        // Rows 1 to 3 are already read into locals, so curRow advances now and
                        // rows[curRow] below is the fourth header row.
                        curRow += 3;
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVgAAAA1AQMAAAA+v2EzAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAHhJREFUSMft1LENgCAUhOEzFpaOwChuJo7mKI5gaUH4fYQQY2MPSEXuPhogT12skeOzd/y2YjsAW7JcWuCUT4EmiJqxILsqrRGtZn2Qw8juU50Pz8S8cbRvISWgYoMeu9VtL0ltW3vjvu0A5Uc3Z61+z7NyIURVbG9sO14cBc0v5QAAAABJRU5ErkJggg==');background-size: 100% 100%;top: 0ex;left: 0ex;width: 30ex;height: 6.75ex;\"></em>"+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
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
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAASsAAAA1AQMAAAAjwV+oAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAIFJREFUSMfllMENhSAQBTEcOFKCpfzSpLRfiiV43IPhOUKiluDiu7A7DCQEQhgksjbMJdo3tDN+tazKSYX/q0n/SVIJSdBMuTnQKJY9q0StTVt21tD0DSiG0SzcWm+gUcSg7rQKmET6rFeNzGNqIk+tPcuQoOZFe/wh150WAPT92gFvW9FCJnD/wAAAABJRU5ErkJggg==');background-size: 100% 100%;top: 0ex;left: 0ex;width: 27ex;height: 6.75ex;\"></em>"+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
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
                    if (curRow+4 < totalRows) {
                        // Use color for top yellow rows
                        String row1 = fillTo40Chars(rows[curRow]);
                        String row2 = fillTo40Chars(rows[curRow+1]);
                        String row3 = fillTo40Chars(rows[curRow+2]);
                        curRow += 3;
                        content.append("\n<span style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAREAAAA1AQMAAABcEE1ZAAAABlBMVEUAAAD//wCI23BQAAAAAXRSTlMAQObYZgAAAHhJREFUOMvt0bEJgDAQheETC0tHcJSMZtwsoziCpYXk952ICPaSiAfXHN8rHmd1zgAsZi2zWUf6kGlkGiC2gN3HQ+Waq1dFZkQGSL4KgK8MsWYTsrqP21G1Z1LIJ2Q/lG8AmbNXLWbtiX7VIfzmbYMMyMDzX8TSzA7nrzdcAJ5jKQAAAABJRU5ErkJggg==');background-size: 100% 100%;top: 0ex;left: 0ex;width: 24ex;height: 6.75ex;\"></em>"+row1).append("</span>\n");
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
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVQAAABAAgMAAAA4zGcfAAAACVBMVEUAAAD//////wBeekruAAAAAXRSTlMAQObYZgAAAMFJREFUWMPt1r0NwyAQBWASKY17lvAUHiGF2YdRXKKbMvyc8oSS5qSA4uS9AokDPjf4hPtEVpGjK1D9LtXvVP9bvYUAdZEukeoE9RJqNj3j2ySn1e9tRx42VEqeXFKI6ngVYB76ya7LWa0TXcHPuqobqf6A6nDmvVrqvVrGq2ioTlDRBwBZVLTug+oMFdsNKoKLEKmeVe0atcamOu3eieog1f7O0vhSeU29A1RHq4iqpuB7i0iien4Vsal4J1Mdoz4AhfmRNkytNwgAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 0ex;width: 30ex;height: 6.75ex;\"></em>"+fillTo40Chars(rows[curRow]));
                        content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+1]));
                        content.append("</span>\n").append("<span class=\"bgB\">").append(fillTo40Chars(rows[curRow+2]));
                        content.append("</span>\n").append(fillTo40Chars(rows[curRow+3]));
                        // On pages 300 to 302 the fifth header row can carry page links, so it
                        // goes through formatLinks unlike the other header rows.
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
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAARcAAAA1AQMAAABRDj0eAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAItJREFUOMvd1LENhTAMBND7SpHyj8AoGS0ZjVEyAiUFynGOAIFgAEOqs/VSWJGDp5PapXRtMmK9mVReb55m/9On4Qz8OCGTVYFsgTUHBUQVns1Q1BpVJBkW6zab67Wmz70onEwFdfybTJ6MAuDWIE62CgMRP2bIw+y7g2DBr+lpey8b0ky/2T8sb2YFBEt9pb5y4RUAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 0ex;width: 25ex;height: 6.75ex;\"></em>"+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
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
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAATEAAAA1AQMAAAATTU6JAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAItJREFUSMfl1MENwyAMheEX5ZAjI3SUjka6GaN0hBxzQPzNa0RVNgjEB2TZH0iWJeRg9xlY1cRC+uVDuPC+lZvpxgWK3Qy4HbMUgTQBL2Dtw7Ep5sNl6VkWt7bH90JxwfOO5XadTqdLU3Xq03m/jfN+O3RH0s7rwoDO06t1itCd+/9fqlN2Ul+4uvsAPp5dFWS7VxMAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 0ex;width: 27ex;height: 6.75ex;\"></em>"+row1+"</span>\n").append("<span class=\"bgB\">").append(row2);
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
                        content.append("\n<span class=\"bgB\" style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAdoAAABAAgMAAADAAF6tAAAADFBMVEUAAAD//////wD/AABY4y+mAAAAAXRSTlMAQObYZgAAARZJREFUWMPtl9ENwyAMROGDEbIPI/AR9ut3p+sGrXMpPUjVqJGiVA13PxGczVMk2wJ3hS5udw3ZhRx9rjTajvM5miuuuFCwtI12TgYHz76Q7Uxh4or7My4it3HZR5ncWegjcfvjDrU5jMi1RSlHc6D4Qk0LbtYqqHqBHHF744Y5l1zWMyl0oESb4mmVPGLFFfdYLq+hruUu28GjS2hTnmF1i0JR3PNz79CtNtMqlzW6wm2ukFBzCRC3Oy4ivuGuzEm8rosSpi65uEUkccU9kmvCgQ13OXjLGZ/7iDMdv8I+ErcrbigFSi5Obyb3+/uIYazn6GZKKHWNxKeTxO2Ku5NYz61Yz+KK+0fc0kemNH9LP8ER9+zcBwhxbgvsxLdhAAAAAElFTkSuQmCC');background-size: 100% 100%;top: 0ex;left: 0ex;width: 42ex;height: 7.75ex;\"></em>"+row1).append("</span>\n<span class=\"bgB\">");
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
                        content.append("\n<span style=\"position:relative;\"><em style=\"position: absolute;background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAE4AAAAwAQMAAACFTN7vAAAABlBMVEUAAAD///+l2Z/dAAAAAXRSTlMAQObYZgAAAC5JREFUKM9j+P+DgaH+PxAwkMf8QzrzDxDTm4lwOn2ZZLsXBEhnMgJZ/xgoYAIALUkhKu5q50sAAAAASUVORK5CYII=');background-size: 100% 100%;top: 0ex;left: 1.5ex;width: 8ex;height: 6.75ex;\"></em>"+row1).append("</span>\n");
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
            
            // colorBlue flips at each whitespace-only row, so blocks separated by blank rows
            // alternate between plain and blue.
            boolean colorBlue = false;
            // Despite its name, this flag is false until the first non-empty body row has been
            // handled; until then each row goes through the headline check.
            boolean lastLineWithoutWhitespace = false;
            for ( ; curRow < totalRows; curRow++) {
                if (!lastLineWithoutWhitespace) {
                    // First content row, possibly shown as a double height headline
                    boolean scaledRow = false;
                    // Pages 200 to 299 never get the double-height headline; their first body row
                    // is written plain and ends the headline check at once.
                    if (pageNo < 200 || pageNo >= 300) {
                        boolean isEmptyRow = rows[curRow].length() <= 0 || onlySpace.matcher(rows[curRow]).matches();
                        if (!isEmptyRow) {
                            int nextRow = curRow+1;
                            // A first non-empty row followed by a truly empty row (not just
                            // spaces) is drawn as a double-height headline. scaleY(2) with origin
                            // top lets it cover that empty row, which is still written below.
                            boolean lastLineOfPrevRowIsAllWhitespace = 
                                nextRow < totalRows &&
                                rows[nextRow].length() == 0;
                            if (lastLineOfPrevRowIsAllWhitespace) {
                                content.append("\n<span class=\"bgBl Y\" style=\"display:inline-block;transform:scaleY(2);transform-origin:top;\">");
                                content.append(formatLinks(rows[curRow]));
                                content.append("</span>");
                                scaledRow = true;
                            }
                            // Only a non-empty row ends the headline check, so leading blank rows
                            // are written plain and the check moves to the next row.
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
                
                // An empty string also matches here, since ^\s*$ accepts zero characters.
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
            
            // These pages show the footer row plain; all others show it on a blue background. The
            // list differs from the colorFg ranges, e.g. pages 246 to 248 and 250 get a blue
            // footer.
            if ((pageNo >= 200 && pageNo <= 245) || (pageNo == 249) || (pageNo >= 251 && pageNo < 300) || (pageNo >= 800)) {
                content.append("\n");
                // rows[totalRows] always exists because totalRows never exceeds rows.length - 1.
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

    }
}
