package mong.moptt;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import app.ansi.AppLog;

/**
 * Addresses of the app's own servers: the REST service, the function (token) server, the chat and
 * talk servers, and the MoChat and random-chat web sites.
 *
 * They come from a server list, a properties file with the keys service, function, chat, talk,
 * moChat and randomChat. The file is the one named by the system property {@value #SETTING}, else
 * "servers.properties" in the app's files directory. A key that is not listed falls back to the
 * service server.
 */
public class ServerList {
    public static final String SETTING = "moptt.serverlist";
    public static final String FILE_NAME = "servers.properties";
    private static final String TAG = "ServerList";

    private static ServerList instance;
    private final Properties servers = new Properties();

    private ServerList(File file) {
        if (file == null || !file.isFile()) {
            AppLog.warn(TAG, "No server list at " + file);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            servers.load(in);
        } catch (IOException e) {
            AppLog.error(TAG, "Cannot read the server list " + file, e);
        }
    }

    public static synchronized void initialize(Context context) {
        String setting = System.getProperty(SETTING);
        File file = setting != null ? new File(setting)
                : context != null ? new File(context.getFilesDir(), FILE_NAME) : null;
        instance = new ServerList(file);
    }

    public static synchronized ServerList getInstance() {
        if (instance == null) {
            initialize(null);
        }
        return instance;
    }

    private String get(String key) {
        String url = servers.getProperty(key, servers.getProperty("service", ""));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getServiceServer() { return get("service"); }

    public String getFunctionServer() { return get("function"); }

    public String getChatServer() { return get("chat"); }

    public String getTalkServer() { return get("talk"); }

    public String getMoChatServer() { return get("moChat"); }

    public String getRandomChatServer() { return get("randomChat"); }
}
