/*
 * Holds a username and password and exchanges them for a token. requestToken sends the username, a
 * checksum derived from both values and an API version, then returns the token from the response
 * body. authorizationHeader is built from the username only.
 */
package mong.moptt.service

import app.ansi.AppLog
import mong.moptt.extensions.tagFor
import org.parceler.Parcel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Parcel
class PttUserCredential(val username: String, val password: String): Credentials() {
    /**
     * Blocks the calling thread, because execute runs the request synchronously. Any exception,
     * including a failure while building the checksum, is logged and turns into null.
     */
    override fun requestToken(api: LoginApi): String? {
        try {
            val data = hashMapOf(
                "username" to username,
                "checksum" to generateUserChecksum(username, password),
                "apiVersion" to "1")
            val call = api.login(data)
            val resp = call.execute()
            return resp.body()?.token

        } catch (e: Exception) {
            AppLog.debug(tagFor(this), "Failed to get a token")
            AppLog.debug(tagFor(this), e.toString())
        }

        return null
    }

    /**
     * Computed again on every read from the username only; the password plays no part.
     */
    override val authorizationHeader: String? get() {
        val encryptedPassword = CryptoUtils.scrambleAndEncrypt(username)
        return "Bearer $encryptedPassword"
    }

    override val domainUsername: String get() = username

    init {
        // Fails construction with IllegalArgumentException when the username is empty or
        // whitespace.
        require(username.isNotBlank()) { "No username" }
    }

    private fun generateUserChecksum(username: String, password: String): String? {
        // last 10 hex digits of the SHA-256 of the username and the password without its first character
        try {
            // An empty password makes substring(1) throw an index exception, which the catch below
            // does not handle. For username "ab" and password "xyz", the hashed text is "abyz".
            val cooked = username+password.substring(1)
            return sha256(cooked)?.let {
                // The SHA-256 hex string has 64 characters, so this keeps the characters at
                // indices 54 to 63.
                it.substring(it.length - 10)
            }
        } catch(e: NoSuchAlgorithmException) {
            AppLog.debug("getEncryptedPassword", "Exception while encrypting to md5")
        }

        return null
    }
    private fun sha256(strSrc: String): String? {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val bt = strSrc.toByteArray()
            md.update(bt)
            return bytes2Hex(md.digest())
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
    }
    private fun bytes2Hex(bts: ByteArray): String {
        val des = StringBuilder(bts.size * 2)
        var tmp: String
        for (b in bts) {
            // Formatting a Byte with %02x takes negative bytes as unsigned, so -1 becomes "ff" and
            // every byte gives exactly two digits.
            tmp = String.format("%02x", b)
            des.append(tmp)
        }
        return des.toString()
    }
}
