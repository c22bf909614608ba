/*
 * Rebuilds an AccountRequest from a parcel by reading numbered fields up to the object's end
 * position, then passes them to the constructor.
 */
package auth.model;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int n = SafeParcelReader.validateObjectHeader(in);
        Account account = null;
        String name = null;
        int mode = 0;
        int version = 0;

        // Fields may arrive in any order; unknown ids are skipped, and fields never seen keep
        // their defaults of 0 or null.
        while (in.dataPosition() < n) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    mode = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    name = SafeParcelReader.createString(in, header);
                    break;
                case 4:
                    account = (Account) SafeParcelReader.createParcelable(in, header, Account.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        SafeParcelReader.ensureAtEnd(in, n);
        // Going through the constructor means a parcel with a name but no account still yields an
        // account built from the name.
        return new AccountRequest(version, mode, name, account);
    }

    @Override
    public final Object[] newArray(int n) {
        return new AccountRequest[n];
    }
}
