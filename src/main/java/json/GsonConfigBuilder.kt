package json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator

/**
 * The Gson used for the app's API bodies. Each registered type is created through its own no-arg
 * constructor, so its field defaults (and a stored object's own setup) are in place before the
 * JSON fields are filled in.
 */
class GsonConfigBuilder {
    private val builder = GsonBuilder()

    fun <T> registerType(type: Class<T>): GsonConfigBuilder {
        builder.registerTypeAdapter(type, InstanceCreator<T> { type.getDeclaredConstructor().newInstance() })
        return this
    }

    fun build(): Gson = builder.create()
}
