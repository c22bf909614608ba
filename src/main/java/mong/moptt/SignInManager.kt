/*
 * Runs the FirebaseUI sign-in screen and reports its result. The constructor sets the auth
 * language and builds the provider list: Google, then Facebook only when the remote flag is on,
 * then Apple. startSignIn launches the sign-in activity for a result with a fixed request code.
 * The host activity must pass its results to onActivityResult so that a successful sign-in reaches
 * the callback set through setSignInCallback. fetchIdToken fetches the current user's ID token, or
 * reports nulls when nobody is signed in.
 */
package mong.moptt

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.ansi.Log2
import mong.moptt.extensions.tagFor

class SignInManager {
    private val authUi: AuthUI = AuthUI.getInstance()
    private val providers = mutableListOf<AuthUI.IdpConfig>()
    private var signInCallback: ((user: FirebaseUser) -> Unit)? = null

    var isInProgress = false
        private set

    init {
        FirebaseAuth.getInstance().setLanguageCode("zh-TW")

        // Built first but added last, so the Apple entry always ends the provider list.
        val emailProvider = AuthUI.IdpConfig.AppleBuilder()
            .setCustomParameters(mapOf("locale" to "zh_TW"))
            .build()
        providers.add(AuthUI.IdpConfig.GoogleBuilder().build())
        if (FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.EnableFbLogin.value)) {
            providers.add(AuthUI.IdpConfig.FacebookBuilder().build())
        }
        providers.add(emailProvider)
    }

    fun fetchIdToken(callback: (String?, FirebaseUser?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        user?.let {
            // false allows a cached, unexpired token instead of forcing a refresh.
            val task = it.getIdToken(false)
            task.addOnSuccessListener { result ->
                callback(result.token, user)
            }.addOnFailureListener { exception ->
                Log2.error(tagFor(this), "getIdToken", exception)
                callback(null, user)
            }
        } ?: Handler(Looper.getMainLooper()).post {
            callback.invoke(null, null)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Returns false for other request codes so the caller can handle them; true means this
        // result was consumed.
        if (requestCode != REQUEST_CODE_SIGN_IN) return false

        val response = IdpResponse.fromResultIntent(intent)
        when (resultCode) {
            Activity.RESULT_OK -> {
                val user = FirebaseAuth.getInstance().currentUser
                // The callback receives the user FirebaseAuth now holds. Nothing happens if no
                // callback is set, and the !! throws if no user is present.
                signInCallback?.invoke(user!!)
            }
            else -> response?.run {
                Log2.error(
                    tagFor(this@SignInManager),
                    "Error occurred in sign-in flow. code:" + error?.errorCode,
                    error
                )
            } ?: Log2.debug(tagFor(this), "User cancelled the sign-in flow")
        }

        return true
    }

    fun startSignIn(activity: Activity, theme: String?) {
        activity.startActivityForResult(
            AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers)
                .setTheme(R.style.FirebaseUITheme)
                .build(), REQUEST_CODE_SIGN_IN
        )
    }

    fun setSignInCallback(callback: ((user: FirebaseUser) -> Unit)?) {
        signInCallback = callback
    }

    companion object {
        private const val REQUEST_CODE_SIGN_IN = 109
    }
}
