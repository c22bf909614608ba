/*
 * Ad view that inflates the post-row layout into itself when it is constructed and rounds the ad
 * icon with the circular_corner_radius dimension. hideCta hides the title and pushes the subtitle
 * to the end edge.
 */
package mong.moptt.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import binding.ItemPostBinding
import mong.moptt.R
import mong.moptt.extensions.setRoundedBackground

@SuppressLint("ViewConstructor")
class AdNativeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseAdView(context, attrs, defStyleAttr) {

    private lateinit var binding: ItemPostBinding

    init {
        binding = ItemPostBinding.inflate(LayoutInflater.from(context), this, true)
        binding.adIcon.setRoundedBackground(resources.getDimensionPixelSize(R.dimen.circular_corner_radius))
    }

    override fun hideCta() {
        binding.titleText.visibility = View.GONE
        // Aligns the subtitle to the end edge so the row does not look empty once the title is
        // gone.
        binding.subtitleText.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
    }
}
