/*
 * Checks that moving a radio both reorders what the grid shows and is saved. A grid opened again
 * after the test server is closed must show the same order.
 */
package team.ggc.batr.global.radio.screens

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.itemText
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.screens.adapters.SimpleListAdapter

@RunWith(RobolectricTestRunner::class)
class ReorderRadiosTest {

    @Test
    fun aDroppedRadioKeepsItsNewPlaceAfterARestart() {
        chooseCountryWithRadios().use { server ->
            val (_, grid) = openGrid()
            // The drag library wraps the grid's adapter, and findWrappedAdapter digs out the
            // SimpleListAdapter that holds the items and takes the move.
            val adapter = WrapperAdapterUtils.findWrappedAdapter(grid.adapter, SimpleListAdapter::class.java)

            // What the drag manager calls when a long-pressed radio is dropped
            adapter.onMoveItem(0, 2)
            adapter.onItemDragFinished(0, 2, true)
            // Alpha Rock, moved from place 0 to place 2, now sits last, and the other two each
            // move up one place.
            assertEquals(listOf("Beta Jazz", "Gamma Rock", "Alpha Rock"), (0..2).map { grid.itemText(it, R.id.radio_name) })

            // With the server closed the reopened grid can't fetch, so its order can only come
            // from what the drop saved.
            server.close()
            val (_, again) = openGrid()
            assertEquals(listOf("Beta Jazz", "Gamma Rock", "Alpha Rock"), (0..2).map { again.itemText(it, R.id.radio_name) })
        }
    }
}
