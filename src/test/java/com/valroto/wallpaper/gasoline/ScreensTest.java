/*
 * Checks the screens against a running engine: the intents Main's buttons start, that values
 * chosen on WallpaperSettings reach a WallpaperHost engine through the shared "wallpapersettings"
 * preferences, and that TimePreference's alarm time dialog stores hour and minute only when
 * confirmed. setHour changes the JVM's default time zone, so restoreZone puts the saved zone back
 * after each test.
 */
package com.valroto.wallpaper.gasoline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void launcherButtonsOpenThePickerOnThisWallpaperAndTheSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		main.findViewById(R.id.button).performClick();
		// getNextStartedActivity removes the intent it returns, so the next call yields the second
		// button's intent.
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
		assertEquals(new ComponentName(main, Wallpaper.class), picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

		main.findViewById(R.id.button2).performClick();
		assertEquals(new ComponentName(main, WallpaperSettings.class), shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void settingsChosenOnTheScreenChangeWhatTheRunningEngineDraws() throws Exception {
		WallpaperHost.setHour(12);
		WallpaperHost host = new WallpaperHost();
		// The settings screen writes to the same preference file the already running engine
		// listens to, so no new engine is needed.
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();

		((ListPreference) settings.findPreference("dayThemePref")).setValue("Green");
		((ListPreference) settings.findPreference("preferenceTime")).setValue("24 Hour Clock");

		// Waits out the minute's end so that the frame's clock text and the expected string read
		// the same minute.
		WallpaperHost.clearOfMinuteEnd();
		WallpaperHost.Frame frame = host.frame();
		host.assertTheme(frame, R.drawable.dash_green, R.color.green);
		// The 24-hour pattern has no letters, so unlike DashboardTest no lowercasing is needed.
		assertEquals(new SimpleDateFormat("H : mm", Locale.US).format(new Date()), frame.texts.get(0));
	}

	@Test
	public void alarmTimeDialogOpensOnTheStoredTimeAndOnlyOkStoresThePickedOne() {
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		SharedPreferences preferences = settings.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
		// Index 5 here and the onItemClick position 5 below must both point at the alarm time
		// item.
		TimePreference time = (TimePreference) settings.getPreferenceScreen().getPreference(5);

		// With no stored time it opens on the engine's default, 0:00.
		settings.getPreferenceScreen().onItemClick(null, null, 5, 0);
		// tp is the dialog's time picker, filled from the stored hour and minute when the dialog
		// opens.
		assertEquals(0, (int) time.tp.getCurrentHour());
		assertEquals(0, (int) time.tp.getCurrentMinute());
		time.tp.setCurrentHour(7);
		time.tp.setCurrentMinute(45);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click handling queued on the main looper before the stored values are read.
		ShadowLooper.idleMainLooper();
		// −1 as the default tells an absent key apart from a stored 0.
		assertEquals(7, preferences.getInt("hour", -1));
		assertEquals(45, preferences.getInt("minute", -1));

		settings.getPreferenceScreen().onItemClick(null, null, 5, 0);
		assertEquals(7, (int) time.tp.getCurrentHour());
		assertEquals(45, (int) time.tp.getCurrentMinute());
		time.tp.setCurrentHour(21);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(7, preferences.getInt("hour", -1));
		assertEquals(45, preferences.getInt("minute", -1));
	}
}
