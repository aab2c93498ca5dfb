package com.bribevex.graphics.sprite;

import com.bribevex.lansanor.LansanorCrowns;

/**
 * Stand-in for the engine's sprite cache. There is no cache sprite archive here: the project's
 * own sprites (LansanorCrowns, ids 700-703) are served as they are, and every other id gets one
 * plain placeholder, a grey square with a darker rim.
 */
public final class SpriteCache {

	private static final int PLACEHOLDER_SIZE = 16;

	private Sprite placeholder;

	public Sprite lookup(int id) {
		Sprite s = LansanorCrowns.lookup(id);
		if (s != null) {
			return s;
		}
		if (placeholder == null) {
			int n = PLACEHOLDER_SIZE;
			int[] px = new int[n * n];
			for (int y = 0; y < n; y++) {
				for (int x = 0; x < n; x++) {
					boolean rim = x == 0 || y == 0 || x == n - 1 || y == n - 1;
					px[y * n + x] = rim ? 0x3A3A3A : 0x7A7A7A;
				}
			}
			placeholder = new Sprite(n, n, 0, 0, px);
		}
		return placeholder;
	}
}
