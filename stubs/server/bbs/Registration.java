package bbs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the PTT BBS's new-account screens (answering "new" at the login prompt) and for the
 * captcha page they name (https://www.ptt.cc/captcha?handle=H), served by this stand-in on
 * 127.0.0.1 (captchaServer()). The screens: the captcha page's address and the code prompt, then
 * the account (taken or too short refused), the password twice, nickname, real name, address and
 * gender; the new user is kept in the data file.
 */
public class Registration {
    /** The captcha codes by handle, as the captcha page shows them. */
    static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
    private static HttpServer captchaPage;

    /** The captcha page's server (http://127.0.0.1:PORT), started on first use. */
    public static synchronized String captchaServer() throws IOException {
        if (captchaPage == null) {
            captchaPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            captchaPage.createContext("/captcha", ex -> {
                String query = ex.getRequestURI().getQuery();
                String code = query == null ? null : CAPTCHAS.get(query.replaceFirst("^handle=", ""));
                byte[] page = ("<html><body>" + (code == null ? "驗證已過期" : "您的驗證碼為 <span class=\"code\">" + code + "</span>")
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(code == null ? 404 : 200, page.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(page);
                }
            });
            captchaPage.start();
        }
        return "http://127.0.0.1:" + captchaPage.getAddress().getPort();
    }

    private static final String[] PROMPTS = {"請輸入驗證碼: ", "請輸入代號: ", "請設定密碼: ", "請確認密碼: ",
            "暱稱: ", "真實姓名: ", "地址: ", "性別 (1)男 (2)女: "};

    private final StandInBbs bbs;
    private final String handle;
    private final List<String> answers = new ArrayList<>();
    String typed = "";
    String message = "";
    boolean done;

    Registration(StandInBbs bbs) {
        this.bbs = bbs;
        SecureRandom random = new SecureRandom();
        this.handle = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        CAPTCHAS.put(handle, String.format("%06d", random.nextInt(1000000)));
    }

    /** Takes one key; true when the screens are over (back to the login prompt). */
    boolean onKey(String key) {
        if (done) {
            return true;
        }
        if (key.equals("\b") || key.equals("\u007f")) {
            typed = typed.isEmpty() ? "" : typed.substring(0, typed.length() - 1);
            return false;
        }
        if (!key.equals("\r")) {
            if (key.length() == 1 && key.charAt(0) >= ' ' || key.length() == 1 && key.charAt(0) > 0x7f) {
                typed += key;
                message = "";
            }
            return false;
        }
        String value = typed.trim();
        typed = "";
        message = check(answers.size(), value);
        if (message.isEmpty()) {
            answers.add(value);
        }
        if (answers.size() == PROMPTS.length) {
            StandInBbs.User user = new StandInBbs.User();
            user.id = answers.get(1);
            user.password = answers.get(2);
            user.nickname = answers.get(4);
            user.realName = answers.get(5);
            user.address = answers.get(6);
            user.unregistered = true;
            user.registered = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
            bbs.getData().users.add(user);
            bbs.save();
            CAPTCHAS.remove(handle);
            done = true;
        }
        return false;
    }

    /** The error the BBS shows for the answer to prompt i, or "". */
    private String check(int i, String value) {
        switch (i) {
            case 0:
                return value.equals(CAPTCHAS.get(handle)) ? "" : "驗證碼錯誤，請重新輸入";
            case 1:
                if (bbs.findUser(value) != null || value.equalsIgnoreCase("new") || value.equalsIgnoreCase("guest")) {
                    return "此代號已經有人使用，請重新輸入";
                }
                return value.matches("[A-Za-z][A-Za-z0-9]{1,11}") ? "" : "無法接受這個代號，請重新輸入";
            case 2:
                return value.length() >= 4 ? "" : "密碼太短，輸入錯誤";
            case 3:
                return value.equals(answers.get(2)) ? "" : "密碼輸入錯誤，請重新輸入";
            case 7:
                return value.equals("1") || value.equals("2") ? "" : "輸入錯誤";
            default:
                return value.isEmpty() ? "不合格的輸入" : "";
        }
    }

    /** The screen: the captcha page's address, the prompts answered so far and the one being typed. */
    List<String> lines() {
        List<String> l = new ArrayList<>();
        l.add("        批踢踢實業坊 註冊新帳號 (stand-in)");
        l.add("");
        l.add("請至 https://www.ptt.cc/captcha?handle=" + handle + " 取得驗證碼");
        for (int i = 0; i < answers.size(); i++) {
            l.add(PROMPTS[i] + (i == 2 || i == 3 ? "" : answers.get(i)));
        }
        if (done) {
            l.add("註冊成功，請重新登入 " + answers.get(1));
        } else {
            l.add(PROMPTS[answers.size()] + (answers.size() == 2 || answers.size() == 3 ? "" : typed));
        }
        while (l.size() < 23) {
            l.add("");
        }
        l.add(message.isEmpty() ? "" : message);
        return l;
    }
}
