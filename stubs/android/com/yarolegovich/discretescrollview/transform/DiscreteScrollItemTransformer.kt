// Stand-in for DiscreteScrollView 1.4's DiscreteScrollItemTransformer (not served by any registry
// here): transforms an item by its position relative to the centre.
package com.yarolegovich.discretescrollview.transform

import android.view.View

interface DiscreteScrollItemTransformer {
    /** [position] is -1 (one item left of the centre) ... 0 (centred) ... 1 (one item right). */
    fun transformItem(item: View, position: Float)
}
