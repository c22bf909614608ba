package mong.moptt.extensions

/**
 * A view's padding as captured before insets are applied (see ViewExtensionsKt).
 */
data class ViewPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
