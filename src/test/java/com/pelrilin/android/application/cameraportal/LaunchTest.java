/*
 * Checks the tab screen right after launch against the test portal: with no saved password it
 * shows five tabs and opens on Settings, and with a saved password it opens on Cameras and later
 * shows the unread badge.
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppRun {

	@Test
	public void firstStartShowsFiveTabsOnSettings() {
		LoginActivity tabs = launch();

		TabWidget widget = tabs.getTabWidget();
		String[] titles = { "Cameras", "Zones", "Recordings", "Messages", "Settings" };
		assertEquals(5, widget.getTabCount());
		for (int i = 0; i < 5; i++) {
			TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(titles[i], title.getText().toString());
			// Every tab title uses the app's regular font.
			assertEquals(LoginActivity._fontRegular, title.getTypeface());
		}
		// 4 is Settings in the titles above; AppRun resets the static _currentTab to 4 before each
		// test.
		assertEquals(4, tabs.getTabHost().getCurrentTab());
		assertEquals(View.GONE, LoginActivity._badgeMessages.getVisibility());
		// Launch starts an analytics session: the first log line under that tag begins with
		// startNewSession.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.startsWith("startNewSession"));
	}

	@Test
	public void savedPasswordStartsOnCamerasWithTheUnreadBadge() throws Exception {
		savedCredentials("anna", "anna-pass");
		LoginActivity tabs = launch();
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		// The badge appears only after the messages are fetched in the background.
		waitFor("the unread badge", () -> LoginActivity._badgeMessages.getVisibility() == View.VISIBLE);
		// anna has 6 messages on the test portal, of which 5 are unread.
		assertEquals("5", LoginActivity._badgeMessages.getText().toString());
	}
}
