/*
 * A runnable audio source that fills int buffers and can be paused, muted or closed.
 */
package com.bribevex.music;

public interface AudioRunnable extends Runnable {

	public void close();

	public void fillBuffer(int[] buffer, int len);

	public void setPaused(boolean paused);

	public void setMuted(boolean muted);

	public int getChannelState(int channel);

	public void sendByte(byte d);
}
