/*
 * Pauses the shared radio player when the system broadcasts that audio is becoming noisy, for
 * example when headphones are disconnected.
 */
package team.ggc.batr.global.radio.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

internal class BecomingNoisyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent?.action) {
            Player.FM.pause()
        }
    }
}
