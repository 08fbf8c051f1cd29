/*
 * View holder for loading placeholder cards. It only inflates the loading layout and has no bind
 * step.
 */
package live.stream.trivia.ui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import live.stream.thequk.R
import live.stream.trivia.ui.home.HomeActivity

class LoadingViewHolder private constructor(itemView: View) : BaseCardViewHolder(itemView) {

    companion object Factory {
        fun create(context: HomeActivity, parent: ViewGroup, width: Int): LoadingViewHolder {
            val layout = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false)
            // The caller-given width replaces the layout's own width so that this card matches the
            // others.
            layout.layoutParams.width = width
            return LoadingViewHolder(layout)
        }
    }
}
