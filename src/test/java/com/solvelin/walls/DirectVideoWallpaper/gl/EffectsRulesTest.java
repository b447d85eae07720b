/*
 * Tests the effects shader source and the video renderer. They check that the fragment source gets
 * a preset define plus one define for each effect moved off its default, and that time-of-day
 * interpolation wraps around midnight. They also check that a video size set after the first drawn
 * frame changes the cover-fit transform of the next frame. Each renderer sits on a Surface over a
 * SurfaceTexture and is stopped in a finally block.
 */
package com.solvelin.walls.DirectVideoWallpaper.gl;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.solvelin.walls.DirectVideoWallpaper.gl.EffectsShaderProgram.EffectsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectsRulesTest {

	@Test
	public void onlyEffectsOffTheirDefaultsAreCompiledIn() {
		String body = ShaderProgram.loadShaderSource("shaders/fragment.glsl");
		EffectsParams p = new EffectsParams();
		assertTrue(p.isIdentity());
		// A null params object yields the same source as identity params: only the preset define
		// with 0, then the shader body.
		assertEquals("#define EFFECTS_PRESET_NUM 0\n" + body, EffectsShaderProgram.loadFragmentShaderSource(null));

		p.presetNum = 3;
		assertFalse(p.isIdentity());
		assertEquals("#define EFFECTS_PRESET_NUM 3\n" + body, EffectsShaderProgram.loadFragmentShaderSource(p));

		p.presetNum = 0;
		p.contrast = -.3f;
		p.saturation = 2;
		p.timeofday = true;
		assertFalse(p.isIdentity());
		// The comparison is exact, so the defines must keep this order: contrast, saturation, time
		// of day.
		assertEquals("#define EFFECTS_PRESET_NUM 0\n#define EFFECTS_CONTRAST_ON\n#define EFFECTS_SATURATION_ON\n#define EFFECTS_TIMEOFDAY_ON\n" + body,
				EffectsShaderProgram.loadFragmentShaderSource(p));
	}

	@Test
	public void timeOfDayInterpolatesAcrossMidnight() {
		VideoTextureRenderer r = new VideoTextureRenderer(new Surface(new SurfaceTexture(1)), 4, 4);
		try {
			// from the last key (0.83) toward the first one at 1 + 0
			assertEquals(.15f + (.1f - .15f) * (.07f / .17f), r.interp(r.Ts, r.Ws, .9f), 1e-4);
			assertEquals(.1f, r.interp(r.Ts, r.Ws, 0), 1e-6);
			// before the first key: between the last key and the first one a day later
			float[] ts = { .25f, .75f }, vs = { 0, 1 };
			// With keys .25 and .75, time .1 counts as 1.1, which is .35 into the .5 span after
			// .75; that gives 1 - .7 = .3. Time .9 gives 1 - .3 = .7.
			assertEquals(.3f, r.interp(ts, vs, .1f), 1e-5);
			assertEquals(.7f, r.interp(ts, vs, .9f), 1e-5);
			assertEquals(.5f, r.interp(ts, vs, .5f), 1e-5);
		} finally {
			r.stop(true);
		}
	}

	@Test
	public void aVideoSizeSetAfterTheFirstDrawCoverFitsTheNextFrame() throws InterruptedException {
		VideoTextureRenderer r = new VideoTextureRenderer(new Surface(new SurfaceTexture(1)), 720, 1280);
		try {
			r.getVideoTexture();
			r.onFrameAvailable(null);
			// frameId rises once the render thread has drawn a frame, so this polls until the
			// first draw is done.
			while (r.frameId < 1)
				Thread.sleep(10);
			// The size arrives only after frame 1 is drawn, so frame 2 is the first frame that can
			// show the new aspect.
			r.setVideoSize(1920, 1080);
			r.onFrameAvailable(null);
			while (r.frameId < 2)
				Thread.sleep(10);
			// the 1920x1080 video spans x -3.16..3.16 so that it covers the 720x1280 surface
			assertEquals(3.16f, r.uPosTransformMatrix[0], .01);
		} finally {
			// The renderer is stopped even when an assertion throws.
			r.stop(true);
		}
	}
}
