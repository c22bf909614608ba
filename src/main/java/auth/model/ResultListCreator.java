/*
 * Rebuilds a ResultList from a parcel, where field 1 is the version and field 2 a typed list of
 * ParcelRecord entries.
 */
package auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.SafeParcelReader;

public final class ResultListCreator implements Parcelable.Creator {


    @Override
    public final Object createFromParcel(Parcel in) {
        int n = SafeParcelReader.validateObjectHeader(in);
        ArrayList list = null;
        int version = 0;

        while(in.dataPosition() < n) {
            int header = SafeParcelReader.readHeader(in);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    list = SafeParcelReader.createTypedList(in, header, ParcelRecord.CREATOR);
                    break;
                // Unknown field ids are skipped so the loop can move past them to the end
                // position.
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }

        SafeParcelReader.ensureAtEnd(in, n);
        // If field 2 never appears, list is still null and the ResultList constructor throws
        // NullPointerException.
        return new ResultList(version, list);
    }

    @Override
    public final Object[] newArray(int n) {
        return new ResultList[n];
    }
}
