/*
 * Checks delivery rules on DeliverSetting and DeliverItem: page and show-object names match
 * regardless of case, an item delivers to a place when one of its settings matches, and an item
 * delivers only inside the window that opens at StartTime and lasts DeliverMinutes. The helpers
 * build settings and items with start times set relative to the current clock.
 */
package com.talvatia.infbase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DeliverItemTest {
	private static DeliverSetting setting(String pageName, String... showObjects) {
		DeliverSetting setting = new DeliverSetting();
		setting.PageName = pageName;
		for (String showObject : showObjects) {
			setting.ShowObjects.add(showObject);
		}
		return setting;
	}

	/**
	 * A positive offset puts the start in the future, a negative one in the past.
	 */
	private static DeliverItem item(long startsInMs, int deliverMinutes) {
		DeliverItem item = new DeliverItem();
		item.StartTime = new Date(System.currentTimeMillis() + startsInMs);
		item.DeliverMinutes = deliverMinutes;
		return item;
	}

	@Test
	public void deliversToAMatchingPageAndShowObjectIgnoringCase() {
		// The null show object stays in the list, and the match on "Ticker" must still succeed
		// past it.
		DeliverSetting lobby = setting("Lobby", null, "Ticker");
		assertTrue(lobby.shouldDeliverTo("LOBBY", "ticker"));
		assertFalse(lobby.shouldDeliverTo("Lobby", "Clock"));
		assertFalse(lobby.shouldDeliverTo("Hall", "Ticker"));

		DeliverItem item = item(0, 10);
		// An item with no settings delivers nowhere.
		assertFalse(item.shouldDeliverTo("Lobby", "Ticker"));
		// A null setting ahead of real ones must not stop the later matches.
		item.DeliverSettings.add(null);
		item.DeliverSettings.add(setting("Hall", "Clock"));
		item.DeliverSettings.add(lobby);
		assertTrue(item.shouldDeliverTo("lobby", "TICKER"));
		assertTrue(item.shouldDeliverTo("hall", "clock"));
		assertFalse(item.shouldDeliverTo("Hall", "Ticker"));
	}

	@Test
	public void deliversFromTheStartUntilTheMinutesHavePassed() {
		assertFalse(item(60000, 10).shouldDeliver());
		assertFalse(item(60000, 10).isFinish());
		assertTrue(item(0, 10).shouldDeliver());
		assertFalse(item(0, 10).isFinish());
		// Started exactly ten minutes ago with ten minutes to run, so the window has closed.
		assertFalse(item(-10 * 60000, 10).shouldDeliver());
		assertTrue(item(-10 * 60000, 10).isFinish());
		// 40000 minutes in ms is past the range of an int
		assertTrue(item(-24 * 3600000L, 40000).shouldDeliver());
		assertFalse(item(-24 * 3600000L, 40000).isFinish());
	}
}
