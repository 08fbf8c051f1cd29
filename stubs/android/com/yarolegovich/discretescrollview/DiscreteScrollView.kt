// Stand-in for DiscreteScrollView 1.4 (com.yarolegovich.discretescrollview, not served by any
// registry here): a small working replacement, a horizontal RecyclerView that snaps one item to
// the centre, lays out setOffscreenItems extra items on each side and applies its item
// transformer to every item as it lays out and scrolls.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer

class DiscreteScrollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var offscreenItems = 0
    private var itemTransformer: DiscreteScrollItemTransformer? = null

    init {
        layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
            override fun calculateExtraLayoutSpace(state: State, extraLayoutSpace: IntArray) {
                // Room for offscreenItems items on each side of the visible ones.
                val extra = offscreenItems * (getChildAt(0)?.width ?: width)
                extraLayoutSpace[0] = extra
                extraLayoutSpace[1] = extra
            }

            override fun onLayoutCompleted(state: State?) {
                super.onLayoutCompleted(state)
                applyItemTransformation()
            }
        }
        PagerSnapHelper().attachToRecyclerView(this)
    }

    fun setOffscreenItems(items: Int) {
        offscreenItems = items
        requestLayout()
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        itemTransformer = transformer
        applyItemTransformation()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        applyItemTransformation()
    }

    private fun applyItemTransformation() {
        val transformer = itemTransformer ?: return
        val center = width / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childCenter = (child.left + child.right) / 2f
            val position = ((childCenter - center) / Math.max(child.width, 1)).coerceIn(-1f, 1f)
            transformer.transformItem(child, position)
        }
    }
}
