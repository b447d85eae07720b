/*
 * Counts threads named "LongTermVideoMonitorThread" to check that a destroyed and recreated
 * surface leaves exactly one new monitor. A second test checks that a sound which cannot load
 * still records its source name but keeps a null player. Before each test, every media source gets
 * 10 s of media info, and AsyncTask work runs on one real background thread.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** The older wallpaper service, run through the engine callbacks the system makes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoWallpaperServiceTest.ShadowEngine.class)
public class WallpaperTest {
	Wallpaper service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// AsyncTask work then runs off the test thread, one task at a time in submission order.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		service = Robolectric.setupService(Wallpaper.class);
	}

	static Set<Thread> monitors() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("LongTermVideoMonitorThread")).collect(Collectors.toSet());
	}

	@Test
	public void aRecreatedSurfaceKeepsOneFreezeMonitor() throws Exception {
		// This snapshot keeps threads left running by earlier tests out of the count.
		Set<Thread> before = monitors();
		Wallpaper.VideoEngine e = (Wallpaper.VideoEngine) service.onCreateEngine();
		SurfaceHolder h = e.getSurfaceHolder();
		e.onCreate(h);
		e.onSurfaceCreated(h);
		e.onSurfaceDestroyed(h);
		e.onSurfaceCreated(h);
		// Polls until exactly one monitor exists beyond the snapshot; the final destroy then ends
		// the surface.
		VideoWallpaperServiceTest.await(() -> { Set<Thread> m = monitors(); m.removeAll(before); return m.size() == 1; });
		e.onSurfaceDestroyed(h);
	}

	@Test
	public void aSoundThatCannotLoadLeavesTheEngineRunning() {
		// With no media info for any source, the sound cannot load, yet a change of sounds_source
		// must still reach the engine.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		Wallpaper.VideoEngine e = (Wallpaper.VideoEngine) service.onCreateEngine();
		service.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("sounds_source", "sounds2").commit();
		assertTrue(e.soundsActive.hasResName("sounds2"));
		assertNull(ReflectionHelpers.getField(e.soundsActive, "player"));
	}
}
