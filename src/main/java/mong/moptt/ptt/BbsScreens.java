package mong.moptt.ptt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How PttClient reads the BBS's screens (the text of an 80x24 screen, one line per row): the
 * steps of logging in, the rows of a board list and the answer of the board name search.
 */
public final class BbsScreens {

    private BbsScreens() {
    }

    public static final String WRONG_PASSWORD = "密碼不對或無此帳號。請檢查大小寫及有無輸入錯誤。";
    public static final String OVERLOADED = "PTT公告\n目前系統負荷過重，請稍後再嘗試登入，造成不便敬請見諒 x_x";
    public static final String BANNED = "PTT 偵測到連線異常或連續登入，已暫時禁止此帳號登入。\n\n請過一段時間再登入，並避免在短時間內反覆登入。";
    public static final String RELOGIN = "Please re-login again";

    /** What the BBS shows after the password, in the order they are tried. */
    public enum LoginStep {
        MAIN_MENU("【主功能表】"),
        WRONG_PASSWORD("密碼不對|無此帳號"),
        DUPLICATE_SESSION("您想刪除其他重複登入的連線嗎"),
        FAILED_ATTEMPTS_LOG("您要刪除以上錯誤嘗試的記錄嗎"),
        BANNED("暫時禁止此帳號登入|連續登入"),
        RELOGIN("請重新登入"),
        OVERLOADED("系統負荷過重|系統過載"),
        PRESS_ANY_KEY("請按任意鍵繼續|按任意鍵繼續"),
        EMAIL_VERIFY("請輸入.*認證碼");

        public final Pattern pattern;

        LoginStep(String regex) {
            this.pattern = Pattern.compile(regex);
        }

        /** The message that ends the login at this step, or null when the login goes on. */
        public String error() {
            switch (this) {
                case WRONG_PASSWORD:
                    return BbsScreens.WRONG_PASSWORD;
                case BANNED:
                    return BbsScreens.BANNED;
                case RELOGIN:
                    return BbsScreens.RELOGIN;
                case OVERLOADED:
                    return BbsScreens.OVERLOADED;
                default:
                    return null;
            }
        }
    }

    public static Pattern[] loginPatterns() {
        LoginStep[] steps = LoginStep.values();
        Pattern[] patterns = new Pattern[steps.length];
        for (int i = 0; i < steps.length; i++) {
            patterns[i] = steps[i].pattern;
        }
        return patterns;
    }

    /** The first step the screen shows, or null. */
    public static LoginStep readLoginStep(String screenText) {
        for (LoginStep step : LoginStep.values()) {
            if (step.pattern.matcher(screenText).find()) {
                return step;
            }
        }
        return null;
    }

    /** A row of a board list: number, read mark, name, category, kind (◎ board, Σ class, □ folder), title. */
    static final Pattern BOARD_ROW = Pattern.compile(
            "^[>●\\s]*(\\d+)\\s*(ˇ)?\\s*([A-Za-z0-9_\\-.]+)\\s+(\\S+)\\s+([◎Σ□])\\s*(.*?)\\s*$");

    /** Reads the rows (lines 3 to 22) of the board list on the screen. */
    public static List<Board> parseBoardRows(String screenText) {
        List<Board> boards = new ArrayList<>();
        String[] lines = screenText.split("\n");
        for (int row = 3; row < lines.length && row < 23; row++) {
            Matcher m = BOARD_ROW.matcher(lines[row]);
            if (!m.find()) {
                continue;
            }
            Board b = new Board();
            b.Index = Integer.parseInt(m.group(1));
            b.Name = m.group(3);
            String symbol = m.group(5);
            b.Description = m.group(6);
            if ("Σ".equals(symbol)) {
                b.Type = BoardType.Class;
            } else if ("□".equals(symbol)) {
                b.Type = BoardType.Folder;
            } else {
                b.Type = BoardType.Normal;
            }
            b.setHasNewPost(m.group(2) == null && b.Type == BoardType.Normal);
            b.DataChanged = false;
            boards.add(b);
        }
        return boards;
    }

    static final Pattern SEARCH_LIST = Pattern.compile("相關資訊一覽表");
    static final Pattern NO_MATCH = Pattern.compile("找不到符合");
    static final Pattern PROMPT_NAME = Pattern.compile("請輸入看板名稱[^\\n]*?[:：] ?([A-Za-z0-9_\\-.]*)\\s*$", Pattern.MULTILINE);

    /**
     * The board names the screen gives after the space key on the board name prompt: the list
     * under 相關資訊一覽表 when several match, the name completed on the prompt when one does,
     * none when the BBS says nothing matches.
     */
    public static List<String> parseBoardSearch(String screenText) {
        List<String> names = new ArrayList<>();
        if (NO_MATCH.matcher(screenText).find()) {
            return names;
        }
        String[] lines = screenText.split("\n");
        if (SEARCH_LIST.matcher(screenText).find()) {
            boolean inList = false;
            for (int i = 0; i < lines.length && i < 23; i++) {
                if (SEARCH_LIST.matcher(lines[i]).find()) {
                    inList = true;
                } else if (inList) {
                    for (String name : lines[i].trim().split("\\s+")) {
                        if (name.matches("[A-Za-z0-9_\\-.]+")) {
                            names.add(name);
                        }
                    }
                }
            }
            return names;
        }
        Matcher m = PROMPT_NAME.matcher(screenText);
        if (m.find() && !m.group(1).isEmpty()) {
            names.add(m.group(1));
        }
        return names;
    }
}
