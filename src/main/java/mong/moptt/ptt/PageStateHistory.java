/*
 * Saves and restores a sequence of page states as JSON, using a Gson that records each PageState
 * subclass so the right type comes back when reading. states holds the array; pending is a queue
 * that getQueue builds from it on demand. The queue is discarded whenever the states are replaced
 * or resetQueue is called, so the next getQueue starts again from the first state.
 */
package mong.moptt.ptt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import app.ansi.IndexedCollection;

import app.connect.ConnectionConfig;

import java.util.LinkedList;
import java.util.Queue;

public class PageStateHistory {

    static Gson gson;

    PageState[] states;
    /**
     * Starts as an empty queue, so getQueue on a new object returns it empty until setStates runs.
     */
    Queue pending = new LinkedList();

    public static Gson getGson() {
        // Returns null when a required method is missing at runtime.
        try {
            if (gson == null) {
                // Every subtype registered here can be written and read back through a PageState
                // reference; a subclass not registered here cannot be written.
                RuntimeTypeAdapterFactory<PageState> adapter = RuntimeTypeAdapterFactory
                        .of(PageState.class).registerSubtype(PageState.class)
                        .registerSubtype(BoardListPageState.class).registerSubtype(LoginPageState.class)
                        .registerSubtype(PostContentPageState.class).registerSubtype(PostEditPageState.class)
                        .registerSubtype(PostListPageState.class).registerSubtype(SearchPostListPageState.class)
                        .registerSubtype(SameTitlePostListPageState.class).registerSubtype(MarrowPageState.class);
                gson = new GsonBuilder().registerTypeAdapterFactory(adapter)
                        .registerTypeAdapterFactory(ConnectionConfig.getTypeAdapterFactory())
                        .create();
            }
            return gson;
        } catch (NoSuchMethodError e) {
            return null;
        }
    }

    public static PageStateHistory fromJson(String json) {
        if (json != null) {
            try {
                Gson gson = getGson();
                // Any failure, including a null Gson from getGson, gives null and not an empty
                // history.
                PageState[] states = gson.fromJson(json, PageState[].class);
                PageStateHistory history = new PageStateHistory();
                history.setStates(states);
                return history;
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    public void clear() {
        setStates(new PageState[0]);
    }

    public Queue getQueue() {
        // The queue is built once per setStates; items polled from it stay consumed until the
        // states are set again or resetQueue runs.
        if (pending == null && states != null) {
            pending = new LinkedList();

            for (PageState state : states) {
                pending.add(state);
            }
        }

        return pending;
    }

    public void setStates(PageState[] states) {
        this.states = states;
        pending = null;
    }

    public PageState[] getStates() {
        return states;
    }

    public void setStatesFromList(IndexedCollection list) {
        PageState[] states = (PageState[]) list.toArray(new PageState[0]);
        setStates(states);
    }

    public String toJson() {
        try {
            Gson gson = getGson();
            // Null states are written as JSON null; a null Gson or any other failure returns null.
            return gson.toJson(states);
        } catch (Exception ex) {
            return null;
        }
    }

    public void resetQueue() {
        pending = null;
    }

}
