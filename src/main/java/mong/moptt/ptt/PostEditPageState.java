/*
 * Holds the state of the post editing page: the edit mode given at construction, the post being
 * edited, and reply and mail options.
 */
package mong.moptt.ptt;

public class PostEditPageState extends PageState {
    /**
     * Edit mode
     */ 
    public int editType;
    public String editPostAID;

    public EditingPost EditingPost;

    public int Reply;

    public boolean IsMailMode;

    public boolean ReplyToAuthor;

    public PostEditPageState(int editType) {
        super(PageType.PostEdit);

        Reply = -1;
        IsMailMode = false;

        this.editType = editType;
    }
}
