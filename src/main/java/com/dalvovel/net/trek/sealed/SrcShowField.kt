/*
 * Closed set of five objects, each holding one string; type is a var, so it can be reassigned.
 */
package com.dalvovel.net.trek.sealed

sealed class SrcShowField(var type: String) {

    object HTML : SrcShowField("widget_html")
    object URL : SrcShowField("widget_url")
    object VAST_XML: SrcShowField("vastXml")
    object VAST_URL: SrcShowField("vastTag")
    object ADM: SrcShowField("adm")

}
