package app.ptt;

import app.ansi.WatchTimeoutException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the site's board list (the hot boards page): one b-ent row per board, with its name, the
 * number of readers and the title line.
 */
public class BoardListFetcher {
    static final String HOT_BOARDS = "https://www.ptt.cc/bbs/hotboards.html";

    public List<BoardInfo> fetch() throws WatchTimeoutException {
        List<BoardInfo> list = new ArrayList<>();
        for (Element entry : load(HOT_BOARDS).select("div.b-ent a.board")) {
            list.add(new BoardInfo(entry.select("div.board-name").text(),
                    entry.select("div.board-title").text(),
                    entry.select("div.board-nuser").text()));
        }
        return list;
    }

    /**
     * Any failure (a bad address, an error status, a broken connection) is a timeout to the
     * callers, as in the post crawler.
     */
    static Document load(String url) throws WatchTimeoutException {
        try {
            return Jsoup.parse(SiteAddress.of(url), 30000);
        } catch (IOException e) {
            throw WatchTimeoutException.timeout();
        }
    }
}
