/*
 * Obtains the device's advertising ID as a string, first through the Play services client and
 * otherwise by binding the identifier service itself. The fallback binds with an
 * AdvertisingConnection and blocks until the connect callback hands over the binder. It then wraps
 * the binder in AdvertisingInterface, which sends raw Parcel transactions for the ID and the limit
 * flag. The service is unbound in a finally block whether those calls return or throw.
 */
package com.dalvovel.net.utils

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

object AdvertisingIdClientUtils {

    /**
     * Reads the advertising ID through the Play services client and falls back to
     * [getAdvertisingIdInfoCase2] when tracking is limited, the ID is missing or the lookup fails.
     * */
    fun getAdvertisingIdInfoCase1(context: Context): String {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            // When tracking is limited, the client's ID is discarded and the bound service is
            // asked instead; a null ID goes the same way.
            val adId = if (!info.isLimitAdTrackingEnabled) info.id ?: getAdvertisingIdInfoCase2(context.applicationContext) else getAdvertisingIdInfoCase2(context.applicationContext)
            adId
        } catch (e: Exception) {
            // Any failure of the client lookup is retried through direct binding, and that path's
            // own exceptions reach the caller.
            getAdvertisingIdInfoCase2(context.applicationContext)
        }
    }


    /**
     * Binds the advertising ID service directly; must not be called from the main thread.
     * */
    fun getAdvertisingIdInfoCase2(context: Context): String {
        // This check comes first because getBinder blocks until onServiceConnected runs, and that
        // callback arrives on the main thread, so waiting there would never end.
        if (Looper.myLooper() == Looper.getMainLooper()) throw IllegalStateException("Cannot be called from the main thread")
        // Throws PackageManager.NameNotFoundException when that package is absent, ending the call
        // before any bind.
        context.packageManager.getPackageInfo("com.android.vending", 0)
        val connection = AdvertisingConnection()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
        intent.setPackage("com.google.android.gms")
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) throw IOException("Google Play connection failed")
        return try {
            val advertisingInterface = AdvertisingInterface(connection.getBinder())
            // The limit flag is fetched but only the ID is returned, and a null ID becomes an
            // empty string.
            val adInfo = AdInfo(advertisingInterface.getId(), advertisingInterface.isLimitAdTrackingEnabled(true))
            adInfo.id ?: ""
        } catch (e: Exception) {
            throw e
        } finally {
            context.unbindService(connection)
        }
    }


    /**
     * Passes the binder from the connect callback to the waiting worker thread through a one-slot
     * blocking queue.
     */
    private class AdvertisingConnection : ServiceConnection {
        var retrieved: Boolean = false
        private val queue: LinkedBlockingQueue<IBinder> = LinkedBlockingQueue(1)

        @Throws(InterruptedException::class)
        fun getBinder(): IBinder {
            // Only one take is allowed per connection, so a second call fails at once instead of
            // blocking on an already emptied queue.
            if (retrieved) {
                throw IllegalStateException("Check failed.")
            }
            retrieved = true
            return queue.take()
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                queue.put(service)
            } catch (e: InterruptedException) {
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * Each call writes the interface token, transacts, then lets readException rethrow any remote
     * error before the result is read.
     */
    private class AdvertisingInterface(private val binder: IBinder) : IInterface {
        override fun asBinder(): IBinder = binder

        @Throws(RemoteException::class)
        fun getId(): String? {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()

            return try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                binder.transact(1, data, reply, 0)
                reply.readException()
                reply.readString()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        @Throws(RemoteException::class)
        fun isLimitAdTrackingEnabled(defaultHint: Boolean): Boolean {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()

            return try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                // The hint is sent as 1 or 0, and any nonzero reply int reads as true.
                data.writeInt(if (defaultHint) 1 else 0)
                binder.transact(2, data, reply, 0)
                reply.readException()
                reply.readInt() != 0
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }

    class AdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
