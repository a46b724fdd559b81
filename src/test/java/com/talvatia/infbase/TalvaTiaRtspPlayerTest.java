/*
 * Runs TalvaTiaRtspPlayer under Robolectric against a loopback ServerSocket that plays the stream
 * server, with a shadow AudioTrack listener and a shadow H.264 decoder recording what the player
 * outputs. After the player connects and names its stream, the server sends stream info, three
 * video frames and three audio packets. It then waits until the recorded bytes catch up and checks
 * them, reads the player's alive packet and closes the player.
 */
package com.talvatia.infbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class TalvaTiaRtspPlayerTest {
	/** Reads from the player until one whole packet has come. */
	private static LivePacket readPacket(InputStream in, FifoBuffer received) throws Exception {
		LivePacket packet = new LivePacket();
		byte[] chunk = new byte[4096];
		while (!packet.fromBuffer(received, false, true)) {
			int count = in.read(chunk);
			// read returns -1 once the player closes the connection, which fails here.
			assertTrue("the player hung up", count > 0);
			received.enque(Arrays.copyOf(chunk, count));
		}
		return packet;
	}

	@Test
	public void playsAStreamFromTheServerAndRefusesOtherSchemes() throws Exception {
		TalvaTiaRtspPlayer player = new TalvaTiaRtspPlayer();
		// The rtsp scheme is refused, and the TalvaTiaRtsp scheme below opens.
		assertFalse(player.open("rtsp://127.0.0.1/news", null));

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		AudioTrack[] playing = new AudioTrack[1];
		// Audio arrives asynchronously, so writes and the final read both lock played.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (played) {
				playing[0] = track;
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		// The fake decoder copies each input buffer to its output and appends it to decoded, so
		// decoded holds the frames the player fed in.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
			byte[] frame = new byte[in.remaining()];
			in.get(frame);
			out.put(frame);
			synchronized (decoded) {
				decoded.write(frame, 0, frame.length);
			}
		}));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The player must connect back and send an open packet naming the path, "news".
			assertTrue(player.open("TalvaTiaRtsp://127.0.0.1:" + server.getLocalPort() + "/news", null));
			try (Socket connection = server.accept()) {
				connection.setSoTimeout(10000);
				FifoBuffer received = new FifoBuffer();
				Object[] name = new Object[1];
				assertTrue(readPacket(connection.getInputStream(), received).getStreamName(name));
				assertEquals("news", name[0]);

				OutputStream out = connection.getOutputStream();
				LivePacket packet = new LivePacket();
				StreamInfo info = new StreamInfo();
				info.videoCodecID = 28;
				info.videoWidth = 320;
				info.videoHeight = 240;
				info.audioCodecID = 86018;
				info.audioSampleRate = 8000;
				info.audioChannels = 1;
				packet.buildStreamInfoPacket(info);
				out.write(packet.getData(false));
				// a frame before the first key frame is dropped, the key frame and those after it are decoded
				ByteArrayOutputStream keyFrameOn = new ByteArrayOutputStream();
				int[] flagsInOrder = { 0, 1, 0 };
				for (int i = 0; i < flagsInOrder.length; i++) {
					AvPacket frame = new AvPacket();
					frame.flags = flagsInOrder[i];
					frame.data = new byte[] { 0, 0, 0, 1, (byte) i };
					// Builds the expected decoder input by the same rule: nothing before the first
					// key frame, everything from it on.
					if (frame.isKeyFrame() || keyFrameOn.size() > 0) {
						keyFrameOn.write(frame.data);
					}
					packet.buildVideoDataPacket(frame);
					out.write(packet.getData(false));
				}

				ByteArrayOutputStream sent = new ByteArrayOutputStream();
				for (int i = 1; i <= 3; i++) {
					AvPacket audio = new AvPacket();
					audio.dts = 180000L * i;
					audio.data = new byte[] { (byte) i, 10, 20, 30, 40, 50, 60, 70 };
					sent.write(audio.data);
					packet.buildAudioDataPacket(audio);
					out.write(packet.getData(false));
				}

				// Playback is asynchronous, so this waits up to ten seconds for both recorders to
				// reach the sent sizes.
				long deadline = System.currentTimeMillis() + 10000;
				while ((played.size() < sent.size() || decoded.size() < keyFrameOn.size())
						&& System.currentTimeMillis() < deadline) {
					Thread.sleep(10);
				}
				synchronized (played) {
					assertArrayEquals(sent.toByteArray(), played.toByteArray());
				}
				synchronized (decoded) {
					assertArrayEquals(keyFrameOn.toByteArray(), decoded.toByteArray());
				}
				// The player sends an alive packet over the same connection.
				assertEquals(LivePacket.CMD_ALIVE, readPacket(connection.getInputStream(), received).getCommand());
				player.close();
				// Closing the player releases its AudioTrack.
				assertEquals(AudioTrack.STATE_UNINITIALIZED, playing[0].getState());
			}
		} finally {
			// close also runs on this path after the close already done above, and the audio
			// listener is removed so it does not outlive this test.
			player.close();
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
