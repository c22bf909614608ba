/*
 * Feeds hand-built screen text to BbsScreens' static readers and checks what they extract. The
 * cases are the login step a screen shows with its error text, the rows of a board list, and the
 * result of a board-name search. screen joins its lines with newlines and ends with one more, like
 * a full terminal page.
 */
package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules PttClient reads the BBS's screens by. */
public class BbsScreensTest {

    static String screen(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    @Test
    public void loginStepsAndTheirMessages() {
        // A wrong-password screen maps to WRONG_PASSWORD, whose error() is
        // BbsScreens.WRONG_PASSWORD, while the duplicate-login prompt maps to a step with no
        // error.
        BbsScreens.LoginStep wrong = BbsScreens.readLoginStep(screen("", "密碼不對或無此帳號。請檢查大小寫及有無輸入錯誤。",
                "請輸入代號，或以 guest 參觀，或以 new 註冊: "));
        assertEquals(BbsScreens.LoginStep.WRONG_PASSWORD, wrong);
        assertEquals(BbsScreens.WRONG_PASSWORD, wrong.error());

        BbsScreens.LoginStep duplicate = BbsScreens.readLoginStep(screen("注意: 您有其它連線已登入此帳號。",
                "您想刪除其他重複登入的連線嗎？[Y/n] "));
        assertEquals(BbsScreens.LoginStep.DUPLICATE_SESSION, duplicate);
        assertNull(duplicate.error());

        // MainActivity retries on exactly this message.
        assertEquals("PTT公告\n目前系統負荷過重，請稍後再嘗試登入，造成不便敬請見諒 x_x",
                BbsScreens.readLoginStep(screen("PTT公告", "目前系統負荷過重，請稍後再嘗試登入，造成不便敬請見諒 x_x")).error());
        assertEquals(BbsScreens.LoginStep.MAIN_MENU, BbsScreens.readLoginStep(screen("【主功能表】   批踢踢實業坊")));
    }

    @Test
    public void boardRowsGiveNumberNameKindAndTitle() {
        // Only the numbered rows become boards. The heading, column titles, blank line and footer
        // are skipped, and the > cursor and ˇ mark stay out of index and name.
        List<Board> boards = BbsScreens.parseBoardRows(screen(
                "【我的最愛】", "[←]主選單", "   編號   看 板       類別 中   文   敘   述",
                ">    1   SYSOP        站長 ◎站長好!",
                "     2 ˇGossiping    綜合 ◎八卦板",
                "     3   2Life        生活 Σ生活：閒聊八卦",
                "     4   MyFolder     目錄 □新的目錄",
                "",
                "  選擇看板  (a)加入"));
        List<String> names = new ArrayList<>();
        for (Board b : boards) {
            names.add(b.Name);
        }
        assertEquals(List.of("SYSOP", "Gossiping", "2Life", "MyFolder"), names);
        assertEquals(1, boards.get(0).Index);
        assertEquals("站長好!", boards.get(0).Description);
        // Row 1, with a blank mark, has a new post; row 2, marked ˇ, does not.
        assertTrue(boards.get(0).hasNewPost());
        assertFalse(boards.get(1).hasNewPost());
        // Row 3 reads as a Class board and row 4 as a Folder.
        assertEquals(BoardType.Class, boards.get(2).Type);
        assertEquals(BoardType.Folder, boards.get(3).Type);
    }

    @Test
    public void boardSearchReadsTheListTheCompletionOrNothing() {
        // Three outcomes: the names listed under the heading line, the completed name on the
        // prompt when no list follows, and an empty list when the not-found notice appears.
        assertEquals(List.of("C_Chat", "C_Book"), BbsScreens.parseBoardSearch(screen("【主功能表】",
                "請輸入看板名稱(按空白鍵自動搜尋): C_", "相關資訊一覽表", "C_Chat          C_Book")));
        assertEquals(List.of("Stock"), BbsScreens.parseBoardSearch(screen("【主功能表】",
                "請輸入看板名稱(按空白鍵自動搜尋): Stock")));
        assertEquals(List.of(), BbsScreens.parseBoardSearch(screen("【主功能表】",
                "請輸入看板名稱(按空白鍵自動搜尋): zzz", "", "◆ 找不到符合的看板")));
    }
}
