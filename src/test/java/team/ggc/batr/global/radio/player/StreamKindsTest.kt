/*
 * Checks how changeRadio turns a radio's URL into what the player loads. A .pls or .m3u playlist
 * is fetched and its first stream is taken. An .m3u8 is kept and marked as HLS. Any other URL is
 * played as it is. A playlist that cannot be fetched leaves the player stopped.
 */
package team.ggc.batr.global.radio.player

import com.google.android.exoplayer2.util.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import team.ggc.batr.global.radio.LocalServer
import team.ggc.batr.global.radio.data.models.Radio
import team.ggc.batr.global.radio.idleUntil

@RunWith(RobolectricTestRunner::class)
class StreamKindsTest {

    @Test
    fun playlistsResolveToTheirFirstStream() {
        LocalServer().use { server ->
            server.files["/station.pls"] = "[playlist]\nNumberOfEntries=2\nFile2=${server.url("/second.mp3")}\nFile1=${server.url("/first.mp3")}\n"
            server.files["/station.m3u"] = "#EXTM3U\n#EXTINF:-1,Station\n${server.url("/m3u.mp3")}\n${server.url("/other.mp3")}\n"
            Player.FM.Init()
            fun play(url: String) = Player.FM.changeRadio(Radio(1, "Station", "", url, 0)).let { Player.FM.player.currentMediaItem!!.localConfiguration!! }

            assertEquals(server.url("/first.mp3"), play(server.url("/station.pls")).uri.toString())
            assertEquals(server.url("/m3u.mp3"), play(server.url("/station.m3u")).uri.toString())
            idleUntil { "/m3u.mp3" in server.requests }

            val hls = play(server.url("/live.m3u8"))
            assertEquals(server.url("/live.m3u8"), hls.uri.toString())
            assertEquals(MimeTypes.APPLICATION_M3U8, hls.mimeType)
            assertEquals(server.url("/plain"), play(server.url("/plain")).uri.toString())

            // The server has no body for /missing.pls, so it answers 404.
            Player.FM.changeRadio(Radio(1, "Station", "", server.url("/missing.pls"), 0))
            assertFalse(Player.FM.isPlaying)
        }
    }
}
