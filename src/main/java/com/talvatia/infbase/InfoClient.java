/*
 * A singleton that connects a native library to a local peer, exchanging command packets over
 * loopback UDP. Initialize binds port 62001 and starts two threads. The receive thread parses
 * datagrams from peer port 62002 into LocalPacket objects and queues them in _packetList. The
 * processing thread runs native initialization, then takes each packet, acknowledges it and passes
 * its decoded content to every registered listener; string-conversion and screen-capture requests
 * get result packets instead of a plain ack. Uninitialize stops and joins both threads and closes
 * the socket, and Initialize calls it first, so a second Initialize restarts everything.
 */
package com.talvatia.infbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class InfoClient {
	public enum ClientType { Normal, Interactive }

	/**
	 * Created eagerly when the class loads; with the constructor private, GetInstance is the only
	 * way to reach it.
	 */
	private static final InfoClient g_instance = new InfoClient();
	private InfoClient() {
		_work = false;
		_receiveThread = null;
		_processThread = null;
		_packetList = new LinkedList<LocalPacket>();
		
		try {
			_peerAddress = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		_socket = null;
		
		_serverName = null;
		_terminalName = null;
		_clientType = ClientType.Normal;
		
	}
	
	public static InfoClient GetInstance() {
		return g_instance;
	}
	
	/**
	 * A HashSet, so adding the same listener twice registers it once; its monitor also guards
	 * every notify loop.
	 */
	private HashSet<IInfoClientListener> listeners = new HashSet<IInfoClientListener>();
	public void addEventListener(IInfoClientListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeEventListener(IInfoClientListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Every notify runs while holding the listeners' monitor, so listener changes wait until
	 * callbacks return. It is not this object's monitor, which Uninitialize holds while it waits
	 * for the processing thread to end.
	 */
	private void notifyInitialized(boolean initOK) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onInitialized(initOK);
			}
		}
	}
	
	private void notifyDisplayPageChanged(ArrayList<String> displayPages) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onDisplayPageChanged(displayPages);
			}
		}
	}
	
	private void notifyUpdateDeliverItems(ArrayList<DeliverItem> deliverItem) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onUpdateDeliverItems(deliverItem);
			}
		}
	}

	private void notifyRemoveDeliverItems(ArrayList<UUID> removedItems) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onRemoveDeliverItems(removedItems);
			}
		}
	}
	
	private void notifySetTextData(String objectName, String text) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onSetTextData(objectName, text);
			}
		}
	}
	
	private void notifySetPromptInfo(String objectName, String text, String imageFileName, int showTimeInMs) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onSetPromptInfo(objectName, text, imageFileName, showTimeInMs);
			}
		}
	}
	
	private void notifySetServerIP(String serverIP) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onSetServerIP(serverIP);
			}
		}
	}
	
	private void notifySetVolumn(int volumn) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onSetVolumn(volumn);
			}
		}
	}
	
	private void notifySetPowerOnTime(int year, int month, int day, int hour, int minute) {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onSetPowerOnTime(year, month, day, hour, minute);
			}
		}
	}

	private void notifyStartLogService() {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onStartLogService();
			}
		}
	}

	private void notifyStopLogService() {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				listener.onStopLogService();
			}
		}
	}

	/**
	 * Asks listeners in set iteration order and returns the first non-null capture. With no
	 * listeners, or all returning null, it returns null and the caller sends a NAK.
	 */
	private ByteArrayOutputStream captureScreen() {
		synchronized (listeners) {
			Iterator<IInfoClientListener> iter = listeners.iterator();
			while(iter.hasNext()){
				IInfoClientListener listener = iter.next();
				ByteArrayOutputStream retValue = listener.onCaptureScreen();
				if (retValue != null) {
					return retValue;
				}
			}
		}

		return null;
	}
	
	private native boolean NativeInitialize(String facilityName, int clientType, String terminalName);
	private native void NativeUninitialize();
	public native void SetScreenRotation(int rotation);
	public native void SetPowerControllerPort(String portName);
	public native boolean UploadHandwritingFile(String fileName);
	private native String NativeGetTerminalName();
	
	/**
	 * Synchronized on this object, so it waits while Initialize or Uninitialize holds the monitor.
	 */
	public synchronized String getTerminalName() {
		return NativeGetTerminalName();
	}
	/**
	 * Returns true whenever it completes; a bind failure surfaces as SocketException, and native
	 * initialization success arrives later through onInitialized.
	 */
	public synchronized boolean Initialize(String serverName, ClientType clientType, String terminalName) throws SocketException {
		Uninitialize();
		_serverName = serverName;
		_terminalName = terminalName;
		_clientType = clientType;
		// The peer sends to this fixed port; binding throws SocketException if the port is already
		// in use.
		_socket = new DatagramSocket(c_localPort);
		// A 10 ms receive timeout lets the receive loop wake regularly and recheck _work instead
		// of blocking.
		_socket.setSoTimeout(10);
		_work = true;
		_receiveThread = new Thread(_receiveTask);
		_receiveThread.start();
		_processThread = new Thread(_processTask);
		_processThread.start();
		return true;
	}
	
	public synchronized void Uninitialize() {
		// Clearing _work lets both loops end; after its loop, the processing thread calls
		// NativeUninitialize.
		_work = false;
		if (_receiveThread != null) {
			try {
				// Each join waits at most 10 seconds. If a thread has not finished by then, its
				// reference is dropped anyway and the thread may still be running.
				_receiveThread.join(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_receiveThread = null;
		}
	
		if (_processThread != null) {
			try {
				_processThread.join(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_processThread = null;
		}
		
		// Discards packets still queued from this session, so a later Initialize starts with an
		// empty queue.
		_packetList.clear();
		
		if (_socket != null) {
			_socket.close();
			_socket = null;
		}
	}
	
	/**
	 * This client binds 62001, and it both accepts from and replies to the peer on 62002.
	 */
	private final int c_localPort = 62001;
	private final int c_peerPort = 62002;
	Runnable _receiveTask = new Runnable() {
		@Override
		public void run() {
			// One buffer and one DatagramPacket are reused for every receive, so fromBuffer must
			// read the data before the next receive overwrites it.
			byte[] buffer = new byte[65536];
			DatagramPacket udpPacket = new DatagramPacket(buffer, buffer.length);
			// A new LocalPacket is allocated only after one is queued, so a packet that fails to
			// parse is reused for the next datagram.
			LocalPacket receivedPacket = new LocalPacket();
			
			while(_work)
			{
			    try {
			    	// Without data, receive throws after 10 ms. The empty catch below swallows
			    	// that exception and every other one, so the loop ends only when _work is
			    	// false.
			    	_socket.receive(udpPacket);
			    	// Only datagrams from a loopback address and the peer port are parsed; all
			    	// others are ignored.
			    	if (udpPacket.getAddress().isLoopbackAddress() && (udpPacket.getPort() == c_peerPort)) {
			    		if (receivedPacket.fromBuffer(buffer, false)) {
				    		synchronized (_packetList) {
				    			// When more than 100 packets are waiting, the oldest is discarded
				    			// before the new one is added, so the queue holds at most 101.
				    			if (_packetList.size() > 100) {
				    				_packetList.removeFirst();
				    			}
				    			_packetList.add(receivedPacket);
				    		}
				    		
				    		receivedPacket = new LocalPacket();
				    	}
			    	}
				} catch (Exception e) {
				} 
			}
			
		}
	};
	
	private DatagramSocket _socket;
	private InetAddress _peerAddress;
	private LinkedList<LocalPacket> _packetList;
	/**
	 * Sends on the shared socket. A send error is printed and the packet is dropped without retry.
	 */
	private void SendPacket(LocalPacket thePacket) {
		byte[] packetData = thePacket.getData(false);
		DatagramPacket udpPacket = new DatagramPacket(packetData, packetData.length, _peerAddress, c_peerPort);
		try {
			_socket.send(udpPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static {
		// Loads the native infBase library when the class initializes, before any native method
		// can run.
		System.loadLibrary("infBase");
	}
	
	/**
	 * These are compared with the convertType of a string-convert request; any other value gets no
	 * reply.
	 */
	private final int CONVERT_GB2312_TO_UTF8 = 1;
	private final int CONVERT_UTF8_TO_GB2312 = 2;
	/**
	 * Decodes UTF-8 and re-encodes as GB2312, so characters GB2312 cannot represent become the
	 * encoder's replacement byte. Returns null only if a charset is unsupported.
	 */
	static byte[] Utf8ToGb2312(byte[] utfData) {
		try {
			return new String(utfData, "utf8").getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * The reverse of Utf8ToGb2312; malformed GB2312 input decodes to replacement characters.
	 */
	static byte[] Gb2312ToUtf8(byte[] gbtData) {
		try {
			return new String(gbtData, "gb2312").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	Runnable _processTask = new Runnable() {
		@Override
		public void run()
		{
			// Native setup runs on this thread, not on the caller of Initialize. The ordinal plus
			// 2 sends Normal as 2 and Interactive as 3.
			boolean initOK = NativeInitialize(_serverName, _clientType.ordinal() + 2, _terminalName);
			// Listeners hear the result either way; on failure, the thread returns without calling
			// NativeUninitialize.
			notifyInitialized(initOK);
			
			if (!initOK) {
				return;
			}
		
			LocalPacket resultPacket = new LocalPacket();
			while(_work)
			{
				LocalPacket receivedPacket = null;
				synchronized(_packetList) {
					if (_packetList.size() > 0 ) {
						receivedPacket = _packetList.removeFirst();
					}
				}
				
				if (receivedPacket != null) {
					Object[] retValues;
					switch(receivedPacket.getCommand()) {
					case LocalPacket.CMD_DISPLAY_PAGE_CHANGED:
					{
						// The ack goes out before decoding, so the peer is acknowledged even when
						// the payload fails to parse and no listener is called.
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[1];
						if (receivedPacket.getDisplayPages(retValues)) {
							notifyDisplayPageChanged((ArrayList<String>)retValues[0]);
						}
					}
						break;
					case LocalPacket.CMD_UPDATE_DELIVER_ITEM:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[1];
						if (receivedPacket.getDeliverItems(retValues)) {
							notifyUpdateDeliverItems((ArrayList<DeliverItem>)retValues[0]);
						}
					}
						break;
					case LocalPacket.CMD_REMOVE_DELIVER_ITEM:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[1];
						if (receivedPacket.getRemovedItems(retValues)) {
							notifyRemoveDeliverItems((ArrayList<UUID>)retValues[0]);
						}
					}
						break;
					case LocalPacket.CMD_SET_TEXT_DATA:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[2];
						if (receivedPacket.getTextData(retValues)) {
							notifySetTextData((String)retValues[0], (String)retValues[1]);
						}
					}
						break;
					case LocalPacket.CMD_SET_PROMPT_INFO:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[4];
						if (receivedPacket.getPromptInfo(retValues)) {
							notifySetPromptInfo((String)retValues[0], (String)retValues[1], (String)retValues[2], (Integer)retValues[3]);
						}
					}
						break;
					case LocalPacket.CMD_SET_SERVER:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[1];
						if (receivedPacket.getServerIP(retValues)) {
							notifySetServerIP((String)retValues[0]);
						}
					}
						break;
					case LocalPacket.CMD_SET_VOLUMN:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[1];
						if (receivedPacket.getVolumn(retValues)) {
							notifySetVolumn((Integer)retValues[0]);
						}
					}
						break;
					case LocalPacket.CMD_SET_POWER_ON_TIME: // encoded as yyyyMMddHHmm
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						
						retValues = new Object[1];
						if (receivedPacket.getPowerOnTime(retValues)) {
							long powerOnTime = (Long)retValues[0];
							// Long.MAX_VALUE is not decoded; listeners receive all five fields as
							// zero.
							if (powerOnTime == Long.MAX_VALUE) {
								notifySetPowerOnTime(0, 0, 0, 0, 0);
							} else {
								// Peels off two digits at a time from the right. For example,
								// 123456789012 gives minute 12, hour 90, day 78, month 56 and year
								// 1234.
								int minute = (int)(powerOnTime % 100);
								powerOnTime = powerOnTime / 100;
								int hour = (int)(powerOnTime % 100); 
								powerOnTime = powerOnTime / 100;
								int day = (int)(powerOnTime % 100);
								powerOnTime = powerOnTime / 100;
								int month = (int)(powerOnTime % 100);
								powerOnTime = powerOnTime / 100;
								int year = (int)powerOnTime;
								notifySetPowerOnTime(year, month, day, hour, minute);
							}
						}
					}
						break;
					case LocalPacket.CMD_STRING_CONVERT:
					{
						// No plain ack here: the reply is the result packet carrying the converted
						// bytes. An unknown convertType or a parse failure gets no reply at all.
						retValues = new Object[2];
						if (receivedPacket.getStringData(retValues)) {
							int convertType = (Integer)retValues[0];
							byte[] data = (byte[])retValues[1];
							
							if (convertType == CONVERT_GB2312_TO_UTF8) {
								byte[] outData = Gb2312ToUtf8(data);
								resultPacket.buildStringConvertResultPacket(receivedPacket.getPacketID(), outData);
								SendPacket(resultPacket);
							} else if (convertType == CONVERT_UTF8_TO_GB2312) {
								byte[] outData = Utf8ToGb2312(data);
								resultPacket.buildStringConvertResultPacket(receivedPacket.getPacketID(), outData);
								SendPacket(resultPacket);
							}
						}
					}
						break;
					case LocalPacket.CMD_START_LOG_SERVICE:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						notifyStartLogService();
					}
						break;
					case LocalPacket.CMD_STOP_LOG_SERVICE:
					{
						resultPacket.buildAckPacket(receivedPacket.getPacketID());
						SendPacket(resultPacket);
						notifyStopLogService();
					}
						break;
					case LocalPacket.CMD_CAP_SCREEN_REQUEST:
					{
						// Replies with the image bytes when some listener returns data and with a
						// NAK otherwise, so each capture request gets exactly one answer.
						ByteArrayOutputStream screenData = captureScreen();
						if (screenData != null) {
							resultPacket.buildScreenDataPacket(receivedPacket.getPacketID(), screenData.toByteArray());
						} else {
							resultPacket.buildNakPacket(receivedPacket.getPacketID());
						}
						SendPacket(resultPacket);
					}
					
						break;
					// Unknown commands are dropped without an ack.
					default:
						break;
					}
				} else {
					try {
						// With the queue empty, the thread sleeps 1 ms before polling again rather
						// than waiting on a signal.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Reached only after _work turns false, so native teardown happens on this thread
			// while Uninitialize is joining it.
			NativeUninitialize();
		}
	};
	
	private Thread _receiveThread;
	private Thread _processThread;
	/**
	 * volatile, so the worker threads see the write from Uninitialize without locking.
	 */
	private volatile boolean _work;

	private String _serverName;
	private ClientType _clientType;
	private String _terminalName;
}
