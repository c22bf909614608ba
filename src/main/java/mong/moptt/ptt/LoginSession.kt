/*
 * Immutable login details: a server number plus an optional username and password.
 */
package mong.moptt.ptt

data class LoginSession(val server: Int, val username: String?, val password: String?)
