package mong.moptt.ad;

/**
 * The post screens that carry ads; AdContentUrls keeps the content address of each.
 */
public enum PostScreen {
    PostList,
    PostContent
}
