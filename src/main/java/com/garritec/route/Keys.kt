/*
 * Maps Android key events onto guidance actions by checking which of three key code sets contains
 * them. meaning(KeyEvent) handles Shift+TAB first and then defers to meaning(Int), which checks
 * TAP, then NEXT, then BACK, so a code present in more than one set takes the first match. digit
 * separately turns number-row and numpad keys into 0 to 9 by offsetting from each range's zero
 * key.
 */
package com.garritec.route

import android.view.KeyEvent

/**
 * What bare keys MEAN for guidance. Page-turn and navigation keyCodes vary,
 * so a broad set is accepted.
 */
object Keys {
    /**
     * HOLD is never returned by either meaning function here.
     */
    enum class Act { TAP, NEXT, BACK, HOLD }

    /** Select / confirm keys. */
    val TAP = setOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_HEADSETHOOK,
    )

    /** Next / down keys. */
    val NEXT = setOf(
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_TAB,
        KeyEvent.KEYCODE_NAVIGATE_NEXT,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT,
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_FORWARD,
    )

    /** Previous / up keys. */
    val BACK = setOf(
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_PAGE_UP,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_NAVIGATE_PREVIOUS,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT,
        KeyEvent.KEYCODE_MEDIA_REWIND,
    )

    /** The meaning of a key event, or null for keys we don't own. */
    fun meaning(e: KeyEvent): Act? {
        // Shift+TAB = BACK; a bare TAB is NEXT.
        if (e.keyCode == KeyEvent.KEYCODE_TAB && e.isShiftPressed) return Act.BACK
        // A TAB without Shift reaches this call and resolves to NEXT through the NEXT set.
        return meaning(e.keyCode)
    }

    /**
     * The meaning of a bare keyCode — the [meaning] contract without a whole
     * KeyEvent.
     */
    fun meaning(code: Int): Act? = when (code) {
        in TAP -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else -> null
    }

    /** The digit 0–9 for a number-row or numpad key, or null. */
    fun digit(code: Int): Int? = when (code) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }
}
