/*
 * Lets an org.json object travel through kotlinx serialization by converting it to and from the
 * library's own JSON object tree, using JSON text as the bridge both ways.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

@Serializable(with = TrekJsonObject.Serializer::class)
class TrekJsonObject : JSONObject() {
    // A JSONObject holds its keys in no property that the plugin sees; they go through the JSON tree.
    object Serializer : KSerializer<TrekJsonObject> {
        /**
         * Borrowing the tree's descriptor makes formats treat this type as a plain JSON object.
         */
        override val descriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: TrekJsonObject) =
            encoder.encodeSerializableValue(JsonObject.serializer(), Json.parseToJsonElement(value.toString()).jsonObject)

        override fun deserialize(decoder: Decoder) = TrekJsonObject().apply {
            val source = JSONObject(decoder.decodeSerializableValue(JsonObject.serializer()).toString())
            // Nested objects and arrays are copied in as plain org.json values, not as this type.
            source.keys().forEach { put(it, source.get(it)) }
        }
    }
}
