package com.bribevex.graphics;

import com.bribevex.Client;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.platform.AndroidBridge;
import com.bribevex.platform.Painter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's RSFont: text in one of four faces (small, regular, bold, fancy).
 * There is no cache font here. Each character is rendered once through the host Painter, in a
 * font the machine has, kept as an alpha mask and then blended into Rasterizer2D.pixels with
 * colour, shadow and alpha. The engine's markup renders as markup: {@code @red@}-style colour
 * tags, {@code <col=RRGGBB>} and {@code </col>}, {@code <lt>} and {@code <gt>} as the characters,
 * {@code <img=N>} as sprite N of the sprite cache; any other tag is skipped. Without a host (plain
 * unit tests) every character advances a fixed width and draws nothing.
 */
public class RSFont {

	public static final int SMALL = 0;
	public static final int REGULAR = 1;
	public static final int BOLD = 2;
	public static final int FANCY = 3;

	/** Per face: painter text size in px, bold or not, and the baseline's distance from the line top. */
	private static final float[] SIZE = {11f, 13f, 13f, 14f};
	private static final boolean[] STRONG = {false, false, true, true};
	private static final int[] BASE = {10, 12, 12, 13};

	private static final int MEASURE = 0, SHADOW = 1, TEXT = 2;

	/** Distance from the top of a line to its baseline. */
	public final int baseCharacterHeight;

	private final float size;
	private final boolean strong;
	private final Glyph[] latin = new Glyph[256];
	private final Map<Character, Glyph> other = new HashMap<>();
	private final Glyph fallback;

	private int color;
	private int shadow = -1;
	private int alpha = 256;

	public RSFont(int face) {
		size = SIZE[face];
		strong = STRONG[face];
		baseCharacterHeight = BASE[face];
		fallback = new Glyph(Math.round(size * 0.55f), 0, 0, 0, 0, new byte[0]);
	}

	/** Colour 0xRRGGBB, shadow colour (-1 = none) and alpha 0..256 for the next draws. */
	public void setDefaultTextEffectValues(int color, int shadow, int alpha) {
		this.color = color;
		this.shadow = shadow;
		this.alpha = Math.max(0, Math.min(256, alpha));
	}

	/** Width in px of {@code s} as drawn, markup excluded. */
	public int getTextWidth(String s) {
		return s == null ? 0 : run(s, 0, 0, MEASURE);
	}

	/** Draws {@code s} from x with its baseline at y. */
	public void drawBasicString(String s, int x, int y) {
		if (s == null || alpha == 0) {
			return;
		}
		if (shadow >= 0) {
			run(s, x + 1, y + 1, SHADOW);
		}
		run(s, x, y, TEXT);
	}

	/** Walks the string, measuring or drawing it; returns the advance. */
	private int run(String s, int x, int y, int pass) {
		int pen = x;
		int rgb = pass == SHADOW ? shadow : color;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '@' && i + 4 < s.length() && s.charAt(i + 4) == '@') {
				int tag = colourTag(s.substring(i + 1, i + 4));
				if (tag >= 0) {
					if (pass == TEXT) rgb = tag;
					i += 4;
					continue;
				}
			} else if (c == '<') {
				int end = s.indexOf('>', i + 1);
				if (end > 0) {
					String tag = s.substring(i + 1, end);
					i = end;
					if (tag.equals("lt")) {
						c = '<';
					} else if (tag.equals("gt")) {
						c = '>';
					} else {
						if (tag.startsWith("col=") && pass == TEXT) {
							rgb = hex(tag.substring(4), rgb);
						} else if (tag.equals("/col") && pass == TEXT) {
							rgb = color;
						} else if (tag.startsWith("img=")) {
							pen += image(tag.substring(4), pen, y, pass);
						}
						continue;
					}
				}
			}
			Glyph g = glyph(c);
			if (pass != MEASURE) {
				blit(g, pen, y, rgb);
			}
			pen += g.advance;
		}
		return pen - x;
	}

	/** Draws sprite {@code id} with its bottom on the baseline (text pass only); returns its width. */
	private int image(String id, int x, int y, int pass) {
		Sprite s;
		try {
			s = Client.spriteCache.lookup(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return 0;
		}
		if (s == null) {
			return 0;
		}
		if (pass == TEXT && Rasterizer2D.pixels != null) {
			s.drawSprite(x, y - s.myHeight, alpha);
		}
		return s.myWidth;
	}

	private static int colourTag(String code) {
		switch (code) {
			case "red": return 0xFF0000;
			case "gre": return 0x00FF00;
			case "blu": return 0x0000FF;
			case "yel": return 0xFFFF00;
			case "cya": return 0x00FFFF;
			case "mag": return 0xFF00FF;
			case "whi": return 0xFFFFFF;
			case "bla": return 0x000000;
			case "lre": return 0xFF9040;
			case "dre": return 0x800000;
			case "dbl": return 0x000080;
			case "or1": return 0xFFB000;
			case "or2": return 0xFF7000;
			case "or3": return 0xFF3000;
			case "gr1": return 0xC0FF00;
			case "gr2": return 0x80FF00;
			case "gr3": return 0x40FF00;
			default: return -1;
		}
	}

	private static int hex(String s, int otherwise) {
		try {
			return Integer.parseInt(s, 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private Glyph glyph(char c) {
		Glyph g = c < 256 ? latin[c] : other.get(c);
		if (g != null) {
			return g;
		}
		// Not cached without a host, so the real glyphs are made once one is installed.
		if (!AndroidBridge.installed()) {
			return fallback;
		}
		g = render(c);
		if (c < 256) {
			latin[c] = g;
		} else {
			other.put(c, g);
		}
		return g;
	}

	/** Renders one character in white on a transparent cell and keeps the covered box's alpha. */
	private Glyph render(char c) {
		Painter p = AndroidBridge.frontend().painter();
		String s = String.valueOf(c);
		int advance = Math.round(p.textWidth(s, size, strong));
		int pad = 3;
		int ascent = (int) Math.ceil(size * 1.2f);
		int cw = Math.max(1, advance) + pad * 2;
		int ch = ascent + (int) Math.ceil(size * 0.4f) + 1;
		int[] argb = new int[cw * ch];
		p.begin(cw, ch);
		p.text(s, pad, ascent, size, strong, 0xFFFFFFFF);
		p.end(argb);
		int x0 = cw, y0 = ch, x1 = -1, y1 = -1;
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				if (argb[y * cw + x] >>> 24 != 0) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		if (x1 < 0) {
			return new Glyph(advance, 0, 0, 0, 0, new byte[0]);
		}
		int w = x1 - x0 + 1, h = y1 - y0 + 1;
		byte[] mask = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				mask[y * w + x] = (byte) (argb[(y0 + y) * cw + x0 + x] >>> 24);
			}
		}
		return new Glyph(advance, x0 - pad, y0 - ascent, w, h, mask);
	}

	/** Blends a glyph's mask in {@code rgb} at the pen, clipped. */
	private void blit(Glyph g, int penX, int baseY, int rgb) {
		int[] dst = Rasterizer2D.pixels;
		if (g.w == 0 || dst == null) {
			return;
		}
		int gx = penX + g.x, gy = baseY + g.y;
		int x0 = Math.max(gx, Rasterizer2D.leftX), x1 = Math.min(gx + g.w, Rasterizer2D.bottomX);
		int y0 = Math.max(gy, Rasterizer2D.topY), y1 = Math.min(gy + g.h, Rasterizer2D.bottomY);
		for (int y = y0; y < y1; y++) {
			int src = (y - gy) * g.w - gx;
			int row = y * Rasterizer2D.width;
			for (int x = x0; x < x1; x++) {
				int m = g.mask[src + x] & 0xFF;
				if (m != 0) {
					int a = m * alpha / 255;
					dst[row + x] = a >= 256 ? rgb : blend(rgb, dst[row + x], a);
				}
			}
		}
	}

	/** {@code src} over {@code dst} at alpha 0..256. */
	private static int blend(int src, int dst, int a) {
		int rb = ((src & 0xFF00FF) * a + (dst & 0xFF00FF) * (256 - a)) >>> 8 & 0xFF00FF;
		int g = ((src & 0x00FF00) * a + (dst & 0x00FF00) * (256 - a)) >>> 8 & 0x00FF00;
		return rb | g;
	}

	/** One character: its advance and its alpha mask's box relative to the pen and baseline. */
	private static final class Glyph {
		final int advance;
		final int x, y, w, h;
		final byte[] mask;

		Glyph(int advance, int x, int y, int w, int h, byte[] mask) {
			this.advance = advance;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.mask = mask;
		}
	}
}
