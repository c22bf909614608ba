/*
 * Base for pieces of post content, each carrying an InlineType tag that most subclasses fix in
 * their constructor and toString reports.
 */
package mong.moptt.ptt;

import androidx.annotation.Keep;

public class PostContentInline {
    @Keep
    public enum InlineType {
        Text,
        Comment,
        Edit,
        Forward,
        Link,
        BeginPanel,
        EndPanel
    }

    public InlineType Type;

    public PostContentInline(InlineType type) {
        this.Type = type;
    }

    @Override
    public String toString() {
        return Type.toString();
    }
}
