// Stand-in for ExoPlayer 2.5's DefaultRenderersFactory (not served by any registry here): the
// (Context, DrmSessionManager, extension renderer mode) constructor; nothing is rendered.
package com.google.android.exoplayer2

import android.content.Context

/**
 * [drmSessionManager] is a DrmSessionManager<FrameworkMediaCrypto> in the library; only null is
 * passed here. [extensionRendererMode] is EXTENSION_RENDERER_MODE_OFF/ON/PREFER (0, 1, 2).
 */
class DefaultRenderersFactory(context: Context, drmSessionManager: Any?, extensionRendererMode: Int) : RenderersFactory
