package mong.moptt.service

import android.os.Parcel
import android.os.Parcelable
import org.parceler.ParcelConverter
import org.parceler.Parcels

/**
 * 描述 Credentials 可以建立 requestToken
 */
abstract class Credentials {

    abstract fun requestToken(loginApi: LoginApi): String?

    abstract val domainUsername: String

    abstract val authorizationHeader: String?

    class CredentialsParceler : ParcelConverter<Credentials> {
        /**
         * Reads back what toParcel wrote, as a nested Parcelable loaded with the Credentials class
         * loader and then unwrapped by Parcels.unwrap.
         */
        override fun fromParcel(parcel: Parcel): Credentials = Parcels.unwrap<Credentials>(
            parcel.readParcelable<Parcelable>(Credentials::class.java.classLoader)
        )

        override fun toParcel(input: Credentials, parcel: Parcel) = parcel.writeParcelable(Parcels.wrap(input), 0)
    }

}
