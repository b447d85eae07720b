package com.solvelin.walls.DirectVideoWallpaper.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;

/**
 * Runs its own GL thread with an EGL14 (GLES 2) context on a window surface: a Surface,
 * SurfaceTexture or SurfaceHolder. The thread calls initGLComponents(), then draw() in a loop,
 * swapping buffers whenever draw() returns true, and deinitGLComponents() once stopped.
 */
public abstract class TextureSurfaceRenderer implements Runnable {

	/**
	 * How long the loop waits before calling draw() again when draw() had nothing new.
	 */
	protected static final int IDLE_WAIT_MS = 5;

	protected final Object surface;
	protected int width, height;
	protected volatile boolean running = true;
	protected Thread thread;

	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;

	/**
	 * Starts the GL thread at once, so subclass fields set in initGLComponents() may be read
	 * only after it has run.
	 */
	public TextureSurfaceRenderer(Object surface, int width, int height) {
		this.surface = surface;
		this.width = width;
		this.height = height;
		thread = new Thread(this, "TextureSurfaceRenderer");
		thread.start();
	}

	@Override
	public void run() {
		initGL();
		initGLComponents();

		try {
			while (running) {
				if (draw())
					EGL14.eglSwapBuffers(eglDisplay, eglSurface);
				else
					Thread.sleep(IDLE_WAIT_MS);
			}
		} catch (InterruptedException ie) { // ends the loop like stop()
		}

		deinitGLComponents();
		deinitGL();
	}

	/**
	 * Ends the GL thread's loop. With waitForFinish, blocks until the thread has released the
	 * surface, so another renderer can take the same surface afterwards.
	 */
	public void stop(boolean waitForFinish) {
		running = false;
		if (waitForFinish)
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	protected void initGL() {
		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
			throw new RuntimeException("eglInitialize failed: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));

		int[] configAttribs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0)
			throw new RuntimeException("eglChooseConfig failed: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));

		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
		if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
			throw new RuntimeException("eglMakeCurrent failed: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
	}

	/**
	 * Leaves the display initialized, since other renderers of the process may still use it.
	 */
	protected void deinitGL() {
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(eglDisplay, eglSurface);
		EGL14.eglDestroyContext(eglDisplay, eglContext);
		EGL14.eglReleaseThread();
	}

	/**
	 * Draws the next frame on the GL thread; returns true when something new was drawn.
	 */
	protected abstract boolean draw();

	protected abstract void initGLComponents();

	protected abstract void deinitGLComponents();
}
