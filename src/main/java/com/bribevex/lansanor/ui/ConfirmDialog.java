package com.bribevex.lansanor.ui;

import java.util.List;

/**
 * Centered modal overlay with a dimming scrim, a gradient card and shadow
 * rings: confirm semantics, tone tint, scrim-dismiss.
 */
public final class ConfirmDialog {
	public enum Result { NONE, CONFIRMED, CANCELLED }

	private final long key;
	private boolean open;
	private long openedAt;
	private String title = "";
	private String message = "";
	private String confirmLabel = "Confirm";
	private boolean danger;
	private int payload;
	private boolean keyConfirm;

	public ConfirmDialog(long key) { this.key = key; }

	/** Open with content and a caller-defined payload id (identifies the action). */
	public void show(String title, String message, String confirmLabel, boolean danger, int payload, long now) {
		this.title = title;
		this.message = message;
		this.confirmLabel = confirmLabel;
		this.danger = danger;
		this.payload = payload;
		this.open = true;
		this.openedAt = now;
		keyConfirm = false;
	}

	public boolean isOpen() { return open; }
	public int payload() { return payload; }
	public void cancel() { open = false; }

	/** Treat the next render as a confirm, if the dialog is open. */
	public void confirmByKey() { if (open) keyConfirm = true; }

	/** Render the modal over the given panel rect; returns the user's choice. */
	public Result render(UiContext ctx, Rect panel) {
		if (!open) return Result.NONE;
		// Open animation progress, reaching 1 after 140 units of ctx.now since show().
		float t = Math.min(1f, (ctx.now - openedAt) / 140f);
		// Smoothstep easing, e.g. t=0.25 gives e=0.156 and t=0.5 gives e=0.5.
		float e = t * t * (3f - 2f * t);

		/* scrim */
		Gfx.fillRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, 0x000000, (int) (150f * e));

		int w = Math.min(300, panel.w - 40);
		int innerW = w - 32;
		List<String> lines = Text.wrap(Text.regular, message, innerW);
		// At most four wrapped lines of 14px are shown; extra lines are dropped, e.g. 6 lines
		// still give 56.
		int bodyH = Math.min(4, lines.size()) * 14;
		int h = bodyH + 82 + 24;
		int x = panel.cx() - w / 2;
		// While opening, the card starts 8px low and rises into place as e reaches 1.
		int y = panel.cy() - h / 2 + Math.round((1f - e) * 8);
		int accent = danger ? 0xE2443A : 0xC8A24A;

		Rect box = new Rect(x, y, w, h);
		/* drop shadow + rings + body */
		for (int i = 1; i <= 8; i++) {
			Gfx.roundRect(x - i, y - i + 2, w + i * 2, h + i * 2, i + 4, 0x000000, (int) ((1f - i / 9f) * 100f * e));
		}
		Gfx.fillRoundRect(x, y, w, h, 5, 0x040505, 256);
		Gfx.gradientRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 0x1D2622, 0x0D110F, 256);
		Gfx.roundRect(x + 1, y + 1, w - 2, h - 2, 4, Gfx.mix(accent, 0x7D6127, 0.35f), 256);
		Gfx.roundRect(x + 3, y + 3, w - 6, h - 6, 3, 0x3E3013, 200);

		/* accent strip */
		if (danger) {
			Gfx.gradientV(x + 4, y + 4, w - 8, 26, Gfx.blend(0xE2443A, 0, 170), 0x14100F, 220);
			Icons.skull(x + 20, y + 17, 6f, 0xE2443A, 256);
		} else {
			Icons.gem(x + 20, y + 17, 5f, Theme.EMERALD, 256);
		}
		Text.draw(Text.bold, title, x + 34, Text.centerY(Text.bold, y + 4, 26),
				danger ? 0xFF8A7A : 0xF2D98E, 0);
		Gfx.hlineFade(x + 8, y + 30, w - 16, accent, 200);

		/* message */
		int ly = y + 42;
		for (int i = 0; i < lines.size() && i < 4; i++) {
			Text.center(Text.regular, lines.get(i), box.cx(), ly + i * 14, 0xECE4CF, 0);
		}

		/* action row */
		int bw = (w - 36) / 2;
		Rect bConfirm = new Rect(x + 12, y + h - 24 - 12, bw, 24);
		Rect bCancel = new Rect(x + w - 12 - bw, bConfirm.y, bw, 24);
		Result result = Result.NONE;
		// Both key and key+1 are used as widget ids. A key confirm wins over either button and
		// still lets the confirm button draw.
		if (Widgets.button(ctx, bConfirm, key, confirmLabel, danger ? Widgets.ButtonStyle.DANGER : Widgets.ButtonStyle.PRIMARY, true) || keyConfirm) {
			result = Result.CONFIRMED;
		} else if (Widgets.button(ctx, bCancel, key + 1, "Cancel", Widgets.ButtonStyle.SECONDARY, true)) {
			result = Result.CANCELLED;
		}
		// Cleared on every render, so a key confirm counts for this frame only.
		keyConfirm = false;

		/* scrim click dismisses; clicks never leak to the panel below */
		UiContext.Click outside = ctx.takeClick(panel);
		// A button result takes precedence. Only a click inside the panel but outside the card
		// cancels.
		if (result == Result.NONE && outside != null && !box.contains(outside.x, outside.y)) {
			result = Result.CANCELLED;
		}
		// Swallowed even on a result frame, so nothing beneath sees this frame's clicks.
		ctx.swallowAllClicks();

		// Closing on any result means each choice is returned once.
		if (result != Result.NONE) open = false;
		return result;
	}
}
