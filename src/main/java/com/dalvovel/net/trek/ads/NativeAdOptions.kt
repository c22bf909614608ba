/*
 * Immutable options snapshot made from a Builder. The image-URL flag defaults to false and is
 * copied once at build, so later Builder changes do not reach an options object that was already
 * built.
 */
package com.dalvovel.net.trek.ads

class NativeAdOptions private constructor(builder: Builder) {

    private val returnUrlsForImageAssets: Boolean

    init {
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets
    }

    fun shouldReturnUrlsForImageAssets() = returnUrlsForImageAssets

    class Builder {
        var returnUrlsForImageAssets: Boolean = false
            private set

        fun setReturnUrlsForImageAssets(
            returnUrlsForImageAssets: Boolean
        ) = apply {
            this.returnUrlsForImageAssets = returnUrlsForImageAssets
        }

        fun build() = NativeAdOptions(this)

    }

}
