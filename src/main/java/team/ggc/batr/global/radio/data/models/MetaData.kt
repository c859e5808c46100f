/*
 * Gives the text to display, or Live when the name is empty or a dash.
 */
package team.ggc.batr.global.radio.data.models

data class MetaData(val songName: String = "") {
    val show = if (this.songName == "" || songName.trim() == "-") "Live" else this.songName
}
