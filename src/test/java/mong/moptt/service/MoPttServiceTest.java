/*
 * Calls the MoPttService singleton and AppConfig against the REST server from RestStandIn,
 * publishing server data first and then checking what the client parses from it.
 * fetchNotifications, searchBoards and searchPosts deliver their results before returning, while
 * AppConfig.load and the report calls finish later and are waited for with RestStandIn.await.
 */
package mong.moptt.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostSearchType;
import stubs.rest.RestServer;

/** The REST jobs of MoPttService against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoPttServiceTest {
    private final RestServer server = RestStandIn.get();

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void announcementsForTheLoginTagAreFetched() {
        server.publish("/notification", json("{tag:'login', title:'歡迎', message:'今晚維修', date:1700000000123}"));
        // The second notification has another tag, so only the "login" one must come back.
        server.publish("/notification", json("{tag:'other', title:'別的', date:1700000000000}"));

        AnnouncementItem[] items = MoPttService.getInstance().fetchNotifications(new String[]{"login"});

        assertEquals(1, items.length);
        assertEquals("歡迎", items[0].message);
        assertEquals("今晚維修", items[0].details);
        // Published at 1700000000123 ms, the date reads back as 1700000000000, so the milliseconds
        // are dropped.
        assertEquals(1700000000000L, items[0].publishedDate.getTime());
    }

    @Test
    public void appConfigIsLoadedFromTheServer() throws Exception {
        server.publish("/api/config/android", json("{contentNativeRate:7, boards18x:['sex','Gossiping18']}"));

        AppConfig.load();

        RestStandIn.await(() -> AppConfig.getInstance().contentNativeRate == 7);
        // isBoard18x is true for a name listed in boards18x.
        assertEquals(true, AppConfig.getInstance().isBoard18x("Gossiping18"));
    }

    @Test
    public void reportedSearchesBecomeSuggestionsAndTrendingKeywords() throws Exception {
        MoPttService service = MoPttService.getInstance();
        service.reportSearchInBackground("Apple", PostSearchType.Title, "iphone", 3);
        service.reportSearchInBackground("Apple", PostSearchType.Title, "iphone", 5);
        service.reportSearchInBackground("Apple", PostSearchType.Title, "ipad", 1);
        service.reportSearchInBackground("Apple", PostSearchType.Title, "mac", 1);
        // The queries start only once the server has all four reports, since the reports are sent
        // in the background.
        RestStandIn.await(() -> server.searchCount("Apple") == 4);

        AtomicReference<Object> suggestions = new AtomicReference<>();
        // Both callbacks are read right after the calls with no wait. With keyword "ip" the result
        // holds iphone and ipad but not mac; with a null keyword it holds the trending list of all
        // three.
        service.searchPosts("Apple", "ip", PostSearchType.Title, (e, data) -> suggestions.set(data));
        AtomicReference<Object> trending = new AtomicReference<>();
        service.searchPosts("Apple", null, PostSearchType.Title, (e, data) -> trending.set(data));

        assertArrayEquals(new String[]{"iphone", "ipad"}, (String[]) suggestions.get());
        // most searched first; ipad and mac tie
        assertEquals("iphone", ((String[]) trending.get())[0]);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("iphone", "ipad", "mac")),
                new java.util.HashSet<>(java.util.Arrays.asList((String[]) trending.get())));
    }

    @Test
    public void aReportedPostIsStored() throws Exception {
        Post post = new Post();
        post.ID = 42;
        post.Author = "spammer";
        post.Title = "[廣告] 便宜賣";

        MoPttService.getInstance().reportPostInBackground("Test", post, true);
        RestStandIn.await(() -> !server.getReports("post").isEmpty());

        JsonObject report = server.getReports("post").get(0);
        assertEquals("spammer", report.get("author").getAsString());
        // With true as its last argument the report names the author as its target.
        assertEquals("author", report.get("target").getAsString());
        assertNotNull(report.get("title"));
    }

    @Test
    public void boardSearchSendsTheWholeKeyword() {
        server.publish("/api/pttboard/update", json("{name:'CSharp', description:'C# 程式設計'}"));
        // A description in braces checks that braces in a keyword are sent as typed.
        server.publish("/api/pttboard/update", json("{name:'Cook', description:'{料理}'}"));

        MoPttService.BoardQueryResult[] found = MoPttService.getInstance().searchBoards("C#");
        // Searching "C#" finds only CSharp, so the "#" and whatever follows it reach the server.
        assertEquals(1, found.length);
        assertEquals("CSharp", found[0].name);
        assertEquals("Cook", MoPttService.getInstance().searchBoards("{料理}")[0].name);
    }
}
