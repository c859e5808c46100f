// Replacement for the PLS playlist parser that Player calls (not served here): reads the FileN
// entries of a PLS playlist in the order of N.
package saschpe.android.parser.pls

class Playlist(val tracks: List<Track>)

class Track(val file: String?)

object PlaylistParser {
    private val FILE = Regex("""^\s*File(\d+)\s*=\s*(.*?)\s*$""", RegexOption.IGNORE_CASE)

    fun parse(text: String): Playlist = Playlist(
        text.lines().mapNotNull { FILE.find(it) }
            .sortedBy { it.groupValues[1].toInt() }
            .map { Track(it.groupValues[2].ifEmpty { null }) }
    )
}
