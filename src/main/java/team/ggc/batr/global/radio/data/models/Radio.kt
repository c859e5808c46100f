/*
 * Holds one station as parsed from the radio list JSON and stored in Paper.
 */
package team.ggc.batr.global.radio.data.models

data class Radio(var id: Int, val name: String, var imageUrl: String, var url: String, var position: Int)
