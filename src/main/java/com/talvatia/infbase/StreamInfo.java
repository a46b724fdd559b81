/*
 * Holds the video and audio parameters carried by a stream-info packet; each field is copied to
 * and from the wire in LivePacket's fixed order.
 */
package com.talvatia.infbase;

public class StreamInfo {
	// VideoInfo
	public int videoCodecID;
	public int videoWidth;
	public int videoHeight;
	public byte[] videoExtraData;
	public int videoFieldOrder;
	public int gopSize;
	public int videoPixelFormat;
	public int sampleAspectRatioNum;
	public int sampleAspectRatioDen;
	public int videoTimeBaseNum;
	public int videoTimeBaseDen;
	
	// AudioInfo
	public int audioCodecID;
	public int audioChannels;
	public int audioSampleRate;
	public int audioBitsPerSample;
	public byte[] audioExtraData;
	public int audioBitratePerChannel;
}
