package com.talvatia.infbase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * InfoClient calls these on its processing thread while holding its listener set's lock. A slow
 * callback delays every later command.
 */
public interface IInfoClientListener {
	void onInitialized(boolean initOK);
	
	void onDisplayPageChanged(ArrayList<String> displayPages);
	
	void onUpdateDeliverItems(ArrayList<DeliverItem> deliverItem);

	void onRemoveDeliverItems(ArrayList<UUID> removedItems);

	void onSetTextData(String textObjectName, String text);

	void onSetPromptInfo(String objectName, String text, String imageFileName, int showTimeInMs);

	void onSetServerIP(String serverIP);
	
	void onSetVolumn(int volumn);

	void onSetPowerOnTime(int year, int month, int day, int hour, int minute);

	void onStartLogService();

	void onStopLogService();

	/**
	 * Return null to let the next listener answer. The first non-null stream is sent and the rest
	 * are not asked.
	 */
	ByteArrayOutputStream onCaptureScreen();
}
