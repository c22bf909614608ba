package mong.moptt.chat;

import android.os.Handler;
import android.os.Looper;

import app.ansi.AppLog;
import app.ansi.PairCallback;

import java.util.ArrayList;
import java.util.List;

import mong.moptt.App;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HTTP side of the MoTalk server: trades the login session for a token, keeps the block list
 * and finds users. A call answered 401 logs in again with the credentials and is tried once more.
 */
public class MoTalkApi {
    static final OkHttpClient http = new OkHttpClient();
    final String url;
    String token;
    int mode;
    String username;
    String password;

    public static class LoginResult {
        public Exception error;
        public String token;
    }

    public MoTalkApi(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCredentials(int mode, String username, String password) {
        this.mode = mode;
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /** Logs in off the main thread; the callback gets (this, LoginResult) on the main thread. */
    public void requestLogin(int mode, String username, String password, PairCallback callback) {
        setCredentials(mode, username, password);
        new Thread(() -> {
            LoginResult result = login();
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(this, result));
        }).start();
    }

    /** The token is kept in the preferences for this user, where MoTalkClient reads it. */
    LoginResult login() {
        LoginResult result = new LoginResult();
        try {
            JSONObject req = new JSONObject().put("mode", mode).put("username", username).put("password", password);
            Response response = http.newCall(new Request.Builder().url(url + "/api/login")
                    .post(RequestBody.create(req.toString(), MediaType.get("application/json"))).build()).execute();
            JSONObject body = new JSONObject(response.body().string());
            if (response.code() == 200) {
                result.token = token = body.getString("token");
                App.getInstance().getPreferences().setMotalkSessionToken(3, username, token);
            } else {
                result.error = new LoginException(body.optString("error", "登入失敗"));
            }
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }

    /** Returns the reply's JSON, or null when the call failed. */
    JSONObject call(String method, String path) {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Request.Builder builder = new Request.Builder().url(url + path).header("Authorization", "Bearer " + token);
                builder.method(method, method.equals("GET") ? null : RequestBody.create(new byte[0]));
                Response response = http.newCall(builder.build()).execute();
                String body = response.body().string();
                if (response.code() == 401 && attempt == 0 && password != null && login().error == null) {
                    continue;
                }
                return response.isSuccessful() ? new JSONObject(body) : null;
            } catch (Exception e) {
                AppLog.error("MoTalkApi", method + " " + path + " failed", e);
                return null;
            }
        }
        return null;
    }

    /** A block or unblock done: the list (changed by its caller) is now at the reply's version. */
    private boolean updateSyncVersion(TalkBlockList list, JSONObject reply) {
        if (reply == null) {
            return false;
        }
        synchronized (list) {
            list.setSyncVersion(reply.optInt("version"));
        }
        return true;
    }

    private boolean updateBlockList(TalkBlockList list, JSONObject reply) {
        if (reply == null) {
            return false;
        }
        synchronized (list) {
            // a sync asked before a block or unblock that has since come back is older than the list
            if (reply.optInt("version") < list.getSyncVersion()) {
                return true;
            }
            JSONArray users = reply.optJSONArray("users");
            List<String> names = new ArrayList<>();
            for (int i = 0; users != null && i < users.length(); i++) {
                names.add(users.optString(i));
            }
            list.setBlockedUsers(names);
            list.setSyncVersion(reply.optInt("version"));
        }
        return true;
    }

    public boolean blockUser(TalkBlockList list, String user) {
        return updateSyncVersion(list, call("PUT", "/api/blocklist/" + android.net.Uri.encode(user)));
    }

    public boolean unblockUser(TalkBlockList list, String user) {
        return updateSyncVersion(list, call("DELETE", "/api/blocklist/" + android.net.Uri.encode(user)));
    }

    public boolean syncBlockList(TalkBlockList list) {
        return updateBlockList(list, call("GET", "/api/blocklist?since=" + list.getSyncVersion()));
    }

    /** Null when no MoPTT user has this id. */
    public ChatUserInfo findUser(String name) {
        JSONObject reply = call("GET", "/api/users/" + android.net.Uri.encode(name));
        if (reply == null) {
            return null;
        }
        ChatUserInfo user = new ChatUserInfo();
        user.name = reply.optString("name");
        user.id = reply.isNull("photo") ? null : reply.optString("photo");
        return user;
    }
}
