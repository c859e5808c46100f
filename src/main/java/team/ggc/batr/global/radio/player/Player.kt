/*
 * Holds one shared radio player, FM, that wraps an ExoPlayer and keeps the current station, stream
 * metadata, artwork and a countdown alarm. Init builds the ExoPlayer once and must run first,
 * because play, pause and the volume methods do nothing until alreadyInited is set. A station
 * change resets the metadata, loads artwork through Glide, then stops the stream and restarts it
 * on the new URL, resolving .pls and .m3u playlists first. Every state change is sent to the
 * registered OnActionsChanged listeners through notifyListeners. The alarm countdown runs on a
 * one-second timer thread and pauses playback when it reaches zero.
 */
package team.ggc.batr.global.radio.player

import android.graphics.Bitmap
import android.net.Uri
import android.os.StrictMode
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.MimeTypes

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Timer

import kotlin.concurrent.timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.runOnUiThread

import saschpe.android.parser.pls.PlaylistParser

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.data.models.MetaData
import team.ggc.batr.global.radio.data.models.Radio
import team.ggc.batr.global.radio.notification.Notification

class Player {
    companion object {
        /**
         * Placeholder station with position -1 and an empty URL; it is compared by identity (!==),
         * so only this exact instance counts as the default, not an equal Radio.
         */
        val DEFAULT_RADIO = Radio(-1, "Radio FM", "", "", -1)
        /**
         * The single shared instance; callbacks inside this class write to FM rather than this.
         */
        val FM = Player()
    }

    lateinit var player: SimpleExoPlayer
    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * isPlaying follows the last play or pause call, not the ExoPlayer state; alreadyPlayed
     * becomes true on the first play and is never cleared here.
     */
    var isPlaying = false
    var alreadyPlayed = false

    /**
     * Read from the store when FM is first created, so the last saved station is restored on the
     * next launch.
     */
    var radio: Radio = Store.service.getLastRadio()
    var meta: MetaData = MetaData()

    var bitmap: Bitmap = Notification.DEFAULT_BITMAP

    var alarmTimerActive = false
    /**
     * Keeps Init from building twice; stopPlayer clears it so a later Init can build a new player.
     */
    private var alreadyInited = false
    /**
     * Changed under a lock on this Player both by addSecondsToAlarmTimer and by the timer thread.
     */
    private var alarmSecondsLeft = 0
    private lateinit var alarmTimer: Timer

    /**
     * Called in registration order; add does not check for duplicates, so a listener added twice
     * is called twice.
     */
    private val listeners = mutableListOf<OnActionsChanged>()

    interface OnActionsChanged {
        fun radioChanged()
        fun metaDataChanged()
        fun bitmapChanged()
        fun alarmSecondsDown()
        fun playPressed()
        fun pausePressed()
    }

    fun Init() {
        if (!alreadyInited) {
            Log.e("PLAYER INIT", "YES HERE WE INIT THIS SHIT")
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

            // Bandwidth
            bandwidthMeter = DefaultBandwidthMeter.Builder(App.ctx.applicationContext).build()

            // Parameters
            val trackSelector = DefaultTrackSelector(App.ctx)
            // Buffer size is stored in seconds; for 5 the player starts after 5000 ms is buffered
            // and after 7000 ms following a rebuffer, while 25 s to 50 s is kept buffered.
            // ExoPlayer's builder requires both playback values to be no larger than the 25000 ms
            // minimum.
            val buffer = Store.service.getBufferSize()
            val bufferMs = buffer * 1000
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    25000,
                    50000,
                    bufferMs,
                    bufferMs + 2000
                )
                .build()

            // Passing true with these attributes below lets ExoPlayer request and give up audio
            // focus on its own; the local wake mode holds a wake lock while it plays.
            val attributes = AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()

            // Player
            player = SimpleExoPlayer.Builder(App.ctx)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter)
                .setAudioAttributes(attributes, true)
                .setLoadControl(loadControl)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build()

            // ICY metadata arrives as text like ICY: title="Artist - Song", url=...; splitting on
            // double quotes gives the title as element 1. Any other first entry gives an empty
            // title, which still replaces the previous metadata.
            player.addListener(object : com.google.android.exoplayer2.Player.Listener {
                override fun onMetadata(metadata: Metadata) {
                    super.onMetadata(metadata)
                    if (metadata.length() > 0) {
                        var title = ""
                        metadata[0].toString().also { meta ->
                            val split = meta.split("\"")
                            if (meta.contains("ICY: title=") && split.size > 1) {
                                title = split[1]
                            }
                        }
                        FM.meta = MetaData(title)
                        // Metadata callbacks may come off the main thread, so listeners and the
                        // media session are updated in a main-thread coroutine.
                        GlobalScope.launch(Dispatchers.Main) {
                            notifyListeners(Notify.METADATA)
                            PlayerMedia.session.UpdateMetadata()
                        }
                    }
                }
            })

            // The media session and notification are set up after the player exists; artwork is
            // fetched only for a real station.
            PlayerMedia.session.Init()
            Notification.Show.Init()
            if (radio !== DEFAULT_RADIO) {
                receiveBitmap()
            }

            alreadyInited = true
        } else {
            Log.e("PLAYER", "Player is already inited")
        }
    }

    /**
     * Stays true after stopPlayer releases the player, because a lateinit property is never
     * cleared.
     */
    fun isPlayerInited(): Boolean {
        return ::player.isInitialized
    }

    /**
     * Artwork loads asynchronously while pause stops the old stream and play loads the new URL;
     * the choice is saved last, so it is not saved if play throws.
     */
    fun changeRadio(r: Radio) {
        radio = r
        meta = MetaData()
        receiveBitmap()
        pause()
        play()
        notifyListeners(Notify.RADIO)
        Store.service.saveLastRadio(r)
    }

    /**
     * Pauses while the old station is still set, then resets without starting playback or saving
     * the choice.
     */
    fun changeRadioToDefault() {
        pause()
        radio = DEFAULT_RADIO
        meta = MetaData()
        bitmap = Notification.DEFAULT_BITMAP
        notifyListeners(Notify.RADIO)

    }

    /**
     * Only positions 0 up to lastIndex - 1 move on; with 5 stations, position 4 or the default's
     * -1 does nothing, and there is no wrap-around.
     */
    fun changeToNextRadio() {
        if (radio.position >= 0 && radio.position < Data.source.radios.lastIndex) {
            val newRadio = Data.source.radios[radio.position + 1]
            changeRadio(newRadio)
        }
    }

    /**
     * Position 0 and the default's -1 do nothing; there is no wrap to the last station.
     */
    fun changeToPrevRadio() {
        if (radio.position > 0 && radio.position <= Data.source.radios.size) {
            val newRadio = Data.source.radios[radio.position - 1]
            changeRadio(newRadio)
        }
    }

    /**
     * With shouldContinue true the current media is kept, so it resumes only after a pause(false)
     * that left it prepared.
     */
    fun play(shouldContinue: Boolean = false) {
        if (::player.isInitialized && alreadyInited) {
            if (!shouldContinue) {
                var url = radio.url
                // The extension is the text after the last dot of the URL string.
                val ext = File(url).extension
                try {
                    if (ext == "pls") {
                        // return@run leaves the block at the first track that has a file; if no
                        // track has one, the playlist URL itself is played.
                        run {
                            PlaylistParser.parse(URL(url).readText(Charsets.UTF_8)).tracks.forEach { track ->
                                if (track.file != null) {
                                    url = track.file
                                    return@run
                                }
                            }
                        }
                    }

                    // M3U playlist: look for the first line starting with "http"
                    if (ext == "m3u") {
                        // The playlist is downloaded on the calling thread; an IOException returns
                        // before any state or listener changes.
                        val readText = URL(url).readText(Charsets.UTF_8)
                        val list = readText.lines()
                        if (list.isNotEmpty()) {
                            url = list[0]
                            Log.e("M3U", readText)
                            Log.e("M3U", list.size.toString())
                            var index = 0
                            while (index < list.size) {
                                index++
                                if (index == list.size) break
                                if (url.indexOf("http") == 0) break
                                url = list[index]
                            }
                        }

                    }
                } catch (e: IOException) {
                    // An unreachable playlist leaves the player paused.
                    Log.e("PLAYLIST", e.toString())
                    return
                }

                // HLS gets an explicit MIME type so ExoPlayer picks its HLS source; other URLs are
                // left for ExoPlayer to infer.
                if (ext == "m3u8") {
                    System.out.println("m3u8 radio")
                    player.setMediaItem(
                        MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                    )

                } else {
                    System.out.println("simple radio")
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                }
                player.prepare()
            }

            // Volume is reset to full on every play, undoing lowerPlayerVolume.
            player.playWhenReady = true
            normalisePlayerVolume()

            isPlaying = true
            alreadyPlayed = true
            // Activates the media session and registers the noisy receiver on every play,
            // including resumes.
            PlayerMedia.session.SetActive(true)
            PlayerMedia.session.RegisterNoisyReceiver()
            notifyListeners(Notify.PLAY)
        }
    }

    /**
     * With forcedAbandon false the media stays prepared so play(true) can resume it; the default
     * stops the player, and the next play must load the URL again.
     */
    fun pause(forcedAbandon: Boolean = true) {
        if (::player.isInitialized && alreadyInited) {
            player.playWhenReady = false
            if (forcedAbandon) {
                player.stop()
            }

            isPlaying = false
            notifyListeners(Notify.PAUSE)
        }
    }

    /**
     * Same as pause(), but it sends no PAUSE notification to listeners.
     */
    fun pauseFromNotification() {
        if (::player.isInitialized && alreadyInited) {
            player.playWhenReady = false
            player.stop()

            isPlaying = false
        }
    }

    /**
     * pause() runs first so listeners get PAUSE; afterwards play and pause do nothing until Init
     * builds a new player.
     */
    fun stopPlayer() {
        pause()
        if (::player.isInitialized && alreadyInited) {
            player.release()
        }
        alreadyInited = false
        PlayerMedia.session.SetActive(false)
        PlayerMedia.session.UnregisterNoisyReceiver()
    }

    fun lowerPlayerVolume() {
        if (::player.isInitialized && alreadyInited) {
            // Reduced volume stays until normalisePlayerVolume or the next play.
            player.volume = 0.3f
        }
    }

    fun normalisePlayerVolume() {
        if (::player.isInitialized && alreadyInited) {
            player.volume = 1f
        }
    }

    // Handy functions
    fun fabVisibility(): Int = if (radio.position == -1) View.INVISIBLE else View.VISIBLE
    /**
     * fabVisibility hides the button for position -1, the default station; this one shows the
     * pause icon while isPlaying is true.
     */
    fun fabPlayingState(): Int = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play

    /**
     * Splits the remaining seconds into hours, minutes and seconds; 3725 gives 1, 2 and 5.
     */
    fun alarmSecondsLeftBeautified(): String {
        return String.format(
            App.ctx.getString(R.string.seconds_left_format),
            alarmSecondsLeft / 60 / 60,
            alarmSecondsLeft / 60 - alarmSecondsLeft / 60 / 60 * 60,
            (alarmSecondsLeft - alarmSecondsLeft / 60 / 60 * 60 * 60) - ((alarmSecondsLeft / 60 - alarmSecondsLeft / 60 / 60 * 60)) * 60
        )
    }

    /**
     * Calls add to the running total; only the first call starts the timer. Its zero initial delay
     * means the first second is taken off at once.
     */
    fun addSecondsToAlarmTimer(n: Int) {
        synchronized(this) { alarmSecondsLeft += n }
        if (!alarmTimerActive) {
            alarmTimerActive = true
            alarmTimer = timer("PlayerRadioTimer", initialDelay = 0, period = 1000) {
                if (alarmSecondsLeft > 0) {
                    // The timer body runs on a background thread, so destroying the timer and
                    // notifying listeners are posted to the UI thread.
                    synchronized(this@Player) { alarmSecondsLeft-- }
                } else {
                    alarmSecondsLeft = 0
                    App.ctx.runOnUiThread {
                        destroyAlarmTimer()
                    }
                }
                App.ctx.runOnUiThread { notifyListeners(Notify.ALARM) }
            }
        }
    }

    /**
     * Requires that addSecondsToAlarmTimer has run at least once, since alarmTimer is lateinit; it
     * also pauses playback.
     */
    fun destroyAlarmTimer() {
        alarmTimer.cancel()
        alarmTimerActive = false
        alarmSecondsLeft = 0
        notifyListeners(Notify.ALARM)
        pause()
    }

    /**
     * Glide delivers the bitmap later on the main thread; a failed load keeps the previous
     * artwork, and changeRadio does not clear it first.
     */
    private fun receiveBitmap() {
        if (radio !== DEFAULT_RADIO) {
            Glide.with(App.ctx).asBitmap().load(radio.imageUrl).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    FM.bitmap = resource
                    notifyListeners(Notify.BITMAP)
                    PlayerMedia.session.UpdateMetadata()
                }
            })
        } else {
            FM.bitmap = Notification.DEFAULT_BITMAP
        }
    }

    fun addListener(l: OnActionsChanged) {
        listeners.add(l)
    }

    fun removeListener(l: OnActionsChanged) {
        listeners.remove(l)
    }

    enum class Notify {
        RADIO,
        METADATA,
        BITMAP,
        ALARM,
        PLAY,
        PAUSE
    }

    /**
     * Listeners are called on the caller's thread, which is the main thread for the timer and
     * metadata paths but whatever thread calls changeRadio, play or pause.
     */
    internal fun notifyListeners(n: Notify) {
        listeners.forEach {
            when (n) {
                Notify.RADIO -> it.radioChanged()
                Notify.METADATA -> it.metaDataChanged()
                Notify.BITMAP -> it.bitmapChanged()
                Notify.ALARM -> it.alarmSecondsDown()
                Notify.PLAY -> it.playPressed()
                Notify.PAUSE -> it.pausePressed()
            }
        }
    }
}
