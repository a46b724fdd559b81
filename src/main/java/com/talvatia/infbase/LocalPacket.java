/*
 * Parses the command packets of a local control channel and builds its replies, using NetPacket's
 * framing with its own magic value and encoding key. Each get method checks the command, which
 * also moves reading to the payload, then fills the caller's retValues slots in a fixed order. On
 * a wrong command, a short payload or a too-small array it returns false and leaves the slots
 * unset. Strings here are UTF-8 byte arrays without the character masking NetPacket applies to its
 * own strings, and replies reuse the request's packet ID.
 */
package com.talvatia.infbase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

class LocalPacket extends NetPacket {

	public LocalPacket()
	{
	}
		
	public static final int CMD_ACK = 2;
	public static final int CMD_NAK = 3;
	
	public static final int CMD_STRING_CONVERT = 4;
	public static final int CMD_STRING_CONVERT_RESULT = 5;
	
	public static final int CMD_DISPLAY_PAGE_CHANGED = 6;
	public static final int CMD_WEATHER_DATA_CHANGED = 7;
	public static final int CMD_UPDATE_DELIVER_ITEM = 8;
	public static final int CMD_REMOVE_DELIVER_ITEM = 9;
	public static final int CMD_SET_TEXT_DATA = 10;
	public static final int CMD_SET_PROMPT_INFO = 11;
	public static final int CMD_SET_SERVER = 12;
	public static final int CMD_SET_VOLUMN = 13;
	public static final int CMD_SET_POWER_ON_TIME = 14;
	public static final int CMD_START_LOG_SERVICE = 0x2001;
	public static final int CMD_STOP_LOG_SERVICE = 0x2002;

	public static final int CMD_CAP_SCREEN_REQUEST = 0x3001;
	public static final int CMD_SCREEN_DATA = 0x3002;

	/**
	 * Magic value checked at offset 8 on receipt; it differs from LivePacket's, so a frame of one
	 * family is refused by the other.
	 */
	@Override
	protected int getPacketHeader() {
		return 0x20160716;
	}

	@Override
	protected long getPacketMask() {
		return byte2Dword('w');
	}

	public void buildAckPacket(int packetID) {
		preparePacketHeader(CMD_ACK, packetID);
		finishPacket();
	}

	public void buildNakPacket(int packetID) {
		preparePacketHeader(CMD_NAK, packetID);
		finishPacket();
	}
	
	/**
	 * 获取字符串转换数据
	 * @param retValues
	 * 			retValues[0] - convertType, 整数类型
	 * 			retValues[1] - stringData, Byte数组类型
	 * @return 如果失败，则返回false
	 */
	public boolean getStringData(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_STRING_CONVERT) return false;
			
			retValues[0] = readInt();
			retValues[1] = readByteArray();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 发送字符串转换结果
	 * @param packetID - 消息ID
	 * @param data - 转换结果
	 */
	public void buildStringConvertResultPacket(int packetID, byte[] data) {
		// Passing the request's packetID lets the receiver match this result to its request; a
		// value of 0 would get a new ID instead.
		preparePacketHeader(CMD_STRING_CONVERT_RESULT, packetID);
		write(data);
		finishPacket();
	}
	
	/**
	 * Reads a length-prefixed byte array as UTF-8 text without unmasking, unlike
	 * NetPacket.readString; a zero length gives an empty string.
	 */
	private String readRawString() throws UnsupportedEncodingException {
		return new String(readByteArray(), "utf-8");
	}

	/**
	 * 获取页面发生变化时的显示页
	 * @param retValues
	 * 			retValues[0] - displayPages, ArrayList<String>类型
	 * @return 如果失败，则返回false
	 */
	public boolean getDisplayPages(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_DISPLAY_PAGE_CHANGED) return false;
			
			// The first string is a common prefix joined to every page name, e.g. prefix "pages/"
			// and name "a" give "pages/a".
			String dataPath = readRawString();
			
			int num = readInt();
			ArrayList<String> displayPages = new ArrayList<String>();
			// A negative count skips the loop and yields an empty list; a count larger than the
			// payload holds ends in an underflow that returns false.
			for (int i=0; i<num; ++i) {
				displayPages.add(dataPath + readRawString());
			}
			retValues[0] = displayPages;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 获取添加或更新的播报条目数据
	 * @param retValues
	 * 			retValues[0] - deliverItems, ArrayList<DeliverItem>类型
	 * @return 如果失败，则返回false
	 */
	public boolean getDeliverItems(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_UPDATE_DELIVER_ITEM) return false;
			
			// Each item is a UUID, text, start time, two ints and a file name, followed by a
			// counted list of settings, each a page name with a counted list of object names.
			int num = readInt();
			ArrayList<DeliverItem> deliverItems = new ArrayList<DeliverItem>();
			for (int i=0; i<num; ++i) {
				DeliverItem item = new DeliverItem();
				item.ItemGuid = readUUID();
				item.Text = readRawString();
				// The wire carries seconds; multiplying by 1000 gives the milliseconds Date
				// expects, so 60 becomes one minute after the epoch.
				item.StartTime = new Date(readLong() * 1000);
				item.DeliverMinutes = readInt();
				item.Frequency = readInt();
				item.FileName = readRawString();
				
				int settingNum = readInt();
				for (int j=0; j<settingNum; ++j) {
					DeliverSetting setting = new DeliverSetting();
					item.DeliverSettings.add(setting);
					setting.PageName = readRawString();
					
					int showObjectNum = readInt();
					for (int k=0; k<showObjectNum; ++k) {
						setting.ShowObjects.add(readRawString());
					}
				}
				
				deliverItems.add(item);
			}
			// The list is published only after every item parsed, so a failure part way leaves
			// retValues[0] untouched.
			retValues[0] = deliverItems;
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * 获取删除的播报条目
	 * @param retValues
	 * 			retValues[0] - removedItems, ArrayList<UUID>类型
	 * @return 如果失败，则返回false
	 */
	public boolean getRemovedItems(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_REMOVE_DELIVER_ITEM) return false;
			
			int num = readInt();
			ArrayList<UUID> removedItems = new ArrayList<UUID>();
			for (int i=0; i<num; ++i) {
				removedItems.add(readUUID());
			}
			retValues[0] = removedItems;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 获取文字设定数据
	 * @param retValues
	 * 			retValues[0] - objectName, String类型
	 * 			retValues[1] - text, String类型
	 * @return 如果失败，则返回false
	 */
	public boolean getTextData(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_SET_TEXT_DATA) return false;
			
			retValues[0] = readRawString();
			retValues[1] = readRawString();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * 获取提示设定数据
	 * @param retValues
	 * 			retValues[0] - objectName, String类型
	 * 			retValues[1] - text, String类型
	 * 			retValues[2] - imageFileName, String类型
	 * 			retValues[3] - showTimeInMs, 整数类型
	 * @return 如果失败，则返回false
	 */
	public boolean getPromptInfo(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_SET_PROMPT_INFO) return false;
			
			retValues[0] = readRawString();
			retValues[1] = readRawString();
			retValues[2] = readRawString();
			retValues[3] = readInt();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 获取服务器IP
	 * @param retValues
	 * 			retValues[0] - ip, String类型
	 * @return 如果失败，则返回false
	 */
	public boolean getServerIP(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_SET_SERVER) return false;
			
			retValues[0] = readRawString();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * 获取音量设置
	 * @param retValues
	 * 			retValues[0] - volumn, 整数类型
	 * @return 如果失败，则返回false
	 */
	public boolean getVolumn(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_SET_VOLUMN) return false;
			
			retValues[0] = readInt();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * 获取开机时间设置数据
	 * @param retValues
	 * 			retValues[0] - powerOnTime, 长整数类型
	 * @return 如果失败，则返回false
	 */
	public boolean getPowerOnTime(Object[] retValues) {
		try {
			int cmd = getCommand();
			if (cmd != CMD_SET_POWER_ON_TIME) return false;
			
			// Stored as a boxed Long, so callers must cast retValues[0] to Long, not Integer.
			retValues[0] = readLong();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sends captured screen bytes as a length-prefixed array under the given packet ID; null data
	 * is sent as length 0.
	 */
	public void buildScreenDataPacket(int packetID, byte[] data) {
		preparePacketHeader(CMD_SCREEN_DATA, packetID);
		write(data);
		finishPacket();
	}
}
