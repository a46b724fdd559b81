/*
 * Each listener method turns one callback into a single text line and hands it to the consumer
 * given at construction, so main can print the lines and InfoClientTest can queue and compare
 * them. main registers the listener before Initialize and blocks on a latch that the consumer
 * releases when the onInitialized line arrives, so the terminal name is read only after
 * initialization has reported. Weather is then read show type by show type until getNextWeather
 * returns false. Uninitialize runs once standard input yields a byte or ends.
 */
package com.talvatia.infbase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * The library's example: starts the client bridge, prints each callback with its values, the
 * terminal name and the weather of every show type, and stops on Enter or at the end of input.
 * Usage: Example &lt;server&gt; &lt;terminal&gt; [weather area]
 */
public class Example implements IInfoClientListener {
	private final Consumer<String> out;
	/** What onCaptureScreen answers; null lets the next listener answer. */
	ByteArrayOutputStream screen;

	Example(Consumer<String> out) {
		this.out = out;
	}

	@Override
	public void onInitialized(boolean initOK) {
		out.accept("onInitialized " + initOK);
	}

	@Override
	public void onDisplayPageChanged(ArrayList<String> displayPages) {
		out.accept("onDisplayPageChanged " + displayPages);
	}

	@Override
	public void onUpdateDeliverItems(ArrayList<DeliverItem> deliverItem) {
		// Each item becomes one bracketed group: guid, text, start time in epoch milliseconds,
		// minutes, frequency and file name, then each setting as its page name directly followed
		// by its show-object list, as in "Lobby[Ticker, Clock]".
		StringBuilder line = new StringBuilder("onUpdateDeliverItems");
		for (DeliverItem item : deliverItem) {
			line.append(" [").append(item.ItemGuid).append(' ').append(item.Text).append(' ')
					.append(item.StartTime.getTime()).append(' ').append(item.DeliverMinutes).append(' ')
					.append(item.Frequency).append(' ').append(item.FileName);
			for (DeliverSetting setting : item.DeliverSettings) {
				line.append(' ').append(setting.PageName).append(setting.ShowObjects);
			}
			line.append(']');
		}
		out.accept(line.toString());
	}

	@Override
	public void onRemoveDeliverItems(ArrayList<UUID> removedItems) {
		out.accept("onRemoveDeliverItems " + removedItems);
	}

	@Override
	public void onSetTextData(String textObjectName, String text) {
		out.accept("onSetTextData " + textObjectName + " " + text);
	}

	@Override
	public void onSetPromptInfo(String objectName, String text, String imageFileName, int showTimeInMs) {
		out.accept("onSetPromptInfo " + objectName + " " + text + " " + imageFileName + " " + showTimeInMs);
	}

	@Override
	public void onSetServerIP(String serverIP) {
		out.accept("onSetServerIP " + serverIP);
	}

	@Override
	public void onSetVolumn(int volumn) {
		out.accept("onSetVolumn " + volumn);
	}

	@Override
	public void onSetPowerOnTime(int year, int month, int day, int hour, int minute) {
		out.accept("onSetPowerOnTime " + year + " " + month + " " + day + " " + hour + " " + minute);
	}

	@Override
	public void onStartLogService() {
		out.accept("onStartLogService");
	}

	@Override
	public void onStopLogService() {
		out.accept("onStopLogService");
	}

	@Override
	public ByteArrayOutputStream onCaptureScreen() {
		out.accept("onCaptureScreen");
		return screen;
	}

	public static void main(String[] args) throws Exception {
		// Exits with status 2 when the server or terminal argument is missing.
		if (args.length < 2) {
			System.err.println("usage: Example <server> <terminal> [weather area]");
			System.exit(2);
		}
		CountDownLatch initialized = new CountDownLatch(1);
		InfoClient client = InfoClient.GetInstance();
		client.addEventListener(new Example(line -> {
			System.out.println(line);
			// Matches both "onInitialized true" and "onInitialized false", so the wait ends
			// whether or not initialization succeeded.
			if (line.startsWith("onInitialized")) {
				initialized.countDown();
			}
		}));
		client.Initialize(args[0], InfoClient.ClientType.Normal, args[1]);
		// Blocks with no time limit until the onInitialized line has been seen.
		initialized.await();
		System.out.println("terminal name: " + client.getTerminalName());

		if (args.length > 2) {
			WeatherInfo.setLocalWeatherArea(args[2]);
		}
		WeatherInfo weather = new WeatherInfo();
		// Walks every show-type value from ShowType_Local through ShowType_SightSee inclusive by
		// incrementing the int.
		for (int showType = WeatherInfo.ShowType_Local; showType <= WeatherInfo.ShowType_SightSee; showType++) {
			while (weather.getNextWeather(showType)) {
				System.out.println("weather " + showType + ": " + weather.AreaName + " " + weather.Weather1 + " "
						+ weather.Weather2 + " " + weather.Temperature + " " + weather.Wind);
			}
		}

		System.out.println("listening on UDP port 62001; press Enter to stop");
		// Blocks until one byte arrives or input ends.
		System.in.read();
		client.Uninitialize();
	}
}
