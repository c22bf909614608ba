/*
 * Ad view that inflates the card layout into itself when it is constructed and rounds the ad icon
 * using the circular_corner_radius dimension. hideCta hides the title text. The binding is
 * assigned in init, so it exists before any override can be called.
 */
package mong.moptt.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import binding.ItemCardBinding
import mong.moptt.R
import mong.moptt.extensions.setRoundedBackground

@SuppressLint("ViewConstructor")
class AdBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseAdView(context, attrs, defStyleAttr) {

    private lateinit var binding: ItemCardBinding

    init {
        // With attachToRoot set to true, the inflated card becomes a child of this view.
        binding = ItemCardBinding.inflate(LayoutInflater.from(context), this, true)
        binding.adIcon.setRoundedBackground(resources.getDimensionPixelSize(R.dimen.circular_corner_radius))
    }

    override fun hideCta() {
        binding.titleText.visibility = View.GONE
    }
}
