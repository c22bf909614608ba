/*
 * Downloads one page of a PTT board's post index over HTTP and turns each listed post into a
 * PostEntry. fetchPosts builds the address with buildUrl, follows 301/302/303 redirects and reads
 * the whole body. It passes every div.r-ent node to parseEntry, reads the page count once through
 * pageCountPattern and parsePageNumber, then numbers the collected entries with assignFloors.
 * Results accumulate in posts and totalPages, which callers read through getPosts and
 * getTotalPages after fetchPosts returns.
 */
package app.ptt;

import app.ansi.CommonUtils;
import app.ansi.VerboseLog;
import app.ansi.WatchTimeoutException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PttBoardCrawler{

    /**
     * Captures the data-cfemail value of a protected-email span; the escaped quotes and &#160;
     * must match the page markup exactly.
     */
    final String cfEmailRegex = "<span class=\\\"__cf_email__\\\" data-cfemail=\"(\\w+)\">\\[email&#160;protected\\]<\\/span>";

    /**
     * Board name is inserted verbatim into the index path that buildUrl produces.
     */
    protected String board;
    /**
     * A value of -1 makes buildUrl request index.html with no page number; assignFloors also uses
     * this value to number entries.
     */
    protected int pageNumber;

    /**
     * Zero until a page's previous-page link matches; fetchPosts parses the count only while this
     * is still zero, so a page without a match is retried on the next call.
     */
    private int totalPages;
    /**
     * Raw list of PostEntry objects that is only appended to and reversed here, never cleared, so
     * a second fetchPosts call adds its entries to the same list.
     */
    private ArrayList posts = new ArrayList();


    PttBoardCrawler(String board, int pageNumber)
    {
        this.pageNumber = pageNumber;
        this.board = board;
    }

    /**
     * Adds the new PostEntry to posts before reading any field, so an entry whose node lacks a
     * push count, title, date or author is still listed with those fields unset. Each field is
     * taken from the first matching child only.
     */
    private void parseEntry(Element entry)
    {
        PostEntry postEntry = new PostEntry();
        posts.add(postEntry);

        Elements pushnum =entry.select("div.nrec span");
        if (pushnum.size() > 0) {
            VerboseLog.verboseIf(false, "PTT_WEB", "推文:" + pushnum.first().text());
            postEntry.setRecommend(pushnum.first().text());
        }

        Elements titleNode = entry.select("div.title");
        if (titleNode.size() > 0) {
            Elements links = titleNode.first().select("a");
            if (links.size() > 0) {
                // Elements.attr returns the href of the first link, which is a site-relative path,
                // so the host is prefixed to make it absolute.
                postEntry.setUrl("https://www.ptt.cc" + links.attr("href"));
                VerboseLog.verboseIf(false, "PTT_WEB", "連結: " + links.attr("href"));
            }
            Element  titleEle = titleNode.first();
            VerboseLog.verboseIf(false, "PTT_WEB", "文章名: " + titleEle.text());
            // Protected-email spans are first rewritten through CommonUtils.replaceEncoded with
            // cfEmailRegex, and only then are HTML entities in the result unescaped.
            postEntry.setTitle(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(CommonUtils.replaceEncoded(titleEle.text(), "<span class=\"__cf_email__\" data-cfemail=", cfEmailRegex)));
        }

        Elements timeNode = entry.select("div.date");
        if (timeNode.size() > 0) {
            VerboseLog.verboseIf(false, "PTT_WEB", "日期: " + timeNode.first().text());
            // Only the date is trimmed; the push count and author are stored exactly as Jsoup
            // returns their text.
            postEntry.setDate(timeNode.first().text().trim());
        }

        Elements authorNode = entry.select("div.author");
        if (authorNode.size() > 0) {
            VerboseLog.verboseIf(false, "PTT_WEB", "作者: " + authorNode.first().text());
            postEntry.setAuthor(authorNode.first().text());
        }
    }

    public ArrayList getPosts()
    {
        return posts;
    }

    public int getTotalPages() { return totalPages; }


    protected Pattern pageCountPattern()
    {
        // Group 1 is the page number in the previous-page link; on the only page of a board that
        // link is a disabled button and group 1 is null.
        return Pattern.compile("btn wide(?: disabled\">|\" href=\"[^\"]*/index(\\d+)\\.html\">)[^<]*\\u4e0a\\u9801</a>");
    }

    protected String buildUrl() throws UnsupportedEncodingException
    {
        String link = "https://www.ptt.cc/bbs/" + this.board + "/index" + (this.pageNumber == -1 ? "" : this.pageNumber) + ".html";
        return link;
    }

    // Numbers the entries downward from the last post index of the given page
    protected void assignFloors(ArrayList<PostEntry> entries, int pageNumber) {

        // Reverses the field rather than the argument; fetchPosts passes posts itself, so both
        // name the same list and the last-listed entry receives the highest number.
        Collections.reverse(posts);
        // On page 5 with 20 entries the start is (5-1)*20+20 = 100, so the entries get 100 down to
        // 81; page 1 with 7 entries gives 7 down to 1.
        int postId = (pageNumber - 1) * 20 + entries.size();
        for (Object e : entries)
        {
            ((PostEntry)e).postId = postId --;
        }
    }

    protected int parsePageNumber(String increase)
    {
        // The previous page is one less than the current one, so index1234 gives 1235 pages. A
        // capture that is not an integer throws NumberFormatException, which is not turned into
        // WatchTimeoutException. No previous page (null) means the board has one page.
        return increase == null ? 1 : Integer.parseInt(increase) + 1;
    }

    /**
     * A MalformedURLException or any other IOException, including one thrown by getInputStream
     * when the final status is an error, becomes WatchTimeoutException. The reader and connection
     * are released in finally on every path.
     */
    public void fetchPosts() throws WatchTimeoutException {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = SiteAddress.of(buildUrl());
            boolean redirect = true;
            // Each 301, 302 or 303 disconnects the current connection and retries at its Location
            // header; any other status ends the loop, and the body is read from the last
            // connection.
            while (redirect) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                int statusCode = conn.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                            || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                        String newUrl = conn.getHeaderField("Location");
                        conn.disconnect();
                        url = SiteAddress.of(newUrl);
                    } else {
                        redirect = false;
                    }
                } else {
                    redirect = false;
                }
            }
            // readLine drops the line breaks, so the buffered page is one continuous string with
            // no newline characters.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            for (Element  entry : Jsoup.parse(buffer.toString()).select("div.r-ent")) {
                parseEntry(entry);
            }

            if (totalPages == 0) {
                Matcher m = pageCountPattern().matcher(buffer.toString());
                // find takes the first previous-page button that appears in the markup.
                if (m.find()) {
                    totalPages = parsePageNumber(m.group(1));
                    VerboseLog.verboseIf(false, "PTT_WEB", "總頁數: " + totalPages);
                }
            }

            // Numbers every entry held in posts, including entries added by earlier calls.
            assignFloors(posts, pageNumber);
            VerboseLog.verboseIf(false, "PTT_WEB", "Total posts: " + posts.size());
        } catch (MalformedURLException e) {
            throw WatchTimeoutException.timeout();
        } catch (IOException e) {
            throw WatchTimeoutException.timeout();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore close exception
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
