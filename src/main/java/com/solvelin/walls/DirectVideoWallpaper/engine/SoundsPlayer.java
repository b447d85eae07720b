/*
 * Wraps one MediaPlayer built from a raw resource found by name and drives it from two volume
 * levels. setVolume multiplies a local and a global volume and clamps the result. A positive
 * result starts playback and applies the level; zero pauses and rewinds. The volume field caches
 * the level last applied so repeated calls skip setting it again.
 */
package com.solvelin.walls.DirectVideoWallpaper.engine;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundsPlayer {

    protected String resName;
    protected float localVolume;

    protected MediaPlayer player;
    protected float volume;

    public SoundsPlayer(Context context, String name, String pkg) {
        // getIdentifier returns 0 when no raw resource has that name, and construction then fails
        // with an Error.
        int res = context.getResources().getIdentifier(name, "raw", pkg);
        if (res == 0)
            throw new Error("resource not found: raw/" + name);
        // MediaPlayer.create can return null, which the null checks below turn into silent no-ops
        // and zero readings.
        player = MediaPlayer.create(context, res);
        resName = name;
    }

    // SFX volume change, scaled by the global volume and clamped to [0, 1]
    public void setVolume(float newLocalVolume, float globalVolume) {
        localVolume = newLocalVolume;
        // For example 0.8 × 0.5 = 0.4 plays at 0.4; 2.0 × 0.8 = 1.6 is clamped to 1.0; a negative
        // product becomes 0 and pauses.
        float newVolume = newLocalVolume * globalVolume;
        newVolume = Math.max(0.f, Math.min(newVolume, 1.f));
        boolean newPlaying = newVolume > 0.f;
        _setSoundState(newPlaying, newVolume);
    }

    public float getLocalVolume() { return localVolume; }

    // A sound that could not be loaded has no player: it reads as position and duration 0.
    public int getPosition() { return player != null ? player.getCurrentPosition() : 0; }
    public int getDuration() { return player != null ? player.getDuration() : 0; }

    /**
     * resName is set by the constructor, so it is non-null here.
     */
    public boolean hasResName(String otherResName) { return resName.equals(otherResName); }

    public void recycle() { if (player != null) player.release(); }

    /*
     * Sound states
     * =============
     */
    protected void _setSoundState(boolean newPlaying, float newVolume) {
        if (player == null) {
            return;
        }
        if (newPlaying) {
            if (!player.isPlaying()) {
                player.start();
            }
            // volume starts at 0, so the first positive level is always applied; later calls with
            // the same level do nothing.
            if (newVolume != volume) {
                player.setVolume(newVolume, newVolume);
                volume = newVolume;
            }
        } else {
            if (player.isPlaying()) {
                player.pause();
            }
            // The rewind runs on every silent call, so the next start plays from the beginning.
            player.seekTo(0);
        }
    }

}
