/*
 * Shows a web page as a dimmed popup centred on the screen. newInstance puts the URL in the
 * arguments bundle, and onViewCreated later reads it back. onViewCreated also wires the close
 * button and passes the URL to the web view's loadUrlAd. onStart styles the window each time the
 * dialog becomes visible, and onDestroyView destroys the web view. show removes this instance and
 * adds it again in a single transaction.
 */
package com.dalvovel.net.trek.ads.webview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dalvovel.net.databinding.FragmentDialogPopupWebviewBinding

class PopupWebViewDialogFragment : DialogFragment() {

    private lateinit var viewBinding: FragmentDialogPopupWebviewBinding

    private fun initView() {
        // dismissAllowingStateLoss does not throw when the button is tapped after the host's state
        // has been saved.
        viewBinding.closePopupWebViewBtn.setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Called before inflation so the dialog window gets no title bar; it is skipped if there
        // is no dialog.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        viewBinding = FragmentDialogPopupWebviewBinding.inflate(inflater, container, false)
        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so styling it here works. The transparent background lets
        // the layout's own shape show, and dimAmount 0.3 lightly darkens what lies behind.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes = attributes.apply {
                dimAmount = 0.3F
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()

        arguments?.getString(URL)?.let {
            viewBinding.popupWebView.loadUrlAd(it)
        }
    }

    override fun onDestroyView() {
        viewBinding.popupWebView.destroy()
        super.onDestroyView()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Removing this instance first means a repeated show does not add the same fragment twice;
        // commit runs asynchronously.
        manager.beginTransaction().apply {
            remove(this@PopupWebViewDialogFragment)
            add(this@PopupWebViewDialogFragment, tag)
            commit()
        }
    }

    companion object {
        private const val URL = "Url"

        fun newInstance(urlString: String): PopupWebViewDialogFragment {
            return PopupWebViewDialogFragment().apply {
                arguments = Bundle().also {
                    it.putString(URL, urlString)
                }
            }
        }
    }
}
