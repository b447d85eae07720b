/*
 * Shows a full-screen live preview of the video wallpaper with a toolbar menu for sounds and
 * picture effects, and a row of other wallpaper apps over it. Menu listeners write into the
 * "LiveWallpaperSettings" preferences, and veb is removed from that file's listeners in onDestroy.
 * Every effect change goes through updateBatteryRelatedValues, which keeps optimize_battery true
 * exactly when the effects are at their defaults. The row's horizontal scroll goes to other apps
 * as the EXTRA_SCROLL extra and is kept across recreation in the saved state, so the next screen
 * opens at the same position. The menu builder reads the effect fields, so loadSettings must have
 * filled them before it runs.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseActivityState;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.TextViewExt;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.walls.DirectVideoWallpaper.engine.VideoEngineBase;
import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WallpaperSettingsActivity extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState> {

	/**
	 * Created in initWallpaperPreview and inserted at index 0 of rootLayout, so it is drawn behind
	 * the other content.
	 */
	SurfaceView videoSurfaceView;
	SurfaceHolder surfaceHolder;
	/**
	 * Preview engine, created in initWallpaperPreview. onResume, onPause and onDestroy use it with
	 * no null check, so initContentLayout must already have run.
	 */
	VideoEngineBase veb;

	/**
	 * Kept as a field so the volume seekbar listener can uncheck Mute when the volume moves.
	 */
	CheckMenu muteCheckMenu;

	FloatingActionButton fabDone;

	/**
	 * True when the activity is recreated with saved state. In that case scroll comes from the
	 * bundle and not from the launching intent.
	 */
	boolean initialisedBefore = false;

	/**
	 * Used both as the intent extra and as the saved-state key.
	 */
	public static final String EXTRA_SCROLL = "EXT_SCROLL";
	/**
	 * Null means there is no position to restore, so the tabs row slides in with an animation
	 * instead of jumping to a position.
	 */
	Integer scroll = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initialisedBefore = savedInstanceState != null;
		loadState(savedInstanceState);
		D.w("initialisedBefore=" + initialisedBefore);
		D.w("initialised=" + initialised);
		ThemeInfo.defaultThemeResourceId = getString(R.string.default_wallpaper);
		super.onCreate(savedInstanceState);

		// LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend under the status bar, so
		// the video preview fills the whole screen.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	protected void loadState(Bundle savedInstanceState) {

		// The field changes only when the bundle has the key. Otherwise it keeps its current
		// value, which is null on a first creation.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SCROLL)) {
			scroll = savedInstanceState.getInt(EXTRA_SCROLL);
			D.w("*scroll=" + scroll);
		} else {
			D.w("**scroll=" + scroll);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState,
			PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		loadState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Reads the row position at save time, or 0 if the row does not exist yet. The value is
		// always written, so a restore always finds the key.
		scroll = wallpapersTabsView != null ? wallpapersTabsView.getScroll() : 0;
		D.w("scroll=" + scroll);

		outState.putInt(EXTRA_SCROLL, scroll);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean isFullScreen() {
		// The View.SYSTEM_UI_FLAG_LAYOUT_* flags used in onCreate exist only from this API level.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	@Override
	protected void setWhatsNewBasicInfo(ArrayList<String> infoList) {
		infoList.add("Improved layout design to match Lollipop guidelines;");
	}

	@Override
	public Class<?> getPreferenceClass() { return WallpaperPreferanceActivity.class; }

	@Override
	protected int getLayoutId() {
		return R.layout.wallpaper_settings;
	}

	@Override
	public String getActionbarTitle() {
		// Wide screens show the wallpaper title. Narrow screens get an empty title.
		return AH.isDeviceWidthBig(this) ? getString(R.string.wallpaper_title) : "";
	}

	@Override
	protected boolean hasDrawer() { return false; }

	@Override public void onBackPressed() {
		super.onBackPressed();
		// Zero resource ids mean no transition animation plays when this screen closes.
		overridePendingTransition(0, 0);
	}

	// The preview plays its sounds only while the screen is in front, and stops following the
	// settings once the screen is gone.
	@Override protected void onResume() {
		super.onResume();
		veb.onVisibilityChanged(true);
	}

	@Override protected void onPause() {
		veb.onVisibilityChanged(false);
		super.onPause();
	}

	@Override protected void onDestroy() {
		// Must name the same "LiveWallpaperSettings" file that every writer in this class uses.
		getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(veb);
		super.onDestroy();
	}

	@Override
	public void loadSettings() {
		super.loadSettings();
		SharedPreferences prefs = getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE);

		// A value of 100 for brightness, contrast and saturation, together with preset "0" and
		// time of day off, is what isIdentity counts as unchanged.
		effects_brightness = prefs.getInt("effects_brightness", 100);
		effects_contrast = prefs.getInt("effects_contrast", 100);
		effects_saturation = prefs.getInt("effects_saturation", 100);
		effects_preset = prefs.getString("effects_preset", "0");
		effects_timeofday = prefs.getBoolean("effects_timeofday", false);
		optimize_battery = prefs.getBoolean("optimize_battery", true);

		// keep optimize_battery in sync with the effect values
		boolean identity = isIdentity();
		if(optimize_battery != identity) {
			optimize_battery = identity;
			prefs.edit().putBoolean("optimize_battery", optimize_battery).apply();
		}
	}

	/**
	 * Filled by initAds. It starts INVISIBLE and is shown only by scrollTo or by the slide-in
	 * animation.
	 */
	TabsView<ListItem> wallpapersTabsView;

	/**
	 * Menu items are kept as fields so updateBatteryRelatedValues can push reset or snapped values
	 * back into the UI.
	 */
	SpinnerMenu effects_preset_mnu;
	SeekbarMenu effects_brightness_mnu, effects_contrast_mnu, effects_saturation_mnu;
	CheckMenu effects_timeofday_mnu;
	ButtonMenu optimize_battery_mnu;

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		// On a first creation the position comes from the launching intent. After recreation,
		// loadState has already set it from the bundle.
		if(!initialisedBefore)
			scroll = getScrollFromIntent(getIntent());

		fabDone = (FloatingActionButton) findViewById(R.id.fabDone);
		fabDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WallpaperPickerActivity.showWallpaperPreview(WallpaperSettingsActivity.this);
			}
		});

		// *** tabs (wallpapers)
		wallpapersTabsView = (TabsView) findViewById(R.id.wallpapersTabsView);
		wallpapersTabsView.setUseSeparators(false);
		wallpapersTabsView.setBackgroundDrawable(null);
		// Stays hidden until initAds has added the tiles.
		wallpapersTabsView.setVisibility(View.INVISIBLE);

		initWallpaperPreview();

		// *** menuToolbar
		MenuToolbar mt = (MenuToolbar) menuToolbar;
		// Reads the preferences and effect fields each time getMenuBuilder is called. It is called
		// once, below.
		MenuToolbar.MenuBuilderGetter mbg = new MenuToolbar.MenuBuilderGetter() {
			@Override
			public MenuBuilder getMenuBuilder() {
				final SharedPreferences prefs = getSharedPreferences("LiveWallpaperSettings", MODE_PRIVATE);

				MenuBuilder mb = new MenuBuilder();

				final String[] soundSourceNames = getResources().getStringArray(R.array.sett_sounds_source_names);
				final String[] soundSourceValues = getResources().getStringArray(R.array.sett_sounds_source_values);
				final SpinnerMenu miSoundsSpinner;
				String sounds_source = prefs.getString(
						"sounds_source", soundSourceValues[0]);
				// The names and values arrays are parallel, so a stored value at index i is
				// displayed as the name at index i. With nothing stored, the first value is used.
				String selectedValue = soundSourceNames[Arrays.asList(soundSourceValues).indexOf(sounds_source)];

				miSoundsSpinner = new SpinnerMenu("Sounds", R.drawable.ic_queue_music_black_24dp, selectedValue);
				for (String s : soundSourceNames) {
					miSoundsSpinner.add(s, R.drawable.ic_music_note_black_24dp);
				}
				miSoundsSpinner.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int position, String label) {
						// The position indexes the values array in the same order the names were
						// added.
						prefs.edit().putString(
								"sounds_source", soundSourceValues[position]).apply();
					}
				});

				final String[] effectsPresetNames = getResources().getStringArray(R.array.sett_effects_preset_names);
				final String[] effectsPresetValues = getResources().getStringArray(R.array.sett_effects_preset_values);
				// The stored preset string is used as an index into the names array, so preset
				// values must equal their positions. For example, "2" selects the third name.
				selectedValue = effectsPresetNames[Integer.parseInt(effects_preset)];
				effects_preset_mnu = new SpinnerMenu("Effects", R.drawable.ic_photo_black_24dp, selectedValue);
				for (int i = 0; i < effectsPresetValues.length; i++) {
					// The icon is chosen by value: "1" is sepia, "2" is grayscale, "3" is night
					// vision, and any other value keeps the original icon.
					int iconRes = R.drawable.ic_photo_original_24dp;
					if (effectsPresetValues[i].equals("1")) iconRes = R.drawable.ic_photo_sepia_24dp;
					if (effectsPresetValues[i].equals("2")) iconRes = R.drawable.ic_photo_grayscale_24dp;
					if (effectsPresetValues[i].equals("3")) iconRes = R.drawable.ic_photo_night_vision_24dp;
					String label = effectsPresetNames[i];
					effects_preset_mnu.add(label, iconRes);
				}
				effects_preset_mnu.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int position, String label) {
						// Looks up the preset by label, not by position. A label missing from the
						// names array throws an Error.
						int selectedIndex = Arrays.asList(effectsPresetNames).indexOf(label);
						if (selectedIndex == -1)
							throw new Error("invalid selectedIndex="+selectedIndex+" for "+label);
						effects_preset = effectsPresetValues[selectedIndex];
						updateBatteryRelatedValues("effects_preset");
					}
				});

				// Menu order is: battery warning, Sounds submenu, Adjust seekbars, Effects
				// spinner, then the overflow submenu.
				mb
						.add(
						optimize_battery_mnu = new ButtonMenu("Battery warning", R.drawable.ic_battery_alert_black_24dp
							, new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Tapping the warning turns optimization on. With the
									// "optimize_battery" key, updateBatteryRelatedValues then
									// resets any changed effects to their defaults.
									optimize_battery = true;
									optimize_battery_mnu.setVisible(false);
									updateBatteryRelatedValues("optimize_battery");
									return true;
								}
							}, null)
					)
						.add(
						new SubMenu("Sounds", R.drawable.ic_volume_up_black_24dp)
								.add(muteCheckMenu = new CheckMenu("Mute", R.drawable.ic_volume_off_black_24dp, R.drawable.ic_volume_off_black_24dp
										, prefs.getBoolean("sounds_mute", false)
										, new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem menuItem) {
										prefs.edit().putBoolean(
												"sounds_mute", menuItem.isChecked()).apply();
										return false;
									}
								}))
								.add(new SeekbarMenu("Volume", R.drawable.ic_volume_up_black_24dp
										, WallpaperSettingsActivity.this, prefs.getInt("sounds_volume", 100), 0, 100, false, 2, "%"
										, new SeekbarMenu.OnChangedListener() {
									@Override
									public void onChanged(double newValue) {
										// Moving the volume also unmutes. Mute false and the new
										// volume go out in one edit, the engine gets the volume as
										// a fraction (75 becomes 0.75f), and the Mute check is
										// cleared.
										prefs.edit()
												.putBoolean("sounds_mute", false)
												.putInt("sounds_volume", (int) newValue)
												.apply();
										veb.setVolume((float) (newValue / 100));
										muteCheckMenu.setChecked(false);
									}
								}))
								.add(miSoundsSpinner)
					)
						.add(
								new SeekbarsSubMenu("Adjust", R.drawable.ic_brightness_5_black_24dp)
										.add(effects_brightness_mnu = new SeekbarMenu("Brightness", R.drawable.ic_brightness_5_black_24dp
												, WallpaperSettingsActivity.this, effects_brightness, 0, 200, false, 2, "%"
												, new SeekbarMenu.OnChangedListener() {
											@Override
											public void onChanged(double newValue) {
												effects_brightness = (int) newValue;
												updateBatteryRelatedValues("effects_brightness");
											}
										}))
										.add(effects_contrast_mnu = new SeekbarMenu("Contrast", R.drawable.ic_tonality_black_24dp
												, WallpaperSettingsActivity.this, effects_contrast, 0, 200, false, 2, "%"
												, new SeekbarMenu.OnChangedListener() {
											@Override
											public void onChanged(double newValue) {
												effects_contrast = (int) newValue;
												updateBatteryRelatedValues("effects_contrast");
											}
										}))
										.add(effects_saturation_mnu = new SeekbarMenu("Saturation", R.drawable.ic_palette_black_24dp
												, WallpaperSettingsActivity.this, effects_saturation, 0, 200, false, 2, "%"
												, new SeekbarMenu.OnChangedListener() {
											@Override
											public void onChanged(double newValue) {
												effects_saturation = (int) newValue;
												updateBatteryRelatedValues("effects_saturation");
											}
										}))
					)
						.add(effects_preset_mnu)
						.add(new MoreSubMenu()
								.add(effects_timeofday_mnu = new CheckMenu("Match time of day", R.drawable.ic_access_time_black_24dp
										, effects_timeofday
										, new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem menuItem) {
										effects_timeofday = menuItem.isChecked();
										updateBatteryRelatedValues("effects_timeofday");
										return false;
									}
								}))
								.add(new ButtonMenu("Settings", R.drawable.ic_settings_black_24dp, new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem menuItem) {
										openSettings();
										return false;
									}
								}, null))
							);
				// The warning is visible only while optimization is off.
				optimize_battery_mnu.setVisible(!optimize_battery);

				return mb;
			}
		};
		mt.setActivity(this);
		mt.backIconRes = R.drawable.abc_ic_ab_back_mtrl_am_alpha;
		// The back icon's click listener closes this screen.
		mt.showMenu(this, mbg.getMenuBuilder(), false, new View.OnClickListener() {
			@Override public void onClick(View view) {
				finish();
			}
		});

		// Runs last because its callback uses fabDone and wallpapersTabsView, which are set above.
		initAds();
	}

	private void initWallpaperPreview() {
		videoSurfaceView = new SurfaceView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.addView(videoSurfaceView, 0, lp);

		surfaceHolder = videoSurfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Both forwarding calls pass the surfaceHolder field, which is the holder this
				// callback was added to.
				veb.onSurfaceCreated(surfaceHolder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				veb.onSurfaceChanged(surfaceHolder, format, width, height);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				veb.onSurfaceDestroyed(holder);
			}
		});

		// This subclass marks the engine as a preview, skips its last-visible-engine and
		// last-video-size bookkeeping, and always allows sound state updates.
		veb = new VideoEngineBase(this) {

			@Override
			public boolean isPreview() {
				return true;
			}

			@Override public void updateLastVisibleEngine() {
				// do nothing - this is preview
			}

			@Override public boolean canUpdateSoundsState() { return true; }

			@Override public void setLastVideoSize(String size) { }
		};

		// The engine gets the holder before the surface exists. The callbacks registered above
		// forward later surface events, and visibility is set to true at once.
		veb.onCreate(surfaceHolder);
		veb.onVisibilityChanged(true);
	}

	/**
	 * Kept true exactly when the effects are at their defaults. loadSettings and
	 * updateBatteryRelatedValues restore this whenever the values change.
	 */
	boolean optimize_battery;

	/**
	 * Takes the preference key that just changed. "optimize_battery" may reset the effects, and
	 * the five effect keys may switch optimization off or on. Afterwards it snaps the changed
	 * seekbar and writes all effect fields to preferences.
	 */
	public void updateBatteryRelatedValues(String key) {

		// check input
		boolean optimize_battery_key = "optimize_battery".equals(key);
		// Any other key throws an Error, so a new effect setting must be added to this check.
		boolean optimize_battery_related_key = "effects_preset".equals(key)
				|| "effects_timeofday".equals(key)
				|| "effects_brightness".equals(key)
				|| "effects_contrast".equals(key)
				|| "effects_saturation".equals(key);
		if(!optimize_battery_key && !optimize_battery_related_key)
			throw new Error("invalid key="+key);

		SharedPreferences prefs = getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE);

		boolean identity = isIdentity();

		// update values once
		if(optimize_battery_key) {
			// For example, with preset "1" a tap on the warning sets the preset back to "0", turns
			// time of day off, sets the three seekbars to 100 and shows a toast.
			if(optimize_battery && !identity) { // reset effects to defaults
				effects_preset = "0";
				effects_preset_mnu.setSelectedIndex(Integer.parseInt(effects_preset));
				effects_timeofday = false;
				if(effects_timeofday_mnu != null) effects_timeofday_mnu.setChecked(effects_timeofday);
				effects_brightness = 100;
				effects_brightness_mnu.setValue(effects_brightness);
				effects_contrast = 100;
				effects_contrast_mnu.setValue(effects_contrast);
				effects_saturation = 100;
				effects_saturation_mnu.setValue(effects_saturation);

				Toast.makeText(this, R.string.msg_battery_optimize_turned_on, Toast.LENGTH_LONG).show();
			}
		} else
		if(optimize_battery_related_key) {
			// Leaving the defaults while optimization is on turns it off and shows the warning
			// item. The toast appears at most once per activity instance, through
			// batteryAlertShown.
			if(optimize_battery && !identity) { // effects moved away from defaults
				if(optimize_battery) {
					optimize_battery = false;
					optimize_battery_mnu.setVisible(!optimize_battery);
					if(!batteryAlertShown) {
						batteryAlertShown = true;
						Toast.makeText(this, R.string.msg_battery_optimize_turned_off, Toast.LENGTH_LONG).show();
					}
				}
			} else if(!optimize_battery && identity) { // effects back to defaults
				if(!optimize_battery) {
					optimize_battery = true;
					optimize_battery_mnu.setVisible(!optimize_battery);
				}
			}
		}
		// The field is replaced by AndroidHelper.roundNear(value, 100, 2) when the two differ, and
		// the seekbar is moved to match. isIdentity uses the same call, so the snapped value and
		// the identity check agree.
		if("effects_brightness".equals(key) && effects_brightness_mnu != null) {
			int rounded_val = (int) AndroidHelper.roundNear(effects_brightness, 100f, 2f);
			if(effects_brightness != rounded_val) {
				effects_brightness = rounded_val;
				prefs.edit().putInt("effects_brightness", effects_brightness).apply();
				effects_brightness_mnu.setValue(effects_brightness);
			}
		}
		if("effects_contrast".equals(key) && effects_contrast_mnu != null) {
			int rounded_val = (int) AndroidHelper.roundNear(effects_contrast, 100f, 2f);
			if(effects_contrast != rounded_val) {
				effects_contrast = rounded_val;
				prefs.edit().putInt("effects_contrast", effects_contrast).apply();
				effects_contrast_mnu.setValue(effects_contrast);
			}
		}
		if("effects_saturation".equals(key) && effects_saturation_mnu != null) {
			int rounded_val = (int) AndroidHelper.roundNear(effects_saturation, 100f, 2f);
			if(effects_saturation != rounded_val) {
				effects_saturation = rounded_val;
				prefs.edit().putInt("effects_saturation", effects_saturation).apply();
				effects_saturation_mnu.setValue(effects_saturation);
			}
		}

		// All six values go out in one editor whatever the key was, so the preferences match the
		// fields after every change. apply writes asynchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("effects_brightness", effects_brightness);
		editor.putInt("effects_contrast", effects_contrast);
		editor.putInt("effects_saturation", effects_saturation);
		editor.putBoolean("effects_timeofday", effects_timeofday);
		editor.putString("effects_preset", effects_preset);
		editor.putBoolean("optimize_battery", optimize_battery);
		editor.apply();
	}

	protected boolean isIdentity() {
		// Identity means preset "0", time of day off, and each of the three effects giving 100
		// under roundNear with 100 and 2.
		return "0".equals(effects_preset)
				&& !effects_timeofday
				&& (100 == AndroidHelper.roundNear(effects_brightness, 100, 2)
				&& 100 == AndroidHelper.roundNear(effects_contrast, 100, 2)
				&& 100 == AndroidHelper.roundNear(effects_saturation, 100, 2));
	}

	/**
	 * Not kept in the saved state, so a recreated activity can show the turned-off toast again.
	 */
	boolean batteryAlertShown = false;

	int effects_brightness, effects_contrast, effects_saturation;
	boolean effects_timeofday;
	String effects_preset;

	/**
	 * Registers itself as the listener of the animation it wraps, and every callback is empty.
	 */
	class SmallAnimation implements Animation.AnimationListener {
		Animation animation;

		public SmallAnimation(Animation animation) {
			this.animation = animation;
			animation.setAnimationListener(this);
		}

		@Override public void onAnimationStart(Animation animation) {

		}

		@Override public void onAnimationEnd(Animation animation) {

		}

		@Override public void onAnimationRepeat(Animation animation) {

		}
	}

	boolean initializingAds = false;

	// *** ads

	AppsService appsService;

	/**
	 * Loads the app list asynchronously through AppsService under "wallpapers". The callback adds
	 * one tile per app to the tabs row, then either restores the scroll or animates the row in.
	 */
	private void initAds() {

		D.w("scroll="+scroll);
		D.w("initialised="+initialised);
		D.w("initialisedBefore="+initialisedBefore);
		D.printCallers();

		initializingAds = true;

		appsService = new AppsService(this, "wallpapers", false);
		appsService.loadApps(0, false, new Runnable1<Boolean>() {
			@Override public void run(Boolean fromCache) {

				// This is the service's own list, so the fallback entries below are added to
				// appsService.apps itself.
				List<App> apps = appsService.apps;

				// When true, every entry is drawn as a text tile with its label instead of its
				// iconBitmap.
				boolean backupsList = false;
				// When no apps were loaded, a fixed list is shown instead, sorted by package name.
				// These entries are added to appsService.apps itself, and the Done button is tinted
				// with the accent colour.
				if (apps.size() == 0) {
					backupsList = true;

					fabDone.setBackgroundTintList(ColorStateList
							.valueOf(AH.getCurrentThemeAttrColor(WallpaperSettingsActivity.this, R.attr.colorAccent)));

					apps.add(new App("Beach", "com.zalvotec.livewallpaper.beach"));
					apps.add(new App("Beach Palm Tree", "com.zalvotec.livewallpaper.beachpalmtree"));
					apps.add(new App("Beach", "com.solvelin.walls.BeachRealLiveWallpaper"));
					apps.add(new App("Beach Tree Cartoon", "com.solvelin.walls.BeachPalmTreeCartoonLiveWallpaper"));
					apps.add(new App("Beach Trees", "com.zalvotec.livewallpaper.beachtrees"));
					apps.add(new App("Blue Ocean", "com.zalvotec.livewallpaper.blueocean"));
					apps.add(new App("Flower", "com.zalvotec.livewallpaper.daffodils"));
					apps.add(new App("Flowers", "com.zalvotec.flowerslivewallpaper.tulips"));
					apps.add(new App("Grass", "com.solvelin.walls.CustomGrassRealLiveWallpaper"));
					apps.add(new App("Midnight Ocean", "com.zalvotec.livewallpaper.midnightbeach"));
					apps.add(new App("Ocean", "com.zalvotec.livewallpaper.ocean.sound"));
					apps.add(new App("Ocean", "com.zalvotec.livewallpaper.ocean"));
					apps.add(new App("Flowers", "com.solvelin.walls.WhiteFlowersRealLiveWallpaper"));
					apps.add(new App("Red Flower", "com.solvelin.walls.RedFlowerRealLiveWallpaper"));
					apps.add(new App("Sandy Beach", "com.zalvotec.livewallpaper.sandybeach"));
					apps.add(new App("Sunset Beach", "com.zalvotec.livewallpaper.sunsetbeach"));
					apps.add(new App("Waterfall", "com.zalvotec.livewallpaper.waterfall"));
					apps.add(new App("Waves", "com.zalvotec.livewallpaper.waves"));
					apps.add(new App("White Lilacs", "com.solvelin.walls.CustomWhiteLylacsRealLiveWallpaper"));
					apps.add(new App("Bee", "com.oajoo.wallpapers.real.bee"));
					apps.add(new App("Christmas Santa", "com.oajoo.wallpapers.real.christmassanta"));
					apps.add(new App("Christmas Tree", "com.oajoo.wallpapers.real.christmastree"));
					apps.add(new App("Earth", "com.oajoo.wallpapers.earth"));
					apps.add(new App("Cat", "com.oajoo.wallpapers.real.tomcat"));
					apps.add(new App("Ocean", "com.oajoo.wallpapers.real.ocean"));
					apps.add(new App("Spring", "com.oajoo.wallpapers.real.spring"));
					apps.add(new App("Tree", "com.oajoo.wallpapers.live.real.tree"));
					apps.add(new App("Waterfall", "com.oajoo.wallpapers.real.waterfall"));
					apps.add(new App("Sunrise Ocean", "com.oajoo.wallpapers.real.sunriseocean"));

					// Sorted after all entries are added, so the row order follows package names,
					// not the order written above.
					Collections.sort(apps, new Comparator<App>() {
						@Override public int compare(App app1, App app2) {
							return app1.packageName.compareTo(app2.packageName);
						}
					});
				}

				final String currentPackageName = getPackageName();

				final Activity activity = WallpaperSettingsActivity.this;

				AppChooser.activity = activity;

				for (final App app : apps) {
					final boolean isCurrentPackageName = app.packageName.equals(currentPackageName);

					View item;
					// The current app gets an accent-tinted tile with the wallpaper title.
					// Fallback entries get a primary-tinted tile with their label. Other apps show
					// only their icon.
					if (isCurrentPackageName || backupsList) {
						TextViewExt v = new TextViewExt(WallpaperSettingsActivity.this);

						v.setBackgroundDrawable(DH.getAttrTintedDrawable(activity
								, R.drawable.ic_selected_black_48dp
								, isCurrentPackageName ? R.attr.colorAccent : R.attr.colorPrimary));

						v.setText(isCurrentPackageName ? getString(R.string.wallpaper_title) : app.label);
						v.setGravity(Gravity.CENTER);
						v.setTextColor(Color.WHITE);
						v.setEllipsize(TextUtils.TruncateAt.END);
						// The tile is 48 by 48, uses 10-size white text, has 2 of side padding,
						// and shows up to three lines ending in an ellipsis.
						v.setTextSize(10);
						int px = AH.px(activity, 2);
						v.setPadding(px, 0, px, 0);
						v.setMaxLines(3);

						wallpapersTabsView.addTab(v);

						item = v;

						AH.setWH(v, 48, 48);
					} else {
						ImageView v = new ImageView(WallpaperSettingsActivity.this);
						v.setImageBitmap(app.iconBitmap);

						wallpapersTabsView.addTab(v);

						item = v;
					}
					// The cast relies on addTab having given the item LinearLayout parameters.
					// Each tile then gets side margins of 2.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
					int px = AH.px(WallpaperSettingsActivity.this, 2);
					lp.setMargins(px, 0, px, 0);
					item.setLayoutParams(lp);

					item.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							// Tapping the current app does nothing. An installed app is opened,
							// and a missing one is passed to AppChooser.openMarket.
							if (!isCurrentPackageName) {
								// is app installed?
								boolean installed = SelfAdView.isAppInstalled(activity, app.packageName);
								if (installed) {
									// Below JELLY_BEAN this screen finishes first, and the open is
									// handed to AH.runOnUI.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										finish();
										AH.runOnUI(activity, new Runnable() {
											@Override public void run() {
												openApp(activity, app.packageName);
											}
										});
									} else
										openApp(activity, app.packageName);
								} else
									AppChooser.openMarket(activity, app);
							}
						}
					});
				}

				// A known position (from the intent, a new intent or saved state) makes the row
				// jump there with no animation. Otherwise the row slides in from the right.
				if(scroll != null) {
					D.w("scroll");
					scrollTo(scroll);
				} else {
					D.w("animate");
					wallpapersTabsView.setVisibility(View.VISIBLE);
					wallpapersTabsView.setAnimation(AnimationUtils.makeInAnimation(WallpaperSettingsActivity.this, false));
				}

				initializingAds = false;
			}
		});
	}

	/**
	 * Returns the first activity in the package that matches the action and category, or null if
	 * none does.
	 */
	protected ResolveInfo getResolveInfo(PackageManager packageManager, String packageName, String action, String category) {
		Intent intent = new Intent(action);
		intent.addCategory(category);
		intent.setPackage(packageName);
		final List<ResolveInfo> ris = packageManager.queryIntentActivities(intent, 0);
		return ris.size() > 0 ? ris.get(0) : null;
	}

	protected void openApp(Activity activity, String packageName) {
		// First tries the "open_and_scroll" action with the default category, which carries the
		// scroll along. Otherwise it falls back to the launcher entry, and the fallback's result
		// is not checked.
		boolean ok = openApp(activity, packageName, "open_and_scroll", Intent.CATEGORY_DEFAULT);
		if(!ok) {
			openApp(activity, packageName, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		}
	}

	protected boolean openApp(Activity activity, String packageName, String action, String category) {
		boolean ok = false;
		PackageManager packageManager = activity.getPackageManager();

		ResolveInfo ri = getResolveInfo(packageManager, packageName, action, category);
		if(ri!=null) {
			Intent newIntent = new Intent(action);
			newIntent.addCategory(category);
			newIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);

			// pass the current scroll position
			newIntent.putExtra(EXTRA_SCROLL, wallpapersTabsView.getScroll());
			D.w("newIntent="+newIntent);
			activity.startActivity(newIntent);
			overridePendingTransition(0,0);
			ok = true;
		}

		return ok;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		D.w("intent="+intent);
		D.w("intent.getAction()="+intent.getAction());

		super.onNewIntent(intent);

		// An intent without the extra sets scroll to null and leaves the row as it is.
		scroll = getScrollFromIntent(intent);
		if(scroll != null)
			scrollTo(scroll);
	}

	protected void scrollTo(final int scroll) {
		// Posted to the row's queue so it runs after the current work. It also makes the row
		// visible, since the row starts INVISIBLE.
		if(wallpapersTabsView != null)
			wallpapersTabsView.post(new Runnable() {
				@Override public void run() {
					wallpapersTabsView.setVisibility(View.VISIBLE);
					wallpapersTabsView.scrollTo(scroll, 0);
				}
			});
	}

	protected Integer getScrollFromIntent(Intent intent) {
		D.w("intent="+intent);
		D.printCallers();
		// Returns null rather than 0 when the extra is absent, so callers can tell "no position"
		// apart from position 0.
		return intent.hasExtra(EXTRA_SCROLL) ? intent.getIntExtra(EXTRA_SCROLL, 0) : null;
	}
}
