/*
 * Downloads a post's web page over HTTP and turns its HTML into an ordered list of content items
 * in a ParsedArticle: metadata, push comments, edit and forward notes, links and text. Redirect
 * statuses are followed by hand. Lines are streamed from the main-container marker up to the body
 * end, footer or polling div, and each one goes through parseLine. Consecutive text lines build up
 * in htmlBuffer, joined by "<br />", and that buffer is turned into a PostText before any other
 * item is added, at the end of parsing, or at a blank line once it passes 800 characters. All the
 * work happens in the constructor; callers then read getArticle, getContents or isNotFound.
 */
package app.ptt;

import android.text.TextUtils;

import app.ansi.AppLog;
import app.ansi.CommonUtils;
import app.ansi.ThemeManager;
import app.ansi.VerboseLog;
import app.ansi.WatchTimeoutException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mong.moptt.StopWatch;
import mong.moptt.ptt.PostComment;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostContentInline.InlineType;
import mong.moptt.ptt.PostEdit;
import mong.moptt.ptt.PostForward;
import mong.moptt.ptt.PostText;
import mong.moptt.ptt.PttClient2;

public class WebPostParser {
	private ParsedArticle article = new ParsedArticle();
	private StringBuilder htmlBuffer = new StringBuilder();
	/**
	 * Becomes true after the first line that matches metaPattern, so later lines are never tested
	 * against it again.
	 */
	boolean metaParsed = false;
	boolean notFound = false;
	/**
	 * These patterns are compiled on the first parseLine call and reused for every later line.
	 */
	Pattern urlPattern, editPattern, forwardPattern, articleUrlPattern, metaPattern, bodyEndPattern, pushPattern;
	final String cfEmailPattern = "<a href=\"\\/cdn-cgi\\/l\\/email-protection\" class=\"__cf_email__\" data-cfemail=\"(\\w+)\">\\[email&#160;protected\\]<\\/a>";
	public String url;
	PttClient2.FetchOptions options;
	
	public WebPostParser(String url, PttClient2.FetchOptions options) throws WatchTimeoutException{
		this.url = url;
		this.options = options;
		
		StopWatch sw;
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			boolean continuing = true;
			// A 200 ends the loop. A 301, 302 or 303 retries with the Location header. A 404 sets
			// notFound and returns with an empty article. Any other status leaves the loop and
			// falls through to getInputStream, which throws IOException for error codes, and that
			// surfaces as a timeout.
			do {
				// The parameter url is reassigned on redirects, while this.url keeps the address
				// that was passed in.
				URL u = SiteAddress.of(url);
				urlConnection = (HttpURLConnection)u.openConnection();
				urlConnection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);
				urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
				urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);			
				int httpStatus = urlConnection.getResponseCode();
				if (httpStatus == 200) {
					continuing = false;
					break;
				} else if (httpStatus == 302 || httpStatus == 301 || httpStatus == 303) {
					String location = urlConnection.getHeaderField("Location");
					url = location;
					urlConnection.disconnect();
				} else if (httpStatus == 404) {
					notFound = true;
					urlConnection.disconnect();
					return;
				} else {
					continuing = false;
				}
			} while (continuing);
			
			InputStream in = urlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String eachLine;
			boolean content = false;
			
			sw = StopWatch.start();
			// Lines before the marker are skipped, and the marker line itself is not parsed.
			while ((eachLine = reader.readLine()) != null) {
				if (!content) {
					if (eachLine.contains("main-container\">")) {
						content = true;
					}
				} else {
					VerboseLog.verboseIf(true, "PTT_WEB", "eachLine: " + eachLine);
					if (eachLine.contains("</body>") || eachLine.contains("bbs-footer-message\">") 
							|| eachLine.contains("<div id=\"article-polling\" data-pollurl=")) {
						break;
					}
					parseLine(eachLine);
				}
			}
			// Flushes the text still buffered, then strips trailing "<br />" runs from the last
			// text item, so "abc<br /><br />" becomes "abc".
			flushBuffer();
			PostContentInline last = article.getContents().isEmpty() ? null : (PostContentInline) article.getContents().get(article.getContents().size()-1);
			if (last != null && last.Type == InlineType.Text) {
				PostText plastinline = (PostText)last;
				plastinline.Html = Pattern.compile("(<br\\s/>\\s*)+$").matcher(plastinline.Html).replaceAll("");
			}
			AppLog.verbose("PTT_WEB", "Parse post content in " + sw.elapsedMillis() + " ms");
		} catch (MalformedURLException mf) {
			throw WatchTimeoutException.timeout();
        } catch (IOException io){
        	throw WatchTimeoutException.timeout();
        } finally {
        	if (reader != null) {
        		try {
					reader.close();
				} catch (IOException e) {
				}		
        	}
        	if (urlConnection != null)
        		urlConnection.disconnect();
        }
	}
	
	private void flushBuffer() {
		if (htmlBuffer.length() == 0)
			return;
		String html = htmlBuffer.toString();
		// Drops every tag except ones starting with font, br or a (optionally closing for font and
		// a). It then removes font elements that only wrap a "<br />", so empty colored lines
		// leave no markup.
		html = html.replaceAll("<(?!/?font|br|/?a).*?>", "").replaceAll("<font[^>]*><br\\s/></font>", "");
		PostText post = new PostText(InlineType.Text);
		post.Html = html;
		post.ColorIndex = 7;
		post.TextColor = ThemeManager.getInstance().altPalette[7];
		article.addContent(post);
		htmlBuffer.setLength(0);
	}
	
	private void flushIfLong() {
		// Called only on blank lines, so long text is split into items at paragraph breaks rather
		// than mid-paragraph.
		if (htmlBuffer.length() > 800) {
			flushBuffer();
		}
	}
	
	/**
	 * A line is tried as the metadata row, then as a push comment; only if neither matches, and it
	 * is not whitespace followed by "</body>", is it treated as body content.
	 */
	private void parseLine(String line) {
		if (urlPattern == null) {
			urlPattern = Pattern.compile("(https?:\\/\\/)([\\d\\w\\/\\.!$&'()*+,-./:;=?@_|~%#]*)*\\/?");
			editPattern = Pattern.compile("^※\\s編輯:\\s([A-Za-z0-9]+)\\s+(?:來自:\\s|\\()(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}(?:\\s.+?)?)(?:\\),)?\\s+\\(?(\\d\\d)/(\\d\\d)(?:/\\d{4})?\\s(\\d\\d):(\\d\\d)(?:\\:\\d\\d)?\\)?\\s*$");		// 中文 文字 不屬於 \\w (\w)
			forwardPattern = Pattern.compile("^※\\s([A-Za-z0-9]+):轉錄至看板\\s(\\S+)\\s+(\\d\\d)/(\\d\\d)\\s(\\d\\d):(\\d\\d)\\s*$");
			articleUrlPattern = Pattern.compile("^※\\s文章網址:\\s(http.*?\\.html)\\s*$");
		}
		if (metaPattern == null) {
			metaPattern = Pattern.compile("<span class=\"article-meta-value\">(.*)</span></div><div class=\"article-metaline-right\"><span class=\"article-meta-tag\">.*</span><span class=\"article-meta-value\">.*</span></div><div class=\"article-metaline\"><span class=\"article-meta-tag\">.*</span><span class=\"article-meta-value\">(.*)</span></div><div class=\"article-metaline\"><span class=\"article-meta-tag\">.*</span><span class=\"article-meta-value\">(.*)</span></div>");
			bodyEndPattern = Pattern.compile("\\s+</body>");
			pushPattern = Pattern.compile("<span class=\"(.*) push-tag\">(.*) </span>.*push-userid\">(.*)</span>.*push-content\">:\\s?(.*)</span>.*push-ipdatetime\">(.*)");
		}
		
		boolean isProperLine = false;
		Matcher m;
		
		if (!metaParsed) {
			m = metaPattern.matcher(line);
			isProperLine = m.find();
			if (isProperLine) {
				metaParsed = true;
				VerboseLog.verboseIf(true, "PTT_WEB", "作者: " + m.group(1));
				VerboseLog.verboseIf(true, "PTT_WEB", "標題: " + m.group(2));
				VerboseLog.verboseIf(true, "PTT_WEB", "時間: " + m.group(3));
				
				// Group 2 is the value of the second left-hand metaline, and it is stored as the
				// board.
				article.setAuthor(m.group(1));
				article.setBoard(m.group(2));
				
				// A raw time "Www Mmm d HH:mm:ss yyyy" is reordered to "Mmm d, yyyy HH:mm:ss" for
				// a US-locale parse. A failed parse sets the epoch, and a non-matching string
				// leaves the date unset.
				Pattern timeFormat = Pattern.compile("^(\\w{3})\\s(\\w{3})\\s{1,2}(\\d{1,2})\\s(\\d{2}:\\d{2}:\\d{2})\\s(\\d{4})$");
				String rawTime = m.group(3);
				Matcher m2 = timeFormat.matcher(rawTime);
				if (m2.find()) {
					String newFormat = String.format("%1$s %2$s, %3$s %4$s", m2.group(2), m2.group(3), m2.group(5), m2.group(4));
					DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US);
					try {
						article.setDate(formatter.parse(newFormat));
					} catch (ParseException e) {		
						article.setDate(new Date(0));
					}	
				}
			}			
		}
		
		// Push comments are only recognised when keepAlive is off; otherwise such lines fall
		// through as ordinary text.
		if (!isProperLine && !options.keepAlive) {
			m = pushPattern.matcher(line);
			isProperLine = m.find();
			
			if (isProperLine) {
				// The span class only picks the log label; the stored comment type is the tag text
				// in group 2.
				if (m.group(1).contentEquals("f1 hl")) {
					VerboseLog.verboseIf(true, "PTT_WEB", "註: " + m.group(1));
				} else if (m.group(1).contentEquals("hl")) {
					VerboseLog.verboseIf(true, "PTT_WEB", "推: " + m.group(1));
				} else {
					VerboseLog.verboseIf(true, "PTT_WEB", "噓: " + m.group(1));
				}
				VerboseLog.verboseIf(true, "PTT_WEB", "推文者: " + m.group(3));
				VerboseLog.verboseIf(true, "PTT_WEB", "推文內容: " + m.group(4));
				VerboseLog.verboseIf(true, "PTT_WEB", "推文時間: " + m.group(5));				
				// Tags are stripped before URL search and unescaping. links stays null when no URL
				// is found, so the comment gets a null array, not an empty one.
				String parsedContent = m.group(4).replaceAll("<[^>]*>","");
				Matcher m2 = urlPattern.matcher(parsedContent);
				ArrayList<String> links = null;
				while (m2.find()) {
					if (links == null) {
						links = new ArrayList<String>();
					}
					links.add(m2.group());
				}
				String commentType = m.group(2);
				String commentAuthor = m.group(3);
				String commentContent = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(parsedContent);
				String commentDate = m.group(5);
				String [] linkArray;
				if (links == null) {
					linkArray = null;
				} else {		
					linkArray = links.toArray(new String[0]);
				}
				addComment(commentType, commentAuthor, commentContent, commentDate, linkArray);
			}
		}
		
		boolean isNotEnd = false;
		
		if (isProperLine)
			isNotEnd = false;
		else {
			if ((bodyEndPattern.matcher(line).find())) {
				isNotEnd = false;
			} else {
				isNotEnd = true;
			}
		}
		
		// Text inlines go to the buffer, possibly split around URLs; any other inline flushes the
		// buffer and is added as its own item.
		if (isNotEnd) {
			PostContentInline inline = parseInline(line);
			if (inline.Type == InlineType.Text) {
				final PostText posttext = (PostText)inline;
				if (!options.keepAlive) {
					try {
						// Each URL splits the line. The left part is appended and flushed, the URL
						// becomes its own Link item, and the right part becomes the new Html, with
						// the matcher restarted on it.
						Matcher urlMatcher = urlPattern.matcher(posttext.Html);
						while (urlMatcher.find()) {
							String leftHtml, rightHtml, urlHtml;
							if (urlMatcher.start() > 0)
								leftHtml = posttext.Html.substring(0, urlMatcher.start());
							else 
								leftHtml = null;
							if (urlMatcher.end() < posttext.Html.length())
								rightHtml = posttext.Html.substring(urlMatcher.end());
							else
								rightHtml = null;
							urlHtml = urlMatcher.group();
							
							if (leftHtml != null) {
								// Keeps colors valid across the split. If left has more opening
								// font tags than closings, closings are appended to left and the
								// unclosed openings are prefixed to right. Example: left "<font
								// color=\"#X\">see " has one open and zero closed, so left gains
								// "</font>" and right starts with that font tag.
								Pattern tagPattern = Pattern.compile("<font[^>]*>");
								Matcher m2 = tagPattern.matcher(leftHtml);
								List<String> missingTags = new ArrayList<String>();
								
								while (m2.find()) {
									missingTags.add(m2.group());
								}
								if (missingTags.size() > 0) {
									tagPattern = Pattern.compile("</font>");
									m2 = tagPattern.matcher(leftHtml);
									int endTagCount = 0;
									while (m2.find()) {
										endTagCount++;
									}
									if (endTagCount < missingTags.size()) {
										String rightHtmlPrefix = "";
										for (int i = endTagCount; i < missingTags.size() ; i++) {
											leftHtml += "</font>";
											rightHtmlPrefix += missingTags.get(i);
										}
										if (rightHtml != null) {
											rightHtml = rightHtmlPrefix + rightHtml;
										} else {
											rightHtml = rightHtmlPrefix;
										}
									}
								}
							}
							if (leftHtml != null) {
								if (htmlBuffer.length() > 0)
									htmlBuffer.append("<br />");
								htmlBuffer.append(leftHtml);
							}
							
							// Flushes even when the URL starts the line, so the link always
							// follows earlier text as a separate item.
							flushBuffer();
							
							PostText urlPost = new PostText(InlineType.Link);
							// 連結
							urlPost.Text = urlHtml;
							article.addContent(urlPost);
							
							// A URL at the very end leaves nothing to append, so Html becomes null
							// and the loop stops.
							if (rightHtml == null) {
								posttext.Html = null;
								break;
							} else {
								posttext.Html = rightHtml;
								urlMatcher = urlPattern.matcher(rightHtml);
							}
						}
					} catch (Exception e) {
						AppLog.debug("PTT_WEB", e.toString());
					}				
				}
				// Html is null only when the line ended in a URL, and such a line then also counts
				// as blank for the flush check.
				if (posttext.Html != null) {
					if (htmlBuffer.length() > 0)
						htmlBuffer.append("<br />");
					htmlBuffer.append(posttext.Html);
				}
				if (TextUtils.isEmpty(posttext.Html) || posttext.Html.trim().length() == 0) {
					// blank line: flush the buffer once it has grown long
					flushIfLong();
				}
			} else {
				// Flushing first keeps the buffered text ahead of this item in document order.
				flushBuffer();
				article.addContent(inline);
			}			
		}
	}
	
	/**
	 * With keepAlive off, the line is cleaned of email-protection markup, and its tag-free form is
	 * checked for edit, forward and article-URL lines, each returned as its own item. Every other
	 * line becomes a PostText whose colored spans are rewritten as font tags.
	 */
	private PostContentInline parseInline(String line) {
		PostContentInline inline = null;		
		String rawLine = line;
		String lineTrimmed = null;
		
		if (!options.keepAlive) {
			lineTrimmed = line.replaceAll("<script>!function\\(.+\\/email-protection#\\'.+\\(\\'\\.__cf_email__\\'\\).+;<\\/script>", "");
			lineTrimmed = CommonUtils.replaceEncoded(lineTrimmed, "<a href=\"/cdn-cgi/l/email-protection\" class=\"__cf_email__\" data-cfemail=", cfEmailPattern);
			rawLine = lineTrimmed;
			lineTrimmed = lineTrimmed.replaceAll("<[^>]+>","");
			Matcher m2 = editPattern.matcher(lineTrimmed);
			if (m2.find()) {
				PostEdit pe = new PostEdit();
				pe.Author = m2.group(1);
				pe.IP = m2.group(2);
				// Only month/day and hour:minute are kept, as "MM/dd HH:mm"; any year or seconds
				// in the line are dropped.
				pe.Date = m2.group(3) + "/" + m2.group(4) + " " + m2.group(5) + ":" + m2.group(6);
				return pe;
			}			
			m2 = forwardPattern.matcher(lineTrimmed);
			if (m2.find()) {
				PostForward pf = new PostForward();
				pf.Author = m2.group(1);
				pf.Board = m2.group(2);
				pf.Date = m2.group(3) + "/" + m2.group(4) + " " + m2.group(5) + ":" + m2.group(6);
				return pf;
			}			
			m2 = articleUrlPattern.matcher(lineTrimmed);
			if (m2.find()) {
				PostText pt = new PostText(InlineType.Link);
				// The article link is stored as label text plus the captured URL with
				// "?from=moptt" appended.
				pt.Text = "文章網址:" + m2.group(1) + "?from=moptt";
				return pt;
			}
		}
		
		// An "fN" class sets color index N, and "hl" switches from altPalette to palette. Example:
		// "hl f3" gives palette[3] as "#RRGGBB" with alpha masked off. With no f class the index
		// stays 0, and an unparsable f class is ignored by the empty catch.
		Pattern pattern = Pattern.compile("<span\\sclass=\"([^\"]*)\">");
		Matcher m = pattern.matcher(rawLine);
		while (m.find()) {
			String [] classList = m.group(1).split("\\s");
			String replacement;
			int colorIndex = 0;
			boolean isHighlight = false;
			for (int i = 0;i < classList.length;i++) {
				try {
					if (classList[i].startsWith("f")) {
						String digits = classList[i].substring(1);
						colorIndex = Integer.valueOf(digits);
					} else if (classList[i].equals("hl")) {
						isHighlight = true;
					}
				} catch (Exception e) {
				}
			}
			if (colorIndex < ThemeManager.getInstance().palette.length && colorIndex >= 0) {
				String strColor;
				ThemeManager thm = ThemeManager.getInstance();
				int colorInt = isHighlight ? thm.palette[colorIndex] : thm.altPalette[colorIndex];
				strColor = String.format("#%06X", colorInt & 0xffffff);
				replacement = "<font color=\"" + strColor + "\">";
				// replace changes every identical span tag in the line, and the matcher is rebuilt
				// because rawLine is a new string. A span whose index is out of range is left in
				// place and removed by the tag strip below.
				rawLine = rawLine.replace(m.group(0), replacement);
				m = pattern.matcher(rawLine);
			}
		}
		// Every "</span>" becomes "</font>" and all non-font tags are dropped. An empty result
		// becomes " ", so an emptied line still counts as a blank line.
		String plainText = rawLine.replace("</span>", "</font>").replaceAll("<(?!/?font)[^>]*>", "");
		PostText pt = new PostText(InlineType.Text);
		pt.Html = plainText.length() == 0 ? " " : plainText;
		pt.ColorIndex = 7;
		pt.TextColor = ThemeManager.getInstance().altPalette[7];
		inline = pt;
		return inline;
	}
	
	/**
	 * Flushes buffered text first, so body text before the comment stays ahead of it; the author
	 * name is trimmed.
	 */
	private void addComment(String type, String author, String content, String date, String[] links) {
		PostComment pc = new PostComment();
		pc.CommentType = type;
		pc.Author = author.trim();
		pc.Content = content;
		pc.Date = date;
		pc.Links = links;
		flushBuffer();
		article.addContent(pc);
	}

	/**
	 * Returns the article's own list, so callers see the same items held by getArticle.
	 */
	public ArrayList getContents() {
		return article.getContents();
	}
	
	public ParsedArticle getArticle() {
		return article;
	}

	/**
	 * True only when the constructor received a 404 response.
	 */
	public boolean isNotFound() {
		return notFound;
	}
}
