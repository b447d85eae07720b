/*
 * Draws decoded video frames from a SurfaceTexture onto a quad through EffectsShaderProgram. The
 * video is scaled to cover the whole surface and panned by an offset. onFrameAvailable only sets a
 * flag. draw then latches the image, applies any pending effect settings, loads the texture
 * matrix, and rebuilds the position matrix and viewport only when setters have marked them
 * invalid. Setters just store values and raise flags, so all GL work happens inside draw and the
 * init/deinit methods.
 */
package com.solvelin.walls.DirectVideoWallpaper.gl;

import static android.opengl.GLES20.*;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import com.solvelin.walls.DirectVideoWallpaper.gl.shapes.GLSquare;
import com.solvelin.walls.DirectVideoWallpaper.gl.shapes.GLTexture;

import java.util.Calendar;

public class VideoTextureRenderer extends TextureSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {

	protected EffectsShaderProgram program;
	protected GLSquare square;
	protected GLTexture texture; // Texture ID & texturing methods
	/**
	 * volatile because getVideoTexture polls it from another thread until initGLComponents assigns
	 * it.
	 */
	protected volatile SurfaceTexture videoTexture;
	protected EffectsShaderProgram.EffectsParams effectsParams;

	public VideoTextureRenderer(Object surface, int surfaceWidth, int surfaceHeight) {
		super(surface, surfaceWidth, surfaceHeight);
	}

	public VideoTextureRenderer(SurfaceHolder surfaceHolder) {
		this(surfaceHolder, surfaceHolder.getSurfaceFrame().width(), surfaceHolder.getSurfaceFrame().height());
	}

	private volatile boolean frameAvailable = false;

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Uses the same lock as the latch in draw, so a frame that arrives during updateTexImage
		// sets the flag after it is cleared and is not lost.
		synchronized (this) {
			frameAvailable = true;
		}
	}

	protected int videoWidth, videoHeight;
	/**
	 * 0.5 centres the cropped overflow; 0 or 1 pushes all of it to one side.
	 */
	protected float xOffset = .5f, yOffset = .5f;

	public void setSize(int width, int height) {
		if (width == this.width && height == this.height)
			return;

		this.width = width;
		this.height = height;
		invalidatedViewport = true;
		invalidatedPreTransformMatrix = true;
	}

	public void setVideoSize(int videoWidth, int videoHeight) {
		if (videoWidth <= 0 || videoHeight <= 0)
			throw new IllegalArgumentException("Invalid video size: " + videoWidth + "x" + videoHeight);
		if (videoWidth == this.videoWidth && videoHeight == this.videoHeight)
			return;

		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		invalidatedViewport = true;
		invalidatedPreTransformMatrix = true;
	}

	public void setOffset(float xOffset, float yOffset) {
		if (xOffset != this.xOffset || yOffset != this.yOffset) {
			this.xOffset = xOffset;
			this.yOffset = yOffset;
			invalidatedPreTransformMatrix = true;
		}
	}

	/**
	 * Busy-waits in 1 ms sleeps until GL init has created the texture. If interrupted, it returns
	 * the current value, which may be null.
	 */
	public SurfaceTexture getVideoTexture() {
		try {
			while (videoTexture == null) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return videoTexture;
	}

	protected volatile boolean invalidatedViewport = false;
	protected volatile boolean invalidatedPreTransformMatrix = true;

	int frameId = 0;

	protected float // Transform matrices
			uTexTransformMatrix[] = new float[16],
			uPosTransformMatrix[] = new float[16];

	@Override
	protected boolean draw() {
		boolean updated = false;
		// With no new frame nothing is drawn and false is returned.
		if (frameAvailable) {
			synchronized (this) {
				videoTexture.updateTexImage();
				frameAvailable = false;
			}
			updateEffectsParams();
			// Read after updateTexImage because the matrix belongs to the frame that was just
			// latched.
			videoTexture.getTransformMatrix(uTexTransformMatrix);
			glUniformMatrix4fv(program.uTexTransform, 1, false, uTexTransformMatrix, 0);
			if (invalidatedPreTransformMatrix)
				updatePreTransformMatrix();
			if (invalidatedViewport)
				updateGLViewport();
			square.draw();
			frameId += 1;
			updated = true;
		}
		return updated;
	}

	protected void updatePreTransformMatrix() {
		invalidatedPreTransformMatrix = false;
		// Until both sizes are known the quad fills the viewport unscaled.
		if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
			float vw = videoWidth, vh = videoHeight;
			float vrw = width / vw, vrh = height / vh;
			float vr = Math.max(vrw, vrh);
			// Example: surface 1080x1920, video 1920x1080. Then vrw=0.5625, vrh=1.778, vr=1.778,
			// ew=4.32 and eh=0. With xOffset 0.5 this gives l=-3.16 and r=3.16, so the quad
			// overflows equally left and right.
			float ew = 2f * (vr / vrw - 1f), eh = 2f * (vr / vrh - 1f), l = -1 - xOffset * ew, t = -1 - yOffset * eh, r = 1 + (1 - xOffset) * ew, b = 1 + (1 - yOffset) * eh;
			Matrix.orthoM(uPosTransformMatrix, 0, l, r, t, b, -1, 1);
			// Inverting the ortho matrix maps [-1,1] onto [l,r], which enlarges the quad instead
			// of shrinking it.
			Matrix.invertM(uPosTransformMatrix, 0, uPosTransformMatrix, 0);
		} else
			Matrix.setIdentityM(uPosTransformMatrix, 0);
		glUniformMatrix4fv(program.uPosTransform, 1, false, uPosTransformMatrix, 0);
	}

	public synchronized void setEffectsParams(EffectsShaderProgram.EffectsParams effectsParams) {
		this.effectsParams = effectsParams;
		// The time-of-day switch takes effect at once, while the other settings wait for the GL
		// thread.
		updateTimeofday = effectsParams.timeofday;
	}

	protected synchronized void updateEffectsParams() {
		// Remembers whether a relink happened, because the relink reset the time-of-day uniform
		// and it must be resent.
		boolean updated = effectsParams != null;
		if (effectsParams != null) {
			program.updateEffectsParams(effectsParams);
			effectsParams = null;
			// The relink also reset uPosTransform and uScreenSize, so both are forced to reload in
			// this same draw.
			invalidatedPreTransformMatrix = true;
			invalidatedViewport = true;
		}
		// True on frames 0, 1800, 3600 and so on.
		if (updateTimeofday && (updated || frameId % 1800 == 0)) { // refresh every 1800 frames
			Calendar now = Calendar.getInstance();
			// Fraction of the day; for example 18:00:00 gives 64800/86400 = 0.75.
			float time = (float) (now.get(Calendar.HOUR_OF_DAY) * 60 * 60 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) / (24 * 60 * 60);
			glUniform4f(program.uEffectsTimeOfDayYuvDelta, interp(Ts, Ys, time), interp(Ts, Us, time), interp(Ts, Vs, time), interp(Ts, Ws, time));
		}
	}

	protected boolean updateTimeofday = false;
	/**
	 * Knot times as day fractions, ascending. Each Ys/Us/Vs/Ws array must have the same length as
	 * Ts.
	 */
	protected float Ts[] = new float[] { 0f, 6f / 24, .33f, 12f / 24, 18f / 24, .83f };
	protected float Ys[] = new float[] { -.6f, -.6f, -.25f, 0f, 0.06f, -.6f };
	protected float Us[] = new float[] { 0f, 0f, -.05f, 0f, 0f, 0f };
	protected float Vs[] = new float[] { 0f, -.0f, +.01f, 0f, 0.08f, 0f };
	protected float Ws[] = new float[] { .1f, .15f, 0.1f, 0f, -.2f, .15f };

	/**
	 * Piecewise-linear interpolation over a cyclic series: after the last knot it blends back
	 * toward the first knot shifted by one day. Example: time 0.9 falls between .83 and 1.0,
	 * giving a≈0.41 between vs[5] and vs[0].
	 */
	public float interp(float[] ts, float[] vs, float time) {
		if (time < ts[0])
			time += 1;
		int c = ts.length;
		for (int i = 0; i < c; i++) {
			int in = i + 1;
			float tn = (in < c ? ts[in] : ts[0] + 1);
			if (time <= tn)
				return mix(vs[i], vs[in % c], (time - ts[i]) / (tn - ts[i]));
		}
		// Reached only if time lies beyond ts[0]+1.
		throw new RuntimeException("Invalid time series at " + time);
	}

	protected float mix(float x, float y, float a) {
		return (y - x) * a + x;
	}

	// Handles viewport changes only, setup here coords; for GL thread
	private void updateGLViewport() {
		invalidatedViewport = false;
		glViewport(0, 0, width, height);
		glUniform2f(program.uScreenSize, width, height);
	}

	@Override
	protected void initGLComponents() { // Init all renderer components while
		// we're on OpenGL's thread

		square = new GLSquare();
		// The program must be linked before the bind calls, which use the handles set in
		// onProgramLinked.
		program = new EffectsShaderProgram();
		texture = new GLTexture();

		// init video surface and start handling frames
		videoTexture = texture.getSurfaceTexture();
		// Frames that arrive before this line are never flagged.
		videoTexture.setOnFrameAvailableListener(this);

		// start using the renderer's ShaderProgram (->GL linked to Shaders)
		program.use();
		square.bindTo(program.aPosition); // ->GL linked to vertex coords
		texture.bindTo(program.uTexture); // ->GL linked to texture sampler
		texture.bindCoordinatesTo(program.aTexCoordinate);
	}

	@Override
	protected void deinitGLComponents() {
		texture.delete();
		program.delete();
		videoTexture.release();
		videoTexture.setOnFrameAvailableListener(null);
	}

}
