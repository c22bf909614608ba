/*
 * Sets up a WebView for ad content and decides when its parent may take over a gesture. Every
 * constructor applies the same settings. Touch handling keeps a drag inside the web view until it
 * moves far enough for an enclosing scroller to claim it.
 */
package com.dalvovel.net.trek.ads.base

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebSettings
import android.webkit.WebView

open class BaseWebView : WebView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Runs from every constructor, so the settings apply however the view is created. Caching is
     * off, so each load fetches fresh content. Remote content debugging follows the app's
     * debuggable flag.
     */
    private fun init() {
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        //自适应屏幕
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        settings.loadWithOverviewMode = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.mediaPlaybackRequiresUserGesture = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        setInitialScale(100)
        setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    private var x1 = 0f
    private var x2 = 0f
    private var y1 = 0f
    private var y2 = 0f

    /**
     * Down blocks parent interception. A move of more than 150 px on either axis from the down
     * point lifts the block: down at x=400 and a move to x=220 gives 180, so the parent may
     * intercept. The event always reaches the WebView afterwards.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                y1 = event.y
                requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                x2 = event.x
                y2 = event.y

                if (x1 - x2 > 150) {   //left
                    requestDisallowInterceptTouchEvent(false)
                } else if (x2 - x1 > 150) {  //right
                    requestDisallowInterceptTouchEvent(false)
                } else if (y1 - y2 > 150) {   //up
                    requestDisallowInterceptTouchEvent(false)
                } else if (y2 - y1 > 150) {    //down
                    requestDisallowInterceptTouchEvent(false)
                }
            }
            else -> {
            }
        }
        return super.onTouchEvent(event)
    }


}
