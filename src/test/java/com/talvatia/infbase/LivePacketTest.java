/*
 * Round-trips LivePacket frames through FifoBuffer. One LivePacket builds open, stream-info,
 * video, audio, alive and NAK packets whose getData bytes are queued, and a second parses them
 * back with fromBuffer before the typed getters read the fields. getStreamInfo and getVideoData
 * return false on a packet of another command. The cases cover packets split across many small
 * chunks, a packet that is still incomplete, a corrupted header, the encoded form and the
 * key-frame flag.
 */
package com.talvatia.infbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class LivePacketTest {
	/**
	 * pts, dts and posInStream exceed the int range, so they check that 64-bit fields survive the
	 * round trip.
	 */
	private static AvPacket avPacket(int flags, byte... data) {
		AvPacket packet = new AvPacket();
		packet.pts = 9000000000L;
		packet.dts = 8999999000L;
		packet.streamIndex = 1;
		packet.flags = flags;
		packet.duration = 3600;
		packet.posInStream = 123456789012L;
		packet.data = data;
		return packet;
	}

	private static void assertSamePacket(AvPacket expected, AvPacket actual) {
		assertEquals(expected.pts, actual.pts);
		assertEquals(expected.dts, actual.dts);
		assertEquals(expected.streamIndex, actual.streamIndex);
		assertEquals(expected.flags, actual.flags);
		assertEquals(expected.duration, actual.duration);
		assertEquals(expected.posInStream, actual.posInStream);
		assertArrayEquals(expected.data, actual.data);
	}

	@Test
	public void whatOneSideBuildsTheOtherParsesAcrossSplitReads() throws Exception {
		StreamInfo info = new StreamInfo();
		// The order of values matches the fields assigned below and the array compared after
		// parsing.
		int[] values = { 28, 1920, 1080, 1, 86018, 2, 44100, 16, 25, 0, 1, 1, 1, 90000, 64000 };
		info.videoCodecID = values[0];
		info.videoWidth = values[1];
		info.videoHeight = values[2];
		info.videoFieldOrder = values[3];
		info.audioCodecID = values[4];
		info.audioChannels = values[5];
		info.audioSampleRate = values[6];
		info.audioBitsPerSample = values[7];
		info.gopSize = values[8];
		info.videoPixelFormat = values[9];
		info.sampleAspectRatioNum = values[10];
		info.sampleAspectRatioDen = values[11];
		info.videoTimeBaseNum = values[12];
		info.videoTimeBaseDen = values[13];
		info.audioBitratePerChannel = values[14];
		info.videoExtraData = new byte[] { 1, 100, 0, 31 };
		info.audioExtraData = new byte[] { 18, 16 };
		AvPacket video = avPacket(1, new byte[3000]);
		AvPacket audio = avPacket(0, (byte) 0xFF, (byte) 0xF1, (byte) 0x50);

		// One packet object is reused: each build replaces its contents, so getData is copied into
		// the stream before the next build.
		LivePacket packet = new LivePacket();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		packet.buildOpenPacket("频道1/news");
		stream.write(packet.getData(false));
		packet.buildStreamInfoPacket(info);
		stream.write(packet.getData(false));
		packet.buildVideoDataPacket(video);
		stream.write(packet.getData(false));
		packet.buildAudioDataPacket(audio);
		stream.write(packet.getData(false));
		packet.buildAlivePacket();
		stream.write(packet.getData(false));
		byte[] bytes = stream.toByteArray();

		FifoBuffer buffer = new FifoBuffer();
		// Seven-byte slices interleaved with empty chunks split every packet across enqueues, so
		// fromBuffer must gather bytes from several chunks and get past empty ones.
		for (int from = 0; from < bytes.length; from += 7) {
			buffer.enque(Arrays.copyOfRange(bytes, from, Math.min(from + 7, bytes.length)));
			buffer.enque(new byte[0]);
		}

		LivePacket received = new LivePacket();
		Object[] name = new Object[1];
		// Each successful fromBuffer takes exactly one packet off the front of the buffer, as the
		// empty buffer at the end confirms.
		assertTrue(received.fromBuffer(buffer, false, true));
		assertTrue(received.getStreamName(name));
		assertEquals("频道1/news", name[0]);
		// A stream-info read on the open packet fails.
		assertFalse(received.getStreamInfo(new StreamInfo()));

		assertTrue(received.fromBuffer(buffer, false, true));
		StreamInfo parsed = new StreamInfo();
		assertTrue(received.getStreamInfo(parsed));
		assertArrayEquals(values, new int[] { parsed.videoCodecID, parsed.videoWidth, parsed.videoHeight,
				parsed.videoFieldOrder, parsed.audioCodecID, parsed.audioChannels, parsed.audioSampleRate,
				parsed.audioBitsPerSample, parsed.gopSize, parsed.videoPixelFormat, parsed.sampleAspectRatioNum,
				parsed.sampleAspectRatioDen, parsed.videoTimeBaseNum, parsed.videoTimeBaseDen,
				parsed.audioBitratePerChannel });
		assertArrayEquals(info.videoExtraData, parsed.videoExtraData);
		assertArrayEquals(info.audioExtraData, parsed.audioExtraData);

		// The same AvPacket is filled by the video read and then the audio read, and the audio
		// comparison shows every field is overwritten.
		AvPacket parsedPacket = new AvPacket();
		assertTrue(received.fromBuffer(buffer, false, true));
		assertTrue(received.getVideoData(parsedPacket));
		assertSamePacket(video, parsedPacket);
		assertTrue(received.fromBuffer(buffer, false, true));
		// The audio packet is refused by getVideoData.
		assertFalse(received.getVideoData(new AvPacket()));
		assertTrue(received.getAudioData(parsedPacket));
		assertSamePacket(audio, parsedPacket);
		assertTrue(received.fromBuffer(buffer, false, true));
		assertEquals(LivePacket.CMD_ALIVE, received.getCommand());
		assertEquals(0, buffer.getDataSize());
	}

	@Test
	public void aPartPacketWaitsAndAWrongHeaderIsRefused() {
		LivePacket packet = new LivePacket();
		packet.buildNakPacket(77);
		byte[] bytes = packet.getData(false);

		FifoBuffer buffer = new FifoBuffer();
		LivePacket received = new LivePacket();
		buffer.enque(Arrays.copyOf(bytes, 10));
		// Ten bytes are not a whole packet.
		assertFalse(received.fromBuffer(buffer, false, true));
		buffer.enque(Arrays.copyOfRange(bytes, 10, bytes.length - 1));
		assertFalse(received.fromBuffer(buffer, false, true));
		// An incomplete packet leaves all its bytes in the buffer.
		assertEquals(bytes.length - 1, buffer.getDataSize());
		buffer.enque(Arrays.copyOfRange(bytes, bytes.length - 1, bytes.length));
		assertTrue(received.fromBuffer(buffer, false, true));
		assertEquals(LivePacket.CMD_NAK, received.getCommand());
		assertEquals(77, received.getPacketID());

		byte[] wrong = bytes.clone();
		// Flipping one bit in byte 8 spoils the header.
		wrong[8] ^= 1;
		buffer.enque(wrong);
		// With the last argument false, a bad header is refused but left in the buffer. With true
		// it is dropped.
		assertFalse(received.fromBuffer(buffer, false, false));
		assertEquals(bytes.length, buffer.getDataSize());
		assertFalse(received.fromBuffer(buffer, false, true));
		assertEquals(0, buffer.getDataSize());
	}

	@Test
	public void encodedPacketsParseBack() {
		InfoClient.GetInstance(); // loads the native library, as the program does
		LivePacket packet = new LivePacket();
		packet.buildOpenPacket("news");
		byte[] plain = packet.getData(false);
		// The encoded form differs from the plain bytes. Passing true to fromBuffer decodes it,
		// either from a FifoBuffer or directly from the byte array.
		byte[] encoded = packet.getData(true);
		assertFalse(Arrays.equals(plain, encoded));

		FifoBuffer buffer = new FifoBuffer();
		buffer.enque(encoded);
		LivePacket received = new LivePacket();
		Object[] name = new Object[1];
		assertTrue(received.fromBuffer(buffer, true, true));
		assertTrue(received.getStreamName(name));
		assertEquals("news", name[0]);
		assertTrue(received.fromBuffer(encoded, true));
		assertEquals(packet.getPacketID(), received.getPacketID());
	}

	@Test
	public void aKeyFrameIsBitOneAlone() {
		// Only bit 0 of flags decides: 0x03 is a key frame, 0x02 is not.
		assertTrue(avPacket(0x01).isKeyFrame());
		assertTrue(avPacket(0x03).isKeyFrame());
		assertFalse(avPacket(0x02).isKeyFrame());
		assertFalse(avPacket(0).isKeyFrame());
	}
}
