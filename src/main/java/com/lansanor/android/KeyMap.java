package com.lansanor.android;

import android.view.KeyEvent;

/**
 * Maps Android {@link KeyEvent} key codes to the engine's VK keyCode and typed chars to keyCode/keyChar.
 *
 * The engine's keyCode table: VK_BACK_SPACE=8, VK_TAB=9, VK_ENTER=10, VK_SHIFT=16, VK_CONTROL=17,
 * VK_ESCAPE=27, VK_SPACE=32, VK_PAGE_UP=33, VK_PAGE_DOWN=34, VK_END=35, VK_HOME=36, arrows 37-40,
 * VK_0-9=48-57, VK_A-Z=65-90 (uppercase ASCII), VK_F1-F12=112-123, VK_DELETE=127.
 */
public final class KeyMap {
    private KeyMap() { }

    public static final int CHAR_UNDEFINED = 0xFFFF;

    /** Engine keyCode for a typed char (letters as uppercase), else 0. */
    public static int vkForChar(char c) {
        // Lowercase gives the uppercase code, for example 'c' -> 65 + 2 = 67, the same as 'C'.
        if (c >= 'a' && c <= 'z') return 65 + (c - 'a');
        // Uppercase ASCII letters and digits already equal their engine codes.
        if (c >= 'A' && c <= 'Z') return c;
        if (c >= '0' && c <= '9') return c;
        switch (c) {
            case ' ': return 32;
            case '\n': return 10;
            case '\t': return 9;
            case '\b': return 8;
            // 0 means no engine key for this char, for example punctuation.
            default: return 0;
        }
    }

    /** Engine keyCode for a hardware/soft key event code, or -1 if unhandled. */
    public static int vkForAndroidKey(int code) {
        // These KeyEvent ranges (A-Z, 0-9, F1-F12) are contiguous, so an offset from the first
        // code gives the engine code.
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return 65 + (code - KeyEvent.KEYCODE_A);
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return 48 + (code - KeyEvent.KEYCODE_0);
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) return 112 + (code - KeyEvent.KEYCODE_F1);
        switch (code) {
            case KeyEvent.KEYCODE_SPACE: return 32;
            case KeyEvent.KEYCODE_TAB: return 9;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return 10;
            case KeyEvent.KEYCODE_DEL: return 8;                 // backspace
            case KeyEvent.KEYCODE_FORWARD_DEL: return 127;       // delete
            case KeyEvent.KEYCODE_ESCAPE: return 27;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
            case KeyEvent.KEYCODE_DPAD_UP: return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return 16;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 17;
            case KeyEvent.KEYCODE_MOVE_HOME: return 36;
            case KeyEvent.KEYCODE_MOVE_END: return 35;
            case KeyEvent.KEYCODE_PAGE_UP: return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN: return 34;
            // -1 here, while vkForChar uses 0 for "no key".
            default: return -1; // unhandled
        }
    }

    /**
     * keyChar for a special (control) engine keyCode, or {@link #CHAR_UNDEFINED} when there is none.
     */
    public static int charForSpecialKey(int keyCode) {
        // Only these keys have a char, and it equals the code. Arrows, F-keys, Shift and Ctrl get
        // CHAR_UNDEFINED.
        switch (keyCode) {
            case 10:  return 10;   // VK_ENTER   -> '\n'
            case 32:  return 32;   // VK_SPACE    -> ' '
            case 8:   return 8;    // VK_BACK_SPACE -> '\b'
            case 27:  return 27;   // VK_ESCAPE  -> ESC
            case 127: return 127;  // VK_DELETE  -> DEL
            case 9:   return 9;    // VK_TAB
            default:  return CHAR_UNDEFINED;
        }
    }
}
