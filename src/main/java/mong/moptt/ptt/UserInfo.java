/*
 * Parses a user's profile screen text into fields, with two layouts: parseOther reads the page
 * shown for another user, marked by 《…》 labels, and parseSelf reads the user's own page, made of
 * "label: value" lines. Each factory creates a fresh instance, compiles that layout's patterns
 * into the cached fields, then runs each pattern once with find() and copies its groups. A field
 * whose pattern finds nothing keeps its default, null or 0. Only parseSelf sets isSelf.
 */
package mong.moptt.ptt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInfo {
    public String ID;
    public String nickname;
    public String financialSituation;
    public String mail;
    public String signature;
    public String currentState;
    public String registerDate;
    public String rejectedPosts;
    public String email;
    public String lastLoginTime;
    public String lastLoginIP;

    /**
     * 登入次數
     */
    public int loginTimes;

    /**
     * 有效文章
     */
    public int allPosts;

    /**
     * These patterns are cached per instance and shared by both layouts; whichever ensure method
     * runs first decides their form. Each instance must therefore be filled by one layout only,
     * which the static factories guarantee by creating a fresh instance. They are transient: the
     * info travels to UserInfoActivity as JSON without them.
     */
    private transient Pattern regexIDNickname;
    private transient Pattern regexFinancialSituation;
    private transient Pattern regexLoginTimes;
    private transient Pattern regexAllPosts;
    private transient Pattern regexCurrentState;
    private transient Pattern regexMail;
    private transient Pattern regexRegisterDate;
    private transient Pattern regexRejectedPosts;
    private transient Pattern regexUsage;
    private transient Pattern regexLastLoginTime;
    private transient Pattern regexLastLoginIP;

    /**
     * Another user's page puts several labels on one line, so values here end at the next 《 label
     * or at line end; MULTILINE makes $ match at every line end.
     */
    private void ensureOtherPatterns() {
        if (regexIDNickname == null) {
            // Group 1 is the ID and group 2 the text in the parentheses that come just before
            // 《經濟狀況》.
            regexIDNickname = Pattern.compile("《ＩＤ暱稱》(.*)\\s\\((.*)\\)\\s*《經濟狀況》", Pattern.MULTILINE);
        }

        if (regexFinancialSituation == null) {
            regexFinancialSituation = Pattern.compile("《經濟狀況》(.*?)\\s*$", Pattern.MULTILINE);
        }

        if (regexLoginTimes == null) {
            // Each count is digits followed by whitespace and a unit character, so only whole
            // numbers reach Integer.parseInt.
            regexLoginTimes = Pattern.compile("《登入次數》\\s*(\\d+)\\s次", Pattern.MULTILINE);
        }

        if (regexAllPosts == null) {
            regexAllPosts = Pattern.compile("《有效文章》\\s*(\\d+)\\s篇", Pattern.MULTILINE);
        }

        if (regexCurrentState == null) {
            regexCurrentState = Pattern.compile("《目前動態》(.*?)\\s*《", Pattern.MULTILINE);
        }

        if (regexMail == null) {
            regexMail = Pattern.compile("《私人信箱》(.*?)\\s*$", Pattern.MULTILINE);
        }

        if (regexLastLoginTime == null) {
            regexLastLoginTime = Pattern.compile("《上次上站》(.*?)\\s*《", Pattern.MULTILINE);
        }

        if (regexLastLoginIP == null) {
            regexLastLoginIP = Pattern.compile("《上次故鄉》(.*?)\\s*$", Pattern.MULTILINE);
        }
    }

    /**
     * The user's own page has one "label: value" pair per line; each value is what follows one
     * whitespace, minus trailing spaces at line end.
     */
    private void ensureSelfPatterns() {
        if (regexIDNickname == null) {
            regexIDNickname = Pattern.compile("代號暱稱:\\s(.*)\\s\\((.*)\\)\\s*$", Pattern.MULTILINE);
        }

        if (regexFinancialSituation == null) {
            regexFinancialSituation = Pattern.compile("Ptt幣:\\s(.*?)\\s*$", Pattern.MULTILINE);
        }

        if (regexMail == null) {
            regexMail = Pattern.compile("私人信箱:\\s(.*?)\\s*$", Pattern.MULTILINE);
        }

        if (regexRegisterDate == null) {
            regexRegisterDate = Pattern.compile("註冊日期:\\s(.*?)\\s*$", Pattern.MULTILINE);
        }

        if (regexRejectedPosts == null) {
            regexRejectedPosts = Pattern.compile("退文數目:\\s(.*?)\\s*$", Pattern.MULTILINE);
        }

        if (regexUsage == null) {
            // Both counts come from one usage line: group 1 is the number after 登入次數 and group 2
            // the number after 文章.
            regexUsage = Pattern.compile("使用記錄:\\s登入次數\\s(\\d+)\\s.*?文章\\s(\\d+)\\s.*$", Pattern.MULTILINE);
        }
    }

    public static UserInfo parseSelf(String content) {
        UserInfo info = new UserInfo();
        info.fillSelf(content);
        return info;
    }

    private void fillSelf(String content) {
        ensureSelfPatterns();

        Matcher mc = regexIDNickname.matcher(content);

        if (mc.find()) {
            // The ID is trimmed because extra spaces before the parenthesis stay in the greedy
            // first group; the nickname is kept as captured.
            ID = mc.group(1).trim();
            nickname = mc.group(2);
        }

        mc = regexFinancialSituation.matcher(content);

        if (mc.find()) {
            financialSituation = mc.group(1);
        }

        mc = regexMail.matcher(content);

        if (mc.find()) {
            mail = mc.group(1);
        }

        mc = regexRegisterDate.matcher(content);

        if (mc.find()) {
            registerDate = mc.group(1);
        }

        mc = regexRejectedPosts.matcher(content);

        if (mc.find()) {
            rejectedPosts = mc.group(1);
        }

        mc = regexUsage.matcher(content);

        if (mc.find()) {
            // The groups are digits only, but a count beyond int range would make parseInt throw
            // NumberFormatException.
            loginTimes = Integer.parseInt(mc.group(1));
            allPosts = Integer.parseInt(mc.group(2));
        }

        // Compiled on each call instead of being cached with the other patterns.
        mc = Pattern.compile("聯絡信箱:\\s(.*?)\\s*$", Pattern.MULTILINE).matcher(content);

        if (mc.find()) {
            email = mc.group(1);
        }

        // Marks the instance as filled from the own-profile layout; parseOther leaves it false.
        isSelf = true;
    }

    public boolean isSelf;

    public static UserInfo parseOther(String content) {
        UserInfo info = new UserInfo();
        info.fillOther(content);
        return info;
    }

    private void fillOther(String content) {
        ensureOtherPatterns();

        Matcher mc = regexIDNickname.matcher(content);

        if (mc.find()) {
            ID = mc.group(1).trim();
            nickname = mc.group(2);
        }

        mc = regexFinancialSituation.matcher(content);

        if (mc.find()) {
            financialSituation = mc.group(1);
        }

        mc = regexLoginTimes.matcher(content);

        if (mc.find()) {
            loginTimes = Integer.parseInt(mc.group(1));
        }

        mc = regexAllPosts.matcher(content);

        if (mc.find()) {
            allPosts = Integer.parseInt(mc.group(1));
        }

        // The state text must be followed by a 《 label on the same line, since .*? does not cross
        // line breaks; otherwise nothing is captured.
        mc = regexCurrentState.matcher(content);

        if (mc.find()) {
            currentState = mc.group(1);
        }

        mc = regexMail.matcher(content);

        if (mc.find()) {
            mail = mc.group(1);
        }

        mc = regexLastLoginTime.matcher(content);

        if (mc.find()) {
            lastLoginTime = mc.group(1);
        }

        // The last login IP runs to the end of its line, trailing spaces dropped.
        mc = regexLastLoginIP.matcher(content);

        if (mc.find()) {
            lastLoginIP = mc.group(1);
        }
    }

}
