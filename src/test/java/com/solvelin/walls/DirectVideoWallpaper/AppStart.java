/*
 * Runs the app end to end rather than asserting anything. launcher() starts the launcher screen,
 * then follows each explicitly addressed activity the current screen starts, for up to five
 * screens. For each screen it saves a PNG of the window and of any dialog still showing.
 * wallpaper() creates the service and one engine and calls the engine's callbacks in the order a
 * home screen would. Between steps it changes settings, waits real time and prints the player
 * state it reads by reflection. The AttachedEngine shadow and the decoder() setup apply to both
 * tests.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import com.solvelin.walls.DirectVideoWallpaper.VideoWallpaperService.VideoEngine;
import com.solvelin.walls.DirectVideoWallpaper.engine.VideoMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the program's start under Robolectric, its host here (README: mvn -q test -Dtest=AppStart).
 * It does the host's part and no more: starts the launcher as Android's launcher does, follows the
 * activities the app opens and saves a PNG of each screen shown into target/screens/, then runs the
 * live wallpaper service as the system does and prints what its engine does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.AttachedEngine.class)
public class AppStart {

	/** The system's attachment of a wallpaper engine: here it is the home screen's, not a preview. */
	@Implements(WallpaperService.Engine.class)
	public static class AttachedEngine {
		/**
		 * Answering false makes every engine in this class behave as the home screen's wallpaper.
		 */
		@Implementation
		protected boolean isPreview() { return false; }
	}

	/** The device's video and sound decoder. */
	@Before
	public void decoder() {
		// Every media source reports a 10000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void launcher() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.bytemobile.directvideowallpaper", WallpaperPickerActivity.class.getName());
		Class<? extends Activity> cls = WallpaperPickerActivity.class;
		// The walk is capped at five screens, so screens that open each other cannot loop forever.
		for (int screens = 0; screens < 5; screens++) {
			System.out.println("start " + cls.getSimpleName() + " with " + intent);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// The real sleep gives background threads time to finish. The idle afterwards runs
			// what they posted to the main looper.
			Thread.sleep(2000); // what the screen loads in the background
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.isFinishing())
				System.out.println(cls.getSimpleName() + " finished itself");
			else
				save(activity.getWindow().getDecorView(), cls.getSimpleName());
			// The latest dialog is tracked across screens, so it is saved only while it is still
			// showing, under the current screen's name.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				save(dialog.getWindow().getDecorView(), cls.getSimpleName() + "-dialog");

			// A started intent without a component, such as an implicit one, cannot be built as an
			// activity here, so the walk stops.
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null || intent.getComponent() == null) {
				System.out.println(cls.getSimpleName() + " opened no further screen" + (intent != null ? " of its own: " + intent : ""));
				return;
			}
			// asSubclass throws ClassCastException if the named class is not an Activity.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
	}

	@Test
	public void wallpaper() throws Exception {
		ShadowLog.stream = System.out; // the analytics stand-in logs what the service reports

		VideoWallpaperService service = Robolectric.setupService(VideoWallpaperService.class);
		System.out.println("service created");
		SharedPreferences prefs = service.getSharedPreferences(VideoWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		VideoEngine engine = (VideoEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The frame is sized before onCreate so the engine sees a 720x1280 surface from its first
		// callback.
		holder.getSurfaceFrame().set(0, 0, 720, 1280);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280);
		engine.onVisibilityChanged(true);
		report(engine, service, "surface created and changed, visible");
		Thread.sleep(2500);
		report(engine, service, "2.5 s later");

		// commit() writes synchronously. The surface is then destroyed and created again so the
		// engine sets up its player with the new settings.
		prefs.edit().putString("effects_preset", "1").putBoolean("optimize_battery", false).commit();
		engine.onSurfaceDestroyed(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280);
		engine.onVisibilityChanged(true);
		Thread.sleep(500);
		report(engine, service, "sepia effect, surface created again");

		// The wait after hiding gives time to see what the engine's sounds do while not visible.
		engine.onVisibilityChanged(false);
		Thread.sleep(3500);
		report(engine, service, "hidden, 3.5 s later");
		engine.onSurfaceDestroyed(holder);
		report(engine, service, "surface destroyed");
	}

	/**
	 * Reads the engine's private player and sound fields by reflection. A missing sounds object is
	 * printed as none rather than dereferenced.
	 */
	static void report(VideoEngine engine, VideoWallpaperService service, String step) {
		VideoMediaPlayer player = ReflectionHelpers.getField(engine.veb, "videoMediaPlayer");
		Object sounds = ReflectionHelpers.getField(engine.veb, "soundsActive");
		Object soundsPlayer = sounds == null ? null : ReflectionHelpers.getField(sounds, "player");
		System.out.println("ENGINE " + step + ": "
				+ (player == null ? "no video player" :
					"video " + service.getResources().getResourceEntryName(player.videoResId) + " " + (player.isPlaying() ? "playing" : "not playing")
					+ (player.getRenderer() != null ? " through " + player.getRenderer().getClass().getSimpleName() : " straight on the surface"))
				+ ", sounds " + (soundsPlayer == null ? "none" : ((android.media.MediaPlayer) soundsPlayer).isPlaying() ? "playing" : "paused")
				+ " at global volume " + ReflectionHelpers.getField(engine.veb, "soundsGlobalVolume"));
	}

	static void save(View view, String name) throws Exception {
		// The bitmap takes the view's laid-out size. createBitmap throws IllegalArgumentException
		// for a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + name + ".png");
		// mkdirs creates target/screens, relative to the working directory, on the first save and
		// does nothing after that.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + png.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
