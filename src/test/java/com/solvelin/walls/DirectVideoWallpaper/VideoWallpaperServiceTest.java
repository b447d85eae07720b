/*
 * Drives VideoWallpaperService engines through the system's callback order with start(). It then
 * checks the video player, the effects renderer, the two sound players and the freeze-monitor
 * threads, whose private fields it reads by reflection. Two shadows take part: ShadowEngine sets
 * each engine's preview flag, and RecordingGLES20 records shader sources and draw calls in static
 * fields. setUp clears those fields. Every started engine is kept in engines, so tearDown can
 * destroy its surface. Asynchronous effects such as fades and the renderer's thread are checked
 * with await(), which polls in real time.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.bytemobile.directvideowallpaper.R;
import com.solvelin.walls.DirectVideoWallpaper.VideoWallpaperService.VideoEngine;
import com.solvelin.walls.DirectVideoWallpaper.engine.SoundsPlayer;
import com.solvelin.walls.DirectVideoWallpaper.engine.VideoMediaPlayer;
import com.solvelin.walls.DirectVideoWallpaper.gl.VideoTextureRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Runs the service's engines through the callbacks the system makes: create, surface created and
 * changed, visibility, surface destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { VideoWallpaperServiceTest.ShadowEngine.class, VideoWallpaperServiceTest.RecordingGLES20.class })
public class VideoWallpaperServiceTest {

	/** Answers isPreview() as the system's engine wrapper would. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Each engine's flag is set by start() through Shadow.extract before onCreate runs.
		 */
		boolean preview;

		@Implementation
		protected boolean isPreview() {
			return preview;
		}
	}

	/** Keeps the shader sources handed to GL and counts the draw calls. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 extends ShadowGLES20 {
		/**
		 * The renderer's thread adds to these static fields while the test thread reads them,
		 * hence the thread-safe list and the volatile count. setUp resets both, because static
		 * state outlives a single test.
		 */
		static final List<String> sources = new CopyOnWriteArrayList<>();
		static volatile int draws;

		@Implementation
		protected static void glShaderSource(int shader, String source) {
			sources.add(source);
		}

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
			draws++;
		}
	}

	VideoWallpaperService service;
	SharedPreferences prefs;
	// Every engine start() made, so tearDown can destroy the surfaces still up.
	final List<VideoEngine> engines = new ArrayList<>();

	@Before
	public void setUp() {
		// Every media source reports a 10000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// settings screens left open by other test classes keep their volume tasks in AsyncTask's pool;
		// this class's tasks each get a thread of their own
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		RecordingGLES20.sources.clear();
		RecordingGLES20.draws = 0;
		service = Robolectric.setupService(VideoWallpaperService.class);
		prefs = service.getSharedPreferences(VideoWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Destroys the surfaces left up, which also ends their sounds volume tasks. */
	@After
	public void tearDown() {
		// An engine whose surface was already destroyed has no player, as videoPlaysOnTheSurface
		// shows, so it is skipped rather than destroyed twice.
		for (VideoEngine e : engines)
			if (player(e) != null)
				e.onSurfaceDestroyed(e.getSurfaceHolder());
	}

	// The same callback order the system uses: create, surface created, surface changed at
	// 720x1280, visible. The preview flag is set first so the engine sees it from onCreate.
	VideoEngine start(boolean preview) {
		VideoEngine e = (VideoEngine) service.onCreateEngine();
		((ShadowEngine) Shadow.extract(e)).preview = preview;
		SurfaceHolder h = e.getSurfaceHolder();
		h.getSurfaceFrame().set(0, 0, 720, 1280);
		e.onCreate(h);
		e.onSurfaceCreated(h);
		e.onSurfaceChanged(h, PixelFormat.RGBX_8888, 720, 1280);
		e.onVisibilityChanged(true);
		engines.add(e);
		return e;
	}

	static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	static VideoMediaPlayer player(VideoEngine e) {
		return field(e.veb, "videoMediaPlayer");
	}

	// The which argument names the field on veb, either soundsActive or soundsPassive. The method
	// returns that SoundsPlayer's MediaPlayer.
	static MediaPlayer sounds(VideoEngine e, String which) {
		SoundsPlayer sp = field(e.veb, which);
		return field(sp, "player");
	}

	// True when the player plays exactly when volume is above zero and, if it does, its left
	// volume equals volume. For 0 only "not playing" is checked. For .6f the player must play at
	// exactly 0.6f, so a fade must end exactly on its target.
	static boolean plays(VideoEngine e, String which, float volume) {
		MediaPlayer mp = sounds(e, which);
		return mp.isPlaying() == volume > 0 && (volume == 0 || shadowOf(mp).getLeftVolume() == volume);
	}

	// Polls every 20 ms and fails with "timed out" once 10 s have passed without the condition
	// holding.
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static String resource(String path) {
		// The delimiter \A matches only at the start of input, so next() returns the whole
		// resource. An empty resource makes next() throw NoSuchElementException.
		Scanner s = new Scanner(VideoWallpaperServiceTest.class.getClassLoader().getResourceAsStream(path), "UTF-8");
		return s.useDelimiter("\\A").next();
	}

	@Test
	public void videoPlaysOnTheSurfaceByOrientationWhileVisible() {
		VideoEngine e = start(false);
		VideoMediaPlayer p = player(e);
		// Without effects there is no renderer, and the video plays on the surface. A 720x1280
		// surface gets the portrait video.
		assertNull(p.getRenderer());
		assertEquals(R.raw.video_portrait, p.videoResId);
		assertTrue(p.isPlaying());

		e.onVisibilityChanged(false);
		assertEquals(VideoMediaPlayer.State.Paused, p.state);
		assertFalse(p.isPlaying());
		e.onVisibilityChanged(true);
		assertTrue(p.isPlaying());

		// The landscape qualifier is set before the surface change, so the engine switches to the
		// landscape video.
		RuntimeEnvironment.setQualifiers("+land");
		e.onSurfaceChanged(e.getSurfaceHolder(), PixelFormat.RGBX_8888, 1280, 720);
		assertEquals(R.raw.video_landscape, p.videoResId);
		assertTrue(p.isPlaying());

		// Destroying the surface ends the player and clears the engine's reference to it.
		e.onSurfaceDestroyed(e.getSurfaceHolder());
		assertEquals(VideoMediaPlayer.State.End, p.state);
		assertNull(player(e));
	}

	@Test
	public void effectsRenderThroughTheEffectsProgramUntilNeutralAndVisibleAgain() throws Exception {
		// The effects settings are stored before start, so the engine plays the video through the
		// renderer.
		prefs.edit().putString("effects_preset", "1").putInt("effects_brightness", 150).commit();
		VideoEngine e = start(false);
		VideoTextureRenderer r = player(e).getRenderer();
		assertNotNull(r);
		assertTrue(player(e).isPlaying());

		// One frame is signalled. After the first draw, a further 200 ms confirms that a single
		// frame causes exactly one draw.
		r.onFrameAvailable(null);
		await(() -> RecordingGLES20.draws > 0);
		Thread.sleep(200);
		assertEquals("one draw per frame", 1, RecordingGLES20.draws);
		// The uploaded shader must match the classpath resource text exactly.
		assertTrue(RecordingGLES20.sources.contains(resource("shaders/vertex.glsl")));

		// a settings change alone keeps the renderer; becoming visible drops it
		prefs.edit().remove("effects_preset").remove("effects_brightness").commit();
		assertSame(r, player(e).getRenderer());
		e.onVisibilityChanged(true);
		assertNull(player(e).getRenderer());
		// Dropping the renderer also stops its thread.
		assertFalse(((Thread) field(r, "thread")).isAlive());
	}

	@Test
	public void soundsFadeInWhileVisibleAndOutWhenHidden() throws Exception {
		// A setting of 60 plays the active sounds at 0.6. The passive player stays silent.
		prefs.edit().putInt("sounds_volume", 60).commit();
		VideoEngine e = start(false);
		await(() -> plays(e, "soundsActive", .6f) && plays(e, "soundsPassive", 0));

		e.onVisibilityChanged(false);
		// Hiding fades the active sounds to zero, and the global volume ends at exactly 0.
		await(() -> plays(e, "soundsActive", 0));
		assertEquals(0f, (float) field(e.veb, "soundsGlobalVolume"), 0);
	}

	@Test
	public void muteSilencesAndANewSourceCrossFades() throws Exception {
		// With no volume setting the active sounds reach full volume 1.
		VideoEngine e = start(false);
		await(() -> plays(e, "soundsActive", 1));

		// Muting takes effect at once, which is why this check does not wait.
		prefs.edit().putBoolean("sounds_mute", true).commit();
		assertTrue(plays(e, "soundsActive", 0) && plays(e, "soundsPassive", 0));
		prefs.edit().putBoolean("sounds_mute", false).commit();
		await(() -> plays(e, "soundsActive", 1));

		MediaPlayer old = sounds(e, "soundsActive");
		// A new source makes the old active player the passive one, which keeps playing while the
		// new one takes over. The await waits for the new player to reach full volume and the old
		// one to stop.
		prefs.edit().putString("sounds_source", "sounds2").commit();
		assertSame(old, sounds(e, "soundsPassive"));
		assertTrue(((SoundsPlayer) field(e.veb, "soundsActive")).hasResName("sounds2"));
		assertTrue(old.isPlaying());
		await(() -> plays(e, "soundsActive", 1) && !old.isPlaying());
	}

	// Counts the freeze-monitor threads that are not in the snapshot taken before the engine
	// started.
	static long monitorsBut(Set<Thread> others) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("LongTermVideoMonitorThread") && !others.contains(t)).count();
	}

	@Test
	public void aSurfaceCreatedAgainKeepsOneFreezeMonitor() throws Exception {
		// Threads from earlier tests may still be alive, so only threads started after this
		// snapshot are counted.
		Set<Thread> others = new HashSet<>(Thread.getAllStackTraces().keySet());
		VideoEngine e = start(false);
		assertEquals(1, monitorsBut(others));
		e.onSurfaceDestroyed(e.getSurfaceHolder());
		e.onSurfaceCreated(e.getSurfaceHolder());
		// The old monitor may take a moment to end, so the count is awaited rather than asserted
		// at once.
		await(() -> monitorsBut(others) == 1);
	}

	@Test
	public void anUncaughtExceptionIsReportedWithItsTag() {
		// The default handler is invoked directly. The log line under tag A must start with the
		// exception's class and message and end with the UNCAUGHT marker.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(ShadowLog.getLogsForTag("A").stream().anyMatch(l -> l.msg.startsWith("exception java.lang.IllegalStateException \"boom\"") && l.msg.endsWith(" | UNCAUGHT]")));
	}

	@Test
	public void onlyTheLastVisibleEngineStartsSoundsOnASettingsChange() {
		// Sounds are muted while both engines start, so neither creates sounds. Unmuting then
		// creates them only for the preview engine, the last one made visible.
		prefs.edit().putBoolean("sounds_mute", true).commit();
		VideoEngine home = start(false);
		VideoEngine preview = start(true);

		prefs.edit().putBoolean("sounds_mute", false).commit();
		assertNull(field(home.veb, "soundsActive"));
		assertNotNull(field(preview.veb, "soundsActive"));
	}
}
