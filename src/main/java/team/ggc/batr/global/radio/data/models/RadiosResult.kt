/*
 * Matches the top-level radio list JSON that getRadios parses with Gson.
 */
package team.ggc.batr.global.radio.data.models

data class RadiosResult(val items: List<Radio>)
