/*
 * Keeps a per-server list of favorite boards on the device as a Gson JSON array of Board in an
 * app-private file. Construction reads that file, and if reading fails for any reason it loads a
 * built-in default set and marks the list dirty. An ordered list and a name set are kept side by
 * side: the list gives order and indexed access, and the set gives name lookups. add, insert and
 * remove write at once through save, while replaceAll and markDirty change only memory and leave
 * writing to a later save.
 */
package mong.moptt.ptt;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.ansi.AppLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import mong.moptt.App;

public class LocalFavorites {

    /**
     * Returns twelve new boards for server 5, in the order listed here, and an empty array for any
     * other id.
     */
    public static Board[] defaultBoards(int serverId) {
        List<Board> boardList = new ArrayList<>();

        if (serverId == 5) {
            Board b;

            b = new Board("Gossiping", "時事八卦");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("NBA", "籃球");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("Baseball", "棒球");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("joke", "笑話");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("movie", "電影");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("Boy-Girl", "男女");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("e-shopping", "網購");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("WomenTalk", "女孩");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("BabyMother", "媽寶");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("Stock", "股市");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("Food", "美食");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);

            b = new Board("Tech_Job", "科技業");
            b.Index = -1;
            b.Type = BoardType.Normal;
            boardList.add(b);
        }

        return boardList.toArray(new Board[0]);
    }

    public static LocalFavorites create(int serverId) {
        return new LocalFavorites(serverId);
    }

    /**
     * fileName() is evaluated before load's try block, so a server id other than 5 throws
     * InvalidParameterException out of create instead of falling back to defaults.
     */
    private LocalFavorites(int serverId) {
        this.serverId = serverId;
        load(fileName());
    }

    private String fileName() {
        if (serverId == 5) {
            return "local_fav_" + serverId;
        }

        throw new InvalidParameterException("Not supported server: " + serverId);
    }

    int serverId;
    ArrayList boards;
    HashSet boardNames;
    /**
     * True while memory differs from the file; save() writes only then, and clears the flag only
     * after a successful write.
     */
    boolean dirty = false;

    /**
     * A missing file makes openFileInput throw, and an empty or unparsable file ends in an
     * exception from Gson or from replaceAll when Gson yields null. Each of these lands in the
     * catch block with the defaults, which are marked dirty but not written here, so the first
     * later save stores them.
     */
    private void load(String filename) {
        boards = new ArrayList();
        boardNames = new HashSet();

        try {
            Context appContext = App.getContext();

            FileInputStream fis = appContext.openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fis);
            Gson gson = new Gson();
            Board[] boards;
            try {
                boards = gson.fromJson(isr,
                        new TypeToken<Board[]>(){}.getType());
            } finally {
                isr.close();
            }

            replaceAll(boards);

            dirty = false;
        } catch (Exception ex) {
            Board[] boardList = defaultBoards(serverId);
            replaceAll(boardList);

            dirty = true;
        }
    }

    /**
     * The flags are set on the caller's own object. A name already present is not rejected: the
     * list gets a second entry while the set holds the name once.
     */
    public void add(Board b) {
        b.IsFavorite = true;
        b.CanBeAddedOrRemoved = true;
        b.DontShowFavoriteSign = true;

        boardNames.add(b.Name);
        boards.add(b);

        dirty = true;
        save();
    }

    public boolean containsName(String boardName) {
        return boardNames.contains(boardName);
    }

    public Board get(int index) {
        return (Board) boards.get(index);
    }

    public Board[] getBoards() {
        return (Board[]) boards.toArray(new Board[0]);
    }

    public void insert(Board b, int atIndex) {
        b.IsFavorite = true;
        b.CanBeAddedOrRemoved = true;
        b.DontShowFavoriteSign = true;

        boardNames.add(b.Name);
        boards.add(atIndex, b);

        dirty = true;
        save();
    }

    /**
     * Removes only the first board whose name matches, going through remove so the file is
     * rewritten; an unknown name changes and writes nothing. The break keeps the list from being
     * iterated further after it was modified.
     */
    public void removeByName(String boardName) {
        for (Object obj : boards) {
            Board b = (Board) obj;

            if (b.Name.equals(boardName)) {
                remove(b);
                break;
            }
        }
    }

    public void remove(Board b) {
        boardNames.remove(b.Name);
        boards.remove(b);

        dirty = true;
        save();
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Clears both collections and refills them from the array, flagging each given board. It
     * neither sets dirty nor writes, so a caller outside load needs markDirty and then save to
     * persist the result.
     */
    public void replaceAll(Board[] boards) {
        this.boards.clear();
        boardNames.clear();

        for (Board b : boards) {
            b.IsFavorite = true;
            b.CanBeAddedOrRemoved = true;
            b.DontShowFavoriteSign = true;

            this.boards.add(b);
            boardNames.add(b.Name);
        }
    }

    /**
     * Rewrites the whole file with the current list. If opening or writing fails, the error is
     * only logged and dirty stays true, so the next save tries again.
     */
    public void save() {
        if (!dirty) {
            return;
        }

        Board[] boards = getBoards();
        Gson gson = new Gson();
        String json = gson.toJson(boards);

        try {
            FileOutputStream fos = App.getContext().
                    openFileOutput(fileName(), Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.append(json);
            osw.close();

            dirty = false;
        } catch (Exception e) {
            AppLog.debug("LocalFavorites", e.toString());
        }
    }

}
