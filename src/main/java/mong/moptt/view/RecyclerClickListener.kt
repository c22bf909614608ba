/*
 * Turns taps and long presses on RecyclerView children into ItemClickListener callbacks carrying
 * the adapter position. Taps are detected in onInterceptTouchEvent by feeding events to a
 * GestureDetector. Long presses arrive through the nested GestureListener, which reads the outer
 * listener.
 */
package mong.moptt.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerClickListener(context: Context, recyclerView: RecyclerView, private val listener: ItemClickListener?) : RecyclerView.OnItemTouchListener {
    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener(recyclerView, this))


    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {

    }

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(e.x, e.y)
        // The detector sees only events over a child while a listener is set. It returns true on
        // tap-up, and returning true claims that event for the RecyclerView.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The position is RecyclerView.NO_POSITION (-1) when the child is not bound to an
            // adapter item.
            listener.onItemClick(childView, view.getChildAdapterPosition(childView))
            return true
        }
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }

    class GestureListener(private val recyclerView: RecyclerView, private val clickListener: RecyclerClickListener) : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Returning true here is what makes the detector report a completed tap.
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // The detector calls this while the press is still held, and the child is looked up
            // again at the press point.
            val childView = recyclerView.findChildViewUnder(e.x, e.y)
            val listener = clickListener.listener
            if (childView != null && listener != null) {
                listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView))
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)
    }

}
