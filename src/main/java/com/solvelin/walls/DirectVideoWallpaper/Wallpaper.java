package com.solvelin.walls.DirectVideoWallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solvelin.walls.DirectVideoWallpaper.gl.EffectsShaderProgram;
import com.solvelin.walls.DirectVideoWallpaper.gl.VideoTextureRenderer;
import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;
import com.solvelin.walls.DirectVideoWallpaper.utils.ErrorDescriptor;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Wallpaper extends WallpaperService
{
	public static String			lastVideoSize;
	final public static String		SHARED_PREFS_NAME			= "LiveWallpaperSettings";
	static WeakReference<VideoEngine>	lastVisibleEngine;

	VideoEngine engine;

	@Override
	public void onCreate()
	{
		super.onCreate();

		A.contextStart(this, true, true);
		D.setPrefixCallLocation(false);

		// The previous handler is kept and called after reporting, so the default crash handling
		// still happens; a failure while reporting is only printed.
		final Thread.UncaughtExceptionHandler	mDefaultHandler	= Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { public void uncaughtException(Thread thread, Throwable ex) {
			try {
				handleProcessError(ex, "UNCAUGHT");
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			if (mDefaultHandler != null)
				mDefaultHandler.uncaughtException(thread, ex);
		} });
	}

	@Override
	public Engine onCreateEngine()
	{
		return engine = new VideoEngine(this);
	}


	protected void handleProcessError(final Throwable exception)
	{
		handleProcessError(exception, null);
	}

	protected void handleProcessError(final Throwable exception, String extraInfo)
	{
		final String		exceptionDescription	= getExceptionInfo(exception, extraInfo, true);

		// A new formatter per call, since SimpleDateFormat isn't thread-safe and this can run on
		// any thread. ENGLISH keeps the output independent of the device locale.
		final DateFormat	format					= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
		final String		time					= format.format(new Date());

		A.updateScreenSuffix("exception", "   [error] " + exceptionDescription + " @" + time);
		A.sendException(exceptionDescription, false); // send exception info
	}

	protected String getExceptionInfo(final Throwable exception, String extraInfo, boolean details)
	{
		StringBuilder moreInfo = new StringBuilder();
		try
		{
			return ErrorDescriptor.getExceptionInfo(exception, extraInfo);
		}
		catch (Throwable e)
		{
			// If describing the exception fails, only a short "##" note about that failure is
			// returned.
			ErrorDescriptor.appendShortError(moreInfo, "##", e);
		}

		return moreInfo.toString();
	}


	class VideoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		protected Context						context;

		SurfaceHolder		surfaceHolder;
		protected volatile VideoPlayer	videoPlayer;
		protected boolean		startingVideoDelayed	= false;

		protected SharedPreferences prefs;
		protected String			settSoundsSource;
		protected boolean			settSoundsMute;
		protected float				settSoundsVolume;

		protected SoundsPlayer		soundsActive;				// The SoundsPlayer instance considered 'active' (either playing, or about to start)
		protected SoundsPlayer		soundsPassive;				// The SoundsPlayer instance considered 'passive' (waiting for activating)
		protected volatile long		soundsLastChangeMs			= -1;				// The last time any changes to sounds volume were made, in millis since Epoch
		protected volatile int		soundsTransitionMs			= 2000;			// The duration of the transition between active and passive players (for overlapping the sounds), in millis
		protected volatile long		soundsLockTime				= -1;				// The timestamp (millis since Epoch) until which the task to fade sounds in/out won't operate
		protected volatile float	soundsGlobalVolume;							// The current sounds global volume. animated towards the desired value
		protected volatile float	soundsDesiredGlobalVolume;					// The target global sounds volume (the volume set in prefs while visible, otherwise 0)
		protected AsyncTask<Void, Void, Void>	soundsVolumeTask;			// The current running task handling the global volume animation
		protected volatile boolean	justChangedSettings;						// Whether preferences have been changed recently
		protected volatile boolean	visible;

		public VideoEngine(Context context)
		{
			super();
			this.context = context;
			// A newly created engine takes over sounds control until another engine becomes
			// visible.
			lastVisibleEngine = new WeakReference<VideoEngine>(this);

			// init prefs & react on changes in future
			prefs = Wallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Initial read of all settings. The key is null here, so the analytics event below is
			// sent as "settings.null".
			onSharedPreferenceChanged(prefs, null);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);

			if (isPreview())
			{
				AdHelper.preloadInterstitialAd(Wallpaper.this, getString(R.string.ad_fs_code));
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);

			this.visible = visible;
			// Any visibility change ends the grace period after a settings change, so a hidden
			// engine goes silent.
			justChangedSettings = false;

			if (visible)
			{
				lastVisibleEngine = new WeakReference<VideoEngine>(this);
				_readEffectsPrefs(true);
			}

			// don't start/pause the video while the wallpaper is only in preview
			// or while a delayed start is pending
			if (!isPreview() && !startingVideoDelayed)
			{
				if (visible)
				{
					try
					{
						videoPlayer.start();
					}
					catch (IllegalStateException ise)
					{
						_startVideoDelayed();
					}
				}
				else
				{
					videoPlayer.pause();
				}
			}

			// update sounds (even if just to decrease the volume when hidden or increase the volume when visible)
			if (visible)
				// on resuming the wallpaper, don't let the volume change immediately
				soundsLockTime = System.currentTimeMillis() + 500;
			_updateSoundsState();
		}

		@Override
		public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			justChangedSettings = true; // background sounds might want to reset

			// read background sounds
			settSoundsMute = prefs.getBoolean("sounds_mute", false);
			settSoundsSource = prefs.getString("sounds_source", "sounds");
			// A new source turns the current player into the passive one, so it fades out while
			// _updateSoundsState creates an active player for the new source. The old passive
			// player is released first.
			if (soundsActive != null && !soundsActive.hasResName(settSoundsSource))
			{   // sounds source changed: the active player becomes the passive one
				if (soundsPassive != null)
					soundsPassive.recycle();
				soundsPassive = soundsActive;
				soundsActive = null;
			}
			int defaultVolume = 100;
			try
			{
				defaultVolume = Integer.parseInt(Wallpaper.this.getResources().getString(R.string.default_volume));
			}
			catch (Throwable t)
			{}
			settSoundsVolume = prefs.getInt("sounds_volume", defaultVolume) / 100.0f;
			// Only the engine that was last created or last visible drives the sounds, so two
			// engines don't both play.
			if (lastVisibleEngine != null && lastVisibleEngine.get() == this)
				_updateSoundsState();

			// update effects
			_readEffectsPrefs(false);

			// log pref change to analytics
			A.sendBehaviorEvent("settings." + key, "" + prefs.getAll().get(key));
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);

			this.surfaceHolder = holder;

			// background video player
			if (prefs.getBoolean("optimize_battery", true))
				videoPlayer = new VideoPlayer(context, holder);
			else
				videoPlayer = new VideoPlayer(context, new VideoTextureRenderer(holder));
			videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer mp, int what, int extra) {
				D.e("video player onError(), what=" + what + ", extra=" + extra);
				A.sendDebugEvent("video player error", "what=" + what + ", extra=" + extra);
				return false;
			} });
			_readEffectsPrefs(true);
			_monitorLongTermVideoFreeze();

			// init sounds
			_updateSoundsState();

			if (!isPreview())
				_logDisplayInfo();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// configure video player based on orientation
			int videoResId;
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				videoResId = R.raw.video_landscape;
			else
				videoResId = R.raw.video_portrait;
			// videoResId starts at 0, so the first call always loads and starts a video; after
			// that, only an orientation change reloads it.
			if (videoResId != videoPlayer.videoResId)
			{
				videoPlayer.setVideo(videoResId);

				try
				{   // also start the new video
					videoPlayer.start();
				}
				catch (RuntimeException re)
				{   // retry later
					re.printStackTrace();
					_startVideoDelayed();
				}
			}

			// notify renderer about the actual surface size
			if (videoPlayer.getRenderer() != null)
				videoPlayer.getRenderer().setSize(width, height);
		}

		protected void _startVideoDelayed()
		{   // inside another thread for gradually increasing delay
			// Set before the thread starts, so onVisibilityChanged and the freeze monitor leave
			// the player alone meanwhile.
			startingVideoDelayed = true;
			new Thread(new Runnable() { public void run() {
				try
				{   // after a small delay
					AndroidHelper.sleep(200);

					// repeatedly (for max 3 times)
					for (int i = 1; i <= 3; i++)
					{
						try
						{
							videoPlayer.revive();
							return; // start ok => no need for retry
						}
						catch (RuntimeException re)
						{ // wait longer before the next attempt
							if (i < 3)
								AndroidHelper.sleep(i * 500);
						}
					}
				}
				finally
				{
					startingVideoDelayed = false;
				}
			} }).start();
		}

		@Override
		public synchronized void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);

			if(videoPlayer!=null)
			{
				videoPlayer.release();
				videoPlayer = null;
			}

			// clean-up sounds
			if (soundsActive != null)
			{
				soundsActive.recycle();
				soundsActive = null;
			}
			if (soundsPassive != null)
			{
				soundsPassive.recycle();
				soundsPassive = null;
			}
			if (soundsVolumeTask != null)
			{
				soundsVolumeTask.cancel(true);
				soundsVolumeTask = null;
			}
		}

		/**
		 * Reads user-chosen preferences for colors/effects (timeofday, brightness, etc), and applies them
		 */
		protected void _readEffectsPrefs(boolean canDisableRenderer)
		{
			if (videoPlayer != null)
			{
				EffectsShaderProgram.EffectsParams params = new EffectsShaderProgram.EffectsParams();
				params.presetNum = AndroidHelper.parseInt(prefs.getString("effects_preset", "0"), 0);
				params.brightness = _rangeMap(AndroidHelper.roundNear(prefs.getInt("effects_brightness", 100), 100, 2), 0, 200, -0.5f, 0.5f);
				params.contrast = _rangeMap(AndroidHelper.roundNear(prefs.getInt("effects_contrast", 100), 100, 2), 0, 200, -0.3f, 0.3f);
				params.saturation = _rangeMap(AndroidHelper.roundNear(prefs.getInt("effects_saturation", 100), 100, 2), 0, 100, 200, 0.0f, 1.0f, 5.0f);
				params.timeofday = prefs.getBoolean("effects_timeofday", false);

				// applied EffectsParams may require using the more power-demanding VideoTextureRenderer
				if (params.isIdentity())
				{   // but if applied params are reset to normal, disble usage of the VideoTextureRenderer (to save power)
					// Switching back to the plain surface happens only when canDisableRenderer is
					// true (on visibility or surface creation), never directly from a settings
					// change.
					if (videoPlayer.getRenderer() != null && canDisableRenderer)
						videoPlayer.setSurface(surfaceHolder.getSurface());
				}
				else
				{   // setting new parameters; configure the VideoTextureRenderer to use
					if (videoPlayer.getRenderer() == null)
					{   // if not already using the video texture renderer, set it
						// setSurface(null) also drops any renderer, leaving the player detached
						// before the new renderer is attached.
						videoPlayer.setSurface(null);
						videoPlayer.setRenderer(new VideoTextureRenderer(surfaceHolder));
					}
					// send effects-prefs-info analytics
					A.sendDebugEvent("effects prefs", "" + params);
					A.sendDebugEvent("effects prefs presetNum", "" + params.presetNum);
					A.sendDebugEvent("effects prefs timeofday", "" + params.timeofday);
				}

				// apply changed parameters in the player
				if (videoPlayer.getRenderer() != null)
					videoPlayer.getRenderer().setEffectsParams(params);
			}
		}

		/**
		 * Starts a thread which periodically checks whether the video player is started
		 * but its current position hasn't changed since the previous check.
		 * If it stays on the same position for too long, the video player is revived.
		 * The thread watches the player of the surface it was started for, and ends once that
		 * surface is destroyed.
		 */
		protected void _monitorLongTermVideoFreeze()
		{
			final VideoPlayer player = videoPlayer;
			new Thread(new Runnable() { public void run() {
				try
				{
					int frozenTimeMs = 0;
					while (videoPlayer == player)
					{
						int prevPos;
						if (videoPlayerShouldBePlaying())
							prevPos = videoPlayer.getCurrentPosition();
						else
							prevPos = -1;

						// Grows by 300 ms every round, including rounds where the player isn't
						// expected to play; it is reset only when the position moves or after a
						// revive.
						frozenTimeMs += 300;
						Thread.sleep(frozenTimeMs);

						// While the delayed-start thread is retrying, it does the reviving;
						// comparing positions then could trigger a second revive.
						if (!startingVideoDelayed && videoPlayerShouldBePlaying())
						{
							int pos = videoPlayer.getCurrentPosition(), dur = videoPlayer.getDuration();

							if (videoPlayer.state == VideoPlayer.State.Started && pos == prevPos)
							{   // player didn't present any visual changes; maybe it's slow (high-def video)
								// Tolerance for an unchanged position: 4000 ms while the duration
								// is still 0, 2000 ms while stuck at position 0, otherwise 0, so
								// the first stalled check revives. Because the sleep also grows
								// 300, 600, 900..., a 2000 ms limit is passed at 2100, after about
								// 8.4 s of waiting in total.
								int onSameFrameTooLongMs = (dur == 0) ? 4000 : (pos == 0) ? 2000 : 0;
								if (frozenTimeMs > onSameFrameTooLongMs)
								{
									videoPlayer.revive();
									frozenTimeMs = 0;
									D.e("#### REVIVED by long-term freeze-monitor, pos=" + pos + ", dur=" + dur);
									A.sendDebugEvent("freeze-monitor revive", "info=" + D.getStandardInfo());

									// Gives the revived player time to settle before positions are
									// compared again.
									Thread.sleep(5000); // allow player to get in good shape
								}
							}
							else
								// position moved: the player isn't frozen
								frozenTimeMs = 0;
						}
					}
				}
				catch (Throwable e)
				{
					A.sendDebugEvent("long-term freeze-monitor error", D.getExceptionInfo(e));
				}
			}

			// True for every tracked state except Idle, Preparing, End and Error, so Paused and
			// Stopped count as expected to play.
			boolean videoPlayerShouldBePlaying() {
				return videoPlayer == player
						&& videoPlayer.state!=VideoPlayer.State.Idle
						&& videoPlayer.state!=VideoPlayer.State.Preparing
						&& videoPlayer.state!=VideoPlayer.State.End
						&& videoPlayer.state!=VideoPlayer.State.Error;
			} }, "LongTermVideoMonitorThread").start();
		}

		protected float _rangeMap(float x, float x1, float x2, float y1, float y2)
		{
			// Straight line through (x1,y1) and (x2,y2); x1 must differ from x2. For brightness,
			// 0..200 maps to -0.5..0.5, so the default 100 gives 0 and 150 gives 0.25.
			return (((x - x1) * (y2 - y1)) / (x2 - x1)) + y1;
		}

		protected float _rangeMap(float x, float x1, float x2, float x3, float y1, float y2, float y3)
		{
			// Fits the parabola y = a*x² + b*x + c through (x1,y1), (x2,y2) and (x3,y3); the three
			// x values must differ or the denominator is zero. For saturation, (0,0), (100,1) and
			// (200,5) give a = 0.00015, b = -0.005 and c = 0, so 150 maps to 2.625.
			float a = ((y2 - y1) * (x1 - x3) + (y3 - y1) * (x2 - x1)) / ((x1 - x3) * (x2 * x2 - x1 * x1) + (x2 - x1) * (x3 * x3 - x1 * x1));
			float b = ((y2 - y1) - (x2 * x2 - x1 * x1) * a) / (x2 - x1);
			float c = y1 - a * x1 * x1 - b * x1;

			float y = a * x * x + b * x + c;

			return Math.round(y * 1000.0f) / 1000.0f; // round to 3 decimal places
		}

		/**
		 * Ensures that the sounds player(s) exist (created but not playing), then sets the volume of each.
		 */
		protected synchronized void _updateSoundsState()
		{
			if (!settSoundsMute)
			{
				// try to init sounds if necessary
				if (soundsActive == null)
					soundsActive = new SoundsPlayer(context, settSoundsSource, getPackageName());
				if (soundsPassive == null)
				{
					soundsPassive = new SoundsPlayer(context, settSoundsSource, getPackageName());
					// Set only when a passive player is created. It starts silent when the engine
					// is hidden and no settings changed recently, so it can fade in later;
					// otherwise it starts at the set volume.
					soundsGlobalVolume = !visible && !justChangedSettings ? 0 : settSoundsVolume;
				}
			}

			// set global sounds volume
			soundsDesiredGlobalVolume = visible || justChangedSettings ? settSoundsVolume : 0;

			// start task for animating global volume changes (needs to know if it must continue existing, so start it from here)
			if (soundsGlobalVolume != soundsDesiredGlobalVolume && (soundsVolumeTask == null || soundsVolumeTask.getStatus() != AsyncTask.Status.RUNNING))
			{
				soundsVolumeTask = new VolumeTask();
				soundsVolumeTask.execute();
			}

			// update active & passive volumes now (forced)
			_updateSoundsVolume();
		}

		class VolumeTask extends AsyncTask<Void, Void, Void>
		{
			@Override
			protected Void doInBackground(Void... arg0)
			{
				try
				{
					while (true)
					{
						// wait while the volume changes are locked
						if (soundsLockTime != -1)
						{
							if (System.currentTimeMillis() <= soundsLockTime)
							{
								Thread.sleep(100);
								continue;
							}
							soundsLockTime = -1;
						}

						// if there are sounds to control
						if (soundsActive != null)
						{
							// fade-in/-out new global sounds volume
							float	diff	= (soundsDesiredGlobalVolume - soundsGlobalVolume);
							// Fade-in moves at least 0.05 per 200 ms tick, so 0 to 1 takes under
							// 20 ticks. It may overshoot slightly, and the fade-out branch then
							// corrects it. On fade-out diff is negative, so each tick removes 30%
							// of the remaining gap; 1 to 0 takes about 14 ticks. A gap under 0.01
							// snaps straight to the target.
							if (Math.abs(diff) >= 0.01)
							{
								if (diff > 0)
									// fade-in
									soundsGlobalVolume += Math.max(diff * 0.1f, 0.05f);
								else
									// fade-out
									soundsGlobalVolume += Math.min(diff * 0.3f, 0.1f);
							}
							else if (soundsGlobalVolume != soundsDesiredGlobalVolume)
								soundsGlobalVolume = soundsDesiredGlobalVolume;

							// update active & passive volumes now
							_updateSoundsVolume();
						}

						// end loop when both current & desired global volume are zero
						if (soundsGlobalVolume == 0 && soundsDesiredGlobalVolume == 0)
						{
							// Cleared so that the first update after idling counts 0 elapsed ms
							// instead of jumping the local volume.
							soundsLastChangeMs = -1;
							break;
						}

						Thread.sleep(200);
					}
				}
				catch (InterruptedException ie)
				{}
				catch (NullPointerException npe)
				{}
				catch (IllegalStateException ise)
				{ // media player called in invalid state
				}
				return null;
			}
		}

		/** Sets the volumes of the active & passive sound players; if the active one reaches its end, the players are swapped */
		protected synchronized void _updateSoundsVolume()
		{
			if (soundsActive != null)
			{
				// if active is about to end, switch to the passive one (overlapping the sounds a bit)
				if (soundsActive.getPosition() >= soundsActive.getDuration() - soundsTransitionMs)
				{
					// if passive doesn't exist or doesn't match what's set in prefs, switch to a new passive
					if (soundsPassive == null || !soundsPassive.hasResName(settSoundsSource))
					{
						if (soundsPassive != null)
							soundsPassive.recycle();
						soundsPassive = new SoundsPlayer(context, settSoundsSource, getPackageName());
					}

					// switch passive and active
					SoundsPlayer t;
					t = soundsActive;
					soundsActive = soundsPassive;
					soundsPassive = t;
				}

				// find local volume for active player (fading it in)
				float elapsedMs = soundsLastChangeMs != -1 ? System.currentTimeMillis() - soundsLastChangeMs : 0;
				float localVolumeActive = soundsActive.getLocalVolume();
				if (soundsActive.getLocalVolume() < 1)
					localVolumeActive = Math.max(0, Math.min(soundsActive.getLocalVolume() + 
							elapsedMs / soundsTransitionMs, 1));

				// if muted, override even the global volume
				float globalVolume = settSoundsMute ? 0 : soundsGlobalVolume;

				// set active & passive volumes (as local * global)
				soundsActive.setVolume(localVolumeActive, globalVolume);
				soundsPassive.setVolume(1 - localVolumeActive, globalVolume);

				// update timer
				soundsLastChangeMs = System.currentTimeMillis();
			}
		}

		/** Logs video size & display size */
		protected void _logDisplayInfo()
		{
			// video size
			String videoSize = videoPlayer.getVideoWidth() + "x" + videoPlayer.getVideoHeight();
			// display size
			String displaySize = AndroidHelper.getScreenSizeString(context);
			String displaySizeBucket = AndroidHelper.getScreenSizeBucket(context);
			String displayDensityBucket = AndroidHelper.getScreenDensityBucket(context);

			Wallpaper.lastVideoSize = videoSize;
			A.sendEvent("wallpaper", "video-size", videoSize, 0);
			A.sendEvent("wallpaper", "display-size", displaySize, 0);
			A.sendEvent("wallpaper", "display-size-bucket", displaySizeBucket, 0);
			A.sendEvent("wallpaper", "display-density-bucket", displayDensityBucket, 0);
			A.sendEvent("wallpaper", "video-display-info", videoSize + " / " + displaySize + " (size=" + displaySizeBucket + ", density=" + displayDensityBucket + ")", 0);

			D.i("video-player size: " + videoSize);
			D.i("display size: " + displaySize);
			D.i("display size bucket: " + displaySizeBucket);
			D.i("display density bucket: " + displayDensityBucket);
		}
	}

	protected static class SoundsPlayer
	{
		protected MediaPlayer	player;
		protected float			localVolume;
		protected String		resName;

		public SoundsPlayer(Context c, String sourceName, String pkg)
		{
			int	resId	= c.getResources().getIdentifier(sourceName, "raw", pkg);
			player	= MediaPlayer.create(c, resId);
			resName	= sourceName;
		}

		public void setVolume(float localVolume, float globalVolume)
		{
			// The combined volume is clamped to 0..1, while the unclamped local volume is kept.
			float	globalLocalVolume	= localVolume * globalVolume;
			if (globalLocalVolume < 0)
				globalLocalVolume = 0;
			if (globalLocalVolume > 1)
				globalLocalVolume = 1;
			this.localVolume = localVolume;
			// A zero combined volume pauses the player and rewinds it to 0, so a faded-out passive
			// player is ready to play from the start when swapped in.
			_setSoundState(globalLocalVolume > 0, globalLocalVolume);
		}

		public float getLocalVolume()
		{
			return localVolume;
		}

		public int getPosition()
		{
			return player != null ? player.getCurrentPosition() : 0;
		}

		public int getDuration()
		{
			return player != null ? player.getDuration() : 0;
		}

		public boolean hasResName(String sourceName)
		{
			return resName.equals(sourceName);
		}

		public void recycle()
		{
			if (player != null)
				player.release();
		}

		/** Starts/pauses the background sounds player and sets its volume (if any) */
		protected void _setSoundState(boolean playing, Float volume)
		{
			// MediaPlayer.create() returns null when the player can't be created, so player may be
			// null here.
			if (player != null)
			{
				if (playing)
				{
					if (!player.isPlaying())
						player.start();
					if (volume != null)
						player.setVolume(volume, volume);
				}
				else
				{
					if (player.isPlaying())
						player.pause();
					player.seekTo(0);
				}
			}
		}
	}

	/**
	 * Video player which can handle surface change (on orientation change),
	 * can be revived when playback freezes or fails,
	 * etc 
	 */
	protected static class VideoPlayer extends MediaPlayer
	{
		protected VideoTextureRenderer	renderer;
		public Context					context;
		public int						videoResId;
		public enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, End, Error }
		public State					state			= State.Idle;
		protected int					manualFullPlays	= 0;

		public VideoPlayer(Context context, SurfaceHolder surfaceHolder)
		{
			super();
			this.context = context;
			setSurface(surfaceHolder.getSurface());
		}

		public VideoPlayer(Context context, VideoTextureRenderer renderer)
		{
			super();
			this.context = context;
			setRenderer(renderer);
		}

		public VideoTextureRenderer getRenderer()
		{
			return renderer;
		}

		public void setRenderer(final VideoTextureRenderer renderer)
		{
			// The previous renderer is detached from the player before it is stopped.
			if (this.renderer != null)
			{
				super.setSurface(null);
				this.renderer.stop(true);
			}
			this.renderer = renderer;
			if (renderer != null)
			{
				super.setSurface(new Surface(renderer.getVideoTexture()));
				setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() { public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
					if (renderer != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0)
						renderer.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
				} });
			}
			else
				setOnVideoSizeChangedListener(null);
		}

		@Override
		public void setDataSource(FileDescriptor fd, long offset, long length)
				throws IOException, IllegalArgumentException, IllegalStateException
		{
			// MediaPlayer doesn't expose its state, so this class tracks it in state, and each
			// state-changing override updates it.
			super.setDataSource(fd, offset, length);
			// source set: the player is now initialized
			state = State.Initialized;
		}

		public void setVideo(int videoResId)
		{
			// reset() returns to Idle, so the next start() opens the new resource.
			if (videoResId != this.videoResId)
			{
				this.videoResId = videoResId;
				// invalidate the current source
				reset();
			}
		}

		@Override
		public void setDisplay(SurfaceHolder sh)
		{
			setRenderer(null);
			try
			{
				super.setDisplay(sh);
			}
			catch (UnsupportedOperationException uoe)
			{ // fall back to the holder's surface
				super.setSurface(sh.getSurface());
			}
		}

		@Override
		public void setSurface(Surface surface)
		{
			setRenderer(null);
			super.setSurface(surface);
		}

		@Override
		public void prepare() throws IllegalStateException
		{
			if (state == State.Idle)
				_initVideoSource();

			try
			{
				super.prepare();
			}
			catch (IOException ioe)
			{ // rethrow unchecked so that upper code can handle it
				throw new RuntimeException(ioe);
			}

			state = State.Prepared;
		}

		@Override
		public void start() throws IllegalStateException
		{
			// From Idle or Initialized, the source is loaded and synchronously prepared first;
			// Prepared and Paused go straight to super.start().
			if (state == State.Idle)
				_initVideoSource();
			if (state == State.Initialized)
				prepare();

			super.start();
			state = State.Started;
		}

		@Override
		public void pause() throws IllegalStateException
		{
			// MediaPlayer rejects this call in the Idle state, so it is skipped there.
			if (state != State.Idle)
			{
				super.pause();
				state = State.Paused;
			}
		}

		@Override
		public void stop() throws IllegalStateException
		{
			if (state != State.Idle)
			{
				super.stop();
				state = State.Stopped;
			}
		}

		@Override
		public void reset()
		{
			super.reset();
			state = State.Idle;
		}

		public void revive()
		{
			// The position is read before reset(), which discards it. reset() returns to Idle, so
			// start() reloads and prepares the source; a position of 0 needs no seek.
			int pos = getCurrentPosition();
			reset();
			start();
			if (pos > 0)
				seekTo(pos);
		}

		@Override
		public void release()
		{
			if (renderer != null)
				renderer.stop(false);

			super.release();
			// End makes the freeze monitor treat the player as not expected to play.
			state = State.End;
		}

		protected void _initVideoSource()
		{
			try
			{
				AssetFileDescriptor afd = context.getResources().openRawResourceFd(videoResId);
				setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					setLooping(true);
				else
					// loop the video manually by replaying it on every completion
					setOnCompletionListener(new OnCompletionListener() { public void onCompletion(MediaPlayer mp) {
						try
						{
							manualFullPlays++;
							// Every 5th completion does a full reset and reload instead of a plain
							// restart.
							if (manualFullPlays >= 5)
							{   // after several manual replays, reset the player completely
								reset();
								start();
								manualFullPlays = 0;
							}
							else
								// otherwise simply replay it
								start();
						}
						catch (IllegalStateException ise)
						{ // media player called in invalid state
							A.sendDebugEvent("VideoPlayer._initVideoSource().onCompletion() IllegalStateException", "ise=" + D.getExceptionInfo(ise));
						}
					} });

				afd.close();
			}
			catch (Throwable t)
			{ // rethrow unchecked so that upper code can handle it
				throw new RuntimeException(t);
			}
		}
	}
}
