/*
 * Keeps a few string values in one Preferences DataStore and reads them back. Each setter suspends
 * and skips the write when the stored value already equals the new one, with an absent key read as
 * "". Three getters block the caller with runBlocking on the first snapshot, while getHashEids
 * suspends and can return null.
 */
package com.dalvovel.net.utils

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object PreferencesDataStoreUtils {
    private const val TREK_APPLICATION = "TrekApplication"
    /**
     * The delegate gives one shared DataStore for this name; DataStore throws if two active
     * instances in a process use the same file.
     */
    private val Context.applicationPreferencesDataStore by preferencesDataStore(
        name = TREK_APPLICATION
    )

    private val AD_ID_KEY = stringPreferencesKey("AdId")
    private val HASH_PHONE = stringPreferencesKey("HashPhone")
    private val HASH_EMAIL = stringPreferencesKey("HashEmail")
    private val EIDS_KEY = stringPreferencesKey("Eids")

    /** Public API **/
    suspend fun clearSavedHashData(context: Context) {
        // Keys are set to "" rather than removed, so getHashEids then returns "" instead of null,
        // and AD_ID_KEY keeps its value.
        context.applicationPreferencesDataStore.edit {
            it[HASH_EMAIL] = ""
            it[HASH_PHONE] = ""
            it[EIDS_KEY] = ""
        }
    }

    fun getAdId(context: Context): String =
        runBlocking {
            // Blocks the calling thread until the first snapshot is read; a missing key yields "".
            context.applicationPreferencesDataStore.data.first()[AD_ID_KEY] ?: ""
        }

    /**
     * Null only while the key has never been written.
     */
    suspend fun getHashEids(context: Context): String? =
        context.applicationPreferencesDataStore.data.first()[EIDS_KEY]

    fun getHashEmail(context: Context): String =
        runBlocking {
            context.applicationPreferencesDataStore.data.first()[HASH_EMAIL] ?: ""
        }

    fun getHashPhone(context: Context): String =
        runBlocking {
            context.applicationPreferencesDataStore.data.first()[HASH_PHONE] ?: ""
        }

    suspend fun setAdId(context: Context, newAdId: String) {
        context.applicationPreferencesDataStore
            .edit {
                // An absent key counts as "", so setAdId(context, "") on a fresh store writes
                // nothing and the key stays absent.
                if ((it[AD_ID_KEY] ?: "") == newAdId) return@edit
                it[AD_ID_KEY] = newAdId
            }
    }

    suspend fun setHashEmail(context: Context, hashEmail: String) {
        context.applicationPreferencesDataStore
            .edit {
                if ((it[HASH_EMAIL] ?: "") == hashEmail) return@edit
                it[HASH_EMAIL] = hashEmail
            }
    }

    suspend fun setHashPhone(context: Context, hashPhone: String) {
        context.applicationPreferencesDataStore
            .edit {
                if ((it[HASH_PHONE] ?: "") == hashPhone) return@edit
                it[HASH_PHONE] = hashPhone
            }
    }

    suspend fun setUserEids(context: Context, eids: String) {
        context.applicationPreferencesDataStore
            .edit {
                if ((it[EIDS_KEY] ?: "") == eids) return@edit
                it[EIDS_KEY] = eids
            }
    }
}
