// Replacement for the LovelyDialog library (not served here): a dialog with a coloured header
// that holds an icon, and a message below it.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class LovelyInfoDialog(context: Context?) {
    private val dialog = Dialog(context!!)
    private val header = ImageView(context).apply { setPadding(32, 32, 32, 32) }
    private val message = TextView(context).apply { setPadding(48, 48, 48, 48) }

    init {
        dialog.setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(message)
        })
    }

    fun setTopColorRes(colorRes: Int) = apply { header.setBackgroundColor(dialog.context.resources.getColor(colorRes)) }

    fun setIcon(iconRes: Int) = apply { header.setImageResource(iconRes) }

    fun setMessage(text: String) = apply { message.text = text }

    fun show() = apply { dialog.show() }
}
