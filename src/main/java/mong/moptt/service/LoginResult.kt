/*
 * Response body whose token field both credential classes read after a login call.
 */
package mong.moptt.service

class LoginResult {
    var token: String? = null
}
