/*
 * Drives a Wallpaper engine through WallpaperHost to check the signal needle's grading for each
 * network type, the day and night themes by hour, and the alarm: ringing, snooze, dismissal,
 * stopping, ringtone choice and teardown with its draw thread. setHour replaces the JVM's default
 * time zone, so restoreZone puts the saved zone back after each test. The player field is filled
 * by a ShadowMediaPlayer create listener that alarmNow installs, so sound() reports the state of
 * the last player the engine made.
 */
package com.valroto.wallpaper.gasoline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK − 1, so Sunday (1) is index 0; each key must match the
	 * engine's preference key exactly as spelled.
	 */
	private static final String[] DAY_KEYS = {"alarmSunPref", "alarmMonPref", "alarmTuePref", "alarmWedPref",
			"alarmThuPref", "alarmFruPref", "alarmSatPref"};
	/**
	 * alarmNow registers this URI as playable and stores it as the ringtone; it is also what the
	 * engine must fall back to when no ringtone is stored.
	 */
	private static final Uri RINGTONE = Settings.System.DEFAULT_ALARM_ALERT_URI;

	private final TimeZone zone = TimeZone.getDefault();
	private MediaPlayer player;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	// Signal needle

	private static SignalStrength gsm(int asu) {
		// GSM dBm = 2 × ASU − 113, so gsm(9) gives −95 dBm and gsm(20) gives −73 dBm; every other
		// technology keeps its empty reading, and Integer.MAX_VALUE is the platform's unavailable
		// marker for the last argument.
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(2 * asu - 113, 0, Integer.MAX_VALUE),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	/**
	 * The EVDO Ec/Io is fixed at −100; the tests vary only the CDMA dBm and Ec/Io and the EVDO dBm
	 * and SNR.
	 */
	private static SignalStrength cdma(int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoSnr) {
		return new SignalStrength(new CellSignalStrengthCdma(cdmaDbm, cdmaEcio, evdoDbm, -100, evdoSnr), new CellSignalStrengthGsm(),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	/** The signal percentage, read back from the signal needle's angle. */
	private static int signalPercentage(WallpaperHost host, SignalStrength signal) {
		host.telephony.setSignalStrength(signal);
		// Inverts the needle sweep of −45° at 0 % to 45° at 100 %: an angle of 9° reads (9 + 45) /
		// 90 × 100 = 60.
		return Math.round((host.frame().angle(3) + 45) / 90 * 100);
	}

	@Test
	public void signalNeedleShowsTheGsmSignal() {
		WallpaperHost host = new WallpaperHost(TelephonyManager.NETWORK_TYPE_GPRS);
		host.telephony.setSignalStrength(gsm(9));
		assertEquals(9f, host.frame().angle(3), 0.01f);
	}

	@Test
	public void signalPercentageGradesEachNetwork() {
		WallpaperHost host = new WallpaperHost(TelephonyManager.NETWORK_TYPE_GPRS);
		// Across these checks each percentage is 25 per grade of the weaker reading: CDMA's grades
		// 2 and 3 give 2 × 25 = 50, and EVDO's 3 and 1 give 25.
		assertEquals(100, signalPercentage(host, gsm(20)));
		// CDMA: -90 dBm grades 2, Ec/Io -100 grades 3.
		assertEquals(50, signalPercentage(host, cdma(-90, -100, -70, 1)));
		host.telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
		assertEquals(0, signalPercentage(host, gsm(9)));

		// EVDO: -70 dBm grades 3, SNR 1 grades 1; its CDMA readings would grade 4.
		host = new WallpaperHost(TelephonyManager.NETWORK_TYPE_EVDO_0);
		assertEquals(25, signalPercentage(host, cdma(-70, -80, -70, 1)));
	}

	// Day and night themes

	@Test
	public void themeFollowsTheHour() {
		WallpaperHost.setHour(12);
		WallpaperHost host = new WallpaperHost();
		host.assertTheme(host.frame(), R.drawable.dash, R.color.yellow);
		WallpaperHost.setHour(20);
		host.assertTheme(host.frame(), R.drawable.dash_night, R.color.blue);
		// The way back to day holds from 7 on, as for a wallpaper started then.
		WallpaperHost.setHour(7);
		host.assertTheme(host.frame(), R.drawable.dash, R.color.yellow);
	}

	// Alarm clock

	/** A running wallpaper whose alarm is set for this minute, with the ringtone playable and the alarm stream audible. */
	private WallpaperHost alarmNow() throws InterruptedException {
		// Noon is fixed here so that the stored alarm hour of 12 matches the clock the frames
		// read.
		WallpaperHost.setHour(12);
		// Registers the ringtone with a 60-second duration so that the shadow player can prepare
		// and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), RINGTONE),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		WallpaperHost host = new WallpaperHost();
		// Volume 5 keeps the alarm stream audible; the muted case later sets it to 0.
		host.wallpaper.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		// Waits out the minute's last seconds first, so that the minute stored below is still the
		// current one when the following frames are drawn.
		WallpaperHost.clearOfMinuteEnd();
		host.preferences.edit().putBoolean("alarmPref", true).putString("ringtonePref", RINGTONE.toString())
				.putInt("hour", 12).putInt("minute", Calendar.getInstance().get(Calendar.MINUTE)).commit();
		return host;
	}

	private ShadowMediaPlayer.State sound() {
		return shadowOf(player).getState();
	}

	private static void touch(WallpaperHost host, int action) {
		// Every event has down and event time 0 at position 0, 0, so only the action and the clock
		// between calls differ.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static void tap(WallpaperHost host) {
		touch(host, MotionEvent.ACTION_DOWN);
		touch(host, MotionEvent.ACTION_UP);
	}

	private static void later(long millis) {
		// Moves Robolectric's SystemClock; the snooze and ringing-time tests rely on the engine
		// timing those spans on this clock, while the hour a frame reads stays where setHour put
		// it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
	}

	@Test
	public void alarmRingsSnoozesOnATapAndRingsAgain() throws Exception {
		WallpaperHost host = alarmNow();
		// Ten minutes of snooze: still silent 5 minutes after the tap, ringing again at 10.
		host.preferences.edit().putString("snoozeTimePref", "10 minutes").commit();

		host.frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, sound());
		assertTrue(player.isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		assertEquals(RINGTONE, shadowOf(player).getSourceUri());

		tap(host);
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());
		later(5 * 60000);
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());
		later(5 * 60000);
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, sound());
	}

	@Test
	public void tapDuringTheSnoozeDismissesTheAlarmForThatMinute() throws Exception {
		WallpaperHost host = alarmNow();
		host.frame();
		tap(host);
		// The first tap snoozes and the second dismisses, so no later frame within the minute
		// restarts the sound.
		tap(host);
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());
		later(5 * 60000);
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());
	}

	@Test
	public void heldTouchDoesNotSnoozeButTheNextTapDoes() throws Exception {
		WallpaperHost host = alarmNow();
		host.frame();
		touch(host, MotionEvent.ACTION_DOWN);
		later(2000);
		// A frame drawn while the finger has been down for 2 seconds must not count the touch as a
		// tap.
		host.frame();
		touch(host, MotionEvent.ACTION_UP);
		assertEquals(ShadowMediaPlayer.State.STARTED, sound());

		tap(host);
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());
	}

	@Test
	public void alarmStopsAfterItsRingingTimeAndOnAnySettingChange() throws Exception {
		WallpaperHost host = alarmNow();
		host.frame();
		later(1000000);
		// An hour later, so that the alarm's minute has passed.
		WallpaperHost.setHour(13);
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());

		WallpaperHost.setHour(12);
		// Back at noon, within the alarm's minute, the alarm starts again on the next frame.
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, sound());
		host.preferences.edit().putString("preferenceDate", "mm.dd.yyyy").commit();
		// The change stops the player through the preference listener, with no frame drawn in
		// between.
		assertEquals(ShadowMediaPlayer.State.STOPPED, sound());
	}

	@Test
	public void alarmStaysSilentOnADayOffWhenDisabledAndWhenMuted() throws Exception {
		WallpaperHost host = alarmNow();
		String today = DAY_KEYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];

		host.preferences.edit().putBoolean(today, false).commit();
		host.frame();
		assertTrue(sound() != ShadowMediaPlayer.State.STARTED);

		host.preferences.edit().putBoolean(today, true).putBoolean("alarmPref", false).commit();
		host.frame();
		assertTrue(sound() != ShadowMediaPlayer.State.STARTED);

		host.preferences.edit().putBoolean("alarmPref", true).commit();
		// Volume 0 on the alarm stream counts as muted, so the alarm stays silent even though it
		// is enabled for today.
		host.wallpaper.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		host.frame();
		assertTrue(sound() != ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void alarmPlaysTheAlarmSoundByDefaultThenEachNewRingtoneAndStartsNoBrokenOne() throws Exception {
		Uri chime = Uri.parse("content://media/internal/audio/media/7");
		Uri deleted = Uri.parse("content://media/internal/audio/media/8");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), chime),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Setting this URI as a data source throws the IOException, as for a ringtone whose file
		// is gone.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), deleted), new IOException("deleted"));
		WallpaperHost host = alarmNow();
		// A device's player refuses calls made in the wrong state.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

		// With no stored ringtone the engine plays the default alarm URI.
		host.preferences.edit().remove("ringtonePref").commit();
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, sound());
		assertEquals(RINGTONE, shadowOf(player).getSourceUri());

		// A new ringtone stops the alarm, which then rings again within its minute.
		host.preferences.edit().putString("ringtonePref", chime.toString()).commit();
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, sound());
		assertEquals(chime, shadowOf(player).getSourceUri());

		host.preferences.edit().putString("ringtonePref", deleted.toString()).commit();
		host.frame();
		assertEquals(ShadowMediaPlayer.State.IDLE, sound());
	}

	private static Set<Thread> drawThreads() {
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		// Keeps only the engine's Draw threads, so that the test can tell which one a new engine
		// started.
		threads.removeIf(thread -> !(thread instanceof Wallpaper.WallpaperEngine.Draw));
		return threads;
	}

	@Test
	public void destroyedEngineStopsItsAlarmAndItsDrawThread() throws Exception {
		Set<Thread> before = drawThreads();
		WallpaperHost host = alarmNow();
		Set<Thread> started = drawThreads();
		started.removeAll(before);
		assertEquals(1, started.size());
		host.frame();

		host.engine.onDestroy();
		assertNotEquals(ShadowMediaPlayer.State.STARTED, sound());
		Thread draw = started.iterator().next();
		draw.join(2000);
		assertFalse(draw.isAlive());
	}
}
