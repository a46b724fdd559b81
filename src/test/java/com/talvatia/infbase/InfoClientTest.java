/*
 * Drives the shared InfoClient singleton from a loopback UDP socket bound to port 62002 that plays
 * the native side. Before each test the listener is added and Initialize must report
 * "onInitialized true". After it, Uninitialize and removeEventListener leave the singleton free
 * for the next test. A command goes out as a PeerPacket to port 62001. reply then reads the
 * client's answer on the same socket and matches its command and packet id, while nextCall takes
 * the line the Example listener queued for the callback.
 */
package com.talvatia.infbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Plays the native peer: it sends from 127.0.0.1:62002 to the client's port 62001. */
public class InfoClientTest {
	/** Builds the peer's commands with NetPacket's own writers; strings go as UTF-8 bytes. */
	static class PeerPacket extends LocalPacket {
		/**
		 * Writes the header first, then the values in argument order, then finishPacket. A String
		 * is written as its UTF-8 bytes through the byte-array writer, and any value that is not a
		 * String, byte[], Long or UUID must be an Integer or the cast throws.
		 */
		PeerPacket(int command, Object... values) {
			preparePacketHeader(command);
			for (Object value : values) {
				if (value instanceof String) {
					write(((String) value).getBytes(StandardCharsets.UTF_8));
				} else if (value instanceof byte[]) {
					write((byte[]) value);
				} else if (value instanceof Long) {
					// Unboxing to long picks the eight-byte writer rather than the int one.
					write((long) (Long) value);
				} else if (value instanceof UUID) {
					write((UUID) value);
				} else {
					write((int) (Integer) value);
				}
			}
			finishPacket();
		}
	}

	private static DatagramSocket peer;
	private final InfoClient client = InfoClient.GetInstance();
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
	private final Example listener = new Example(calls::add);

	@BeforeClass
	public static void bindPeer() throws Exception {
		// Bound for the whole class, and aDatagramFromAnotherPortIsDropped shows the client acts
		// only on datagrams from this port.
		peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 62002));
		// A missing reply then fails with a timeout instead of hanging the run.
		peer.setSoTimeout(5000);
	}

	@AfterClass
	public static void closePeer() {
		peer.close();
	}

	@Before
	public void initialize() throws Exception {
		client.addEventListener(listener);
		assertTrue(client.Initialize("server", InfoClient.ClientType.Normal, "terminal-7"));
		assertEquals("onInitialized true", nextCall());
	}

	@After
	public void uninitialize() {
		client.Uninitialize();
		client.removeEventListener(listener);
	}

	private String nextCall() throws InterruptedException {
		// Returns null after five seconds, so a missing callback fails the following assertEquals
		// instead of blocking.
		return calls.poll(5, TimeUnit.SECONDS);
	}

	private static int send(DatagramSocket from, int command, Object... values) throws Exception {
		PeerPacket packet = new PeerPacket(command, values);
		byte[] data = packet.getData(false);
		from.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 62001));
		// The id lets reply check that the answer belongs to this command.
		return packet.getPacketID();
	}

	private static int send(int command, Object... values) throws Exception {
		return send(peer, command, values);
	}

	/** The next reply to the peer, checked for its command and packet id. */
	private static LocalPacket reply(int command, int packetID) throws Exception {
		// 65536 bytes holds any UDP payload.
		byte[] buffer = new byte[65536];
		peer.receive(new DatagramPacket(buffer, buffer.length));
		LocalPacket packet = new LocalPacket();
		assertTrue(packet.fromBuffer(buffer, false));
		assertEquals(command, packet.getCommand());
		assertEquals(packetID, packet.getPacketID());
		return packet;
	}

	private void assertAckAndCall(String call, int command, Object... values) throws Exception {
		// The ack is read first, then the queued callback line.
		reply(LocalPacket.CMD_ACK, send(command, values));
		assertEquals(call, nextCall());
	}

	@Test
	public void startsStopsAndReachesTheNativeSide() throws Exception {
		assertEquals("terminal-7", client.getTerminalName());
		// These two calls are only required not to throw.
		client.SetScreenRotation(90);
		client.SetPowerControllerPort("/dev/ttyS1");
		File file = File.createTempFile("handwriting", ".png");
		file.deleteOnExit();
		assertTrue(client.UploadHandwritingFile(file.getPath()));
		// A missing path and a directory are both refused.
		assertFalse(client.UploadHandwritingFile(file.getPath() + ".missing"));
		assertFalse(client.UploadHandwritingFile(file.getParent()));

		client.Uninitialize();
		// Binding 62001 succeeds only if Uninitialize released the client's socket.
		new DatagramSocket(62001).close();
		assertEquals("", client.getTerminalName());
		// An empty server name makes initialization report false, and the After step still
		// uninitializes.
		client.Initialize("", InfoClient.ClientType.Interactive, "terminal-7");
		assertEquals("onInitialized false", nextCall());
	}

	@Test
	public void pagesAndDeliverItems() throws Exception {
		// Sent as a directory, a count and the file names, and the callback gets each name
		// prefixed with the directory.
		assertAckAndCall("onDisplayPageChanged [/data/a.xml, /data/页面.xml]",
				LocalPacket.CMD_DISPLAY_PAGE_CHANGED, "/data/", 2, "a.xml", "页面.xml");

		UUID first = new UUID(1, 2);
		UUID second = new UUID(-3, 4);
		// Per item the packet holds guid, text, start time in seconds (1798000000 becomes
		// 1798000000000 ms), minutes, frequency, file name and setting count, then per setting its
		// page, show-object count and names. The second item has a zero start, an empty file name
		// and no settings, so its group ends with a bare space.
		assertAckAndCall("onUpdateDeliverItems [" + first + " 通知 1798000000000 90 3 notice.png Lobby[Ticker, Clock] Hall[]]"
				+ " [" + second + " b 0 0 0 ]", LocalPacket.CMD_UPDATE_DELIVER_ITEM, 2,
				first, "通知", 1798000000L, 90, 3, "notice.png", 2, "Lobby", 2, "Ticker", "Clock", "Hall", 0,
				second, "b", 0L, 0, 0, "", 0);

		// A count followed by the ids, and the callback lists them in the order sent.
		assertAckAndCall("onRemoveDeliverItems [" + first + ", " + second + "]",
				LocalPacket.CMD_REMOVE_DELIVER_ITEM, 2, first, second);
	}

	@Test
	public void textPromptServerAndVolume() throws Exception {
		assertAckAndCall("onSetTextData ticker 欢迎光临", LocalPacket.CMD_SET_TEXT_DATA, "ticker", "欢迎光临");
		assertAckAndCall("onSetPromptInfo prompt Closing soon /img/close.png 3000",
				LocalPacket.CMD_SET_PROMPT_INFO, "prompt", "Closing soon", "/img/close.png", 3000);
		assertAckAndCall("onSetServerIP server.example", LocalPacket.CMD_SET_SERVER, "server.example");
		assertAckAndCall("onSetVolumn 35", LocalPacket.CMD_SET_VOLUMN, 35);
	}

	@Test
	public void powerOnTimeSplitsIntoItsFields() throws Exception {
		// The long is read as yyyyMMddHHmm: 202612241830 splits into 2026, 12, 24, 18 and 30,
		// while Long.MAX_VALUE gives all zero fields.
		assertAckAndCall("onSetPowerOnTime 2026 12 24 18 30", LocalPacket.CMD_SET_POWER_ON_TIME, 202612241830L);
		assertAckAndCall("onSetPowerOnTime 0 0 0 0 0", LocalPacket.CMD_SET_POWER_ON_TIME, Long.MAX_VALUE);
	}

	@Test
	public void stringsConvertBetweenGb2312AndUtf8() throws Exception {
		String text = "数字标牌 signage";
		byte[] gb2312 = text.getBytes("GB2312");
		byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		// Type 1 turns GB2312 bytes into UTF-8 and type 2 the reverse. The answer carries the
		// request's packet id and needs prepareRead before its byte array is read.
		LocalPacket result = reply(LocalPacket.CMD_STRING_CONVERT_RESULT, send(LocalPacket.CMD_STRING_CONVERT, 1, gb2312));
		result.prepareRead();
		assertArrayEquals(utf8, result.readByteArray());
		result = reply(LocalPacket.CMD_STRING_CONVERT_RESULT, send(LocalPacket.CMD_STRING_CONVERT, 2, utf8));
		result.prepareRead();
		assertArrayEquals(gb2312, result.readByteArray());

		// an unknown type gets no reply: the next reply is the volume's ack
		send(LocalPacket.CMD_STRING_CONVERT, 3, utf8);
		assertAckAndCall("onSetVolumn 1", LocalPacket.CMD_SET_VOLUMN, 1);
	}

	@Test
	public void logServiceAndScreenCapture() throws Exception {
		assertAckAndCall("onStartLogService", LocalPacket.CMD_START_LOG_SERVICE);
		assertAckAndCall("onStopLogService", LocalPacket.CMD_STOP_LOG_SERVICE);

		// The listener's screen is null, so with no other listener answering, the capture request
		// gets a NAK.
		reply(LocalPacket.CMD_NAK, send(LocalPacket.CMD_CAP_SCREEN_REQUEST));
		Example capturing = new Example(call -> { });
		capturing.screen = new ByteArrayOutputStream();
		capturing.screen.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// Added after the first listener, which returns null, so this one's bytes are the ones
		// sent back in CMD_SCREEN_DATA.
		client.addEventListener(capturing);
		LocalPacket screen = reply(LocalPacket.CMD_SCREEN_DATA, send(LocalPacket.CMD_CAP_SCREEN_REQUEST));
		screen.prepareRead();
		assertArrayEquals(capturing.screen.toByteArray(), screen.readByteArray());
		client.removeEventListener(capturing);
	}

	@Test
	public void uninitializeLetsACallbackThatIsDispatchingFinish() throws Exception {
		long start;
		// holding the client's monitor pins Uninitialize between the ack and the callback
		synchronized (client) {
			reply(LocalPacket.CMD_ACK, send(LocalPacket.CMD_SET_VOLUMN, 5));
			start = System.currentTimeMillis();
			client.Uninitialize();
		}
		// Uninitialize must return within five seconds while the dispatch waits on the held
		// monitor. The volume line must already be queued once the block ends, since poll here
		// does not wait.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals("onSetVolumn 5", calls.poll());
	}

	@Test
	public void aDatagramFromAnotherPortIsDropped() throws Exception {
		try (DatagramSocket stranger = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Sent from an ephemeral port, so no ack is read and no callback is expected.
			send(stranger, LocalPacket.CMD_SET_VOLUMN, 99);
		}
		// The first line queued is for 7, showing the 99 command was never dispatched.
		assertAckAndCall("onSetVolumn 7", LocalPacket.CMD_SET_VOLUMN, 7);
	}

	@Test
	public void weatherGivesOneAreaPerCall() throws Exception {
		WeatherInfo weather = new WeatherInfo();
		WeatherInfo.setLocalWeatherArea("北京");
		// The local type, set to one area, returns that area's data, then false, then starts again
		// from the first area.
		assertTrue(weather.getNextWeather(WeatherInfo.ShowType_Local));
		assertEquals(Arrays.asList("北京", 1, 2, "-3~5", "北风3级"),
				Arrays.asList(weather.AreaName, weather.Weather1, weather.Weather2, weather.Temperature, weather.Wind));
		assertFalse(weather.getNextWeather(WeatherInfo.ShowType_Local));
		assertTrue(weather.getNextWeather(WeatherInfo.ShowType_Local));

		// The local zone yields two areas before false, and the sightseeing type yields none.
		assertTrue(weather.getNextWeather(WeatherInfo.ShowType_LocalZone));
		assertEquals("Tianjin", weather.AreaName);
		assertTrue(weather.getNextWeather(WeatherInfo.ShowType_LocalZone));
		assertEquals("Langfang", weather.AreaName);
		assertFalse(weather.getNextWeather(WeatherInfo.ShowType_LocalZone));
		assertFalse(weather.getNextWeather(WeatherInfo.ShowType_SightSee));
	}
}
