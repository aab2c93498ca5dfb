/*
 * Constants for the mystery-box decoder: message type codes, action strings, size caps, flag bits,
 * rarity levels and delivery statuses. MysteryBoxData uses the caps as limits on counts and string
 * lengths during reads. It uses MB_RARITY_COUNT both as an array size and as the exclusive upper
 * bound on rarity.
 */
package com.bribevex.lansanor.ui.mysterybox;

/**
 * Mystery box message types, actions and limits.
 */
public final class MysteryBoxProtocol
{
	/**
	 * Message type codes, each distinct.
	 */
	public static final int MB_QUICK = 0x04;
	public static final int MB_SPIN = 0x02;
	public static final int MB_CHOOSE = 0x01;
	public static final int MB_RESULT = 0x03;

	/** Crank actions. */
	public static final String MB_ACTION_SPIN = "spin";
	public static final String MB_ACTION_COMPLETE = "complete";
	public static final String MB_ACTION_CLOSE = "close";
	public static final String MB_ACTION_QUICK = "quick";

	public static final int MB_MAX_QUICK = 100;

	/**
	 * Limits passed to count8 and str, or checked directly, when decoding.
	 */
	public static final int MB_STRIP_MAX = 64;
	public static final int MB_MAX_TIERS = 8;
	public static final int MB_MAX_ENTRIES = 96;
	public static final int MB_NAME_MAX = 40;
	public static final int MB_NOTE_MAX = 160;
	public static final int MB_CHANCE_MAX = 20;
	public static final int MB_MAX_LINES = 128;
	public static final int MB_KEY_PARTS = 4;

	/**
	 * Both flags use bit 1, but each is tested only on the flags byte of its own message.
	 */
	public static final int MB_QUICK_STOPPED_FULL = 1;
	public static final int MB_SPIN_RESUMED = 1;

	/**
	 * Rarity rises with the number, and topPrizes walks it from JACKPOT downward.
	 */
	public static final int MB_RARITY_COMMON = 0;
	public static final int MB_RARITY_UNCOMMON = 1;
	public static final int MB_RARITY_RARE = 2;
	public static final int MB_RARITY_VERY_RARE = 3;
	public static final int MB_RARITY_JACKPOT = 4;
	public static final int MB_RARITY_COUNT = 5;

	/**
	 * Values that a Result status byte may take.
	 */
	public static final int MB_STATUS_INVENTORY = 1;
	public static final int MB_STATUS_BANK = 2;
	public static final int MB_STATUS_GROUND = 3;
	public static final int MB_STATUS_WAITING = 4;
	public static final int MB_STATUS_DELIVERED = 5;

	private MysteryBoxProtocol()
	{
	}
}
