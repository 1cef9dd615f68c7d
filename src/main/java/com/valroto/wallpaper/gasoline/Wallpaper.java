/*
 * Draws a live wallpaper of a car dashboard with two needles, one for battery level and one for
 * cellular signal, plus a clock, a date and an alarm. The service keeps the latest signal strength
 * and service state from telephony callbacks in fields that each engine reads. Each engine loads
 * its themes, formats and alarm settings from shared preferences and takes battery levels from
 * broadcasts. A background thread asks for a frame about three times a second, and draw() advances
 * the alarm, snooze and touch-hold timers by elapsed time, starts the alarm at its set minute,
 * swaps the day and night bitmaps by hour and paints the dashboard. Lifting a finger while the
 * alarm rings snoozes it or cancels it.
 */
package com.valroto.wallpaper.gasoline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Calendar;

public class Wallpaper extends WallpaperService {

	/**
	 * drawBackground reads its orientation to choose whether the background fits the width or the
	 * height.
	 */
	private Configuration conf;
	/**
	 * Application context, passed by playAlarm as the context for the ringtone data source.
	 */
	private Context context;
	private TelephonyManager mTelManager;
	/**
	 * Starts as an empty ServiceState rather than null, so isEvdo's null check passes before the
	 * first callback arrives.
	 */
	private ServiceState serviceState = new ServiceState();
	/**
	 * Read once in onCreate and compared by isEvdo, while updateSignalStrength asks the manager
	 * for the network type again on every frame.
	 */
	private int networkType;
	/**
	 * Null until the first callback, which updateSignalStrength treats as zero percent.
	 */
	public SignalStrength signal;

	@Override
	public void onCreate() {
		super.onCreate();
		mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Both kinds of callback are requested here, and onDestroy removes them with LISTEN_NONE.
		mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
		networkType = mTelManager.getNetworkType();
		conf = getResources().getConfiguration();
		context = getApplicationContext();
	}

	@Override
	public void onDestroy() {
		mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each engine reads the signal and service state that this service's listener stores.
		return new WallpaperEngine();
	}

	/**
	 * The callbacks only store the newest values, and the engines read them on their next frame.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			signal = signalStrength;
		}

		@Override
		public void onServiceStateChanged(ServiceState state) {
			serviceState = state;
		}
	};

	/**
	 * Owns one wallpaper surface: it loads theme bitmaps, times the alarm and snooze, reacts to
	 * touches and draws every frame through its Draw thread.
	 */
	public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private static final String TAG = "Gasoline LWP";                                             // Set Tag for LogCat
		/**
		 * Positions are fractions of the canvas, with X multiplied by canvasWidth and Y by
		 * canvasHeight in drawDateAndTime and drawBitmap.
		 */
		private static final float TEXT_POS_X_PORTRAIT = 0.275f;
		private static final float TEXT_POS_Y_PORTRAIT = 0.570f;
		private static final float TEXT_POS_X_LANDSCAPE = 0.368f;
		private static final float TEXT_POS_Y_LANDSCAPE = 0.605f;
		private static final float ALARM_POS_X_LANDSCAPE = 0.350f;
		private static final float ALARM_POS_Y_LANDSCAPE = 0.480f;
		private static final float ALARM_POS_X_PORTRAIT = 0.250f;
		private static final float ALARM_POS_Y_PORTRAIT = 0.480f;
		private static final float GAS_NEEDLE_POS_Y_PORTRAIT = 0.540f;
		private static final float GAS_NEEDLE_POS_Y_LANDSCAPE = 0.520f;
		private static final float SIGNAL_NEEDLE_POS_Y_PORTRAIT = 0.700f;
		private static final float SIGNAL_NEEDLE_POS_Y_LANDSCAPE = 0.820f;
		/**
		 * Sweep in degrees added to minimumAngle, so portrait runs from -45 to 45 and landscape
		 * from -45 to 54.
		 */
		private static final float MAXIMUM_ANGLE_PORTRAIT = 90;
		private static final float MAXIMUM_ANGLE_LANDSCAPE = 99;
		/**
		 * Used for the text and also for the black clearing fill, so draw saves and restores its
		 * color around that fill.
		 */
		private final Paint mPaint = new Paint();
		private boolean mVisible;
		/**
		 * Bitmap filtering keeps the scaled and rotated needles smooth.
		 */
		private Paint needlePaint;
		private Resources res;
		private Bitmap gasNeedle;
		private Bitmap background;
		private Bitmap needleBase;
		private Bitmap signalBase;
		private Bitmap signalNeedle;
		private Bitmap alarm;

		// Drawing positions
		float textPosX = TEXT_POS_X_PORTRAIT;
		float textPosY = TEXT_POS_Y_PORTRAIT;
		float alarmPosX = ALARM_POS_X_PORTRAIT;
		float alarmPosY = ALARM_POS_Y_PORTRAIT;
		float gasNeedlePosY = GAS_NEEDLE_POS_Y_PORTRAIT;
		float signalNeedlePosY = SIGNAL_NEEDLE_POS_Y_PORTRAIT;

		// Resource ids
		private int backgroundID = 0;
		/**
		 * Day resource ids, set by onSharedPreferenceChanged and decoded by updateGraphics while
		 * isDay is true.
		 */
		private int colorID = 0;
		private int gasNeedleID = 0;
		private int needleBaseID = 0;
		private int signalBaseID = 0;
		private int signalNeedleID = 0;
		private int alarmID = 0;

		// Night mode resources
		private int backgroundNID = 0;
		/**
		 * Night counterparts of the ids above, used while isDay is false.
		 */
		private int colorNID = 0;
		private int gasNeedleNID = 0;
		private int needleBaseNID = 0;
		private int signalBaseNID = 0;
		private int signalNeedleNID = 0;
		private int alarmNID = 0;

		// Screen, needle and alarm state
		private int screen_width = 0;
		private int screen_height = 0;
		private Uri ringPref;
		private float maximumAngle = MAXIMUM_ANGLE_PORTRAIT;                                          // Maximum angle of the needles
		/**
		 * Needle angle in degrees at zero percent.
		 */
		private float minimumAngle = -45;
		/**
		 * Percent from 0 to 100, recomputed on every visible frame.
		 */
		private int signalPercentage = -1;
		private int batteryScale = -1;
		/**
		 * Battery percent set by batteryInfo; until the first broadcast -1 gives a portrait angle
		 * of 90 * -0.01 - 45 = -45.9.
		 */
		private int reading = -1;
		private boolean isLandscape = false;
		private boolean isDay = true;
		private SharedPreferences preferences;
		private int timeFormat = 0;
		private int dateFormat = 0;
		/**
		 * Taken fresh in draw and read again by drawDateAndTime, so the alarm check and the text
		 * use the same moment.
		 */
		private Calendar cal;
		private int alarmHour = 0;
		private int alarmMinute = 0;
		private boolean alarmEnabled = false;
		private boolean activeSun = true;
		private boolean activeMon = true;
		private boolean activeTue = true;
		private boolean activeWed = true;
		private boolean activeThu = true;
		private boolean activeFri = true;
		private boolean activeSat = true;
		/**
		 * Milliseconds; the constructor's preference load replaces this value with 5, 10 or 15
		 * minutes.
		 */
		private int snoozeTime = 3000;
		private int snoozeElapsed = 0;
		private boolean snoozing = false;
		/**
		 * A touch held at least this many milliseconds does not snooze when lifted.
		 */
		private int touchHoldTime = 2000;
		private int touchHoldElapsed = 0;
		private boolean touchDown = false;
		/**
		 * alarmSounding marks an alarm run, including its snooze; alarmSuspended blocks the ring
		 * timer and the start check and hides the alarm icon.
		 */
		private boolean alarmSounding = false;
		private boolean alarmSuspended = false;
		/**
		 * Ring time in milliseconds before draw stops the alarm, about 16.7 minutes.
		 */
		private int alarmSoundTime = 1000000;
		private int alarmSoundElapsed = 0;
		/**
		 * Cached by draw from the locked canvas for drawBitmap and drawDateAndTime.
		 */
		private int canvasHeight;
		private int canvasWidth;
		/**
		 * One player for the engine's whole life, reset in playAlarm for each ring and released in
		 * onDestroy.
		 */
		private MediaPlayer mMediaPlayer = new MediaPlayer();

		/**
		 * Realtime of the previous frame; 0 marks the first frame, which counts as zero elapsed.
		 */
		private long last = 0;
		private Draw draw = new Draw();
		private Typeface typeFace;

		/**
		 * Overlay decoded once and painted over the steel dashboard.
		 */
		private Bitmap gloss;

		/**
		 * The preference load runs before the Draw thread starts, so the resource ids and bitmaps
		 * are ready before any frame.
		 */
		WallpaperEngine() {
			// The theme color set by updateGraphics replaces this at once.
			mPaint.setARGB(255, 255, 151, 0);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);

			needlePaint = new Paint();
			needlePaint.setFilterBitmap(true);
			needlePaint.setAntiAlias(true);
			needlePaint.setDither(true);

			res = getResources();

			typeFace = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
			mPaint.setTypeface(typeFace);
			mPaint.setFakeBoldText(false);
			mPaint.setStrokeWidth(0);
			// Raised to 25 in onSurfaceChanged when the surface's longer side is at least 800.
			mPaint.setTextSize(16);

			preferences = getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);
			// The key is ignored, so passing null reloads every setting.
			onSharedPreferenceChanged(preferences, null);

			gloss = BitmapFactory.decodeResource(res, R.drawable.gloss);
			
			// From here the thread calls drawFrame; while mVisible is false, draw only advances
			// the timers.
			draw.start();

		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder); 
			// Needed for the snooze and cancel gestures in onTouchEvent.
			setTouchEventsEnabled(true);
			
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level usually arrives
			// right after registering.
			registerReceiver(batteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			unregisterReceiver(batteryInfo);
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			// The thread sees the flag after its current sleep and frame, then leaves its loop.
			draw.running = false;
			mMediaPlayer.release();

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Draws at once so the change shows without waiting for the next tick.
			drawFrame();
		}


		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// Kept for the black fill that clears the whole screen in draw.
			this.screen_width = width;
			this.screen_height = height;

			// A surface counts as landscape only when it is wider than tall; the text size is
			// raised here but never lowered again.
			if (width > height) {

				isLandscape = true;

				if (width >= 800){
					mPaint.setTextSize(25);
				}

			} else {

				isLandscape = false;

				if (height >= 800){
					mPaint.setTextSize(25);
				}
			}

			// Swaps every layout fraction and the needle sweep for the new orientation.
			if (isLandscape) {

				maximumAngle = MAXIMUM_ANGLE_LANDSCAPE;
				textPosX = TEXT_POS_X_LANDSCAPE;
				textPosY = TEXT_POS_Y_LANDSCAPE;
				alarmPosX = ALARM_POS_X_LANDSCAPE; 
				alarmPosY = ALARM_POS_Y_LANDSCAPE;
				gasNeedlePosY = GAS_NEEDLE_POS_Y_LANDSCAPE;
				signalNeedlePosY = SIGNAL_NEEDLE_POS_Y_LANDSCAPE;

			} else {

				maximumAngle = MAXIMUM_ANGLE_PORTRAIT;
				textPosX = TEXT_POS_X_PORTRAIT;
				textPosY = TEXT_POS_Y_PORTRAIT;
				alarmPosX = ALARM_POS_X_PORTRAIT; 
				alarmPosY = ALARM_POS_Y_PORTRAIT;
				gasNeedlePosY = GAS_NEEDLE_POS_Y_PORTRAIT;
				signalNeedlePosY = SIGNAL_NEEDLE_POS_Y_PORTRAIT;
				// Portrait surfaces taller than 800 place the signal needle at 0.720 of the
				// height.
				if (height > 800){
					signalNeedlePosY = 0.720f;
				}
			} 

			// Decodes the bitmaps again for the current day or night mode.
			updateGraphics();

			if (!mVisible) {
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops draw from rendering once the surface is gone.
			mVisible = false;
		}


		/**
		 * Synchronized with draw, so a touch never changes the alarm flags in the middle of a
		 * frame.
		 */
		@Override
		public synchronized void onTouchEvent(MotionEvent event) {

			int action = event.getAction();

			// Each touch starts its own hold, which draw() times while the finger is down.
			if (action == MotionEvent.ACTION_DOWN){
				touchDown = true;
				touchHoldElapsed = 0;
			}

			// Lifting a finger while the alarm rings snoozes it, unless it was held for
			// touchHoldTime or longer. Lifting again during the snooze cancels it for the rest of
			// the alarm minute.
			if (action == MotionEvent.ACTION_UP){

				touchDown = false;

				if (snoozing) {

					// Lifting during a snooze: alarmSuspended stays true until the clock leaves
					// the alarm minute, so draw's start check does not ring again.
					mMediaPlayer.stop();
					snoozing = false;
					snoozeElapsed = 0;
					alarmSuspended = true;
					alarmSounding = false;

				} else  if ((alarmSounding) && (!alarmSuspended) && (touchHoldElapsed < touchHoldTime)){

					// alarmSounding stays true, but alarmSuspended pauses the ring timer, and draw
					// calls playAlarm once snoozeTime has passed.
					touchHoldElapsed = 0;
					mMediaPlayer.stop();

					alarmSuspended = true;
					snoozeElapsed = 0;
					snoozing = true;

				}
			}

			super.onTouchEvent(event);
		}

		/**
		 * Called by the Draw thread and by onVisibilityChanged. lockCanvas gives null while no
		 * surface is ready, any exception from drawing is dropped so the thread keeps looping, and
		 * the canvas is posted only if it was locked.
		 */
		private void drawFrame() {

			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			try {
				c = holder.lockCanvas();
				if (c != null) {
					draw(c);
				} 
			} catch (Exception e) {

			} finally {
				if (c != null) holder.unlockCanvasAndPost(c);
			}

		}

		/**
		 * Chooses the formula by radio type: GSM asu, or a 0 to 4 EVDO or CDMA level times 25.
		 */
		private void updateSignalStrength() {

			if ((signal == null) || (mTelManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
				signalPercentage = 0;
			} else if (!isCdma()) {
				int asu = signal.getGsmSignalStrength();

				// GSM strength is in asu. 99 means unknown and counts as none. 15 and above count as
				// full, so asu 9 gives 9 / 15 * 100 = 60.
				if (asu == 99){
					signalPercentage = 0;
				} else if (asu >= 15){
					signalPercentage = 100;
				} else {
					signalPercentage = (int) ((asu/15.0f) * 100);
				}

			} else if(isEvdo()){
				// A level of 3 gives 3 * 25 = 75 percent.
				signalPercentage = getEvdoLevel() * 25;
			} else {
				signalPercentage = getCdmaLevel() * 25;
			}
		}

		private boolean isCdma() {
			return (signal != null) && !signal.isGsm();
		}

		private boolean isEvdo () {
			return ((serviceState != null)
					&& ((networkType == TelephonyManager.NETWORK_TYPE_EVDO_0)
							|| (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A)));
		}

		/**
		 * Rates dBm and Ec/Io separately and returns the lower level; for example -80 dBm gives 3
		 * and -120 Ec/Io gives 2, so the result is 2.
		 */
		private int getCdmaLevel() {

			final int cdmaDbm = signal.getCdmaDbm();
			final int cdmaEcio = signal.getCdmaEcio();
			int levelDbm;
			int levelEcio;

			if (cdmaDbm >= -75) levelDbm = 4;
			else if (cdmaDbm >= -85) levelDbm = 3;
			else if (cdmaDbm >= -95) levelDbm = 2;
			else if (cdmaDbm >= -100) levelDbm = 1;
			else levelDbm = 0;

			if (cdmaEcio >= -90) levelEcio = 4;
			else if (cdmaEcio >= -110) levelEcio = 3;
			else if (cdmaEcio >= -130) levelEcio = 2;
			else if (cdmaEcio >= -150) levelEcio = 1;
			else levelEcio = 0;

			return (levelDbm < levelEcio) ? levelDbm : levelEcio;
		}

		/**
		 * Same scheme as getCdmaLevel with EVDO thresholds; -70 dBm gives 3 and SNR 8 gives 4, so
		 * the result is 3.
		 */
		private int getEvdoLevel() {

			int evdoDbm = signal.getEvdoDbm();
			int evdoSnr = signal.getEvdoSnr();
			int levelEvdoDbm;
			int levelEvdoSnr;

			if (evdoDbm >= -65) levelEvdoDbm = 4;
			else if (evdoDbm >= -75) levelEvdoDbm = 3;
			else if (evdoDbm >= -90) levelEvdoDbm = 2;
			else if (evdoDbm >= -105) levelEvdoDbm = 1;
			else levelEvdoDbm = 0;

			if (evdoSnr >= 7) levelEvdoSnr = 4;
			else if (evdoSnr >= 5) levelEvdoSnr = 3;
			else if (evdoSnr >= 3) levelEvdoSnr = 2;
			else if (evdoSnr >= 1) levelEvdoSnr = 1;
			else levelEvdoSnr = 0;

			return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;

		}

		/**
		 * Runs the timers and alarm logic on every call and paints only while visible. The order
		 * matters: the ring and snooze timers advance before the start check, and suspension is
		 * cleared only after that check.
		 */
		synchronized void draw(Canvas canvas) {

			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();

			final long now = SystemClock.elapsedRealtime();
			long elapsed =  now - last;
			// Without this the first frame would count the whole realtime since boot as elapsed.
			if (last == 0) elapsed = 0;

			float intermediateAngle;
			float angle;
			float scale;

			int hour;
			int minute;
			int today;

			cal = Calendar.getInstance();
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			today = cal.get(Calendar.DAY_OF_WEEK);

			// Alarm suspension
			if ((alarmSounding) && (!alarmSuspended)){

				// The timer runs only while ringing; a snooze pauses it because alarmSuspended is
				// then true.
				alarmSoundElapsed += elapsed;

				if (alarmSoundElapsed >= alarmSoundTime){

					mMediaPlayer.stop();
					alarmSounding = false;
					alarmSoundElapsed = 0;

				}
			}

			// Reset the ringing time while the alarm is silent.
			if (!alarmSounding) {
				alarmSoundElapsed = 0;
			}

			// Snoozing done?
			if (snoozing){

				// When the snooze ends, playAlarm starts again and alarmSounding is still true
				// from the original start.
				snoozeElapsed += elapsed;

				if (snoozeElapsed >= snoozeTime){

					alarmSuspended = false;
					snoozing = false;
					snoozeElapsed = 0;

					playAlarm();

				}
			}

			// Touch hold time elapsed?
			if (touchDown){
				// onTouchEvent compares this total with touchHoldTime when the finger lifts.
				touchHoldElapsed += elapsed;
			}

			// Start the alarm?
			if ( (alarmEnabled) && ((alarmHour == hour) && (alarmMinute == minute)) && (!alarmSounding) && (!alarmSuspended)){
				
				// The check repeats on every frame, so alarmSounding and alarmSuspended keep it
				// from restarting within the alarm minute; each weekday flag can veto the start.
				boolean soundAlarm = true;

				switch (today){

				case Calendar.SUNDAY: 
					if (!activeSun){
						soundAlarm = false;
					}
					break;

				case Calendar.MONDAY: 
					if (!activeMon){
						soundAlarm = false;
					}
					break;

				case Calendar.TUESDAY: 
					if (!activeTue){
						soundAlarm = false;
					}
					break;

				case Calendar.WEDNESDAY: 
					if (!activeWed){
						soundAlarm = false;
					}
					break;

				case Calendar.THURSDAY: 
					if (!activeThu){
						soundAlarm = false;
					}
					break;

				case Calendar.FRIDAY: 
					if (!activeFri){
						soundAlarm = false;
					}
					break;

				case Calendar.SATURDAY: 
					if (!activeSat){
						soundAlarm = false;
					}
					break;

				}

				if (soundAlarm){
					alarmSounding = true;
					playAlarm();
				}

			}

			// Leaving the alarm minute clears any cancel, so the alarm can fire again when the
			// minute next comes round.
			if ((alarmHour != hour) || (alarmMinute != minute)){
				alarmSuspended = false;
			}


			if (mVisible){

				// The style is left at FILL after this and is then used for the text.
				int currentColor = mPaint.getColor();

				// Paint Black, so when texture animates edge is always black on rotation.
				canvas.clipRect(0, 0, screen_width, screen_height, Region.Op.REPLACE);

				mPaint.setColor(Color.BLACK);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, screen_width, screen_height, mPaint);

				mPaint.setColor(currentColor);

				// Recomputed only on visible frames.
				updateSignalStrength();

				// Night starts when the hour is below 7 or above 19, and day returns for hours 7
				// to 19. The bitmaps are reloaded only when the mode changes.
				if ((isDay) && (hour < 7 || hour > 19)){

					isDay = false;
					// updateGraphics then replaces this color with the night theme's color.
					mPaint.setARGB(255, 68, 213, 255);

					updateGraphics();

				} else if ( (!isDay) && (hour >= 7) && (hour <= 19) ){

					isDay = true;
					mPaint.setARGB(255, 255, 151, 0);

					updateGraphics();

				}

				// Rotation angle for the gas needle
				intermediateAngle = ( maximumAngle * (reading * 0.01f));
				// Portrait at 50 percent gives 90 * 0.5 - 45 = 0 degrees; landscape at 100 gives
				// 99 - 45 = 54.
				angle = intermediateAngle + minimumAngle;

				// Rotation angle for the signal needle
				intermediateAngle = (maximumAngle * (signalPercentage * 0.01f));
				// Portrait at 60 percent gives 90 * 0.6 - 45 = 9 degrees.
				float angleSignal = intermediateAngle + minimumAngle;

				// The needles reuse the background's scale so they stay sized to the dashboard.
				scale = drawBackground(canvas, background);

				// Needles turn about their bottom centre (pivot Y 1.0), while the bases are placed
				// without rotation over the needle pivots.
				drawBitmap(canvas, gasNeedle, scale, angle, 0.5f, gasNeedlePosY, 0.5f, 1.0f);
				drawBitmap(canvas, needleBase, scale, 0, 0.5f, gasNeedlePosY, 0.5f, 0.5f);
				drawBitmap(canvas, signalNeedle, scale, angleSignal, 0.5f, signalNeedlePosY, 0.5f, 1.0f);
				drawBitmap(canvas, signalBase, scale, 0, 0.5f, signalNeedlePosY, 0.5f, 0.75f);

				// if the alarm is enabled and not suspended by the user draw the alarm icon
				if ((alarmEnabled) && (!alarmSuspended)){
					drawBitmap(canvas, alarm, scale, 0, alarmPosX, alarmPosY, 0.5f, 0.5f);
				}

				drawDateAndTime(canvas);

				// Gloss is painted last so it lies over the needles and the text, for whichever
				// steel theme is active.
				if ( (backgroundID == R.drawable.dash_steel) && (isDay)) {

					drawBackground(canvas, gloss);

				}

				
				if ( (backgroundNID == R.drawable.dash_steel) && (!isDay)) {

					drawBackground(canvas, gloss);

				}
				


				
			} 

			// Updated on hidden frames as well, so elapsed always measures from the previous call.
			last = now;

		}

		/**
		 * Portrait fits the width and centres on both axes; otherwise it fits the height and
		 * centres only horizontally. For example, a 480 by 800 bitmap on a 720 by 1280 portrait
		 * canvas gets scale 1.5, becomes 720 by 1200, and shifts down (1280 - 1200) / 2 = 40.
		 */
		private float drawBackground(Canvas canvas, Bitmap bmp) {

			int orientation = conf.orientation;
			int cvHeight = canvas.getHeight();
			int cvWidth = canvas.getWidth();
			int bmpHeight = bmp.getHeight();
			int bmpWidth = bmp.getWidth();
			float scale;
			int translateX = 0;
			int translateY = 0;

			if (orientation == Configuration.ORIENTATION_PORTRAIT){

				scale = (float) cvWidth / bmp.getWidth();

				bmpWidth = (int) ((bmp.getWidth() * scale) +0.5);
				bmpHeight = (int) ((bmp.getHeight()* scale) +0.5);

				translateX = (int)  ((cvWidth - bmpWidth)/2 + 0.5);
				translateY = (int) ((cvHeight - bmpHeight)/2 + 0.5);

			} else {

				scale = (float) cvHeight / bmpHeight;

				bmpWidth = (int) ((bmp.getWidth() * scale) +0.5);

				translateX = (int) ((cvWidth - bmpWidth)/2 + 0.5);

			}

			Matrix bmpMatrix = new Matrix();

			// Pre-scaling then post-translating scales the bitmap first and moves the scaled
			// result.
			bmpMatrix.preScale(scale, scale);
			bmpMatrix.postTranslate(translateX, translateY);

			Paint bmpPaint = new Paint();
			bmpPaint.setFilterBitmap(true);
			bmpPaint.setAntiAlias(true);

			canvas.drawBitmap(bmp, bmpMatrix, bmpPaint);

			return scale;
		}

		/**
		 * Reads the Calendar that draw took for this frame instead of querying the time again.
		 */
		private void drawDateAndTime(Canvas canvas) {

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int ampm = cal.get(Calendar.AM_PM);
			int minute = cal.get(Calendar.MINUTE);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH)+1;
			int year = cal.get(Calendar.YEAR);
			String time;
			String date;
			String addMinute = "";
			String addDay = "";
			String addMonth = "";

			// Get a zero "0" in front of single digits
			if (minute < 10){
				addMinute = "0";
			}

			if (month < 10){
				addMonth = "0";
			}

			if (day < 10){
				addDay = "0";
			}

			// timeFormat 1 shows 24-hour time; otherwise 0 becomes 12 and 13 to 23 become 1 to 11,
			// so 14:05 shows as "2 : 05 pm".
			if (timeFormat == 1){
				time = hour + " : " + addMinute + minute;
			} else {

				if(hour > 12){
					hour = hour-12;
				} else if (hour == 0){
					hour = 12;
				}

				time = hour + " : " + addMinute + minute + ((ampm == Calendar.PM) ? " pm" : " am");
			}

			// Format 0 puts the day first and format 1 the month first, each padded to two digits.
			if (dateFormat == 0){
				date = addDay + day + "." + addMonth + month + "." + year;
			} else {
				date = addMonth + month + "." + addDay + day + "." + year;
			}

			// The time is centred at textPosX and the date at the mirrored 1 - textPosX on the
			// same baseline; at width 720 in portrait, that is 198 and 522.
			float textWidth = mPaint.measureText(time);
			canvas.drawText(time, (canvasWidth * textPosX) - textWidth/2, canvasHeight * textPosY, mPaint);
			textWidth = mPaint.measureText(date);
			canvas.drawText(date, canvasWidth - (canvasWidth * textPosX) - textWidth/2, canvasHeight * textPosY, mPaint);

		}

		/**
		 * Draws a bitmap scaled and rotated by angle around its pivot, placed so
		 * that the pivot lies at the given relative canvas position.
		 */

		private void drawBitmap (Canvas canvas, Bitmap bitmap, float scale , float angle, float posX, float posY, float pivotX, float pivotY){

			Matrix bitmapMatrix = new Matrix();

			float scaledWidth = bitmap.getWidth() * scale;
			float scaledHeigth = bitmap.getHeight() * scale;
			// Places the scaled pivot at the canvas position: a 20 by 100 bitmap at scale 1.5 is
			// 30 by 150, and with pivot (0.5, 1.0) at posX 0.5 on width 720, newX is 360 - 15 =
			// 345.
			float newX = (canvasWidth * posX) - (scaledWidth * pivotX);
			float newY = (canvasHeight * posY) - (scaledHeigth * pivotY);

			// Preset Rotate if angle is not ZERO
			if (angle != 0){
				// The pivot is in scaled coordinates because preScale below scales the points
				// before this rotation acts on them.
				bitmapMatrix.setRotate(angle, scaledWidth * pivotX, scaledHeigth * pivotY);
			}

			bitmapMatrix.preScale(scale, scale);
			bitmapMatrix.postTranslate(newX, newY);
			canvas.drawBitmap(bitmap, bitmapMatrix, needlePaint);

		}

		/**
		 * Rereads every setting whatever the key, rebuilds both theme id sets, decodes the bitmaps
		 * for the current mode and finally silences the alarm, so any preference change stops a
		 * ringing alarm.
		 */
		@Override
		public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			String t = sharedPreferences.getString("preferenceTime", "Standard Clock");
			String d = sharedPreferences.getString("preferenceDate", "dd.mm.yyyy");
			String dayTheme = sharedPreferences.getString("dayThemePref", "Yellow");

			// Theme names match case-insensitively, and an unrecognised name falls through to the
			// steel set; the Blue day theme uses the night drawables.
			if (dayTheme.equalsIgnoreCase("Yellow")){

				backgroundID = R.drawable.dash;
				gasNeedleID = R.drawable.gas_needle;
				needleBaseID = R.drawable.needle_base;
				signalBaseID = R.drawable.signal_base;
				signalNeedleID = R.drawable.signal_needle;
				colorID = R.color.yellow;
				alarmID = R.drawable.orangealarm;

			} else if (dayTheme.equalsIgnoreCase("Green")){

				backgroundID = R.drawable.dash_green;
				gasNeedleID = R.drawable.gas_needle_green;
				needleBaseID = R.drawable.needle_base_green;
				signalBaseID = R.drawable.signal_base_green;
				signalNeedleID = R.drawable.signal_needle_green;
				colorID = R.color.green;
				alarmID = R.drawable.greenalarm;

			} else if (dayTheme.equalsIgnoreCase("Blue")){

				backgroundID = R.drawable.dash_night;
				gasNeedleID = R.drawable.gas_needle_night;
				needleBaseID = R.drawable.needle_base_night;
				signalBaseID = R.drawable.signal_base_night;
				signalNeedleID = R.drawable.signal_needle_night;
				colorID = R.color.blue;
				alarmID = R.drawable.bluealarm;

			} else if (dayTheme.equalsIgnoreCase("Purple")){

				backgroundID = R.drawable.dash_pink;
				gasNeedleID = R.drawable.gas_needle_pink;
				needleBaseID = R.drawable.needle_base_pink;
				signalBaseID = R.drawable.signal_base_pink;
				signalNeedleID = R.drawable.signal_needle_pink;
				colorID = R.color.purple;
				alarmID = R.drawable.pinkalarm;

			} else {

				backgroundID = R.drawable.dash_steel;
				gasNeedleID = R.drawable.gas_needle_steel;
				needleBaseID = R.drawable.needle_base_steel;
				signalBaseID = R.drawable.signal_base_steel;
				signalNeedleID = R.drawable.signal_needle_steel;
				colorID = R.color.grey;
				alarmID = R.drawable.orangealarm;

			}


			String nightTheme = sharedPreferences.getString("nightThemePref", "Blue");

			if (nightTheme.equalsIgnoreCase("Yellow")){

				backgroundNID = R.drawable.dash;
				gasNeedleNID = R.drawable.gas_needle;
				needleBaseNID = R.drawable.needle_base;
				signalBaseNID = R.drawable.signal_base;
				signalNeedleNID = R.drawable.signal_needle;
				colorNID = R.color.yellow;
				alarmNID = R.drawable.orangealarm;

			} else if (nightTheme.equalsIgnoreCase("Green")){

				backgroundNID = R.drawable.dash_green;
				gasNeedleNID = R.drawable.gas_needle_green;
				needleBaseNID = R.drawable.needle_base_green;
				signalBaseNID = R.drawable.signal_base_green;
				signalNeedleNID = R.drawable.signal_needle_green;
				colorNID = R.color.green;
				alarmNID = R.drawable.greenalarm;

			} else if (nightTheme.equalsIgnoreCase("Blue")){

				backgroundNID = R.drawable.dash_night;
				gasNeedleNID = R.drawable.gas_needle_night;
				needleBaseNID = R.drawable.needle_base_night;
				signalBaseNID = R.drawable.signal_base_night;
				signalNeedleNID = R.drawable.signal_needle_night;
				colorNID = R.color.blue;
				alarmNID = R.drawable.bluealarm;

			} else if (nightTheme.equalsIgnoreCase("Purple")){

				backgroundNID = R.drawable.dash_pink;
				gasNeedleNID = R.drawable.gas_needle_pink;
				needleBaseNID = R.drawable.needle_base_pink;
				signalBaseNID = R.drawable.signal_base_pink;
				signalNeedleNID = R.drawable.signal_needle_pink;
				colorNID = R.color.purple;
				alarmNID = R.drawable.pinkalarm;

			} else {

				backgroundNID = R.drawable.dash_steel;
				gasNeedleNID = R.drawable.gas_needle_steel;
				needleBaseNID = R.drawable.needle_base_steel;
				signalBaseNID = R.drawable.signal_base_steel;
				signalNeedleNID = R.drawable.signal_needle_steel;
				colorNID = R.color.grey;
				alarmNID = R.drawable.orangealarm;

			}

			updateGraphics();

			// Any value other than "Standard Clock" selects 24-hour time.
			if (t.equalsIgnoreCase("Standard Clock")){
				timeFormat = 0;
			} else {
				timeFormat = 1;
			}

			// Any value other than "dd.mm.yyyy" selects month-first dates.
			if (d.equalsIgnoreCase("dd.mm.yyyy")){
				dateFormat = 0;
			} else {
				dateFormat = 1;
			}

			// Get the ringtone setting
			ringPref = Uri.parse(sharedPreferences.getString("ringtonePref", Settings.System.DEFAULT_ALARM_ALERT_URI.toString()));

			//
			// ALARM CLOCK
			//

			alarmHour = sharedPreferences.getInt("hour", 0);
			alarmMinute = sharedPreferences.getInt("minute", 0);
			alarmEnabled = sharedPreferences.getBoolean("alarmPref", false);
			activeSun = sharedPreferences.getBoolean("alarmSunPref", true);
			activeMon = sharedPreferences.getBoolean("alarmMonPref", true);
			activeTue = sharedPreferences.getBoolean("alarmTuePref", true);
			activeWed = sharedPreferences.getBoolean("alarmWedPref", true);
			activeThu = sharedPreferences.getBoolean("alarmThuPref", true);
			activeFri = sharedPreferences.getBoolean("alarmFruPref", true);
			activeSat = sharedPreferences.getBoolean("alarmSatPref", true);
			String snoozeString = sharedPreferences.getString("snoozeTimePref", "5 minutes");

			// Values are milliseconds, so 5 minutes is 300000; any unlisted value means 15
			// minutes.
			if (snoozeString.equalsIgnoreCase("5 minutes")){
				snoozeTime = 1000 * 60 * 5;
			} else if (snoozeString.equalsIgnoreCase("10 minutes")){
				snoozeTime = 1000 * 60 * 10;
			} else {
				snoozeTime = 1000 * 60 * 15;
			}

			// Stop the alarm and reset its state.
			mMediaPlayer.stop();
			// Clearing alarmSuspended lets an alarm whose minute matches the current time start
			// again on the next frame.
			snoozing = false;
			alarmSounding = false;
			alarmSuspended = false;
			alarmSoundElapsed = 0;
			snoozeElapsed = 0;

		}

		/**
		 * Sets the data source again on every call, then plays only if the alarm stream's volume
		 * is above zero, looping on that stream until stop is called. Failures are printed and the
		 * flags are left as the caller set them.
		 */
		public void playAlarm(){

			alarmSuspended = false;

			try {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(context, ringPref);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(true);

				try {
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * Updates the paint and the graphics based on the current Night/Day mode value
		 */

		private void updateGraphics() {

			// Decodes new bitmaps on every call, which the constructor, each surface change, each
			// day or night switch and each preference change trigger.
			if (isDay) {

				background = BitmapFactory.decodeResource(res, backgroundID);
				alarm = BitmapFactory.decodeResource(res, alarmID);
				gasNeedle = BitmapFactory.decodeResource(res, gasNeedleID);
				needleBase = BitmapFactory.decodeResource(res, needleBaseID);
				signalBase = BitmapFactory.decodeResource(res, signalBaseID);
				signalNeedle = BitmapFactory.decodeResource(res, signalNeedleID);

				mPaint.setColor(res.getColor(colorID));

			} else {

				background = BitmapFactory.decodeResource(res, backgroundNID);
				alarm = BitmapFactory.decodeResource(res, alarmNID);
				gasNeedle = BitmapFactory.decodeResource(res, gasNeedleNID);
				needleBase = BitmapFactory.decodeResource(res, needleBaseNID);
				signalBase = BitmapFactory.decodeResource(res, signalBaseNID);
				signalNeedle = BitmapFactory.decodeResource(res, signalNeedleNID);

				mPaint.setColor(res.getColor(colorNID));

			}
		}

		//
		//  Get battery info
		//

		private BroadcastReceiver batteryInfo = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					// The needle uses reading, the level as a percent of the reported scale.
					batteryScale = intent.getIntExtra("scale", 100);
					// Integer maths truncates: level 45 of scale 100 gives 45, and level 91 of
					// scale 200 gives 9100 / 200 = 45.
					reading = intent.getIntExtra("level", 0) * 100 / batteryScale;
				}
			}
		};

		/**
		 * Keeps the frames coming while the wallpaper runs, even when no draw is requested.
		 */
		public class Draw extends Thread {
			// Cleared in the engine's onDestroy.
			volatile boolean running = true;

			@Override
			public void run() {
				// Frames are requested until the engine is destroyed.
				while (running) {
					try {
						// 1000 / 3 is 333 ms in integer maths, so just under three frames a second
						// plus the draw time.
						Thread.sleep(1000/3); // Set 3 fps
					} catch (InterruptedException e) {}

					drawFrame();
				}
			} 
		}
	}
}
