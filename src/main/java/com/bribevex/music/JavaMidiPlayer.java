package com.bribevex.music;

/**
 * MIDI player whose operations are all no-ops on this platform.
 *
 */
public class JavaMidiPlayer extends MidiPlayerBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void play(int mode, byte[] data, int length, boolean looped) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove() { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVolume(int volume) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setParameter(int controller, int value) { }

	/**
	 * {@inheritDoc}
	 */
	@Override void seekTo(int previousLength, int newLength, int shift, long l) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPriority(int priority) { }
}
