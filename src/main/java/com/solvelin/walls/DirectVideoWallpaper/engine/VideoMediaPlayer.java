/*
 * Wraps MediaPlayer so it keeps its own State record, loads the raw video resource on demand, and
 * can route output through a GL renderer. start() pushes the player from Idle through loading the
 * source and prepare() before starting, so callers only pick a resource with setVideo and call
 * start(). Output goes either to a plain Surface or to a Surface built on the renderer's video
 * texture. setSurface and setDisplay always drop the renderer first. Looping uses setLooping on
 * newer platforms, and on older ones a completion listener restarts playback.
 */
package com.solvelin.walls.DirectVideoWallpaper.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.walls.DirectVideoWallpaper.gl.VideoTextureRenderer;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Added State transitions, and proxy to gl renderer when needed.
 */
public class VideoMediaPlayer extends MediaPlayer {

    public enum State {
        Idle,
        Initialized,
        Preparing,
        Prepared,
        Started,
        Paused,
        Stopped,
        PlaybackCompleted,
        End,
        Error
    }

    /**
     * Updated only by this class's overrides, so it reflects the calls made through them.
     */
    public State state = State.Idle;
    /**
     * 0 until setVideo is called; _initVideoSource opens this raw resource.
     */
    public int videoResId;

    protected VideoTextureRenderer renderer;
    protected Surface rendererSurface;
    /**
     * Counts completed plays on platforms without setLooping.
     */
    protected int manualFullPlays = 0;
    public Context context;

    public VideoMediaPlayer(Context context, SurfaceHolder surfaceHolder) {
        super();
        this.context = context;
        setSurface(surfaceHolder.getSurface());
    }

    public VideoMediaPlayer(Context context, VideoTextureRenderer renderer) {
        super();
        this.context = context;
        setRenderer(renderer);// it takes care of setSurface internally
    }

    public VideoTextureRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(VideoTextureRenderer renderer) {
        // The old renderer's output is detached, its Surface released and the renderer stopped
        // before the new one is attached.
        if (this.renderer != null) {
            super.setSurface(null);
            rendererSurface.release();
            this.renderer.stop(true);
        }

        this.renderer = renderer;
        if (renderer != null) {
            super.setSurface(rendererSurface = new Surface(renderer.getVideoTexture()));
            setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Sizes are forwarded only when both are positive and a renderer is still
                    // attached.
                    if (VideoMediaPlayer.this.renderer != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0)
                        VideoMediaPlayer.this.renderer.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                }
            });
        } else {
            setOnVideoSizeChangedListener(null);
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd, offset, length);
        state = State.Initialized;
    }

    /**
     * Resetting only on a real change keeps a playing video running when the same id is set again.
     */
    public void setVideo(int newVideoResId) {
        if (newVideoResId != videoResId) {
            videoResId = newVideoResId;
            reset();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        setRenderer(null);

        // If the holder does not support setDisplay, the holder's Surface is set directly.
        try {
            super.setDisplay(sh);
        } catch (UnsupportedOperationException uoe) { // fall back to setting the surface directly
            super.setSurface(sh.getSurface());
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Any direct surface, null included, first stops the GL renderer.
        setRenderer(null);
        super.setSurface(surface);
    }

    @Override
    public void prepare() throws IllegalStateException {
        // From Idle the source is loaded first, which moves the state to Initialized.
        if (state == State.Idle)
            _initVideoSource();

        // else, call it with Initialized state (via start())
        try {
            super.prepare();
        } catch (IOException ioe) {
            // A load failure becomes a RuntimeException, except on platforms older than Jelly Bean
            // inside an Activity, where the user is told and the Activity closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || context instanceof Activity == false)
                throw new RuntimeException(ioe);
            else {
                AH.msg(context, "Press Back and open " + context.getString(R.string.app_title) + " app for Settings");
                ((Activity) context).finish();
            }
        }
        state = State.Prepared;// on success
    }

    @Override
    public void start() throws IllegalStateException {
        if (state == State.Idle)
            _initVideoSource();
        if (state == State.Initialized)
            prepare();// will set state Prepared

        super.start();
        state = State.Started;
    }

    @Override
    public void pause() throws IllegalStateException {
        // Calling native pause or stop on an Idle player throws IllegalStateException, so those
        // calls are skipped.
        if (state != State.Idle) {
            super.pause();
            state = State.Paused;
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (state != State.Idle) {
            super.stop();
            state = State.Stopped;
        }
    }

    @Override
    public void reset() {
        super.reset();
        state = State.Idle;
    }

    /**
     * Rebuilds the player from scratch, then seeks back to the saved position when it is positive
     * and below the duration.
     */
    public void revive() {
        int pos = getCurrentPosition();

        reset();
        start();

        if (pos > 0 && pos < getDuration() - 0.5)
            seekTo(pos);
    }

    @Override
    public void release() {
        // The renderer stops before the native release; its Surface is released after.
        if (renderer != null)
            renderer.stop(false);

        super.release();
        // the Surface made for the renderer goes with the player
        if (renderer != null)
            rendererSurface.release();
        state = State.End;
    }

    /**
     * Any failure, including a missing resource, is rethrown as RuntimeException, which the
     * engine's retry logic catches.
     */
    protected void _initVideoSource() {
        // The descriptor is closed once handed to setDataSource, or when loading fails.
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(videoResId)) {
            setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                setLooping(true);
            else
                setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            manualFullPlays++;
                            // Completions 1 to 4 restart playback; the 5th does a full reset and
                            // start, then clears the counter.
                            if (manualFullPlays >= 5) {// full reset every 5 plays
                                reset();
                                start(); // revive & restart (start will be from beginning)
                                manualFullPlays = 0;
                            } else
                                start(); // replays in loop
                        } catch (IllegalStateException ise) {
                            A.sendDebugEvent("VideoMediaPlayer._initVideoSource().onCompletion() IllegalStateException", "ise=" + D.getExceptionInfo(ise), 0, 0.1f);
                        }
                    }
                });
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

}
