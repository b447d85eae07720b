/*
 * Plays a video live wallpaper with optional looping ambient sounds. The constructor loads
 * settings, and later setting changes come back through the same listener method. onSurfaceCreated
 * builds the VideoMediaPlayer, which draws either straight to the wallpaper surface or through a
 * GL renderer that applies effects, and starts a freeze-monitor thread. After that,
 * onSurfaceChanged chooses the video by orientation, and onVisibilityChanged starts or pauses
 * playback. Two SoundsPlayer instances are crossfaded, while a background VolumeTask eases a
 * shared global volume toward its target. onSurfaceCreated must run before onSurfaceChanged and
 * onVisibilityChanged, because both use videoMediaPlayer without a null check.
 */
package com.solvelin.walls.DirectVideoWallpaper.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.solvelin.walls.DirectVideoWallpaper.gl.EffectsShaderProgram;
import com.solvelin.walls.DirectVideoWallpaper.gl.VideoTextureRenderer;
import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

abstract public class VideoEngineBase implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected SharedPreferences prefs;
    protected Context context;
    protected VideoMediaPlayer videoMediaPlayer;
    /**
     * True while the retry thread from _startVideoDelayed runs; meanwhile visibility changes
     * neither start nor pause the player, and the freeze monitor skips its checks.
     */
    protected boolean startingVideoDelayed = false;
    protected volatile boolean visible; // for sounds
    // sounds
    SurfaceHolder surfaceHolder;
    protected boolean settSoundsMute;
    protected float settSoundsVolume;
    protected SoundsPlayer soundsActive;
    protected SoundsPlayer soundsPassive;
    protected String settSoundsSource;
    /**
     * Time of the last _updateSoundsVolume call; -1 means there is no previous call, so the
     * crossfade step for the next call counts as zero elapsed time.
     */
    protected volatile long soundsLastChangeMs = -1;
    /**
     * Until this wall-clock time VolumeTask only waits in 100 ms steps; -1 means no lock.
     */
    protected volatile long soundsLockTime = -1;
    /**
     * Both the crossfade length and how long before the end of the active track the two players
     * swap.
     */
    protected static final int SOUNDS_TRANSITION_MS = 2000;
    protected AsyncTask<Void, Void, Void> soundsVolumeTask;
    /**
     * VolumeTask moves soundsGlobalVolume toward soundsDesiredGlobalVolume; both are 0..1.
     */
    protected volatile float soundsGlobalVolume, soundsDesiredGlobalVolume;

    abstract public boolean isPreview();

    abstract public boolean canUpdateSoundsState();

    abstract public void setLastVideoSize(String size);

    abstract public void updateLastVisibleEngine();

    public VideoEngineBase(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Loads settings once with a null key; videoMediaPlayer is still null here, so
        // _readEffectsPrefs returns at once.
        onSharedPreferenceChanged(prefs, null);
    }

    public void onCreate(SurfaceHolder surfaceHolder) {
        // Only the preview engine preloads the interstitial ad.
        if (isPreview())
            AdHelper.preloadInterstitialAd(context, context.getString(R.string.ad_fs_code));
    }

    // Sounds & video (on/off screen)
    public void onVisibilityChanged(boolean visible) {
        this.visible = visible;

        if (visible) {
            updateLastVisibleEngine();
            // Passing true lets an identity effects setting switch back from the GL renderer to
            // direct rendering.
            _readEffectsPrefs(true);
        }

        // Preview engines never start or pause playback here, and nothing is done while a delayed
        // retry owns the player.
        if (isPreview() == false && startingVideoDelayed == false)
            if (visible)
                try {
                    videoMediaPlayer.start();
                } catch (IllegalStateException ise) {
                    // start() throws when the player is in a state that cannot start, so recovery
                    // moves to the retry thread.
                    _startVideoDelayed();
                }
            else
                videoMediaPlayer.pause();

        // lock sounds changes
        if (visible)
            soundsLockTime = System.currentTimeMillis() + 500;
        // The target becomes 0 when hidden or settSoundsVolume when visible; after a show,
        // VolumeTask waits out the 500 ms lock before ramping.
        _updateSoundsState();
    }

    // Load prefs
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Sounds
        settSoundsMute = prefs.getBoolean("sounds_mute", false);

        // The first entry of the array is the default sound source; an empty array is fatal.
        String[] soundsEntryValues = context.getResources().getStringArray(R.array.sett_sounds_source_values);
        if (soundsEntryValues.length <= 0)
            throw new Error("No sounds defined in sett_sounds_source_values");
        settSoundsSource = prefs.getString("sounds_source", soundsEntryValues[0]);

        // On a source change, the current player is kept as the passive one (the older passive is
        // recycled), so _updateSoundsState creates a new active player for the new source.
        if (soundsActive != null && !soundsActive.hasResName(settSoundsSource)) {
            if (soundsPassive != null)
                soundsPassive.recycle();
            soundsPassive = soundsActive;// keep as passive
            soundsActive = null;
        }

        // Falls back to 100 if the resource cannot be parsed; the stored percentage becomes 0..1,
        // for example 75 gives 0.75.
        int defVolume = 100;
        try {
            defVolume = Integer.parseInt(context.getResources().getString(R.string.default_volume));
        } catch (Throwable t) {
        }
        settSoundsVolume = prefs.getInt("sounds_volume", defVolume) / 100f;

        // The subclass decides whether sound state may change at this point.
        if (canUpdateSoundsState())
            _updateSoundsState();

        _readEffectsPrefs(false);

        A.sendBehaviorEvent("settings." + key, "" + prefs.getAll().get(key));
    }

    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (prefs.getBoolean("optimize_battery", true)) {
            // Direct rendering on window's surface
            videoMediaPlayer = new VideoMediaPlayer(context, surfaceHolder);
        } else {
            // GL screen with effects
            videoMediaPlayer = new VideoMediaPlayer(context, new VideoTextureRenderer(surfaceHolder));
        }
        videoMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                D.e("video player onError(), what=" + what + ", extra=" + extra);
                A.sendDebugEvent("video player error", "what=" + what + ", extra=" + extra, 0, 0.01f);
                // Returning false tells MediaPlayer that the error was not handled, so its
                // completion listener is called next.
                return false;
            }
        });

        // Effects may replace direct rendering with the GL renderer chosen just above, or the
        // other way round.
        _readEffectsPrefs(true);

        // Each call starts a new monitor thread that runs until this surface's player is released.
        _monitorLongTermVideoFreeze();

        _updateSoundsState();

        if (isPreview() == false)
            _logDisplayInfo();
    }

    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // video
        int videoResId = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.raw.video_landscape : R.raw.video_portrait;
        // videoResId starts at 0, so the first call always loads a video; setVideo resets the
        // player to Idle, and start() then reloads the source and prepares it.
        if (videoResId != videoMediaPlayer.videoResId) {
            videoMediaPlayer.setVideo(videoResId);
            try {
                videoMediaPlayer.start();// force reset & prepare, if needed
            } catch (RuntimeException re) {
                re.printStackTrace();
                // Failures from loading or preparing arrive as RuntimeException, so playback is
                // retried on another thread.
                _startVideoDelayed();
            }
        }

        // The surface size matters only in GL mode; direct rendering has no renderer.
        if (videoMediaPlayer.getRenderer() != null)
            videoMediaPlayer.getRenderer().setSize(width, height);
    }

    /**
     * Waits 200 ms, then tries revive() up to 3 times, sleeping 500 ms and then 1000 ms between
     * failures; the flag is cleared in finally whether or not an attempt succeeds.
     */
    protected void _startVideoDelayed() {
        startingVideoDelayed = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AndroidHelper.sleep(200);
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        try {
                            videoMediaPlayer.revive();
                            return;
                        } catch (RuntimeException re) {
                            if (attempt < 3)
                                AndroidHelper.sleep(500 * attempt);
                        }
                    }
                } finally {
                    startingVideoDelayed = false;
                }
            }

        }).start();
    }

    public void onSurfaceDestroyed(SurfaceHolder holder) {
        // Releasing the player also ends the freeze monitor, whose loop runs only while this field
        // still holds its player.
        if (videoMediaPlayer != null) {
            videoMediaPlayer.release();
            videoMediaPlayer = null;
        }
        if (soundsActive != null) {
            soundsActive.recycle();
            soundsActive = null;
        }
        if (soundsPassive != null) {
            soundsPassive.recycle();
            soundsPassive = null;
        }
        // Interrupts a running VolumeTask, whose catch of InterruptedException ends it.
        if (soundsVolumeTask != null) {
            soundsVolumeTask.cancel(true);
            soundsVolumeTask = null;
        }
    }

    /**
     * Builds effect parameters from the settings and switches between direct and GL output to
     * match; canDisableRenderer=false keeps an existing renderer even when the effects are
     * identity.
     */
    protected void _readEffectsPrefs(boolean canDisableRenderer) {
        if (videoMediaPlayer == null)
            return;

        EffectsShaderProgram.EffectsParams effects = new EffectsShaderProgram.EffectsParams();
        effects.presetNum = AndroidHelper.parseInt(prefs.getString("effects_preset", "0"), 0);
        // Brightness 0..200 maps linearly to -0.5..0.5 (100 gives 0, 150 gives 0.25); contrast
        // maps to -0.3..0.3 the same way.
        effects.brightness = _rangeMap(AndroidHelper.roundNear(prefs.getInt("effects_brightness", 100), 100, 2), 0, 200, -.5f, .5f);
        effects.contrast = _rangeMap(AndroidHelper.roundNear(prefs.getInt("effects_contrast", 100), 100, 2), 0, 200, -.3f, .3f);
        // Saturation follows a parabola through (0,0), (100,1) and (200,5): a=0.00015, b=-0.005,
        // c=0, so 50 gives 0.125.
        effects.saturation = _rangeMap(AndroidHelper.roundNear(prefs.getInt("effects_saturation", 100), 100, 2), 0, 100, 200, 0f, 1f, 5f);
        effects.timeofday = prefs.getBoolean("effects_timeofday", false);

        if (effects.isIdentity()) {
            // setSurface drops the renderer internally, so this goes back to direct rendering.
            if (videoMediaPlayer.getRenderer() != null && canDisableRenderer)
                videoMediaPlayer.setSurface(surfaceHolder.getSurface());
        } else {
            if (videoMediaPlayer.getRenderer() == null) {
                // Detaching the surface first leaves the player without output until the new
                // renderer's texture Surface is attached.
                videoMediaPlayer.setSurface(null);
                videoMediaPlayer.setRenderer(new VideoTextureRenderer(surfaceHolder));
            }
            A.sendDebugEvent("effects prefs", "" + effects, 0, 0.01f);
            A.sendDebugEvent("effects prefs presetNum", "" + effects.presetNum, 0, 0.01f);
            A.sendDebugEvent("effects prefs timeofday", "" + effects.timeofday, 0, 0.01f);
        }

        if (videoMediaPlayer.getRenderer() != null)
            videoMediaPlayer.getRenderer().setEffectsParams(effects);
    }

    /**
     * Detects when the player position stays frozen while it should be playing, and reports it.
     */
    protected void _monitorLongTermVideoFreeze() {
        // The player is captured so the loop stops once onSurfaceDestroyed nulls the field or
        // onSurfaceCreated replaces it.
        final VideoMediaPlayer player = videoMediaPlayer;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    int frozenTimeMs = 0;

                    // The sleep grows by 300 ms per round without progress: 300, 600, 900... Only
                    // the last sleep is compared against the threshold, because prevPos is re-read
                    // every round. It ends once the surface is destroyed or created again.
                    while (videoMediaPlayer == player) {
                        // not paused/quasi-ready ?
                        int prevPos;
                        if (videoPlayerShouldBePlaying())
                            prevPos = videoMediaPlayer.getCurrentPosition();
                        else
                            prevPos = -1;

                        frozenTimeMs += 300;
                        Thread.sleep(frozenTimeMs);

                        if (videoMediaPlayer == player && startingVideoDelayed == false && videoPlayerShouldBePlaying()) {
                            int pos = videoMediaPlayer.getCurrentPosition();
                            int dur = videoMediaPlayer.getDuration();

                            // Any progress, or a state other than Started (such as Paused), clears
                            // the accumulated freeze.
                            if (videoMediaPlayer.state != VideoMediaPlayer.State.Started || pos != prevPos) {
                                frozenTimeMs = 0;
                                continue;
                            }

                            // Because the sleep grows by 300 ms, a mid-video freeze (threshold 0)
                            // is reported after the first 300 ms round; at position 0 the sleep
                            // must exceed 2000 (the 7th round, 2100); in the last 500 ms it must
                            // exceed 1000 (the 4th round, 1200); with duration 0 it must exceed
                            // 4000 (the 14th round, 4200).
                            int freezeTimeThreshold;
                            if (dur == 0) // probably not loaded yet
                                freezeTimeThreshold = 4000;
                            else if (pos == 0)
                                freezeTimeThreshold = 2000;
                            else if (pos >= dur - 500)
                                freezeTimeThreshold = 1000;
                            else
                                freezeTimeThreshold = 0;

                            // report the freeze
                            if (frozenTimeMs > freezeTimeThreshold) {
                                frozenTimeMs = 0;
                                D.e("#### REVIVED by long-term freeze-monitor, pos=" + pos + ", dur=" + dur);
                                A.sendDebugEvent("freeze-monitor revive", "info=" + D.getStandardInfo(), 0, 0.01f);

                                // After a report the check pauses for 5 seconds.
                                Thread.sleep(5 * 1000);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any exception ends this monitor thread for good after it is reported.
                    A.sendDebugEvent("long-term freeze-monitor error", D.getExceptionInfo(t), 0, 0.1f);
                }
            }

            // Paused, Stopped and similar states count as "should be playing" here; the Started
            // check at the comparison filters them out.
            boolean videoPlayerShouldBePlaying() {
                return videoMediaPlayer != null && videoMediaPlayer.state != VideoMediaPlayer.State.Idle && videoMediaPlayer.state != VideoMediaPlayer.State.Preparing
                        && videoMediaPlayer.state != VideoMediaPlayer.State.End && videoMediaPlayer.state != VideoMediaPlayer.State.Error;
            }
        }, "LongTermVideoMonitorThread").start();
    }

    /**
     * Linear map of x from [x1,x2] to [y1,y2]; x1 must differ from x2.
     */
    protected float _rangeMap(float x, float x1, float x2, float y1, float y2) {
        return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
    }

    protected float _rangeMap(float x, float x1, float x2, float x3, float y1, float y2, float y3) {
        // Fits y = ax² + bx + c through the three points (x1,y1), (x2,y2) and (x3,y3), which need
        // distinct x values, then rounds to 3 decimals.
        float a = ((y2 - y1) * (x1 - x3) + (y3 - y1) * (x2 - x1)) / ((x1 - x3) * (x2 * x2 - x1 * x1) + (x2 - x1) * (x3 * x3 - x1 * x1));
        float b = (y2 - y1 - (x2 * x2 - x1 * x1) * a) / (x2 - x1);
        float c = y1 - a * x1 * x1 - b * x1;
        float y = a * x * x + b * x + c;
        y = Math.round(y * 1000) / 1000f;
        return y;
    }

    // sounds
    protected void _updateSoundsState() {
        // Players are created only when not muted; creating a new passive player sets the global
        // volume straight to the target, with no fade.
        if (settSoundsMute == false) {
            if (soundsActive == null)
                soundsActive = new SoundsPlayer(context, settSoundsSource, context.getPackageName());
            if (soundsPassive == null) {
                soundsPassive = new SoundsPlayer(context, settSoundsSource, context.getPackageName());
                soundsGlobalVolume = !visible ? 0 : settSoundsVolume;
            }
        }

        // execute in separate thread the volume growth
        soundsDesiredGlobalVolume = !visible ? 0 : settSoundsVolume;
        if (visible || soundsGlobalVolume != soundsDesiredGlobalVolume) {
            // At most one VolumeTask runs at a time; while visible it keeps running, so track
            // swaps keep being checked every 200 ms.
            if (soundsVolumeTask == null || soundsVolumeTask.getStatus() != AsyncTask.Status.RUNNING) {
                soundsVolumeTask = new VolumeTask();
                soundsVolumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        _updateSoundsVolume();
    }

    /**
     * Every 200 ms, moves the global volume toward the target and reapplies it. Going up, each
     * step is max(10% of the gap, 0.05): from 0 to 0.8, the first step is 0.08. Going down, each
     * step is 30% of the gap: from 0.8 to 0, the steps are -0.24, -0.168 and so on. A gap under
     * 0.01 snaps to the target.
     */
    class VolumeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                while (true) {
                    if (soundsLockTime != -1) {
                        if (System.currentTimeMillis() <= soundsLockTime) {// not unlocked yet ?
                            Thread.sleep(100);
                            continue;
                        } else
                            soundsLockTime = -1;
                    }

                    if (soundsActive != null) {
                        float diff = soundsDesiredGlobalVolume - soundsGlobalVolume;
                        if (Math.abs(diff) >= 0.01) {
                            if (diff > 0f)
                                soundsGlobalVolume += Math.max(diff * 0.1f, 0.05f);
                            else
                                soundsGlobalVolume += Math.min(0.3f * diff, 0.1f);
                        } else {
                            if (soundsGlobalVolume != soundsDesiredGlobalVolume)
                                soundsGlobalVolume = soundsDesiredGlobalVolume;
                        }
                        _updateSoundsVolume();
                    }
                    // Ends once silent and hidden; resetting the timestamp keeps the next
                    // crossfade from seeing a huge elapsed time.
                    if (soundsGlobalVolume == 0f && soundsDesiredGlobalVolume == 0f) {// killer check
                        soundsLastChangeMs = -1;// force reset time elapsed
                        return null;
                    }

                    Thread.sleep(200);
                }
            } catch (InterruptedException ie) { // no need to react
            } catch (NullPointerException npe) {
            } catch (IllegalStateException ise) {
            }

            // Interruption, a null player after release, or an invalid player state all end the
            // task quietly.
            return null;
        }
    }

    /**
     * Synchronized because both the UI thread and VolumeTask call it; it swaps and mixes the two
     * players.
     */
    protected synchronized void _updateSoundsVolume() {
        if (soundsActive != null) {
            // Within 2000 ms of the active track's end, the passive player (recreated if it uses
            // another source) becomes active.
            if (soundsActive.getPosition() >= soundsActive.getDuration() - SOUNDS_TRANSITION_MS) {
                if (soundsPassive == null || soundsPassive.hasResName(settSoundsSource) == false) {
                    if (soundsPassive != null)
                        soundsPassive.recycle();
                    soundsPassive = new SoundsPlayer(context, settSoundsSource, context.getPackageName());
                }

                SoundsPlayer tmp = soundsActive;
                soundsActive = soundsPassive;
                soundsPassive = tmp;
            }

            float elapsedMs = 0;
            if (soundsLastChangeMs != -1)
                elapsedMs = System.currentTimeMillis() - soundsLastChangeMs;
            float newLocalVolume = soundsActive.getLocalVolume();
            // The local volume rises by elapsed/2000 per call, clamped to 0..1, and the passive
            // player gets the rest: local 0.5 after 200 ms becomes 0.6, leaving 0.4 for the
            // passive player.
            if (soundsActive.getLocalVolume() < 1)
                newLocalVolume = Math.max(0, Math.min(soundsActive.getLocalVolume() + elapsedMs / SOUNDS_TRANSITION_MS, 1));

            float globalVolume = !settSoundsMute ? soundsGlobalVolume : 0;
            soundsActive.setVolume(newLocalVolume, globalVolume);
            soundsPassive.setVolume(1 - newLocalVolume, globalVolume);

            soundsLastChangeMs = System.currentTimeMillis();
        }
    }

    /**
     * Setting both current and target skips the VolumeTask ramp.
     */
    public void setVolume(float newVolume) { // no fade in/out
        soundsGlobalVolume = newVolume;
        soundsDesiredGlobalVolume = newVolume;
        _updateSoundsVolume();
    }

    protected void _logDisplayInfo() {
        String vs = "" + videoMediaPlayer.getVideoWidth() + "x" + videoMediaPlayer.getVideoHeight();
        String ds = AndroidHelper.getScreenSizeString(context);
        String dsb = AndroidHelper.getScreenSizeBucket(context);
        String ddb = AndroidHelper.getScreenDensityBucket(context);
        // The subclass receives the video size as "WxH".
        setLastVideoSize(vs);
        D.i("video-player size: " + vs);
        D.i("display size: " + ds);
        D.i("display size bucket: " + dsb);
        D.i("display density bucket: " + ddb);
    }
}
