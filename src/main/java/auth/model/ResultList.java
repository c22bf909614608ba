/*
 * Parcelable wrapper for a version and a non-null list, written as SafeParcel fields 1 and 2 and
 * read back by ResultListCreator.
 */
package auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import auth.provider.Preconditions;

import java.util.List;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public class ResultList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResultList> CREATOR = new ResultListCreator();
    final List items;
    final int version;

    ResultList(int version, List items) {
        this.version = version;
        // A null list throws NullPointerException with the message items cannot be null; the empty
        // varargs still pass that text through String.format.
        this.items = (List)Preconditions.checkNotNull(items, "items cannot be null");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeTypedList(dest, 2, this.items, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
