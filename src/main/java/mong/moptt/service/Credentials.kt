package mong.moptt.service

import android.os.Parcel
import android.os.Parcelable
import z7.f_2
import z7.h_2

/**
 * 描述 Credentials 可以建立 requestToken
 */
abstract class Credentials {

    abstract fun requestToken(loginApi: LoginApi): String

    abstract val domainUsername: String

    abstract val authorizationHeader: String

    class CredentialsParceler : h_2<Credentials> {
        /**
         * Reads back what b wrote, as a nested Parcelable loaded with the Credentials class loader
         * and then unwrapped by f_2.a.
         */
        override fun a(parcel: Parcel): Credentials = f_2.a<Credentials>(
            parcel.readParcelable<Parcelable>(Credentials::class.java.classLoader)
        )

        override fun b(input: Credentials, parcel: Parcel) = parcel.writeParcelable(f_2.c(input), 0)
    }

}
