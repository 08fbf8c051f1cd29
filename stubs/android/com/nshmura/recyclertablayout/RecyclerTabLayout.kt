// Stand-in for RecyclerTabLayout 1.5.0 (com.nshmura.recyclertablayout, not served by any registry
// here): a small working replacement, a horizontal RecyclerView of tabs bound to a ViewPager
// through its Adapter. A page change moves the current indicator position, rebinds the tabs,
// scrolls the tab into view and draws the indicator under it; the tabs move the pager on tap.
package com.nshmura.recyclertablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

class RecyclerTabLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val indicatorPaint = Paint()
    private val indicatorHeight = 2 * resources.displayMetrics.density
    private var tabAdapter: RecyclerTabLayout.Adapter<*>? = null

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        addItemDecoration(object : ItemDecoration() {
            override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: State) {
                val position = tabAdapter?.currentIndicatorPosition ?: return
                val tab = layoutManager?.findViewByPosition(position) ?: return
                canvas.drawRect(tab.left.toFloat(), parent.height - indicatorHeight, tab.right.toFloat(), parent.height.toFloat(), indicatorPaint)
            }
        })
    }

    fun setIndicatorColor(color: Int) {
        indicatorPaint.color = color
        invalidate()
    }

    fun setUpWithAdapter(adapter: RecyclerTabLayout.Adapter<*>) {
        tabAdapter = adapter
        adapter.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                setCurrentItem(position)
            }
        })
        setAdapter(adapter)
        setCurrentItem(adapter.viewPager.currentItem)
    }

    private fun setCurrentItem(position: Int) {
        val adapter = tabAdapter ?: return
        adapter.currentIndicatorPosition = position
        adapter.notifyDataSetChanged()
        scrollToPosition(position)
        invalidate()
    }

    /** Tab adapter bound to [mViewPager]; its tabs set the pager's current item on tap. */
    abstract class Adapter<T : RecyclerView.ViewHolder>(@JvmField protected val mViewPager: ViewPager) : RecyclerView.Adapter<T>() {

        /** The pager position the indicator is under. */
        var currentIndicatorPosition = 0

        val viewPager: ViewPager
            get() = mViewPager
    }
}
