/*
 * A live wallpaper service that passes each engine's lifecycle callbacks to a VideoEngineBase and
 * reports uncaught crashes to analytics. onCreate starts analytics, then puts a process-wide crash
 * handler in front of the one already installed. onCreateEngine builds a VideoEngine, whose
 * VideoEngineBase reads and writes the static lastVisibleEngine and lastVideoSize. Those statics
 * are shared by every engine in the process, so the engine that most recently writes them wins.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.solvelin.walls.DirectVideoWallpaper.engine.VideoEngineBase;
import com.solvelin.walls.DirectVideoWallpaper.utils.ErrorDescriptor;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoWallpaperService extends WallpaperService {
	public static final String SHARED_PREFS_NAME = "LiveWallpaperSettings";

	/**
	 * Held weakly so a discarded engine can still be collected. It is set when an engine is
	 * constructed and through updateLastVisibleEngine, and canUpdateSoundsState compares against
	 * it.
	 */
	public static WeakReference<VideoEngine> lastVisibleEngine;

	/**
	 * Written by an engine through setLastVideoSize and read by the about dialog in
	 * WallpaperPreferanceActivity; it stays null until some engine reports a size.
	 */
	public static String lastVideoSize;

	@Override
	public void onCreate() {
		super.onCreate();

		A.contextStart(this, true, true);

		// crash handler

		final Thread.UncaughtExceptionHandler mDefaultHandler =
			Thread.getDefaultUncaughtExceptionHandler();
		// The previous handler is captured before the replacement is installed, so the new handler
		// can record the crash and then pass it on, keeping the normal crash behaviour.
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					// If reporting itself throws, that error is printed and swallowed so the
					// original handler below still runs.
					try {
						handleProcessError(ex, "UNCAUGHT");
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// letting the original handler do it's job
					if (mDefaultHandler != null)
						mDefaultHandler.uncaughtException(thread, ex);
				}
			});
	}

	/**
	 * Only the most recently created engine; each onCreateEngine call overwrites it.
	 */
	public VideoEngine engine;

	@Override
	public Engine onCreateEngine() {
		engine = new VideoEngine(this);
		return engine;
	}

	public class VideoEngine extends Engine {
		VideoEngineBase veb = new VideoEngineBase(VideoWallpaperService.this) {
			@Override
			public boolean isPreview() {
				return VideoEngine.this.isPreview();
			}

			@Override
			public void updateLastVisibleEngine() {
				VideoWallpaperService.lastVisibleEngine = new WeakReference<>(VideoEngine.this);
			}

			@Override
			public boolean canUpdateSoundsState() {
				// Only the engine last registered as visible may change sound state; every other
				// engine gets false. This is also false when nothing is registered or the weak
				// reference has been cleared.
				return lastVisibleEngine != null && lastVisibleEngine.get() == VideoEngine.this;
			}

			@Override
			public void setLastVideoSize(String vs) {
				VideoWallpaperService.lastVideoSize = vs;
			}
		};

		public VideoEngine(Context context) {
			super();

			// A newly constructed engine registers itself at once, before it is ever made visible.
			VideoWallpaperService.lastVisibleEngine = new WeakReference<>(this);
		}


		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			veb.onCreate(surfaceHolder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			D.w("visible=" + visible);
			super.onVisibilityChanged(visible);
			veb.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			veb.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			veb.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			veb.onSurfaceDestroyed(holder);
		}
	}


	// === CRASH HANDLING =========

	protected void handleProcessError(Throwable exception) {
		handleProcessError(exception, null);
	}

	protected void handleProcessError(Throwable exception, String extraInfo) {
		String exceptionDescription = getExceptionInfo(exception, extraInfo, true);

		// Locale.ENGLISH keeps the timestamp text the same whatever the device language; Z appends
		// the numeric zone offset, for example +0100.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
		String time = sdf.format(new Date());

		A.updateScreenSuffix("exception", "   [error] " + exceptionDescription + " @" + time);
		A.sendException(exceptionDescription, false);
	}

	protected String getExceptionInfo(Throwable exception, String extraInfo, boolean details) {
		StringBuilder sb = new StringBuilder();
		String exceptionInfo;
		try {
			// If building the description fails, the text of that secondary failure, prefixed with
			// "##", is returned instead, so the caller still gets something to report.
			exceptionInfo = ErrorDescriptor.getExceptionInfo(exception, extraInfo);
		} catch (Throwable e) {
			ErrorDescriptor.appendShortError(sb, "##", e);
			exceptionInfo = sb.toString();
		}
		return exceptionInfo;
	}


}
