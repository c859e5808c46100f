/*
 * Connects the radio player to a MediaSessionCompat through ExoPlayer's MediaSessionConnector, so
 * system media controls reach Player.FM. Init builds the session only once Player.FM reports its
 * player ready. SetActive, UpdateMetadata and Token each call Init lazily while the connector is
 * still unset. Play, pause, stop and skip commands from controllers are routed to Player.FM, and
 * UpdateMetadata publishes the station name, current show and artwork. The becoming-noisy receiver
 * is registered and unregistered separately from the session.
 */
package team.ggc.batr.global.radio.player

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import team.ggc.batr.global.radio.App

class PlayerMedia {

    companion object {
        const val MEDIA_SESSION_TAG = "RadioMediaSession"

        /**
         * Single shared instance used as the app's one media session holder.
         */
        val session = PlayerMedia()
    }

    private lateinit var connector: MediaSessionConnector
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    /**
     * The same receiver object goes to both registerReceiver and unregisterReceiver, which Android
     * needs in order to match the two calls.
     */
    private val myNoisyAudioStreamReceiver = BecomingNoisyReceiver()

    @SuppressLint("WrongConstant")
    fun Init() {
        // If the player is not ready, connector stays unset, and each later call retries Init.
        if (Player.FM.isPlayerInited()) {
            val ms = MediaSessionCompat(App.ctx, MEDIA_SESSION_TAG)
            connector = MediaSessionConnector(ms)
            connector.mediaSession.isActive = true
            // The connector builds its advertised actions from getSupportedPrepareActions, but
            // every prepare handler here is empty, and onCommand returning false marks custom
            // commands as not handled.
            connector.setPlaybackPreparer(object : MediaSessionConnector.PlaybackPreparer {
                override fun onCommand(player: com.google.android.exoplayer2.Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
                    return false
                }

                override fun onPrepare(playWhenReady: Boolean) {}

                override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {}

                override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {}

                override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {}

                override fun getSupportedPrepareActions(): Long {
                    return PlaybackStateCompat.ACTION_PREPARE or
                            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                            PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
                            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
                            PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                            PlaybackStateCompat.ACTION_PLAY_FROM_URI
                }
            })
            // This navigator reports the active queue item as 0 and advertises skip actions, while
            // its own skip handlers are empty.
            connector.setQueueNavigator(object : MediaSessionConnector.QueueNavigator {
                override fun onCommand(player: com.google.android.exoplayer2.Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
                    return false
                }

                override fun onSkipToPrevious(player: com.google.android.exoplayer2.Player) {}

                override fun onSkipToNext(player: com.google.android.exoplayer2.Player) {}

                override fun onSkipToQueueItem(player: com.google.android.exoplayer2.Player, id: Long) {}

                override fun onTimelineChanged(player: com.google.android.exoplayer2.Player) {}

                override fun getActiveQueueItemId(player: com.google.android.exoplayer2.Player?): Long {
                    return 0
                }

                override fun getSupportedQueueNavigatorActions(player: com.google.android.exoplayer2.Player): Long {
                    return PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                }
            })
            // A session holds a single callback, so setting one here replaces any earlier
            // callback. Transport requests from controllers therefore land in these Player.FM
            // calls.
            connector.mediaSession.setCallback(object : MediaSessionCompat.Callback() {
                override fun onPause() {
                    Player.FM.pause()
                }

                override fun onPlay() {
                    Player.FM.play()
                }

                override fun onStop() {
                    Player.FM.stopPlayer()
                }

                override fun onSkipToNext() {
                    Player.FM.changeToNextRadio()
                }

                override fun onSkipToPrevious() {
                    Player.FM.changeToPrevRadio()
                }
            })
        }
    }

    fun SetActive(active: Boolean) {
        // If Init could not build the session, reading connector throws
        // UninitializedPropertyAccessException, which is swallowed, so the call does nothing.
        if (!this::connector.isInitialized) Init()
        try {
            connector.mediaSession.isActive = active
        } catch (_: UninitializedPropertyAccessException) { }
    }

    fun UpdateMetadata() {
        if (!this::connector.isInitialized) Init()
        try {
            // As an example of the mapping, station name becomes the artist, the current show
            // becomes the title, and Player.FM.bitmap becomes the artwork. If the session could
            // not be built, the catch makes the call a no-op, as in SetActive.
            connector.mediaSession.setMetadata(MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Player.FM.radio.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, Player.FM.meta.show)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, Player.FM.bitmap)
                    .build())
        } catch (_: UninitializedPropertyAccessException) { }
    }

    fun Token(): MediaSessionCompat.Token {
        if (!this::connector.isInitialized) Init()
        // Unlike SetActive and UpdateMetadata, nothing is caught here. If the player is not ready,
        // reading connector throws UninitializedPropertyAccessException to the caller.
        return connector.mediaSession.sessionToken
    }

    fun RegisterNoisyReceiver() {
        try {
            // Any IllegalArgumentException from registering is swallowed, so the call never fails
            // outward.
            App.ctx.registerReceiver(myNoisyAudioStreamReceiver, intentFilter)
        } catch (_: IllegalArgumentException) { }
    }

    fun UnregisterNoisyReceiver() {
        try {
            // Unregistering a receiver that is not currently registered throws
            // IllegalArgumentException. Swallowing it lets callers unregister without tracking
            // whether registration happened.
            App.ctx.unregisterReceiver(myNoisyAudioStreamReceiver)
        } catch (_: IllegalArgumentException) { }
    }

}
