/*
 * Small view helpers that convert density-independent pixels to whole pixels and collapse or
 * restore a RelativeLayout through its height.
 */
package team.ggc.batr.global.radio.helpers

import android.util.TypedValue
import android.widget.RelativeLayout

import team.ggc.batr.global.radio.App

fun Float.toDP(): Int {
    // toInt truncates: 1.3 dp at density 2.0 is 2.6 pixels and gives 2.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, App.ctx.resources.displayMetrics).toInt()
}

/**
 * Hides by setting the height to 0 rather than changing visibility. Reassigning layoutParams is
 * what makes the layout apply the new size.
 */
fun RelativeLayout.show(toShow: Boolean) {
    val params = this.layoutParams
    when (toShow) {
        true -> {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        }
        false -> {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT
            params.height = 0
        }
    }
    this.layoutParams = params
}
