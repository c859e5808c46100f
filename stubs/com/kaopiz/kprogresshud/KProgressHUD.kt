// Replacement for the KProgressHUD library (not served here): a dialog with a spinner.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    companion object {
        fun create(context: Context) = KProgressHUD(context)
    }

    private val dialog = Dialog(context).apply {
        setContentView(ProgressBar(context))
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * The only style is the platform's indeterminate spinner.
     */
    fun setStyle(style: Style) = this

    /**
     * The platform spinner keeps its own speed.
     */
    fun setAnimationSpeed(scale: Int) = this

    fun setDimAmount(dimAmount: Float) = apply { dialog.window?.setDimAmount(dimAmount) }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()
}
