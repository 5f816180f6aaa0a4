package com.velnetro.tts

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * Text to speech on the system's default engine: reports the engine when it is ready, or the
 * status code when it is not, and speaks the texts given to [play].
 */
class TtsEngine(context: Context, private val callback: InitCallback) {

    interface InitCallback {
        fun onSuccess(engine: String?)
        fun onFailed(code: Int, msg: String?)
    }

    private var tts: TextToSpeech? = null

    init {
        tts = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                callback.onSuccess(tts?.defaultEngine)
            } else {
                callback.onFailed(status, "TextToSpeech init failed, status:$status")
            }
        })
    }

    fun play(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
    }
}
