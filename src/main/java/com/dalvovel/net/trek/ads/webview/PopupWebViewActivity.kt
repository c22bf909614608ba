/*
 * Opens a web page in its own activity. onCreate inflates the binding, makes the close button
 * finish the activity, and hands the string extra stored under URL to the web view's loadUrlAd.
 * onDestroy destroys that web view.
 */
package com.dalvovel.net.trek.ads.webview

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalvovel.net.databinding.ActivityPopupWebViewBinding

class PopupWebViewActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityPopupWebViewBinding

    private fun initView() {
        viewBinding.closeBtn.setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityPopupWebViewBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        initView()

        // If no extra is stored under URL, nothing is loaded and the web view stays blank.
        intent.getStringExtra(URL)?.let {
            viewBinding.webView.loadUrlAd(it)
        }
    }

    override fun onDestroy() {
        // The web view is destroyed before super.onDestroy so it is released while the activity is
        // still being torn down.
        viewBinding.webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val URL = "Url"
    }
}
