/*
 * Abstract driver for playing byte data, optionally looped, with parameter, volume, priority, stop
 * and removal hooks.
 */
package com.bribevex.music;

public abstract class MusicDriver {

	public abstract void play(int mode, byte[] data, int length, boolean looped);

	public abstract void setParameter(int controller, int value);

	public abstract void setVolume(int volume);

	public abstract void setPriority(int priority);

	public abstract void remove();

	public abstract void stop();
}
