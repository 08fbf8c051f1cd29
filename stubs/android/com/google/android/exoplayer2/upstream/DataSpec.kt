// Stand-in for ExoPlayer 2.5's DataSpec (not served by any registry here): the URI to open.
package com.google.android.exoplayer2.upstream

import android.net.Uri

class DataSpec(val uri: Uri)
