// Stand-in for ExoPlayer 2.5's DefaultDataSourceFactory (not served by any registry here): the
// (Context, userAgent) constructor; it makes DefaultDataSource instances.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, private val userAgent: String) : DataSource.Factory {

    private val context: Context = context.applicationContext ?: context

    override fun createDataSource(): DataSource = DefaultDataSource(context, userAgent)
}
