/*
 * Builds HTML pages in the form the app's parsers read from the site, from a JSON file that load
 * reads once with Gson. The constructor indexes boards by lower-cased name and classes by id, and
 * sorts each board's posts oldest first, which the paging in indexPage relies on. Call load, then
 * withBbs if wanted, then start; getPort, getUrl and stop need start to have run first. Each
 * request goes through handle, which tries the fixed paths, then the class pattern, then the board
 * patterns. A board that is missing, and every post request, also reads the BBS data file again
 * through withBbsPosts. Boards marked over18 redirect to the confirmation page until the cookie is
 * set.
 */
package stubs.web;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bbs.StandInBbs;

/**
 * Stand-in for the BBS's web site (https://www.ptt.cc), the site that guest mode reads. It
 * serves, as the site's HTML, the pages the app's parsers read, made from a data file
 * (stubs/server/data/ptt-web.json): the front page (/bbs/index.html, which guest mode's
 * connection test reads), the hot boards list (/bbs/hotboards.html), the class tree
 * (/cls/N), a board's post list pages (/bbs/B/index.html, /bbs/B/indexN.html, 20 posts a page,
 * page 1 the oldest), a post with its comments (/bbs/B/M.x.A.y.html), a board's search results
 * (/bbs/B/search?q=..&page=N, title words or author:name, page 1 the newest) and the over-18
 * confirmation (/ask/over18) that boards marked over18 ask of browsers without the cookie.
 * Given the stand-in BBS's data file (withBbs; read at each request), it also serves that BBS's
 * boards it does not have, and the posts of all that BBS's boards at the addresses the BBS gives
 * them (/bbs/B/M.AID.A.html), as the site and the BBS are one store. Listens on 127.0.0.1 only.
 *
 * Start: PttWebServer [port] [data file] [BBS data file]; the app is pointed at it with
 * -Dmoptt.web.site=http://127.0.0.1:PORT.
 */
public class PttWebServer {
    static final int PAGE_SIZE = 20;
    static final String DEFAULT_DATA = "stubs/server/data/ptt-web.json";
    static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");

    /** The data file: the class tree and the boards with their posts. */
    static class Data {
        List<Category> classes = new ArrayList<>();
        List<BoardData> boards = new ArrayList<>();
    }

    static class Category {
        int id;
        String name;
        String title;
        /** "cls:N" for a class, otherwise a board name. */
        List<String> entries = new ArrayList<>();
    }

    static class BoardData {
        String name;
        String category;
        String title;
        int users;
        boolean over18;
        List<PostData> posts = new ArrayList<>();
    }

    static class PostData {
        long time;
        String author;
        String nick;
        String title;
        String ip;
        String edited;
        boolean deleted;
        List<String> body = new ArrayList<>();
        /** Each comment: tag (推, 噓 or →), user id, text, "MM/dd HH:mm". */
        List<List<String>> comments = new ArrayList<>();
        /** The file name where it is not made from the time: a BBS post's, from its AID. */
        String file;

        String fileName() {
            return file != null ? file : "M." + time + ".A." + String.format("%03X", (int) (time % 4096));
        }
    }

    private final Data data;
    private final Map<String, BoardData> boards = new LinkedHashMap<>();
    private final Map<Integer, Category> classes = new HashMap<>();
    private HttpServer server;
    private Path bbsData;

    public PttWebServer(Data data) {
        this.data = data;
        for (BoardData b : data.boards) {
            boards.put(b.name.toLowerCase(Locale.ROOT), b);
            b.posts.sort(Comparator.comparingLong(p -> p.time));
        }
        for (Category c : data.classes) {
            classes.put(c.id, c);
        }
    }

    public static PttWebServer load(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new PttWebServer(new Gson().fromJson(reader, Data.class));
        }
    }

    /** Also serves the boards and posts of the stand-in BBS's data file. */
    public PttWebServer withBbs(Path bbsData) {
        this.bbsData = bbsData;
        return this;
    }

    /** Port 0 takes any free port. */
    public PttWebServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path file = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        PttWebServer s = load(file).withBbs(args.length > 2 ? Paths.get(args[2]) : null).start(port);
        System.out.println("ptt web stand-in on " + s.getUrl() + " (" + file + ")");
    }

    // ---- requests

    static final Pattern INDEX = Pattern.compile("^/bbs/([\\w-]+)/index(\\d*)\\.html$");
    static final Pattern POST = Pattern.compile("^/bbs/([\\w-]+)/(M\\.[\\w-]+\\.A(?:\\.[0-9A-F]{3})?)\\.html$");
    static final Pattern SEARCH = Pattern.compile("^/bbs/([\\w-]+)/search$");
    static final Pattern CLS = Pattern.compile("^/cls/(\\d+)$");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/ask/over18")) {
                over18(ex, query);
                return;
            }
            if (path.equals("/bbs/index.html") || path.equals("/bbs/")) {
                send(ex, 200, head("批踢踢實業坊") + "<div id=\"main-container\">\n<div class=\"bbs-screen bbs-content\">\n"
                        + "<a href=\"/bbs/hotboards.html\">熱門看板</a>\n<a href=\"/cls/1\">分類看板</a>\n</div>\n</div>\n</body>\n</html>\n");
                return;
            }
            if (path.equals("/bbs/hotboards.html")) {
                send(ex, 200, hotBoards());
                return;
            }
            Matcher m = CLS.matcher(path);
            if (m.find()) {
                Category c = classes.get(Integer.parseInt(m.group(1)));
                send(ex, c == null ? 404 : 200, c == null ? notFound() : classPage(c));
                return;
            }
            for (Pattern p : new Pattern[]{INDEX, POST, SEARCH}) {
                m = p.matcher(path);
                if (!m.find()) {
                    continue;
                }
                BoardData board = boards.get(m.group(1).toLowerCase(Locale.ROOT));
                if (board == null || p == POST) {
                    board = withBbsPosts(board, m.group(1));
                }
                if (board == null) {
                    break;
                }
                if (board.over18 && !confirmedOver18(ex)) {
                    String from = ex.getRequestURI().getRawPath()
                            + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
                    redirect(ex, "/ask/over18?from=" + URLEncoder.encode(from, "UTF-8"));
                    return;
                }
                String page = p == INDEX ? indexPage(board, m.group(2))
                        : p == POST ? postPage(board, m.group(2))
                        : searchPage(board, query.getOrDefault("q", ""), query.get("page"));
                send(ex, page == null ? 404 : 200, page == null ? notFound() : page);
                return;
            }
            send(ex, 404, notFound());
        } catch (RuntimeException e) {
            send(ex, 500, "<html><body>500 - " + esc(String.valueOf(e)) + "</body></html>");
        }
    }

    /** The board (null when not here) with the posts of the BBS's board of that name after its own. */
    private BoardData withBbsPosts(BoardData web, String name) throws IOException {
        StandInBbs.BoardData bbs = bbsData == null ? null : StandInBbs.read(bbsData).boards.stream()
                .filter(b -> b.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (bbs == null) {
            return web;
        }
        BoardData board = new BoardData();
        board.name = bbs.name;
        if (web != null) {
            board.over18 = web.over18;
            board.posts.addAll(web.posts);
        }
        for (StandInBbs.PostData p : bbs.posts) {
            PostData post = new PostData();
            post.file = "M." + p.aid + ".A";
            post.time = p.time != null ? LocalDateTime.parse(p.time, BBS_TIME).atZone(ZoneId.systemDefault()).toEpochSecond()
                    : MonthDay.parse(p.date, DateTimeFormatter.ofPattern("MM/dd")).atYear(Year.now().getValue()).atStartOfDay(TAIPEI).toEpochSecond();
            post.author = p.author;
            post.nick = "";
            post.title = p.title;
            // Every post taken from the BBS file gets this fixed loopback address and an empty
            // nickname. The real site shows each poster's own address and nickname.
            post.ip = "127.0.0.1";
            post.body = List.of(p.content.split("\n", -1));
            for (String c : p.comments) {
                Matcher m = BBS_COMMENT.matcher(c);
                if (m.matches()) {
                    post.comments.add(List.of(m.group(1), m.group(2), m.group(3), m.group(4)));
                } else if (c.startsWith("※ 編輯: ")) {
                    post.edited = c.substring(c.lastIndexOf(", ") + 2);
                }
            }
            board.posts.add(post);
        }
        return board;
    }

    /** A BBS post's time as its reader shows it, and a comment's line: tag, user, text, "MM/dd HH:mm". */
    static final DateTimeFormatter BBS_TIME = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.US);
    static final Pattern BBS_COMMENT = Pattern.compile("^(推|噓|→) (\\S+?): ?(.*?) *(\\d\\d/\\d\\d \\d\\d:\\d\\d)$");

    /** The site lets search robots in without asking; others need the over18 cookie. */
    private static boolean confirmedOver18(HttpExchange ex) {
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        if (agent != null && agent.contains("Googlebot")) {
            return true;
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        return cookies != null && cookies.stream().anyMatch(c -> c.matches("(?:.*;\\s*)?over18=1(?:;.*)?"));
    }

    private void over18(HttpExchange ex, Map<String, String> query) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String from = form.getOrDefault("from", "/bbs/index.html");
            if ("yes".equals(form.get("yes"))) {
                ex.getResponseHeaders().add("Set-Cookie", "over18=1; Path=/");
                redirect(ex, from);
            } else {
                redirect(ex, "/bbs/index.html");
            }
            return;
        }
        String from = query.getOrDefault("from", "/bbs/index.html");
        String board = from.replaceAll("^/bbs/([^/]+)/.*$", "$1");
        send(ex, 200, head("批踢踢實業坊") + "<div class=\"bbs-screen bbs-content\"><div class=\"over18-notice\">\n"
                + "<p>本網站已依台灣網站內容分級規定處理</p><p>警告︰您即將進入之看板內容需滿十八歲方可瀏覽。</p>\n"
                + "<p>若您尚未年滿十八歲，請點選離開。若您已滿十八歲，亦不可將本區之內容派發、傳閱、出售、出租、交給或借予年齡未滿18歲的人士瀏覽，或將本網站內容向該人士出示、播放或放映。</p>\n"
                + "</div></div>\n<div class=\"bbs-screen bbs-content center clear\">\n<form action=\"/ask/over18\" method=\"post\">\n"
                + "<input type=\"hidden\" name=\"from\" value=\"" + esc(from) + "\">\n"
                + "<div class=\"over18-button-container\"><button class=\"btn-big\" type=\"submit\" name=\"yes\" value=\"yes\">我同意，我已年滿十八歲<br><small>進入</small></button></div>\n"
                + "<div class=\"over18-button-container\"><button class=\"btn-big\" type=\"submit\" name=\"no\" value=\"no\">未滿十八歲或不同意本條款<br><small>離開</small></button></div>\n"
                + "</form>\n</div>\n<!-- " + esc(board) + " -->\n</body>\n</html>\n");
    }

    // ---- pages

    private static String head(String title) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + esc(title) + "</title>\n</head>\n<body>\n";
    }

    private static String notFound() {
        return head("404") + "<div class=\"bbs-screen bbs-content\">404 - Not Found.</div>\n</body>\n</html>\n";
    }

    private String hotBoards() {
        List<BoardData> list = new ArrayList<>(data.boards);
        list.sort(Comparator.comparingInt((BoardData b) -> b.users).reversed());
        StringBuilder sb = new StringBuilder(head("熱門看板 - 批踢踢實業坊"));
        sb.append("<div id=\"main-container\">\n<div class=\"b-list-container action-bar-margin bbs-screen\">\n");
        for (BoardData b : list) {
            boardEntry(sb, b);
        }
        return sb.append("</div>\n</div>\n</body>\n</html>\n").toString();
    }

    private String classPage(Category c) {
        StringBuilder sb = new StringBuilder(head("分類看板 - 批踢踢實業坊"));
        sb.append("<div id=\"main-container\">\n<div class=\"b-list-container action-bar-margin bbs-screen\">\n");
        for (String entry : c.entries) {
            if (entry.startsWith("cls:")) {
                Category child = classes.get(Integer.parseInt(entry.substring(4)));
                if (child == null) {
                    continue;
                }
                sb.append("<div class=\"b-ent\">\n<a class=\"board\" href=\"/cls/").append(child.id).append("\">\n")
                        .append("<div class=\"board-name\">").append(esc(child.name)).append("</div>\n")
                        .append("<div class=\"board-nuser\"></div>\n")
                        .append("<div class=\"board-class\">分類</div>\n")
                        .append("<div class=\"board-title\">").append(esc(child.title)).append("</div>\n</a>\n</div>\n");
            } else {
                BoardData b = boards.get(entry.toLowerCase(Locale.ROOT));
                if (b != null) {
                    boardEntry(sb, b);
                }
            }
        }
        return sb.append("</div>\n</div>\n</body>\n</html>\n").toString();
    }

    private static void boardEntry(StringBuilder sb, BoardData b) {
        sb.append("<div class=\"b-ent\">\n<a class=\"board\" href=\"/bbs/").append(b.name).append("/index.html\">\n")
                .append("<div class=\"board-name\">").append(esc(b.name)).append("</div>\n")
                .append("<div class=\"board-nuser\"><span class=\"hl ").append(b.users >= 1000 ? "f1" : "f6").append("\">")
                .append(b.users).append("</span></div>\n")
                .append("<div class=\"board-class\">").append(esc(b.category)).append("</div>\n")
                .append("<div class=\"board-title\">").append(esc(b.title)).append("</div>\n</a>\n</div>\n");
    }

    /** index.html is the newest page; indexN.html for N past the last page is not found. */
    private String indexPage(BoardData b, String number) {
        int pages = Math.max(1, (b.posts.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = number.isEmpty() ? pages : Integer.parseInt(number);
        if (page < 1 || page > pages) {
            return null;
        }
        String base = "/bbs/" + b.name + "/index";
        StringBuilder sb = new StringBuilder(head("看板 " + b.name + " 文章列表 - 批踢踢實業坊"));
        sb.append("<div id=\"main-container\">\n<div id=\"action-bar-container\">\n<div class=\"action-bar\">\n")
                .append("<div class=\"btn-group btn-group-dir\"><a class=\"btn selected\" href=\"").append(base).append(".html\">看板</a></div>\n")
                .append("<div class=\"btn-group btn-group-paging\">\n")
                .append("<a class=\"btn wide\" href=\"").append(base).append("1.html\">最舊</a>\n")
                .append(link(page > 1, base + (page - 1) + ".html", "&lsaquo; 上頁"))
                .append(link(page < pages, base + (page + 1) + ".html", "下頁 &rsaquo;"))
                .append("<a class=\"btn wide\" href=\"").append(base).append(".html\">最新</a>\n")
                .append("</div>\n</div>\n</div>\n")
                .append("<div class=\"r-list-container action-bar-margin bbs-screen\">\n")
                .append("<div class=\"search-bar\"><form type=\"get\" action=\"search\" id=\"search-bar\"><input class=\"query\" type=\"text\" name=\"q\" value=\"\" placeholder=\"搜尋文章&#x22ef;\"></form></div>\n");
        int from = (page - 1) * PAGE_SIZE;
        for (PostData p : b.posts.subList(from, Math.min(b.posts.size(), from + PAGE_SIZE))) {
            postEntry(sb, b, p);
        }
        return sb.append("</div>\n</div>\n</body>\n</html>\n").toString();
    }

    private static String link(boolean enabled, String href, String text) {
        return enabled ? "<a class=\"btn wide\" href=\"" + href + "\">" + text + "</a>\n"
                : "<a class=\"btn wide disabled\">" + text + "</a>\n";
    }

    private static void postEntry(StringBuilder sb, BoardData b, PostData p) {
        ZonedDateTime t = Instant.ofEpochSecond(p.time).atZone(TAIPEI);
        sb.append("<div class=\"r-ent\">\n<div class=\"nrec\">");
        if (!p.deleted) {
            sb.append(recommend(p));
        }
        sb.append("</div>\n<div class=\"title\">\n");
        if (p.deleted) {
            sb.append("(本文已被刪除) [").append(esc(p.author)).append("]\n");
        } else {
            sb.append("<a href=\"/bbs/").append(b.name).append('/').append(p.fileName()).append(".html\">")
                    .append(esc(p.title)).append("</a>\n");
        }
        sb.append("</div>\n<div class=\"meta\">\n<div class=\"author\">").append(p.deleted ? "-" : esc(p.author)).append("</div>\n")
                .append("<div class=\"date\">").append(String.format("%2d/%02d", t.getMonthValue(), t.getDayOfMonth())).append("</div>\n")
                .append("<div class=\"mark\"></div>\n</div>\n</div>\n");
    }

    /** The net count of 推 over 噓: 爆 from 100, X1.. from -10, nothing between -9 and 0. */
    static String recommend(PostData p) {
        int n = 0;
        for (List<String> c : p.comments) {
            n += c.get(0).equals("推") ? 1 : c.get(0).equals("噓") ? -1 : 0;
        }
        if (n >= 100) {
            return "<span class=\"hl f1\">爆</span>";
        } else if (n >= 10) {
            return "<span class=\"hl f3\">" + n + "</span>";
        } else if (n > 0) {
            return "<span class=\"hl f2\">" + n + "</span>";
        } else if (n <= -100) {
            return "<span class=\"hl f0\">XX</span>";
        } else if (n <= -10) {
            return "<span class=\"hl f0\">X" + (-n / 10) + "</span>";
        }
        return "";
    }

    private String postPage(BoardData b, String fileName) {
        PostData p = b.posts.stream().filter(x -> !x.deleted && x.fileName().equals(fileName)).findFirst().orElse(null);
        if (p == null) {
            return null;
        }
        String url = "https://www.ptt.cc/bbs/" + b.name + "/" + fileName + ".html";
        ZonedDateTime t = Instant.ofEpochSecond(p.time).atZone(TAIPEI);
        StringBuilder sb = new StringBuilder(head(p.title + " - 看板 " + b.name + " - 批踢踢實業坊"));
        sb.append("<div id=\"main-container\">\n<div id=\"main-content\" class=\"bbs-screen bbs-content\">")
                .append(meta("作者", p.author + " (" + p.nick + ")", false))
                .append(meta("看板", b.name, true))
                .append(meta("標題", p.title, false))
                .append(meta("時間", DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US).format(t), false))
                .append('\n');
        for (String line : p.body) {
            sb.append(bodyLine(line)).append('\n');
        }
        sb.append("--\n<span class=\"f2\">※ 發信站: 批踢踢實業坊(ptt.cc), 來自: ").append(esc(p.ip)).append(" (臺灣)\n")
                .append("</span><span class=\"f2\">※ 文章網址: <a href=\"").append(url)
                .append("\" target=\"_blank\" rel=\"noopener noreferrer nofollow\">").append(url).append("</a>\n</span>");
        if (p.edited != null) {
            sb.append("<span class=\"f2\">※ 編輯: ").append(esc(p.author)).append(" (").append(esc(p.ip)).append(" 臺灣), ")
                    .append(esc(p.edited)).append("\n</span>");
        }
        for (List<String> c : p.comments) {
            String tag = c.get(0);
            sb.append("<div class=\"push\"><span class=\"").append(tag.equals("推") ? "hl" : "f1 hl").append(" push-tag\">")
                    .append(esc(tag)).append(" </span><span class=\"f3 hl push-userid\">").append(esc(c.get(1)))
                    .append("</span><span class=\"f3 push-content\">: ").append(bodyLine(c.get(2)))
                    .append("</span><span class=\"push-ipdatetime\"> ").append(esc(c.get(3))).append("\n</span></div>");
        }
        sb.append("</div>\n<div id=\"article-polling\" data-pollurl=\"/poll/").append(b.name).append('/').append(fileName)
                .append(".html\" data-offset=\"").append(sb.length()).append("\"></div>\n</div>\n")
                .append("<div class=\"bbs-footer-message\">本網站已依台灣網站內容分級規定處理。</div>\n</body>\n</html>\n");
        return sb.toString();
    }

    private static String meta(String tag, String value, boolean right) {
        return "<div class=\"article-metaline" + (right ? "-right" : "") + "\"><span class=\"article-meta-tag\">" + tag
                + "</span><span class=\"article-meta-value\">" + esc(value) + "</span></div>";
    }

    static final Pattern URL_OR_EMAIL = Pattern.compile("(https?://[\\w./?=&%#~+-]+)|([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)");

    /** Escapes a line of text; links become anchors and e-mail addresses are hidden the way the site's CDN hides them. */
    static String bodyLine(String line) {
        StringBuilder sb = new StringBuilder();
        Matcher m = URL_OR_EMAIL.matcher(line);
        int last = 0;
        while (m.find()) {
            sb.append(esc(line.substring(last, m.start())));
            if (m.group(1) != null) {
                sb.append("<a href=\"").append(esc(m.group(1))).append("\" target=\"_blank\" rel=\"noopener noreferrer nofollow\">")
                        .append(esc(m.group(1))).append("</a>");
            } else {
                sb.append("<a href=\"/cdn-cgi/l/email-protection\" class=\"__cf_email__\" data-cfemail=\"")
                        .append(cfEncode(m.group(2), m.start())).append("\">[email&#160;protected]</a>");
            }
            last = m.end();
        }
        return sb.append(esc(line.substring(last))).toString();
    }

    /** The first byte is the key; each following byte is a byte of the address XOR the key. */
    static String cfEncode(String email, int seed) {
        int key = 0x20 + (email.hashCode() + seed & 0x5f);
        StringBuilder sb = new StringBuilder(String.format("%02x", key));
        for (byte c : email.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", (c ^ key) & 0xff));
        }
        return sb.toString();
    }

    /**
     * q is title words, or author:id. Results are listed newest first, 20 a page; a query with no
     * results, or a page past the last, lists nothing and has no page links.
     */
    private String searchPage(BoardData b, String q, String pageParam) {
        List<PostData> found = new ArrayList<>();
        String author = q.startsWith("author:") ? q.substring(7).trim() : null;
        for (PostData p : b.posts) {
            if (p.deleted) {
                continue;
            }
            if (author != null ? p.author.equalsIgnoreCase(author)
                    : p.title.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) {
                found.add(0, p);
            }
        }
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
        String base = "/bbs/" + b.name + "/search?";
        String qs = "q=" + enc(q);
        StringBuilder sb = new StringBuilder(head("看板 " + b.name + " 文章列表 - 批踢踢實業坊"));
        sb.append("<div id=\"main-container\">\n<div id=\"action-bar-container\">\n<div class=\"action-bar\">\n")
                .append("<div class=\"btn-group btn-group-dir\"><a class=\"btn selected\" href=\"/bbs/").append(b.name).append("/index.html\">看板</a></div>\n")
                .append("<div class=\"btn-group btn-group-paging\">\n");
        boolean any = page >= 1 && page <= pages;
        sb.append(link(any, base + "page=" + pages + "&amp;" + qs, "最舊"))
                .append(link(any && page < pages, base + "page=" + (page + 1) + "&amp;" + qs, "&lsaquo; 上頁"))
                .append(link(any && page > 1, base + "page=" + (page - 1) + "&amp;" + qs, "下頁 &rsaquo;"))
                .append(link(any, base + qs, "最新"))
                .append("</div>\n</div>\n</div>\n<div class=\"r-list-container action-bar-margin bbs-screen\">\n");
        if (any) {
            int from = (page - 1) * PAGE_SIZE;
            for (PostData p : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) {
                postEntry(sb, b, p);
            }
        }
        return sb.append("</div>\n</div>\n</body>\n</html>\n").toString();
    }

    // ---- helpers

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
