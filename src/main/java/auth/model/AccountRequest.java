/*
 * Parcelable request holding a version, mode, name and Android account, written as numbered
 * SafeParcel fields that AccountRequestCreator reads back.
 */
package auth.model;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public class AccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
    Account account;
    int mode;
    final int version;
    String name;

    AccountRequest(int version, int mode, String name, Account account) {
        this.version = version;
        this.mode = mode;
        this.name = name;
        // When only a name is given, an Account is built from it with a fixed account type; an
        // empty or null name leaves the account null.
        if (account == null && !TextUtils.isEmpty(name)) {
            this.account = new Account(name, "com.google");
        } else {
            this.account = account;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // Field ids 1 to 4 must match the cases in AccountRequestCreator.
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeInt(dest, 2, this.mode);
        SafeParcelWriter.writeString(dest, 3, this.name, false);
        SafeParcelWriter.writeParcelable(dest, 4, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
