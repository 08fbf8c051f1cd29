// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (firebase-iid 17, not served by
// any registry here): a Service that calls onTokenRefresh when it is started.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    /** Called when this install's token is created or changes. */
    open fun onTokenRefresh() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
