package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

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
			assertEquals(LoginActivity._fontRegular, title.getTypeface());
		}
		assertEquals(4, tabs.getTabHost().getCurrentTab());
	}
}
