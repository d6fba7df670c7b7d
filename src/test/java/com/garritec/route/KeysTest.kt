/*
 * Checks that Shift+Tab means BACK while a bare Tab means NEXT, and that digit keys on the top row
 * and on the number pad both give their digit, with other keys giving null.
 */
package com.garritec.route

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeysTest {
    @Test fun shiftTabIsBackABareTabNext() {
        assertEquals(Keys.Act.BACK, Keys.meaning(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON)))
        assertEquals(Keys.Act.NEXT, Keys.meaning(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)))
    }

    @Test fun digitsOnBothNumberRows() {
        assertEquals(listOf(7, 3, null), listOf(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_A).map { Keys.digit(it) })
    }
}
