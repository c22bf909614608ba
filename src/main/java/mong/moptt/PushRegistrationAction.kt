/*
 * Lists the push registration actions; @Keep keeps these enum names through code shrinking.
 */
package mong.moptt

import androidx.annotation.Keep

@Keep
enum class PushRegistrationAction {
    Register,
    Unregister,
    AddTag,
    RemoveTag
}
