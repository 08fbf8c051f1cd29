// Stand-in for Google Mobile Ads' MediaView (play-services-ads 17, not served by any registry
// here): a plain FrameLayout; the plain ads have no media to add to it.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
