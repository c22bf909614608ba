/*
 * Post subtype whose exposed fields carry an id, description, image, time and hit count. The board
 * name is taken from the post URL when it has not been set.
 */
package mong.moptt.ptt;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class HotPost extends Post {

    @Expose
    public String id;
    @Expose
    public String description;
    @Expose
    public String image;
    @Expose
    public Date timestamp;
    @Expose
    public int hits;
    @Expose
    protected String boardName;

    public HotPost() {
    }

    @Override
    public String getBoardName() {
        // The name is extracted from the URL once and cached; later calls return the stored value.
        if (boardName == null) {
            setBoardName(extractUrlPart(UrlPart.BoardName));
        }
        return boardName;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public String formatHits() {
        // Counts of 10000 or more are shown in units of 萬 with one decimal place, so 12345 becomes
        // "1.2萬".
        if(hits<10000) {
            return String.valueOf(hits);
        } else {
            return String.format("%.1f", (float)hits/10000)+"萬";
        }
    }
}
