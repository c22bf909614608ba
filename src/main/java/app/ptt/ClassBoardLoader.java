package app.ptt;

import app.ansi.AppLog;
import app.ansi.WatchTimeoutException;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;

/**
 * Loads one list of the site's class tree: the root classes for 分類看板, the hot boards for a
 * null category, or a class opened by its name from an earlier list. Rows linking to /cls/ are
 * classes, the others boards. A failed load gives an empty list.
 */
public class ClassBoardLoader {
    static final String ROOT_NAME = "分類看板";
    static final String ROOT = "https://www.ptt.cc/cls/1";

    /**
     * The address of every class seen in a list, by name, so that the class can be opened later.
     */
    static final Map<String, String> classUrls = new ConcurrentHashMap<>();

    private final String category;

    public ClassBoardLoader(String category) {
        this.category = category;
    }

    public Board[] load() {
        ArrayList<Board> boards = new ArrayList<>();
        try {
            String url = category == null ? BoardListFetcher.HOT_BOARDS
                    : category.equals(ROOT_NAME) ? ROOT : classUrls.get(category);
            if (url == null) {
                return new Board[0];
            }
            for (Element entry : BoardListFetcher.load(url).select("div.b-ent a.board")) {
                Board board = new Board(entry.select("div.board-name").text(),
                        entry.select("div.board-title").text());
                String href = entry.attr("href");
                if (href.startsWith("/cls/")) {
                    // A class is entered by its place in the list; a board keeps Index -1 and is
                    // opened by name.
                    board.Index = boards.size();
                    board.Type = BoardType.Class;
                    board.URL = SiteAddress.SITE + href;
                    classUrls.put(board.Name, board.URL);
                } else {
                    board.Type = BoardType.Normal;
                    setHito(board, entry.select("div.board-nuser span"));
                }
                boards.add(board);
            }
        } catch (WatchTimeoutException e) {
            AppLog.debug("PTT_WEB", "class list failed: " + category);
        }
        return boards.toArray(new Board[0]);
    }

    /**
     * The reader count keeps the colour of its span: class "hl f6" is bright colour 6.
     */
    private static void setHito(Board board, Elements hito) {
        board.Hito = hito.text();
        if (hito.isEmpty()) {
            return;
        }
        for (String c : hito.first().classNames()) {
            if (c.equals("hl")) {
                board.HitoColorBright = true;
            } else if (c.matches("f\\d")) {
                board.HitoColor = Byte.parseByte(c.substring(1));
            }
        }
    }
}
