/*
 * Tests the static KeyMap translations. vkForAndroidKey maps Android letter, digit and F-key
 * ranges by offset, maps listed special keys to AWT-style codes, and returns -1 for any other key.
 * charForSpecialKey gives editing keys their own code as a char and 0xFFFF to the rest. vkForChar
 * maps typed letters of either case to the upper-case code, digits and a few control chars to
 * themselves, and other chars to 0.
 */
package com.lansanor.android;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;

/** Android key codes and typed chars to the engine's AWT-style key codes and chars. */
public class KeyMapTest {

    @Test public void androidKeyRangesMapByOffset() {
        // The first and last code of each range are checked, so an off-by-one offset fails: A to Z
        // is 65 to 90 and 0 to 9 is 48 to 57.
        assertEquals(65, KeyMap.vkForAndroidKey(KeyEvent.KEYCODE_A));
        assertEquals(90, KeyMap.vkForAndroidKey(KeyEvent.KEYCODE_Z));
        assertEquals(48, KeyMap.vkForAndroidKey(KeyEvent.KEYCODE_0));
        assertEquals(57, KeyMap.vkForAndroidKey(KeyEvent.KEYCODE_9));
        // F1 to F12 map to 112 to 123.
        assertEquals(112, KeyMap.vkForAndroidKey(KeyEvent.KEYCODE_F1));
        assertEquals(123, KeyMap.vkForAndroidKey(KeyEvent.KEYCODE_F12));
    }

    @Test public void androidSpecialKeysMapToTheirEngineCodesAndOthersToMinusOne() {
        int[][] table = {
            {KeyEvent.KEYCODE_SPACE, 32}, {KeyEvent.KEYCODE_TAB, 9},
            {KeyEvent.KEYCODE_ENTER, 10}, {KeyEvent.KEYCODE_NUMPAD_ENTER, 10},
            {KeyEvent.KEYCODE_DEL, 8}, {KeyEvent.KEYCODE_FORWARD_DEL, 127}, {KeyEvent.KEYCODE_ESCAPE, 27},
            {KeyEvent.KEYCODE_DPAD_LEFT, 37}, {KeyEvent.KEYCODE_DPAD_UP, 38},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 39}, {KeyEvent.KEYCODE_DPAD_DOWN, 40},
            {KeyEvent.KEYCODE_SHIFT_RIGHT, 16}, {KeyEvent.KEYCODE_CTRL_LEFT, 17},
            {KeyEvent.KEYCODE_MOVE_HOME, 36}, {KeyEvent.KEYCODE_MOVE_END, 35},
            {KeyEvent.KEYCODE_PAGE_UP, 33}, {KeyEvent.KEYCODE_PAGE_DOWN, 34},
            {KeyEvent.KEYCODE_BACK, -1}, {KeyEvent.KEYCODE_VOLUME_UP, -1},
        };
        // The message names the Android code of the failing row.
        for (int[] row : table) assertEquals("key " + row[0], row[1], KeyMap.vkForAndroidKey(row[0]));
    }

    @Test public void onlyTheEditingKeysCarryTheirOwnChar() {
        // Enter 10, space 32, backspace 8, escape 27, delete 127 and tab 9 each return their own
        // code.
        for (int vk : new int[] {10, 32, 8, 27, 127, 9}) assertEquals(vk, KeyMap.charForSpecialKey(vk));
        // An arrow, F1, shift and a letter have no char of their own and return 0xFFFF.
        for (int vk : new int[] {37, 112, 16, 65}) assertEquals(0xFFFF, KeyMap.charForSpecialKey(vk));
    }

    @Test public void typedCharsUseTheUpperCaseLetterCodeDigitsAndControlCharsElseZero() {
        // Lower and upper case both give 67, the upper-case letter code.
        assertEquals(67, KeyMap.vkForChar('c'));
        assertEquals(67, KeyMap.vkForChar('C'));
        assertEquals(55, KeyMap.vkForChar('7'));
        assertEquals(32, KeyMap.vkForChar(' '));
        assertEquals(10, KeyMap.vkForChar('\n'));
        assertEquals(9, KeyMap.vkForChar('\t'));
        assertEquals(8, KeyMap.vkForChar('\b'));
        // Punctuation and non-ASCII letters get 0.
        assertEquals(0, KeyMap.vkForChar('!'));
        assertEquals(0, KeyMap.vkForChar('\u00e9'));
    }
}
