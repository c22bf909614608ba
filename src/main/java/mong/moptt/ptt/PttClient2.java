/*
 * Declares the operations a client offers, which MixModeClient implements by passing each call to
 * its active client. It also holds small helper types: an error listener, an unchecked exception
 * for a failed telnet fetch, connection parameters, fetch options, and callback wrappers that give
 * a fixed boolean to any callback.
 */
package mong.moptt.ptt;

import app.ansi.ValueHolder;
import app.ansi.WatchTimeoutException;

import java.io.IOException;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface PttClient2 {
    /**
     * MixModeClient calls onError with a message, or with null after a thrown failure, and calls
     * onErrorCode with the post id and board name after a successful load.
     */
    interface ClientListener {
        void onError(String errorString);
        void onErrorCode(int postId, String boardName);
    }

    /**
     * Unchecked, so fetchPostContent can throw it without declaring it; MixModeClient throws it in
     * place of the error it caught.
     */
    class TelnetClientException extends RuntimeException {
        public TelnetClientException() {
            super("Telnet Client Result Unexpected Exception");
        }
    }

    class ConnParams {
        public String userId;
        public String password;
        /**
         * MixModeClient compares mode with the telnet client's getPageCount and passes it to
         * ConnectionConfig.create; mode 1 with guest false counts as web mode.
         */
        public int mode;
        public boolean guest;
    }

    abstract class CallbackWrapper {
        public abstract void invokeWith(Function1 callback);

        /**
         * Unless overridden, runs the callback at once and ignores the action.
         */
        public void invokeAction(String action, Function0 callback) {
            callback.invoke();
        }

        /**
         * Every invokeWith call passes the same captured value; for example, of(false) always
         * hands false to the callback.
         */
        public static CallbackWrapper of(boolean value) {
            return new CallbackWrapper() {
                @Override
                public void invokeWith(Function1 callback) {
                    callback.invoke(value);
                }
            };
        }
    }

    /** Answers the questions the BBS asks while logging in (PttClient.ReplyOptions). */
    abstract class ReplyOptions extends CallbackWrapper {
        /**
         * Works like CallbackWrapper.of but returns a ReplyOptions.
         */
        public static ReplyOptions of(boolean value) {
            return new ReplyOptions() {
                @Override
                public void invokeWith(Function1 callback) {
                    callback.invoke(value);
                }
            };
        }
    }

    /** Told before each connection attempt. */
    interface Listener {
        void onAttempt(app.connect.ConnectionConfig config, boolean isRetry);
    }

    class FetchOptions {
        /**
         * MixModeClient tries telnetClient for fetchPostContent only when allowRemote is true.
         */
        public boolean allowRemote;
        public boolean keepAlive;
        public boolean forceRefresh;
    }

    String request(CommentVoteType request, String input,
                  ValueHolder errorHolder) throws IOException;

    String getPageText(String boardName) throws WatchTimeoutException;
    PostContentInline[] fetchPostContent(String boardName, Post post,
                             FetchOptions options) throws WatchTimeoutException;
    String getUserId();
    void setPageMode(int pttMode);
    PageState getCurrentPageState();
    PageState getPageState();
    PageType getPageType();
    boolean isReady();
    boolean isLoggedIn();
    boolean isConnected();
    Post getPost();
    void goBack();
    boolean isBoardAvailable(String name);
    String readScreenLine(int line, boolean inverse);
    String readLine(int line);
    Executor getExecutor();
    int getPageCount();
    void setBusy(boolean value);
    void refresh();
}
