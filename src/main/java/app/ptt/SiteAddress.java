package app.ptt;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the BBS's web site is reached. The code names https://www.ptt.cc; the system property
 * moptt.web.site (for example http://127.0.0.1:8090) sends those addresses to a server on this
 * machine instead.
 */
public final class SiteAddress {
    static final String SITE = "https://www.ptt.cc";

    private SiteAddress() {
    }

    public static URL of(String url) throws MalformedURLException {
        String base = System.getProperty("moptt.web.site");
        if (base != null && !base.isEmpty() && url.startsWith(SITE)) {
            url = base + url.substring(SITE.length());
        }
        return new URL(url);
    }
}
