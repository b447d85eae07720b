package com.solvelin.walls.DirectVideoWallpaper;

import com.solvelin.appsupport.activity.BaseContentFragment;

/**
 * The launcher's content. The launcher hands off to the settings screen at once, so it shows
 * nothing of its own.
 */
public class WallpaperPickerFragment extends BaseContentFragment {
}
