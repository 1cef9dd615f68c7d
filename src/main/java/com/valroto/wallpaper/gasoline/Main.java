/*
 * Launcher screen with two buttons: the first asks the system's live wallpaper picker to preselect
 * this package's Wallpaper service, the second opens WallpaperSettings directly.
 */
package com.valroto.wallpaper.gasoline;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Opens the system's live wallpaper picker on this wallpaper.
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				// Main.this is needed because inside the anonymous listener "this" is the
				// listener, not a Context; the picker reads the wallpaper to offer from this
				// extra.
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(Main.this, Wallpaper.class));
				startActivity(intent);
			}
		});

		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, WallpaperSettings.class));
			}
		});
	}
}
