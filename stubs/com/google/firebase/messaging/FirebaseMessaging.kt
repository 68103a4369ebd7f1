// Stand-in for Firebase Cloud Messaging: the push token is made once, at random, and kept, as a
// device's token stays the same. It is handed out through a real gms Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object FirebaseMessaging {
    private val deviceToken = UUID.randomUUID().toString()

    /**
     * Always succeeds at once, unlike Firebase, whose token task can fail.
     */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)
}
