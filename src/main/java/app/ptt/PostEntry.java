/*
 * Holds one scraped row of a board's post list: author, date, recommend text, title, URL and a
 * package-visible postId. parsePosts turns each one into a Post.
 */
package app.ptt;

public class PostEntry {
    private String author;
    private String date;
    int postId;
    /**
     * Defaults to "0", which parsePosts reads as zero comments and then blanks.
     */
    private String recommend = "0";
    private String title;
    private String url;

    public String getAuthor() {
        return author;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
