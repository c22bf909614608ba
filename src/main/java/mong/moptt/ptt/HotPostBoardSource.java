/*
 * Keeps the list of board names used as hot-post sources, stored as a JSON string array in private
 * SharedPreferences. The single lazily created instance loads the saved names when it is built and
 * falls back to five defaults only when nothing was ever saved. add and remove change the
 * in-memory list and then rewrite the whole array through saveNames. getSortedBoards sorts the
 * stored list in place and wraps each name in a Board of type HotPostsSource.
 */
package mong.moptt.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mong.moptt.App;

public class HotPostBoardSource {

    private static HotPostBoardSource instance;

    public static HotPostBoardSource getInstance() {
        if (instance == null) {
            instance = new HotPostBoardSource();
        }
        return instance;
    }

    private SharedPreferences prefs;
    private final String key = "hot_posts_board_source";
    private final String[] defaultBoardNames = {"joke", "movie", "Boy-Girl", "Gossiping", "WomenTalk"};
    private ArrayList boardNames;

    private HotPostBoardSource() {
        boardNames = new ArrayList();
        prefs = App.getContext().getSharedPreferences(
                "LocalHotPostBoardSource", Context.MODE_PRIVATE);

        String[] names = loadNames();

        if (names != null) {
            Collections.addAll(boardNames, names);
        }

        // Defaults apply only when the key was never written; a saved empty array keeps the list
        // empty, so someone who removed every board stays with none.
        if (prefs.contains(key) == false && boardNames.isEmpty()) {
            Collections.addAll(boardNames, defaultBoardNames);
        }
    }

    private String[] loadNames() {
        String json = prefs.getString(key, null);
        if (json != null) {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<String[]>(){}.getType());
        }
        return null;
    }

    private boolean saveNames() {
        try {
            // Passing false saves the raw list, so an emptied list is written as [] and not as the
            // defaults.
            String[] boardNames = getNames(false);

            Gson gson = new Gson();

            String json = gson.toJson(boardNames);
            // commit writes synchronously, but its boolean result is not checked, so only a thrown
            // exception makes this return false.
            prefs.edit().putString(key, json).commit();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage());

            return false;
        }

        return true;
    }

    public boolean add(Board b) {
        if (contains(b)) {
            return false;
        }

        boardNames.add(b.Name);

        // The result of saveNames is ignored, so the name stays in memory even if writing fails,
        // and add still returns true.
        saveNames();

        return true;
    }

    public boolean contains(Board b) {
        return boardNames.contains(b.Name);
    }

    public int count() {
        return boardNames.size();
    }

    public boolean remove(Board b) {
        if (contains(b)) {
            boardNames.remove(b.Name);

            saveNames();

            return true;
        }

        return false;
    }

    /**
     * With an empty list and true, the five defaults come back; otherwise a new array of the
     * current names, which may be empty.
     */
    public String[] getNames(boolean useDefaultsWhenEmpty) {
        if (boardNames.size() == 0 && useDefaultsWhenEmpty) {
            return defaultBoardNames;
        }

        return (String[]) boardNames.toArray(new String[0]);
    }

    public Board[] getSortedBoards() {
        Comparator<String> comp = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        };

        // Sorting reorders the stored list itself, so later getNames calls and the next save see
        // the sorted order.
        Collections.sort(boardNames, comp);

        String[] names = (String[]) boardNames.toArray(new String[0]);

        return toBoards(names);
    }

    private Board[] toBoards(String[] source) {
        if (source != null) {
            Board[] boards = new Board[source.length];
            for (int i = 0; i < boards.length; i++) {
                Board b = new Board();
                b.Name = source[i];
                b.Type = BoardType.HotPostsSource;

                boards[i] = b;
            }
            return boards;
        }
        return new Board[0];
    }
}
