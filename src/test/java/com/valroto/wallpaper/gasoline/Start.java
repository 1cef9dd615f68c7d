package com.valroto.wallpaper.gasoline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app with Robolectric playing its host, Android: it launches Main as the launcher
 * would, opens WallpaperSettings as the picker's Settings button would, and binds the Wallpaper
 * service as the wallpaper picker would, with the system's battery broadcast and one frame drawn
 * as the surface would show it. It saves a picture of each to target/screens/.
 * An example, not a test: it asserts nothing. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws IOException {
		SCREENS.mkdirs();

		save(screen(Robolectric.buildActivity(Main.class).setup().get()), "main.png", "the launcher's screen, Main");
		save(screen(Robolectric.buildActivity(WallpaperSettings.class).setup().get()), "settings.png", "the settings screen, WallpaperSettings");

		WallpaperHost host = new WallpaperHost();
		host.battery(75);
		save(host.frame().bitmap, "wallpaper.png", "one frame of the wallpaper, battery at 75 %");
	}

	private static Bitmap screen(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void save(Bitmap bitmap, String name, String what) throws IOException {
		File file = new File(SCREENS, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: drew " + what + " to " + file.getAbsolutePath());
	}
}
