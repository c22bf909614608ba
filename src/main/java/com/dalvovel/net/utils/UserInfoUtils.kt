/*
 * Keeps the current user with hashed email and phone, and keeps the stored hashes and EIDs in step
 * with it. setUserInfo checks and hashes the incoming values, then updateIfUserInfoChanged
 * compares them with the hashes saved through PreferencesDataStoreUtils. It saves any changed hash
 * and tells EidsUtils which identifier types changed. trackerUserInfo is a separate user that is
 * hashed without checks. Saves and clears run under runBlocking, so they block the calling thread.
 */
package com.dalvovel.net.utils

import android.content.Context
import com.dalvovel.net.dto.EidsItem
import com.dalvovel.net.dto.Uid
import com.dalvovel.net.dto.User
import com.dalvovel.net.extension.hashEmailWithSHA256
import com.dalvovel.net.extension.hashPhoneWithSHA256
import com.dalvovel.net.extension.isValidEmail
import com.dalvovel.net.extension.isValidPhone
import com.dalvovel.net.trek.TrekAds
import com.dalvovel.net.trek.sealed.EidsRemoveByType
import kotlinx.coroutines.runBlocking

object UserInfoUtils {
    private val TAG = UserInfoUtils::class.java.simpleName

    private var mUserInfo = User()

    var trackerUserInfo = User()
        private set

    private fun setHashEmail(
        context: Context,
        email: String,
    ) {
        runBlocking {
            PreferencesDataStoreUtils.setHashEmail(context, email)
        }
    }

    private fun setHashPhone(
        context: Context,
        phone: String,
    ) {
        runBlocking {
            PreferencesDataStoreUtils.setHashPhone(context, phone)
        }
    }

    private fun updateIfUserInfoChanged(context: Context) {
        context.let {
            val hashEmail = PreferencesDataStoreUtils.getHashEmail(it)
            val hashPhone = PreferencesDataStoreUtils.getHashPhone(it)
            // An empty field takes the stored hash first. For example, an invalid email that
            // setUserInfo turned into "" becomes the saved hash, matches it, and causes no
            // removal.
            if (mUserInfo.email.isEmpty()) {
                mUserInfo.email = hashEmail
            }
            if (mUserInfo.phone.isEmpty()) {
                mUserInfo.phone = hashPhone
            }

            val eidsRemoveTypeList = mutableListOf<EidsRemoveByType>()
            // A hash that differs from the saved one is saved and its type is queued, so EidsUtils
            // can drop EIDs tied to the old value.
            if (mUserInfo.email != hashEmail) {
                setHashEmail(it, mUserInfo.email)
                eidsRemoveTypeList.add(EidsRemoveByType.HASH_EMAIL)
            }
            if (mUserInfo.phone != hashPhone) {
                setHashPhone(it, mUserInfo.phone)
                eidsRemoveTypeList.add(EidsRemoveByType.HASH_PHONE)
            }
            if (eidsRemoveTypeList.isNotEmpty()) {
                EidsUtils.updateEidsIfUserInfoChanged(eidsRemoveTypeList)
            }

            if (mUserInfo.fpId.isEmpty()) {
                // fpId is filled from the device id only when the caller gave none.
                mUserInfo.fpId = DeviceUtils.getDeviceId(context)
            }
        }
    }

    fun clearUserInfo(context: Context) {
        // Resets the in-memory user, the EIDs and the saved hashes; trackerUserInfo is not
        // touched.
        mUserInfo = User()

        EidsUtils.clearUserInfo()
        runBlocking {
            PreferencesDataStoreUtils.clearSavedHashData(context)
        }
    }

    fun getUserInfo(): User = mUserInfo

    fun init(context: Context) {
        updateIfUserInfoChanged(context)
    }

    fun setTrackerUserInfo(userInfo: User) {
        // Changes the caller's object in place and hashes without the validity checks that
        // setUserInfo applies.
        userInfo.apply {
            email = email.hashEmailWithSHA256()
            phone = phone.hashPhoneWithSHA256()
        }
        trackerUserInfo = userInfo
    }

    fun setUserEidsItemList() {
        // Makes one EidsItem per source, with uids in list order. For example, sources a, a, b
        // give two items, and the item for a has two uids. Each call replaces eidsItems.
        val userEidsItemMap =
            EidsUtils
                .getEidList()
                .groupBy { it.source }
        mUserInfo.eidsItems =
            userEidsItemMap
                .map { (source, eids) ->
                    EidsItem(
                        uids =
                            eids
                                .map { Uid(id = it.advertisingToken, ext = it.ext) }
                                .toList(),
                        source = source,
                    )
                }
    }

    fun setUserInfo(userInfo: User) {
        // Keeps the caller's object itself, so the hashing below also changes what the caller
        // holds.
        mUserInfo = userInfo

        mUserInfo.email =
            if (mUserInfo.email.isValidEmail()) {
                mUserInfo.email.hashEmailWithSHA256()
            } else {
                ""
            }
        mUserInfo.phone =
            if (mUserInfo.phone.isValidPhone()) {
                mUserInfo.phone.hashPhoneWithSHA256()
            } else {
                ""
            }

        // With no application context, nothing is compared or saved until init runs.
        TrekAds.applicationContext?.let {
            updateIfUserInfoChanged(it)
        }
    }
}
