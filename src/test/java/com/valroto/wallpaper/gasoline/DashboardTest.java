/*
 * Draws one frame after a 60 % battery broadcast and checks the fuel needle's angle and the clock
 * and date texts, first under default preferences and then after changing the clock and date
 * formats.
 */
package com.valroto.wallpaper.gasoline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private static String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date()).toLowerCase(Locale.US);
	}

	@Test
	public void fuelNeedleShowsBatteryAndTextFollowsClockAndDateSettings() throws Exception {
		WallpaperHost host = new WallpaperHost();
		// Level 60 of scale 100; the 9° asserted below equals 60 / 100 × 90 − 45, the same −45° to
		// 45° sweep that EngineTest reads back from the signal needle.
		host.battery(60);

		WallpaperHost.clearOfMinuteEnd();
		WallpaperHost.Frame frame = host.frame();
		// Background, fuel needle, its base, signal needle, its base.
		assertEquals(9f, frame.angle(1), 0.01f);
		assertEquals(Arrays.asList(format("h : mm a"), format("dd.MM.yyyy")), frame.texts);

		host.preferences.edit().putString("preferenceTime", "24 Hour Clock").putString("preferenceDate", "mm.dd.yyyy").commit();
		WallpaperHost.clearOfMinuteEnd();
		frame = host.frame();
		assertEquals(Arrays.asList(format("H : mm"), format("MM.dd.yyyy")), frame.texts);
	}
}
