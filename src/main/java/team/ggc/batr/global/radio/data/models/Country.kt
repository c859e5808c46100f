package team.ggc.batr.global.radio.data.models

/**
 * Defaults on every field give the no-argument constructor Firestore deserialization needs.
 */
data class Country (val prefix: String = "", val name: String = "", val emoji: String = "", val json: String = "")
