package team.ggc.batr.global.radio.data.models

/**
 * Defaults on every field give the no-argument constructor, and var the setters, that Firestore
 * deserialization needs.
 */
data class Country (var prefix: String = "", var name: String = "", var emoji: String = "", var json: String = "")
