/*
 * Works as a Retrofit call adapter factory that only checks access levels. Each service method's
 * AccessRestriction levels, or Private when the method has no such annotation, must share at least
 * one level with supportedAccesses, otherwise get throws. It always returns null, so Retrofit goes
 * on to its other factories to adapt the call.
 */
package mong.moptt.service

import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.Type

class AccessControlAdapterFactory(private val supportedAccesses: Array<AccessLevel>) : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val allowedAccessLevels = annotations.firstOrNull { it is AccessRestriction }?.let {
            (it as AccessRestriction).allowedAccesses
        } ?: arrayOf(AccessLevel.Private) // 未標註限制，假設只有登入才能使用
        val intersect = allowedAccessLevels.intersect(supportedAccesses.toList())
        if (intersect.isEmpty()) {
            throw UnsupportedOperationException("Unsupported access level ${allowedAccessLevels.joinToString(",")}")
        }
        return null
    }
}
