/*
 * Foreground service that owns the media-style playback notification and carries out its buttons.
 * Each start command carries one action name from Notification.Actions. STARTFOREGROUND builds the
 * notification and enters the foreground, and UPDATENOTIFICATION rebuilds it from the current
 * Player.FM station, metadata and bitmap and reposts it under the same id. STOPFOREGROUND pauses
 * playback and removes the notification, while PREV, PLAYPAUSE and NEXT drive Player.FM directly.
 * Destroying the service or removing its task stops the player through Notification.Show.cancel.
 */
package team.ggc.batr.global.radio.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.player.Player
import team.ggc.batr.global.radio.player.PlayerMedia
import team.ggc.batr.global.radio.screens.PlayerActivity

class NotificationService : Service()
{
    private lateinit var notification: NotificationCompat.Builder

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? { return null }

    /**
     * Rebuilds the whole builder on each call so the play/pause icon from fabPlayingState matches
     * the current state.
     */
    private fun forceCreateNotification()
    {
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("from_notification", true)

        // Tapping the notification opens PlayerActivity with its parent stack and a
        // from_notification extra. FLAG_IMMUTABLE is added from API 23.
        val pendingIntent = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(intent)
            .getPendingIntent(0, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)

        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // All four button intents share request code 0 but differ in action, so each one gets its
        // own PendingIntent back to this service.
        val prevIntent = PendingIntent.getService(this,0,Intent(this, NotificationService::class.java).setAction(Notification.Actions.PREV.name),pendingFlags)
        val playPauseIntent = PendingIntent.getService(this,0,Intent(this, NotificationService::class.java).setAction(Notification.Actions.PLAYPAUSE.name),pendingFlags)
        val nextIntent = PendingIntent.getService(this,0,Intent(this, NotificationService::class.java).setAction(Notification.Actions.NEXT.name),pendingFlags)
        val stopIntent = PendingIntent.getService(this,0,Intent(this, NotificationService::class.java).setAction(Notification.Actions.STOPFOREGROUND.name),pendingFlags)

        // The compact view shows actions 0, 1 and 2, which are previous, play/pause and next.
        // Close appears only in the expanded view. The media session token ties the notification
        // to the player's session.
        notification = NotificationCompat.Builder(this, Notification.CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_radio)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_fast_rewind, "Previous", prevIntent)
            .addAction(Player.FM.fabPlayingState(), "PlayPause", playPauseIntent)
            .addAction(R.drawable.ic_fast_forward, "Next", nextIntent)
            .addAction(R.drawable.ic_close_notification, "Close", stopIntent)
            .setContentTitle(Player.FM.radio.name)
            .setContentText(Player.FM.meta.show)
            .setLargeIcon(Player.FM.bitmap)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(PlayerMedia.session.Token()))
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setSound(null)
    }

    private fun showNotification()
    {
        forceCreateNotification()

        // On Android O and later a notification can only be posted to a channel that exists.
        // Creating a channel that already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val channel = NotificationChannel(Notification.CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
            channel.description = getString(R.string.notification_channel_desc)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        // Uses FOREGROUND_SERVICE as the notification id. updateNotification posts under the same
        // id, so it replaces this notification instead of adding a second one.
        startForeground(Notification.FOREGROUND_SERVICE, notification.build())
    }

    private fun updateNotification()
    {
        forceCreateNotification()

        notification.setContentTitle(Player.FM.radio.name)
            .setContentText(Player.FM.meta.show)
            .setLargeIcon(Player.FM.bitmap)

        NotificationManagerCompat.from(App.ctx).notify(Notification.FOREGROUND_SERVICE, notification.build())
    }

    private fun stopNotification()
    {
        // Pauses through pauseFromNotification, then clears all of the app's notifications and
        // leaves the foreground. The service itself keeps running.
        Player.FM.pauseFromNotification()
        NotificationManagerCompat.from(App.ctx).cancelAll()
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // A null intent, as when the system restarts the sticky service, matches no branch and
        // does nothing.
        when(intent?.action)
        {
            Notification.Actions.STARTFOREGROUND.name -> showNotification()
            Notification.Actions.STOPFOREGROUND.name -> stopNotification()
            Notification.Actions.UPDATENOTIFICATION.name -> updateNotification()
            Notification.Actions.NEXT.name -> Player.FM.changeToNextRadio()
            Notification.Actions.PLAYPAUSE.name -> if (Player.FM.isPlaying) { Player.FM.pause() } else { Player.FM.play() }
            Notification.Actions.PREV.name -> Player.FM.changeToPrevRadio()
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /**
     * Stops the player and drops the foreground state when the service ends.
     */
    override fun onDestroy() { super.onDestroy(); Notification.Show.cancel(); stopForeground(true); stopSelf() }

    /**
     * Runs when the user removes the app's task, for example by swiping it out of recents.
     * Playback stops and the service shuts itself down.
     */
    override fun onTaskRemoved(rootIntent: Intent?)
    {
        Log.e("onTaskRemoved", "DO IT BLYAT !!! ")
        Notification.Show.cancel()
        stopForeground(true)
        stopSelf()
    }
}
