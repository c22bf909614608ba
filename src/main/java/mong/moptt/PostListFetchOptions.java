/*
 * Immutable value holding a single fetch target id, with equality, hashing and text based on that
 * id alone.
 */
package mong.moptt;

public final class PostListFetchOptions {
    private final int fetchToId;

    public PostListFetchOptions(int fetchToId) {
        super();
        this.fetchToId = fetchToId;
    }

    public final int getFetchToId() {
        return this.fetchToId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if(obj instanceof PostListFetchOptions) {
            final PostListFetchOptions that = (PostListFetchOptions) obj;
            return this.fetchToId == that.fetchToId;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, so equal options always hash alike.
        return fetchToId;
    }

    @Override
    public String toString() {
        return "PostListFetchOptions(fetchToId=" + this.fetchToId + ")";
    }
}
