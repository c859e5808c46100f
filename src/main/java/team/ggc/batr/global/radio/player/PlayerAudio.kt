/*
 * Ties playback to Android audio focus. Init gets the AudioManager from App.ctx and builds
 * media-usage attributes. It also builds a listener that forwards focus changes to Player.FM, and
 * on API 26 and up wraps both in an AudioFocusRequest. Request and Abandon pick by SDK version
 * between the request-object API and the deprecated listener-plus-stream API. Init must run first,
 * because until audioManager is set both calls silently do nothing.
 */
package team.ggc.batr.global.radio.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import team.ggc.batr.global.radio.App

class PlayerAudio {

    companion object {
        /**
         * Single shared instance whose Init should be called once before Request or Abandon.
         */
        val Focus = PlayerAudio()
    }

    private lateinit var audioManager: AudioManager
    private lateinit var playbackAttributes: AudioAttributes
    private lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    /**
     * Assigned only on API 26 and up; the pre-O branches never read it, so it can stay unset
     * there.
     */
    private lateinit var focusRequest: AudioFocusRequest

    fun Init() {
        audioManager = App.ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        // Regaining focus resumes playback, permanent loss pauses, transient loss pauses with
        // forcedAbandon = false, and ducking only lowers the volume.
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> Player.FM.play(shouldContinue = true)
                AudioManager.AUDIOFOCUS_LOSS -> Player.FM.pause()
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Player.FM.pause(forcedAbandon = false)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Player.FM.lowerPlayerVolume()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
        }
    }

    fun Request() {
        // The check on audioManager also stands in for the other fields, since Init assigns all of
        // them in one call.
        if (this::audioManager.isInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                audioManager.requestAudioFocus(focusRequest)
            else
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    fun Abandon() {
        if (this::audioManager.isInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Abandoning has to pass the same request object or listener that Request
                // registered, or the system cannot match it.
                audioManager.abandonAudioFocusRequest(focusRequest)
            else
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

}
