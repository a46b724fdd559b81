/*
 * Holds one media packet's stream index, payload, timestamps and flags; bit 0x01 of flags marks a
 * key frame.
 */
package com.talvatia.infbase;

public class AvPacket {
	public int streamIndex;
	public byte[] data;
    public long pts;
    public long dts;
    public int duration;
    public int flags;
    public long posInStream;

	private static final int KEY_FRAME_FLAG = 0x01;
	public boolean isKeyFrame()
	{
		return KEY_FRAME_FLAG == (KEY_FRAME_FLAG & flags);
	}

}
