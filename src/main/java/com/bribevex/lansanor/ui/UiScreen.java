package com.bribevex.lansanor.ui;

/**
 * Base class for a UI window. Subclasses draw their content in
 * {@link #render(UiContext, Rect)} and may override the optional hooks.
 */
public abstract class UiScreen {

    public final int screenId;

    /**
     * The id is fixed for the screen's lifetime because screenId is final.
     */
    protected UiScreen(int screenId) {
        this.screenId = screenId;
    }

    /** Preferred and minimum window sizes. */
    public int preferredWidth() { return 640; }
    public int preferredHeight() { return 420; }
    /**
     * Default minimums of 500x320 sit below the 640x420 preferred size, so overriding only one
     * pair can invert that order.
     */
    public int minWidth() { return 500; }
    public int minHeight() { return 320; }

    /** Handle one incoming message of the given type. */
    public void onMessage(int tag, LansanorUiReader reader) throws LansanorUiReader.MalformedException { }

    /** Whether this screen wants keystrokes. */
    public boolean takesKeys() { return true; }

    /** A key was pressed. Return true to consume it. Default: unconsumed. */
    public boolean onKey(int key) { return false; }

    /** ESC was pressed. Return true to consume it. Default: unconsumed. */
    public boolean onEscape() { return false; }

    /** Called when the window opens. */
    public void onOpen() { }

    /** Called when the window closes. */
    public void onClose() { }

    /** Overlay pass drawn over the viewport; `now` is ms time for
     *  animation. */
    public void renderOverlay(Rect viewport, Rect panel, long now) { }

    /** Rect the HUD draws into, or null (default) for no HUD. */
    public Rect hudRect(Rect viewport) { return null; }

    /** Draw the HUD overlay into the rect returned by hudRect. */
    public void renderHud(UiContext ui, Rect viewport) { }

    /** Context-menu options for a HUD event at (x, y); null to decline. */
    public String[] hudMenuOptions(int x, int y) { return null; }

    /** The user picked `option` from this screen's menu. */
    public void hudMenuSelected(int option) { }

    /** Called when UI state is reset. */
    public void onReset() { }

    /** Draw the window content into `content`, using `ui` for this
     *  frame's input, timing and toolkit helpers. */
    public abstract void render(UiContext ui, Rect content);
}
