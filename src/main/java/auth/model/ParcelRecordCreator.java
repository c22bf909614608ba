/*
 * Rebuilds a ParcelRecord from a parcel by reading SafeParcel fields up to the object's end
 * position and passing them to its constructor.
 */
package auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class ParcelRecordCreator implements Parcelable.Creator {


    @Override
    public final Object createFromParcel(Parcel in) {
        int n = SafeParcelReader.validateObjectHeader(in);
        String data = null;
        String name = null;
        long id = 0L;
        int type = 0;
        int index = 0;
        int version = 0;
        // Ids map as 1 version, 2 id as a long, 3 name, 4 type, 5 index and 6 data; the writer
        // must use these same ids.
        while(in.dataPosition() < n) {
            int header = SafeParcelReader.readHeader(in);
            switch(SafeParcelReader.getFieldId(header)) {
            case 1:
                 version = SafeParcelReader.readInt(in, header);
                break;
            case 2:
                 id = SafeParcelReader.readLong(in, header);
                break;
            case 3:
                 name = SafeParcelReader.createString(in, header);
                break;
            case 4:
                 type = SafeParcelReader.readInt(in, header);
                break;
            case 5:
                 index = SafeParcelReader.readInt(in, header);
                break;
            case 6:
                 data = SafeParcelReader.createString(in, header);
                break;
            // Unknown ids are skipped, so fields absent from the parcel keep their defaults: 0 for
            // numbers and null for strings.
            default:
                SafeParcelReader.skipUnknownField(in, header);
            }
        }

        SafeParcelReader.ensureAtEnd(in, n);
        return new ParcelRecord(version, id, name, type, index, data);
    }

    @Override
    public final Object[] newArray(int n) {
        return new ParcelRecord[n];
    }
}
