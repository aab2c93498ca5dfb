package com.bribevex.music;

/**
 * A MIDI back end: the MusicDriver operations plus seeking within the playing track.
 */
public abstract class MidiPlayerBase extends MusicDriver {

	/** Moves playback from a track of previousLength to one of newLength. */
	abstract void seekTo(int previousLength, int newLength, int shift, long l);
}
