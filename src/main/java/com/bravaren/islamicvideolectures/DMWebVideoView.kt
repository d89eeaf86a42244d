/*
 * Plays a DailyMotion video by loading its embed page into this WebView with JavaScript on.
 * setAutoPlay must be called before setVideoId, because the autoplay flag is read only when the
 * URL is built.
 */
package com.bravaren.islamicvideolectures

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that plays one DailyMotion video in DailyMotion's embed player.
 */
@SuppressLint("SetJavaScriptEnabled")
class DMWebVideoView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private var autoPlay = false

    init {
        settings.javaScriptEnabled = true
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setVideoId(videoId: String) {
        loadUrl("https://www.dailymotion.com/embed/video/$videoId" + if (autoPlay) "?autoplay=1" else "")
    }
}
