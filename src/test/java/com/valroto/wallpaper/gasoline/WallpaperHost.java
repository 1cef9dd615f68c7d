package com.valroto.wallpaper.gasoline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Plays the system's part for a running wallpaper: binds the Wallpaper service, gives its engine a
 * portrait surface and visibility, and draws frames onto a bitmap as the surface would show them.
 */
class WallpaperHost {

	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	private final ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class);
	final Wallpaper wallpaper = service.get();
	final ShadowTelephonyManager telephony = shadowOf(wallpaper.getSystemService(TelephonyManager.class));
	final SharedPreferences preferences = wallpaper.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
	final Wallpaper.WallpaperEngine engine;

	WallpaperHost() {
		this(TelephonyManager.NETWORK_TYPE_UNKNOWN);
	}

	/** The network type is the phone's when the service starts. */
	WallpaperHost(int networkType) {
		telephony.setNetworkType(networkType);
		service.create();
		engine = (Wallpaper.WallpaperEngine) wallpaper.onCreateEngine();
		engine.onCreate(null);
		engine.onSurfaceChanged(null, 0, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
	}

	void battery(int level) {
		wallpaper.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
		ShadowLooper.idleMainLooper();
	}

	Frame frame() {
		Frame frame = new Frame();
		engine.draw(frame);
		return frame;
	}

	/** Asserts that the frame shows the theme of this background and text colour. */
	void assertTheme(Frame frame, int background, int color) {
		assertTrue(frame.bitmaps.get(0).sameAs(BitmapFactory.decodeResource(wallpaper.getResources(), background)));
		assertEquals(wallpaper.getResources().getColor(color), frame.textColor);
	}

	/** Waits out a minute's last seconds, so that a frame and the test read the same minute. */
	static void clearOfMinuteEnd() throws InterruptedException {
		while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
			Thread.sleep(200);
		}
	}

	/** Moves the default time zone so that the wall clock, as a frame reads it, shows the given hour. */
	static void setHour(int hour) {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		int offset = (hour - Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "test"));
	}

	/** A surface's canvas that records the text and bitmaps that a frame draws on it. */
	static class Frame extends Canvas {
		final Bitmap bitmap;
		final List<String> texts = new ArrayList<>();
		final List<Bitmap> bitmaps = new ArrayList<>();
		final List<Matrix> matrices = new ArrayList<>();
		int textColor;

		Frame() {
			this(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		}

		private Frame(Bitmap bitmap) {
			super(bitmap);
			this.bitmap = bitmap;
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			textColor = paint.getColor();
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			bitmaps.add(bitmap);
			matrices.add(new Matrix(matrix));
			super.drawBitmap(bitmap, matrix, paint);
		}

		/** The rotation of the i-th bitmap drawn, in degrees. */
		float angle(int i) {
			float[] values = new float[9];
			matrices.get(i).getValues(values);
			return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
		}
	}
}
