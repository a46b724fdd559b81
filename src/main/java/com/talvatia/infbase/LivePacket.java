/*
 * Builds and parses the packets of a live media stream on top of NetPacket's framing. Each build
 * method writes a header with one of the CMD_ constants, appends its fields and seals length and
 * checksum, and each get method checks the command before reading the fields back in the same
 * order. Builders and parsers must stay paired field for field, since the format carries no field
 * tags. Parsers return false instead of throwing when the command differs or the payload is short.
 */
package com.talvatia.infbase;

public class LivePacket extends NetPacket {

	public static final int CMD_ALIVE = 1;
	public static final int CMD_ACK = 2;
	public static final int CMD_NAK = 3;
	public static final int CMD_OPEN = 4;
	public static final int CMD_STREAM_INFO = 5;
	public static final int CMD_VIDEO_DATA = 6;
	public static final int CMD_AUDIO_DATA = 7;
	
	/**
	 * Magic value stored at offset 8 of every header; fromBuffer refuses frames whose value
	 * differs, which keeps these packets apart from LocalPacket's.
	 */
	@Override
	protected int getPacketHeader() {
		return 0x20111124;
	}

	/**
	 * Key handed to the native encodeData when a packet is encoded for sending or decoded on
	 * receipt.
	 */
	@Override
	protected long getPacketMask() {
		return byte2Dword('\023');
	}
	
	/**
	 *  alive 包
	 */
	public void buildAlivePacket() {
		preparePacketHeader(CMD_ALIVE);
		finishPacket();
	}

	/**
	 * ack 包
	 * @param packetID
	 */
	public void buildAckPacket(int packetID) {
		// The echoed packetID goes into the header's ID slot; passing 0 makes preparePacketHeader
		// assign a fresh ID instead.
		preparePacketHeader(CMD_ACK, packetID);
		finishPacket();
	}

	/**
	 * nak 包
	 * @param packetID
	 */
	public void buildNakPacket(int packetID) {
		preparePacketHeader(CMD_NAK, packetID);
		finishPacket();
	}
	
	/**
	 * 直播 open 包
	 * @param liveName
	 */
	public void buildOpenPacket(String liveName) {
		preparePacketHeader(CMD_OPEN);
		write(liveName);
		finishPacket();
	}
	
	/**
	 * 获取直播名称
	 * @param retValues 
	 * 			retValues[0] - liveName, String类型
	 * @return 如果失败，则返回false
	 */
	public boolean getStreamName(Object[] retValues) {
		try {
			// getCommand also moves the read position to offset 20, the first payload byte, so it
			// must run before any field is read.
			int cmd = getCommand();
			if (cmd != CMD_OPEN) return false;
			
			retValues[0] = readString();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 发送直播信息包
	 * @param streamInfo 直播信息对象
	 */
	public void buildStreamInfoPacket(StreamInfo streamInfo) {
		preparePacketHeader(CMD_STREAM_INFO);
		write(streamInfo.videoCodecID);
		write(streamInfo.videoWidth);
		write(streamInfo.videoHeight);
		write(streamInfo.videoExtraData);
		write(streamInfo.videoFieldOrder);
		write(streamInfo.audioCodecID);
		write(streamInfo.audioChannels);
		write(streamInfo.audioSampleRate);
		write(streamInfo.audioBitsPerSample);
		write(streamInfo.audioExtraData);
		write(streamInfo.gopSize);
		write(streamInfo.videoPixelFormat);
		write(streamInfo.sampleAspectRatioNum);
		write(streamInfo.sampleAspectRatioDen);
		write(streamInfo.videoTimeBaseNum);
		write(streamInfo.videoTimeBaseDen);
		write(streamInfo.audioBitratePerChannel);
		finishPacket();
	}

	/**
	 * 解析直播信息包
	 * @param streamInfo 直播信息对象，用于接收直播信息
	 * @return 如果失败，则返回false
	 */
	public boolean getStreamInfo(StreamInfo streamInfo) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_STREAM_INFO) return false;
			
			// Reads follow the exact order of buildStreamInfoPacket, which differs from
			// StreamInfo's declaration order (gopSize comes after the audio fields); reordering
			// either side shifts every later field.
			streamInfo.videoCodecID = readInt();
			streamInfo.videoWidth = readInt();
			streamInfo.videoHeight = readInt();
			streamInfo.videoExtraData = readByteArray();
			streamInfo.videoFieldOrder = readInt();
			streamInfo.audioCodecID = readInt();
			streamInfo.audioChannels = readInt();
			streamInfo.audioSampleRate = readInt();
			streamInfo.audioBitsPerSample = readInt();
			streamInfo.audioExtraData = readByteArray();
			streamInfo.gopSize = readInt();
			streamInfo.videoPixelFormat = readInt();
			streamInfo.sampleAspectRatioNum = readInt();
			streamInfo.sampleAspectRatioDen = readInt();
			streamInfo.videoTimeBaseNum = readInt();
			streamInfo.videoTimeBaseDen = readInt();
			streamInfo.audioBitratePerChannel = readInt();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	protected void write(AvPacket pkt)
	{
		write(pkt.pts);
		write(pkt.dts);
		write(pkt.streamIndex);
		write(pkt.flags);
		write(pkt.duration);
		write(pkt.posInStream);
		write(pkt.data);
	}
	
	/**
	 * Consumes 8, 8, 4, 4, 4 and 8 bytes and then a length-prefixed array, so the write overloads
	 * chosen for the same fields must have matching widths.
	 */
	protected void readAvPacket(AvPacket pkt)
	{
		pkt.pts = readLong();
		pkt.dts = readLong();
		pkt.streamIndex = readInt();
		pkt.flags = readInt();
		pkt.duration = readInt();
		pkt.posInStream = readLong();
		pkt.data = readByteArray();
	}

	/**
	 * 视频数据包
	 * @param data
	 */
	public void buildVideoDataPacket(AvPacket data) {
		preparePacketHeader(CMD_VIDEO_DATA);
		write(data);
		finishPacket();
	}
	
	/**
	 * 获取视频数据
	 * @param pkt
	 * @return 如果解析失败，则返回false
	 */
	public boolean getVideoData(AvPacket pkt) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_VIDEO_DATA) return false;
			readAvPacket(pkt);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 音频数据包
	 * @param data
	 */
	public void buildAudioDataPacket(AvPacket data) {
		preparePacketHeader(CMD_AUDIO_DATA);
		write(data);
		finishPacket();
	}

	/**
	 * 获取音频数据
	 * @param pkt
	 * @return 如果解析失败，则返回false
	 */
	public boolean getAudioData(AvPacket pkt) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_AUDIO_DATA) return false;
			readAvPacket(pkt);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
