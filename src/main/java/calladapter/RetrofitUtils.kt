package calladapter

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Call adapters for Retrofit interfaces.
 */
object RetrofitUtils {
    /**
     * Lets an API method return its body type directly instead of a Call: the call is run on the
     * calling thread and its body returned; an error status throws HttpException. Methods that
     * return Call are left to the next factory.
     */
    @JvmStatic
    fun getScalarsFactory(): CallAdapter.Factory = object : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            if (getRawType(returnType) == Call::class.java) return null
            return object : CallAdapter<Any?, Any?> {
                override fun responseType(): Type = returnType
                override fun adapt(call: Call<Any?>): Any? {
                    val response = call.execute()
                    if (!response.isSuccessful) throw HttpException(response)
                    return response.body()
                }
            }
        }
    }
}
