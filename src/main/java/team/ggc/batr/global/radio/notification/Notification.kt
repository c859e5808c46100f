/*
 * Bridges player events to the foreground NotificationService. Init subscribes a listener to
 * Player.FM that sends an UPDATENOTIFICATION intent to the service on station, metadata, bitmap,
 * play or pause changes. Before that, Init sends STARTFOREGROUND so the service posts its
 * notification. cancel unsubscribes the listener and stops the player, and the service calls it
 * when it is destroyed or its task is removed.
 */
package team.ggc.batr.global.radio.notification

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.player.Player

class Notification
{
    // Intents carry the constant's name, such as STARTFOREGROUND, and NotificationService matches
    // on that same name.
    enum class Actions(name: String)
    {
        STARTFOREGROUND("team.ggc.batr.global.radio.action.startforeground"),
        STOPFOREGROUND("team.ggc.batr.global.radio.action.stopforeground"),
        UPDATENOTIFICATION("team.ggc.batr.global.radio.action.updatenotification"),
        PREV("team.ggc.batr.global.radio.action.prev"),
        PLAYPAUSE("team.ggc.batr.global.radio.action.playpause"),
        NEXT("team.ggc.batr.global.radio.action.next")
    }

    private lateinit var mPlayerListener: Player.OnActionsChanged

    companion object
    {
        const val FOREGROUND_SERVICE : Int = 101
        const val CHANNEL_ID = "Radio_Notification_Channel_Id"
        // Decoded from the launcher foreground icon once, when the companion is first used.
        val DEFAULT_BITMAP: Bitmap = BitmapFactory.decodeResource(App.ctx.resources, R.mipmap.ic_launcher_foreground)
        val Show = Notification()
    }

    fun Init()
    {
        mPlayerListener = object : Player.OnActionsChanged
        {
            override fun radioChanged() { update() }

            // Alarm countdown ticks do not change the notification, so they are ignored.
            override fun alarmSecondsDown() {}

            override fun metaDataChanged() { update() }

            override fun bitmapChanged() { update() }

            override fun playPressed() { update() }

            override fun pausePressed() { update() }
        }

        Player.FM.addListener(mPlayerListener)

        // From Android O the service is started as a foreground service, which must then call
        // startForeground. An IllegalStateException from starting is only logged, and no
        // notification appears in that case.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ContextCompat.startForegroundService(App.ctx,Intent(App.ctx, NotificationService::class.java).setAction(Actions.STARTFOREGROUND.name)) else
            App.ctx.startService(Intent(App.ctx, NotificationService::class.java).setAction(Actions.STARTFOREGROUND.name))
        } catch (err: IllegalStateException) { Log.e("start", "a huy tam plaval") }
    }

    fun cancel()
    {
        // The check keeps cancel from throwing when Init never ran. The player is stopped either
        // way.
        if (::mPlayerListener.isInitialized) { Player.FM.removeListener(mPlayerListener) }
        Player.FM.stopPlayer()
    }

    private fun update()
    {
        // Sent through the same start path as Init, so a failed start here is logged in the same
        // way.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ContextCompat.startForegroundService(App.ctx,Intent(App.ctx, NotificationService::class.java).setAction(Actions.UPDATENOTIFICATION.name)) else
            App.ctx.startService(Intent(App.ctx, NotificationService::class.java).setAction(Actions.UPDATENOTIFICATION.name))
        } catch (err: IllegalStateException) { Log.e("update", "a huy tam plaval") }
    }
}
