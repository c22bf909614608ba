/*
 * Collects ad request fields through a chained builder and exposes them read-only on the request.
 * build() hands the builder itself to the request, and every getter reads directly from that
 * builder's fields.
 */
package com.dalvovel.net.trek.ads

import com.dalvovel.net.dto.TrekJsonObject

/**
 * Keeps a reference to the builder rather than copying its values, so setter calls made after
 * build() change what these getters return.
 */
class TrekAdRequest (private val build:Builder){
    fun getCategory(): String {
        return build.category
    }
    fun getContentTitle(): String {
        return build.contentTitle
    }
    fun getContentUrl(): String {
        return build.contentUrl
    }
    fun getMediationVersion(): String {
        return build.mediationVersion
    }
    fun getMediationVersionCode(): Int {
        return build.mediationVersionCode
    }
    fun getMeta(): TrekJsonObject {
        return build.meta
    }

    class Builder(){
        /**
         * Fields never set keep their defaults: empty strings, 0 for the version code and a newly
         * constructed TrekJsonObject for meta.
         */
        internal var category = ""
        internal var contentTitle = ""
        internal var contentUrl = ""
        internal var mediationVersion = ""
        internal var mediationVersionCode = 0
        internal var meta= TrekJsonObject()
        fun build(): TrekAdRequest {
            // Passes this builder, not a snapshot, so two build() calls give two requests sharing
            // one state.
            return TrekAdRequest(this)
        }

        fun setCategory(category: String): Builder {
            this.category = category
            return this
        }

        fun setContentTitle(contentTitle: String): Builder {
            this.contentTitle = contentTitle
            return this
        }

        fun setContentUrl(contentUrl: String): Builder {
            this.contentUrl = contentUrl
            return this
        }

        fun setMediationVersion(mediationVersion: String): Builder {
            this.mediationVersion = mediationVersion
            return this
        }

        fun setMediationVersionCode(mediationVersionCode: Int): Builder {
            this.mediationVersionCode = mediationVersionCode
            return this
        }

        fun setMeta(meta: TrekJsonObject): Builder {
            // Stores the given object by reference, so later changes to it appear through
            // getMeta().
            this.meta = meta
            return this
        }

    }
}
