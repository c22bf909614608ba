/*
 * Adds nothing to org.json's JSONObject beyond the kotlinx @Serializable marker.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
class TrekJsonObject : JSONObject()
