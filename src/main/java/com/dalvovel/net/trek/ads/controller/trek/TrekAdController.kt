/*
 * Runs ad requests and tracking calls on a background coroutine scope and passes loaded ads to a
 * registered listener. Each public call launches its own coroutine on one shared scope, whose
 * SupervisorJob keeps one failed call from cancelling the others. init and the event calls ignore
 * results and swallow flow errors. postAd and postAds send every emitted Resource to the listener,
 * so set the listener first or early results are dropped.
 */
package com.dalvovel.net.trek.ads.controller.trek

import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.model.repository.trek.TrekRepository
import com.dalvovel.net.network.Resource
import com.dalvovel.net.trek.ads.NativeAdOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class TrekAdController constructor(
    private val trekRepository: TrekRepository
) {
    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the one it uses.
     */
    interface OnTrekAdListener {
        fun onTrekAd(resource: Resource<TrekNativeAd>) {}
        fun onTrekAds(resources: List<Resource<TrekNativeAd>>) {}
    }

    private val TAG = TrekAdController::class.java.simpleName


    /**
     * Callbacks run on a Dispatchers.Default thread, so UI work inside them must switch threads.
     */
    private val scope by lazy {
        CoroutineScope(Dispatchers.Default + SupervisorJob())
    }

    private var onTrekAdListener: OnTrekAdListener? = null
    fun setOnTrekAdListener(onTrekAdListener: OnTrekAdListener) {
        this.onTrekAdListener = onTrekAdListener
    }


    private var nativeAdOptions: NativeAdOptions? = null
    fun setNativeAdOptions(nativeAdOptions: NativeAdOptions?) {
        this.nativeAdOptions = nativeAdOptions

        // Also passed to the repository so that later requests use the same options.
        trekRepository.nativeAdOptions = nativeAdOptions
    }


    fun init(adBo: AdBo) = scope.launch {
        trekRepository.init(adBo)
            .catch {
                // errors are ignored
            }
            .launchIn(this)
    }


    /**
     * Unlike init, there is no catch here, so a flow error ends only this coroutine.
     */
    fun postAd(adBo: AdBo) = scope.launch {
        trekRepository.postAd(adBo)
            .onEach { resource ->
                onTrekAdListener?.onTrekAd(resource)
            }
            .launchIn(this)
    }


    fun postAds(adBo: AdBo, maxNumberOfAds: Int) = scope.launch {
        val adsRequests = ArrayList<Flow<Resource<TrekNativeAd>>>(maxNumberOfAds).apply {
            (0 until maxNumberOfAds).forEach { _ ->
                add(trekRepository.postAd(adBo))
            }
        }

        // combine waits until every request has emitted once, then sends the latest value of all
        // of them on each new emission. With maxNumberOfAds = 3, the first list holds three
        // entries.
        combine(adsRequests) { adsResponses ->
            adsResponses.toList()
        }.onEach { nativeAds ->

            onTrekAdListener?.onTrekAds(nativeAds)
        }.launchIn(this)
    }


    /**
     * The same fire-and-forget pattern is used by all four event methods.
     */
    fun getClickEvent(url: String) = scope.launch {
        trekRepository.getClickEvent(url)
            .catch {
                // errors are ignored
            }
            .launchIn(this)
    }


    fun getImpressionEvent(url: String) = scope.launch {
        trekRepository.getImpressionEvent(url)
            .catch {
                // errors are ignored
            }
            .launchIn(this)
    }


    fun getThirdPartyClickEvent(url: String) = scope.launch {
        trekRepository.getThirdPartyClickEvent(url)
            .catch {
                // errors are ignored
            }
            .launchIn(this)
    }


    fun getThirdPartyImpressionEvent(url: String) = scope.launch {
        trekRepository.getThirdPartyImpressionEvent(url)
            .catch {
                // errors are ignored
            }
            .launchIn(this)
    }
}
