package com.bribevex.lansanor.ui;

/**
 * A scrollable viewport onto content you draw yourself.
 *
 * <p>The sequence per frame is {@code begin(...)} → draw the content with your own
 * offset, calling {@link #reveal} for whatever is focused → {@code end(...)}.
 * Between begin and end everything you draw is clipped to the area and shifted by
 * the scroll offset; {@code end} pops the clip and draws the faded edges and the
 * overlay scrollbar.
 *
 * <p>Handles the mouse wheel, a draggable thumb (drawn only while it is needed),
 * dragging the content itself and a fling on release.
 */
public final class ScrollArea {
    /** Pixels scrolled per wheel notch. */
    public int wheelStep = 44;

    private final long key;
    private float pos;
    private float target;
    private int contentHeight;
    private Rect view;

    private boolean dragging;
    private int dragOffset;

    private boolean contentDrag;     // touch-style press-and-pull on the content
    private boolean pressSeen;       // the first frame of this press has been handled
    private boolean flinging;        // a release momentum is in progress
    private float dragAnchor;        // pos when the content drag started
    private int dragAnchorY;         // mouse y when the content drag started
    private final ScrollMath.Velocity velocity = new ScrollMath.Velocity();

    // keyboard/focus reveal to apply on the next begin()
    private int revealY = -1;
    private int revealH;

    public ScrollArea(long key) {
        this.key = key;
    }

    /** Jump back to the top (e.g. when switching tabs). */
    public void reset() { target = pos = 0; flinging = contentDrag = false; velocity.reset(); }

    /** The current whole-pixel offset. */
    public int offset() { return Math.round(pos); }

    /**
     * Zero until the first begin() sets a view; otherwise the content height minus the view
     * height, never negative. For example, content 800 and view 200 give 600.
     */
    private int max() {
        return view != null ? Math.max(0, contentHeight - view.h) : 0;
    }

    /**
     * Move the scroll target so the content strip {@code [y, y+h)} is in view.
     * Safe to call every frame with the focused row.
     */
    public void reveal(int y, int h) {
        if (view == null) return;
        // A strip above the viewport is aligned to the top edge, and a strip below it to the
        // bottom edge. A strip already in view leaves the target alone. For example, with view
        // height 200, target 0 and a strip at y 250 with h 42, the target becomes 92.
        if (y < target) {
            target = y;
        } else if (y + h > target + view.h) {
            target = y + h - view.h;
        }
        target = Math.max(0, Math.min(max(), target));
    }

    /** Reveal a strip from the *previous* frame's layout, applied on the next {@link #begin}. */
    public void revealNext(int y, int h) {
        revealY = y;
        revealH = h;
    }

    /** Open the area using the layout you computed this frame, reported as the full content height. */
    public int begin(UiContext ctx, Rect view, int contentHeight) {
        return begin(ctx, view, contentHeight, view);
    }

    /**
     * Open the area with a *separate* input region: the wheel is captured over
     * {@code wheelArea} even when {@code view} itself is not hovered.
     */
    public int begin(UiContext ctx, Rect view, int contentHeight, Rect wheelArea) {
        this.view = view;
        this.contentHeight = contentHeight;

        // apply a deferred reveal (snap so keyboard navigation never eases)
        if (revealY >= 0) {
            reveal(revealY, revealH);
            // Setting pos as well as target skips the easing, so keyboard steps land at once.
            pos = target;
            revealY = -1;
        }

        int max = max();

        // wheel
        int notches = ctx.takeWheel(wheelArea != null ? wheelArea : view);
        if (notches != 0) {
            target = ScrollMath.wheel(target, notches, wheelStep, max);
        }
        // Clamped every frame because the content or the view may have shrunk since the target was
        // set.
        target = ScrollMath.clamp(target, max);

        // overlay scrollbar: only materialises when there is something to scroll
        Rect track = track();
        if (max > 0) {
            Rect thumb = thumb(track);
            if (!ctx.mouseDown) {
                dragging = false;
            } else if (!dragging && !contentDrag && ctx.inputEnabled && thumb.contains(ctx.pressX, ctx.pressY)) {
                dragging = true;
                dragOffset = ctx.pressY - thumb.y;
            }
            if (dragging) {
                // f is the thumb's position as a fraction of the free track length. The max(1,
                // ...) guards the divide when the thumb fills the track. For example, track 200
                // and thumb 50 leave 150 px, so 75 px down gives f 0.5, which is half of max.
                float f = (float) (ctx.mouseY - dragOffset - track.y) / Math.max(1, track.h - thumb.h);
                // Both are set so the thumb drag moves the content directly, with no easing.
                target = pos = ScrollMath.clamp(max * f, max);
            } else {
                // click the track: page toward the click
                UiContext.Click c = ctx.takeClick(track);
                if (c != null && !thumb.contains(c.x, c.y)) {
                    // Pages by the view height less 20 px, so a little of the previous page stays
                    // visible.
                    target = ScrollMath.clamp(target + (c.y >= thumb.y ? 1 : -1) * (view.h - 20), max);
                }
            }
        } else {
            dragging = false;
        }

        // touch-style content pull: press anywhere inside the area and drag
        contentDrag(ctx, track, max);

        // ease toward the target while nothing is being driven by hand
        if (!contentDrag && !dragging) {
            pos = ScrollMath.ease(pos, target, ctx.dt);
            if (pos == target) flinging = false;
        }

        // Always pushed here, so every begin() must be paired with end(), which pops it.
        Gfx.pushClip(view.x, view.y, view.w, view.h);
        return Math.round(pos);
    }

    /**
     * Touch-style pull: a press inside the view that does not start on the
     * scrollbar and actually moves starts a drag; the content then sticks under
     * the cursor until release, when it flings on. A stationary click stays a
     * click. A press during a fling stops the fling where it is.
     */
    private void contentDrag(UiContext ctx, Rect track, int max) {
        if (!ctx.mouseDown) {
            // A release after a content drag hands the sampled velocity to a fling. flinging stays
            // false when the fling lands where pos already is.
            if (contentDrag) {
                target = ScrollMath.fling(pos, velocity.get(), max);
                flinging = target != pos;
            }
            contentDrag = false;
            pressSeen = false;
            return;
        }
        // Blocked while the thumb is dragged, when nothing can scroll, or when input is disabled.
        if (dragging || max <= 0 || !ctx.inputEnabled) return;
        if (!contentDrag) {
            // The press must start inside the view and off the scrollbar track.
            if (!view.contains(ctx.pressX, ctx.pressY) || track.contains(ctx.pressX, ctx.pressY)) return;
            if (!pressSeen) {
                pressSeen = true;
                // Runs once per press, so touching during a fling halts it where it is.
                if (flinging) {
                    pos = target = ScrollMath.clamp(pos, max);
                    flinging = false;
                }
            }
            // Below the slop distance the press is still a click.
            if (!ScrollMath.dragStarts(ctx.pressY, ctx.mouseY)) return;
            contentDrag = true;
            dragAnchor = pos;
            // Anchored at the current mouse, not the press point, so the content does not jump by
            // the slop distance.
            dragAnchorY = ctx.mouseY;
            velocity.reset();
            velocity.add(ctx.now, pos);
            ctx.forgetLastClick(); // a drag is never part of a double-click
            ctx.swallowClicks(view); // nor a click on what the press first touched
        }
        float p = ScrollMath.drag(dragAnchor, dragAnchorY, ctx.mouseY, max);
        velocity.add(ctx.now, p);
        target = pos = p;
    }

    /** Whether vertical strip {@code [y, y+h)} (content coords) is on screen — lets you cull drawing. */
    public boolean visible(int y, int h) {
        // Compared against the unrounded pos, so a partly visible strip counts as visible.
        return view != null && y + h > pos && y < pos + view.h;
    }

    /** Close the area: pop the clip, draw the edge fades and the overlay scrollbar. */
    public void end(UiContext ctx) {
        // Popped before the null check so it always balances begin()'s push.
        Gfx.popClip();
        if (view == null) return;

        int max = max();
        if (max > 0) {
            // fades hint at content beyond the edges
            if (pos > 1) {
                for (int i = 0; i < 10; i++) {
                    // Ten lines with alpha falling from 90 to 9 in steps of 9, stopping short of
                    // the scrollbar column.
                    Gfx.hline(view.x, view.y + i, view.w - Theme.SCROLLBAR - 2, Theme.DIM, 90 - i * 9);
                }
            }
            if (pos < max - 1) {
                for (int i = 0; i < 10; i++) {
                    Gfx.hline(view.x, view.bottom() - 1 - i, view.w - Theme.SCROLLBAR - 2, Theme.DIM, 90 - i * 9);
                }
            }

            Rect track = track();
            Rect thumb = thumb(track);
            boolean hot = ctx.hover(track) || dragging;
            float a = ctx.anim(key, hot);

            Gfx.fillRoundRect(track.x, track.y, track.w, track.h, Theme.RADIUS, Theme.WELL, 220);
            Gfx.roundRect(track.x, track.y, track.w, track.h, Theme.RADIUS, Theme.WELL_EDGE, 200);
            Gfx.gradientRoundRect(thumb.x, thumb.y, thumb.w, thumb.h, Theme.RADIUS,
                    Gfx.mix(Theme.GOLD_DARK, Theme.GOLD_LIGHT, a),
                    Gfx.mix(Theme.GOLD_DEEP, Theme.GOLD_DARK, a), 256);
            Gfx.roundRect(thumb.x, thumb.y, thumb.w, thumb.h, Theme.RADIUS, Theme.OUTLINE, 160);
        }
    }

    /** Right padding content should reserve (scrollbar + a little air). */
    public static int gutter() { return Theme.SCROLLBAR + 4; }

    private Rect track() {
        // Inset 2 px top and bottom and 1 px from the right edge.
        return new Rect(view.right() - Theme.SCROLLBAR - 1, view.y + 2, Theme.SCROLLBAR, view.h - 4);
    }

    private Rect thumb(Rect track) {
        int max = max();
        // Proportional to the visible share, at least 24 px and at most the track. For example,
        // track 196, view 200 and content 800 give 49.
        int th = Math.max(24, track.h * view.h / Math.max(1, contentHeight));
        th = Math.min(th, track.h);
        // Maps pos in [0, max] onto the track space the thumb does not cover.
        int ty = track.y + (max == 0 ? 0 : Math.round((track.h - th) * pos / max));
        return new Rect(track.x, ty, track.w, th);
    }
}
