/*
 * Checks VideoEngineBase's value mapping and its volume fading on engines built from anonymous
 * subclasses. The main engine's _updateSoundsVolume records each volume into steps and interrupts
 * its own thread once three are recorded. This lets fade() run a VolumeTask's doInBackground
 * directly on the test thread and read at most three steps. Preview engines keep the real volume
 * code and are used to check visibility and a sound that fails to load.
 */
package com.solvelin.walls.DirectVideoWallpaper.engine;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineBaseTest {

	/**
	 * Shared with the engine's override; fade() clears it before each run and returns this same
	 * list.
	 */
	final List<Float> steps = new ArrayList<>();
	VideoEngineBase engine;

	@Before
	public void setUp() {
		engine = new VideoEngineBase(RuntimeEnvironment.getApplication()) {
			public boolean isPreview() { return false; }
			public boolean canUpdateSoundsState() { return false; }
			public void setLastVideoSize(String size) {}
			public void updateLastVisibleEngine() {}

			// records each volume step; the interrupt ends the task at its next sleep
			@Override
			protected void _updateSoundsVolume() {
				steps.add(soundsGlobalVolume);
				if (steps.size() == 3)
					Thread.currentThread().interrupt();
			}
		};
	}

	@Test
	public void settingsMapOntoEffectRanges() {
		// linear: brightness 0..200 -> -0.5..0.5, contrast -> -0.3..0.3
		assertEquals(.25f, engine._rangeMap(150, 0, 200, -.5f, .5f), 1e-6);
		// 150 is 75% of 0..200, so the result is -0.5 + 0.75 × 1.0 = 0.25. 0 maps to the lower
		// end, -0.3.
		assertEquals(-.3f, engine._rangeMap(0, 0, 200, -.3f, .3f), 1e-6);
		// saturation: quadratic through (0,0), (100,1), (200,5), 3 decimals
		assertEquals(.125f, engine._rangeMap(50, 0, 100, 200, 0, 1, 5), 0);
		// The curve is a·x² + b·x with a = 0.00015 and b = -0.005: at 50 it gives 0.375 − 0.25 =
		// 0.125, and at 150 it gives 3.375 − 0.75 = 2.625. The delta is 0 because of the rounding
		// to 3 decimals.
		assertEquals(1f, engine._rangeMap(100, 0, 100, 200, 0, 1, 5), 0);
		assertEquals(2.625f, engine._rangeMap(150, 0, 100, 200, 0, 1, 5), 0);
		assertEquals(5f, engine._rangeMap(200, 0, 100, 200, 0, 1, 5), 0);
	}

	List<Float> fade(float from, float to) {
		engine.soundsGlobalVolume = from;
		engine.soundsDesiredGlobalVolume = to;
		steps.clear();
		// The task body ends when the override's interrupt hits its next sleep, or when the fade
		// finishes by itself.
		engine.new VolumeTask().doInBackground();
		// Clears the interrupt flag the override set, so the next fade and later sleeps are not
		// cut short.
		Thread.interrupted();
		return steps;
	}

	static void assertSteps(List<Float> actual, float... expected) {
		assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], actual.get(i), 1e-5);
	}

	/**
	 * Keeps the real _updateSoundsVolume and reports itself as a preview.
	 */
	static VideoEngineBase previewEngine() {
		return new VideoEngineBase(RuntimeEnvironment.getApplication()) {
			public boolean isPreview() { return true; }
			public boolean canUpdateSoundsState() { return false; }
			public void setLastVideoSize(String size) {}
			public void updateLastVisibleEngine() {}
		};
	}

	@Test
	public void aHiddenEngineFadesOutBesideAVisibleOne() throws InterruptedException {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		VideoEngineBase shown = previewEngine(), hidden = previewEngine();
		try {
			// the shown engine's volume task runs as long as it stays visible
			shown.onVisibilityChanged(true);
			hidden.onVisibilityChanged(true);
			hidden.onVisibilityChanged(false);
			long end = System.currentTimeMillis() + 10000;
			// The hidden engine must fade to 0 within 10 s while the shown one stays visible. The
			// finally block destroys both surfaces so neither engine outlives the test.
			while (hidden.soundsGlobalVolume > 0) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} finally {
			shown.onSurfaceDestroyed(null);
			hidden.onSurfaceDestroyed(null);
		}
	}

	@Test
	public void aSoundThatCannotLoadLeavesTheEngineRunning() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		VideoEngineBase e = previewEngine();
		// Becoming visible with no media info must not throw; the player simply stays null.
		e.onVisibilityChanged(true);
		assertNull(e.soundsActive.player);
		e.onSurfaceDestroyed(null);
	}

	@Test
	public void globalVolumeFadesInByTenPercentAtLeastFiveAndOutByThirtyPercent() {
		engine.soundsActive = new SoundsPlayer(RuntimeEnvironment.getApplication(), "sounds", RuntimeEnvironment.getApplication().getPackageName());
		// Fading in adds 10% of the remaining gap per step: 0 → 0.1 → 0.19 → 0.271. When that
		// share is under 0.05, the step is 0.05, capped at the target: 0.9 → 0.95 → 1 → 1. Fading
		// out multiplies by 0.7: 1 → 0.7 → 0.49 → 0.343.
		assertSteps(fade(0, 1), .1f, .19f, .271f);
		assertSteps(fade(.9f, 1), .95f, 1f, 1f);
		assertSteps(fade(1, 0), .7f, .49f, .343f);
		// within 0.01 it snaps; silent and targeting silence, the task ends by itself
		assertSteps(fade(.005f, 0), 0f);
	}
}
