// Stand-in for Firebase (com.google.firebase): Firebase Cloud Messaging needs Google Play services on a
// device and Google's servers, neither of which can be had here. Only the members this project calls;
// the options are not needed to hand out a token, so they are not kept. Named apps are kept for the
// process, and a name can be initialised only once, as in Firebase.
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

object Firebase

class FirebaseOptions {
    class Builder {
        /**
         * The arguments are ignored and build() keeps none of them, unlike Firebase, whose options
         * hold them.
         */
        fun setProjectId(projectId: String) = this
        fun setApplicationId(applicationId: String) = this
        fun setApiKey(apiKey: String) = this
        fun build() = FirebaseOptions()
    }
}

class FirebaseApp(val name: String) {
    companion object {
        internal val apps = mutableMapOf<String, FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = apps.values.toList()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T = when (type) {
        FirebaseMessaging::class.java -> FirebaseMessaging as T
        else -> throw IllegalArgumentException("no component ${type.name}")
    }
}

fun Firebase.initialize(context: Context, options: FirebaseOptions, name: String): FirebaseApp {
    check(name !in FirebaseApp.apps) { "FirebaseApp name $name already exists!" }
    return FirebaseApp(name).also { FirebaseApp.apps[name] = it }
}
