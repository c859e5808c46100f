/*
 * Shows a single-choice list of buffer durations with OK and Cancel buttons, and passes the chosen
 * position to callbacks set by the caller. Tapping an item records its index and reports it at
 * once. OK copies the tapped index into the selection and reports it again. Cancel only dismisses.
 */
package team.ggc.batr.global.radio.screens.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import team.ggc.batr.global.radio.R

class BufferSizeChoiceDialog : DialogFragment() {

    /**
     * This starts at 0 on every new instance, so the list always opens with its first entry
     * checked.
     */
    private var selectedItemIndex = 0
    private var clickedItemIndex = selectedItemIndex

    /**
     * Both listeners are lateinit. They must be set before the user taps an item or presses OK, or
     * the call throws.
     */
    private lateinit var addButtonClicked: ((Int) -> Unit)
    fun setAddButtonClickedListener(f: (Int) -> Unit) {
        this.addButtonClicked = f
    }

    private lateinit var itemClicked: ((Int) -> Unit)
    fun setItemClickedListener(f: (Int) -> Unit) {
        this.itemClicked = f
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.buffer_size_dialog_title)
            .setSingleChoiceItems(R.array.seconds_for_buffer_size, selectedItemIndex) { _, index ->
                clickedItemIndex = index
                itemClicked(clickedItemIndex)
            }
            .setPositiveButton(R.string.buffer_size_dialog_ok_btn) { _, _ ->
                selectedItemIndex = clickedItemIndex
                addButtonClicked(selectedItemIndex)
            }
            .setNegativeButton(R.string.buffer_size_dialog_cancel_btn) { dialog, _ ->
                dialog.dismiss()
            }
        return builder.create()
    }
}
