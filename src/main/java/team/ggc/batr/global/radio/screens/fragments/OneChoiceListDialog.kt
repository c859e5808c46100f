/*
 * Shows a single-choice list of alarm minutes. A tap only records the index. Only the OK button
 * reports it through the listener, so tapping and Cancel do nothing outside the dialog.
 */
package team.ggc.batr.global.radio.screens.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import team.ggc.batr.global.radio.R

class OneChoiceListDialog : DialogFragment() {

    /**
     * This resets to 0 for each instance, so the first entry is always preselected.
     */
    private var selectedItemIndex = 0
    private var clickedItemIndex = selectedItemIndex

    /**
     * This must be set before OK is pressed. Invoking it while uninitialized throws.
     */
    private lateinit var addButtonClicked: ((Int) -> Unit)
    fun setAddButtonClickedListener(f: (Int) -> Unit) {
        this.addButtonClicked = f
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.minutes_alarm_dialog_title)
            .setSingleChoiceItems(R.array.minutes_for_alarm, selectedItemIndex) { _, index ->
                clickedItemIndex = index
            }
            .setPositiveButton(R.string.minutes_alarm_dialog_ok_btn) { _, _ ->
                selectedItemIndex = clickedItemIndex
                addButtonClicked(selectedItemIndex)
            }
            .setNegativeButton(R.string.minutes_alarm_dialog_cancel_btn) { dialog, _ ->
                dialog.dismiss()
            }
        return builder.create()
    }
}
