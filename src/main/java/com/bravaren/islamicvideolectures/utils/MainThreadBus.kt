/*
 * Otto event bus that accepts posts from any thread but delivers every event on the main looper. A
 * post already on the main thread dispatches at once; any other post is queued through a
 * main-thread Handler. One shared instance is reachable from Kotlin and Java.
 */
package com.bravaren.islamicvideolectures.utils

import android.os.Handler
import android.os.Looper

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

class MainThreadBus private constructor() : Bus(ThreadEnforcer.ANY) {

    private val mHandler = Handler(Looper.getMainLooper())

    override fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event)
        } else {
            mHandler.post { super@MainThreadBus.post(event) }
        }
    }

    companion object {

        @get:JvmName("instance")
        val instance = MainThreadBus()

        @JvmStatic
        fun getInstance() = instance
    }

}
