// Stand-in for DiscreteScrollView 1.4's ScaleTransformer (not served by any registry here): a
// small working replacement that scales each item about its centre from the minimum scale (one
// item away from the centre) to the maximum scale 1 (centred).
package com.yarolegovich.discretescrollview.transform

import android.view.View

class ScaleTransformer private constructor() : DiscreteScrollItemTransformer {

    private var minScale = 0.8f
    private var maxMinDiff = 0.2f

    override fun transformItem(item: View, position: Float) {
        item.pivotX = item.width / 2f
        item.pivotY = item.height / 2f
        val closenessToCenter = 1f - Math.abs(position)
        val scale = minScale + maxMinDiff * closenessToCenter
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private val transformer = ScaleTransformer()
        private val maxScale = 1f

        fun setMinScale(scale: Float): Builder {
            transformer.minScale = scale
            return this
        }

        fun build(): ScaleTransformer {
            transformer.maxMinDiff = maxScale - transformer.minScale
            return transformer
        }
    }
}
