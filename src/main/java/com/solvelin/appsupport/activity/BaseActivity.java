/*
 * Base activity that sets up each app screen and routes its lifecycle, results, permissions and
 * drawables through one place. onCreate restores or creates the serializable state and applies
 * theme and locale before super.onCreate. It then inflates the layout, toolbar and optional
 * drawer, and starts billing, the what's-new dialog and ads. onStart, onResume, onStop and
 * onDestroy drive ad updates, settings reloads and a 30-second session-end timer. Runtime
 * permission requests are queued in a sparse array and asked one at a time. Activity results go
 * first to registered callbacks, then billing, then processActivityResult.
 */
package com.solvelin.appsupport.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.WidgetMapper;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.walls.DirectVideoWallpaper.utils.MarketHelper;
import net.jodah.typetools.TypeResolver;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The three type arguments are read back at runtime by index (APP 0, DF 1, AS 2), so a concrete
 * subclass must bind them to real classes. DF and AS are created through Class.newInstance, so
 * they need accessible no-argument constructors. Subclasses must also supply getPreferenceClass.
 */
@SuppressWarnings("unused")
public abstract class BaseActivity<
		APP extends BaseApplication,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState>
		extends AppCompatActivity
		implements AdManagerEventsListener, InterstitialAdLoader.InterstitialAdEventsListener {
	/**
	 * Bundle key used by onSaveInstanceState to write the state and by onCreate to read it back.
	 */
	public static final String ACTIVITY_STATE_KEY = "ACTIVITY.STATE";
	/**
	 * Null until onCreate, which either restores it from the bundle or builds a fresh AS instance.
	 */
	public AS state = null;
	/**
	 * Stays false until the first onStart. loadSettings uses it to decide whether to apply the
	 * theme and locale directly, and passes it to app.loadSettings.
	 */
	public boolean initialised = false;
	public APP app;
	public DF fragDrawer;
	public AdManager adManager;
	/**
	 * currentTheme, currentLanguage and currentUserTranslationVersion are the values last loaded.
	 * loadAndApplySettings compares new values against them to decide whether a restart is needed.
	 */
	public String currentTheme;
	public String currentLanguage;
	public int currentUserTranslationVersion;

	/**
	 * One-shot result handlers keyed by the full request code. onActivityResult runs a matching
	 * handler, deletes it, and reads the array only while holding its lock.
	 */
	protected SparseArray<RequestCallback> requestCallbacks = new SparseArray<>();
	protected int nextAutoRequestId = 20480;

	/**
	 * Created on the first call to getSettings and reused after that.
	 */
	SharedPreferences _prefs;

	public Toolbar menuToolbar;
	public Menu menu;
	public ViewGroup rootLayout;

	/**
	 * True when the saved state's orientation differs from the current one. Install-time and
	 * preloaded interstitials are skipped in that case.
	 */
	boolean recreatedByScreenOrientationChange = false;
	/**
	 * Read from the "fresh_start" preference, which onCreate then sets to false. It is therefore
	 * true only the first time any of these activities is created with that preference store.
	 */
	boolean isFreshStart = false;
	/**
	 * Start time taken in onCreate; onInterstitialAdFinished subtracts it to report how long the
	 * first ad took.
	 */
	long appStartMs;
	/**
	 * Built lazily by getResources, so every resource lookup in this class goes through the
	 * wrapper.
	 */
	public Resources resources;

	/**
	 * Weak, so a finished toast can be collected; toast(…, true) reuses it only while it still
	 * exists.
	 */
	protected WeakReference<Toast> lastToastRef;
	/**
	 * Volatile because both the main thread and the timer thread write it. Null means no timer is
	 * pending.
	 */
	protected volatile Thread sessionEndTimer;
	/** Set once onSessionEnd has sent its event, so the timer and onDestroy send it once. */
	volatile boolean sessionEndSent = false;

	/**
	 * Static counter shared by all instances, so ids stay unique across activities. It starts at 1
	 * and grows by one per queued request.
	 */
	static int _onAcceptedPermissionNewId = 1;
	/**
	 * Queued requests keyed by id. SparseArray keeps its keys sorted, so keyAt(0) is the lowest,
	 * and therefore oldest, id.
	 */
	SparseArray<PermissionsRequest> _pendingPermissionRequests = new SparseArray<>();
	/**
	 * True while a system permission dialog is outstanding. It stops a second dialog from opening,
	 * and finish refuses to run while it is set.
	 */
	boolean _waitingForUserPermission = false;

	/**
	 * Runs before onCreate. An override of getThemesInitialiser is called here before the
	 * subclass's own field initialisers have run.
	 */
	public BaseActivity() { AH.prepareActivity(this, getThemesInitialiser()); }
	protected Function1<String, Context> getThemesInitialiser() { return ThemeInfo.themesListInitialiser; }

	/**
	 * Returns a string resource id holding the ad code, not the code itself.
	 */
	public int getAdCode(boolean interstitial) { return interstitial ? R.string.ad_fs_code : R.string.ad_code; }

	////////////////////////
	// LIFECYCLE
	////////////////////////

	public boolean isExiting() { return false; }

	/**
	 * A new inflater is made on each call. Its icon creator tints icons with the action-bar tint
	 * for top-level items and the dropdown tint otherwise.
	 */
	@Override
	public @NonNull MenuInflater getMenuInflater() {
		BaseMenuInflater inflater = new BaseMenuInflater(this);
		inflater.setIconCreator(new Function2<Drawable, Integer, Boolean>() {
			@Override public Drawable run(Integer iconResId, Boolean isTopMenu) {
				// Non-positive icon ids give a null icon instead of a failed lookup.
				return iconResId > 0 ? getDrawable(iconResId, isTopMenu ?
						R.attr.drawableTintMenuAction :
						R.attr.drawableTintMenuDropdown) : null;
			}
		});
		return inflater;
	}

	/**
	 * Prefers the label resource declared for this activity in the manifest. It falls back to
	 * app_title when there is none or the component cannot be found.
	 */
	public String getActionbarTitle() {
		String appTitle;
		try {
			PackageManager pm = getPackageManager();
			ActivityInfo activityInfo = pm.getActivityInfo(getComponentName(), 0);
			int labelResId = activityInfo.labelRes;
			if(labelResId > 0)
				appTitle = getResources().getString(labelResId);
			else
				appTitle = getString(R.string.app_title);
		} catch (PackageManager.NameNotFoundException e) { appTitle = getString(R.string.app_title); }
		return appTitle;
	}

	@SuppressLint("NewApi")
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Captured first so ad timing covers the whole start-up.
		appStartMs = System.currentTimeMillis();
		D.Activate(this);
		A.contextStart(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sett_enableanalytics", true), false);
		Thread.currentThread().setName("BaseActivityThread");

		// The application must be an APP instance, or this unchecked cast fails when a field is
		// used.
		this.app = (APP)getApplication();
		this.adManager = new AdManager(this, this);
		this.adManager.preloadInterstitialAdIfAppropriate();

		// Create or load the state
		if(savedInstanceState != null)
			this.state = (AS)savedInstanceState.getSerializable(ACTIVITY_STATE_KEY);
		else {
			// Create with the generics classes
			try { this.state = this.<AS>_getBaseActivityGenericType(2).newInstance(); }
			catch (InstantiationException | IllegalAccessException e) { throw new RuntimeException(e); }
		}
		// Example: state saved in portrait and now recreated in landscape gives true. A state
		// still holding ORIENTATION_UNDEFINED never counts as rotated.
		this.recreatedByScreenOrientationChange = this.state.screenOrientation != Configuration.ORIENTATION_UNDEFINED &&
				this.getResources().getConfiguration().orientation != this.state.screenOrientation;
		// Records the current orientation so the next recreation can be compared against it.
		this.state.screenOrientation = this.getResources().getConfiguration().orientation;

		this.isFreshStart = getSettings().getBoolean("fresh_start", true);
		// commit writes synchronously, so the flag is already false for any activity created
		// afterwards.
		getSettings().edit().putBoolean("fresh_start", false).commit();
		if(this.isFreshStart)
			A.sendBehaviorEvent("fresh starts", "", 0, .01f);

		this.loadSettings(); // OnCreate load settings to guarantee theme is set BEFORE sub-class inflaing ANY views

		// Called only after loadSettings has run setTheme, because the theme must be in place
		// before any view is inflated.
		super.onCreate(savedInstanceState);

		// Registers view mappings on this activity's inflater before initContentLayout inflates
		// the layout.
		WidgetMapper.mapViewsGlobally(getLayoutInflater()); // global mapping, to use in all app activities

		this.initContentLayout();

		// Billing setup runs only when the app enables in-app purchases; onActivityResult and
		// onDestroy check the same flag.
		if(this.app.settInAppPurchases)
			InAppBillingHelper.startSetup(this);

		this.showWhatsNew();

		// Skips the install-time interstitial when the activity was only recreated by rotation.
		if(!this.recreatedByScreenOrientationChange)
			this.adManager.showInstallTimeInterstitialAdIfAppropriate(this);
	}

	protected boolean isFullScreen() { return false; }

	/**
	 * The toolbar, then the tab layout, then the drawer are set up in that order. When hasDrawer
	 * is true, the layout must contain R.id.drawer_layout for the drawer fragment.
	 */
	protected void initContentLayout() {
		setContentView(getLayoutId());
		// May be null if the layout has no R.id.container; getContainerView then falls back to the
		// content view.
		this.rootLayout = (ViewGroup)findViewById(R.id.container);

		this.initToolbar();
		this.initTabLayout();
		if(hasDrawer())
			this.initDrawerFragment();
	}

	protected void initTabLayout() { }

	/**
	 * Without a rootLayout, it uses the first child of android.R.id.content unless that child is a
	 * ScrollView, and otherwise the content view itself. Example: a LinearLayout child is
	 * returned; a ScrollView child makes the content frame the container.
	 */
	protected View getContainerView() {
		View containerView = rootLayout;
		if(containerView == null) {
			View content = findViewById(android.R.id.content); // The root container, in which we will add the blank toolbar
			if(content instanceof ViewGroup) {
				View mainChildView = ((ViewGroup)content).getChildAt(0);
				if(!(mainChildView instanceof ScrollView))
					containerView = mainChildView;
			}
			if(containerView == null)
				containerView = content;
		}
		return containerView;
	}

	protected Toolbar getMenuToolbar() {
		// 1.
		Toolbar toolBar = (Toolbar)findViewById(R.id.compatToolbar);

		// 2.
		if (toolBar == null) {
			View containerView = getContainerView();
			Context toolbarContext = containerView.getContext();
			// Inflated without a parent; attachToolbarToContainerView supplies its layout params
			// and adds it to the container.
			toolBar = (Toolbar)LayoutInflater.from(toolbarContext).inflate(R.layout.toolbar, null);
			if(toolBar instanceof MenuToolbar)
				((MenuToolbar)toolBar).setDarkToolbar(true);
			this.attachToolbarToContainerView(toolBar, containerView);
		}
		return toolBar;
	}

	protected void attachToolbarToContainerView(Toolbar toolBar, View containerView) {
		// Get correct toolbar height, depending on selected theme
		int toolBarHeight = AH.getCurrentThemeAttrDimensionPixelSize(this, R.attr.actionBarSize);
		// addToTop is passed as true only when the container is a LinearLayout.
		boolean addToTop = containerView instanceof LinearLayout;
		AH.addViewToParent(toolBar, (ViewGroup)containerView, addToTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolBarHeight));
	}
	protected void initToolbar() {
		this.menuToolbar = this.getMenuToolbar();

		// A missing toolbar stops start-up with an Error.
		if (this.menuToolbar == null)
			throw new Error("invalid menuToolbar=" + this.menuToolbar);

		if(menuToolbar != null) {

			// Throws only when app_title still holds the placeholder text and D.isTestDevice
			// returns true.
			if("[App Title]".equals(getString(R.string.app_title)) && D.isTestDevice(this))
				throw new RuntimeException("App title has not been set");
			this.menuToolbar.setTitle(getActionbarTitle());

			// In full-screen mode a top margin equal to the status bar height keeps the toolbar
			// below the status bar. The toolbar's layout params must be MarginLayoutParams for the
			// cast.
			if(this.isFullScreen()) {
				int statuBarHeight = AH.getStatusBarHeight(this);

				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)menuToolbar.getLayoutParams();
				mlp.setMargins(0, statuBarHeight, 0, 0);
				menuToolbar.setLayoutParams(mlp);
			}

			// Read once here; the click listener below uses this captured value to choose its
			// action.
			boolean hasDrawer = this.hasDrawer();
			if (hasDrawer)
				this.menuToolbar.setNavigationIcon(DH.getDrawableTintedMenuAction(this, R.drawable.ic_menu_black_24dp));
			else
				this.menuToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

			// Toggles the drawer when there is one, otherwise acts as a back press.
			this.menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					D.w("hasDrawer()=" + hasDrawer());
					if (hasDrawer) {
						if (!fragDrawer.isDrawerOpen())
							fragDrawer.openDrawer();
						else
							fragDrawer.closeDrawer();
					} else
						BaseActivity.this.onBackPressed();
				}
			});

			// Show the back or drawer icon in actionbar
			this.showActionbarIcon();
		}
		// Hands the toolbar's menu to onCreateOptionsMenu, so this.menu refers to the toolbar
		// menu.
		this.onCreateOptionsMenu(this.menuToolbar.getMenu());
	}

	protected void showActionbarIcon() { }

	@Override protected void onStart() {
		// Set before the rest of start-up, so later loadSettings calls take the
		// already-initialised branch.
		this.initialised = true;
		A.activityStart(this);
		super.onStart();

		// Returning within 30 seconds of onStop cancels the pending session-end timer.
		this._interruptSessionEndTimer();

		// Runs on every start, so the banner holder and ad state are refreshed each time the
		// activity becomes visible.
		this.setupAdManager();
	}

	protected LinearLayout getAdHolderView() { return null; }


	////////////////////////
	// EVENTS
	////////////////////////

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: 1000 stays 1000 and 66536 becomes 1000. Registered callbacks are matched on the
		// full requestCode; billing and processActivityResult receive the reduced code.
		int baseRequestCode = requestCode % 65536;
		synchronized (requestCallbacks) {
			RequestCallback reqc = requestCallbacks.get(requestCode);
			if (reqc != null) {
				reqc.run(resultCode, data);
				requestCallbacks.delete(requestCode);
				return;
			}
		}

		// Billing gets the first chance at the result, and only when in-app purchases are enabled.
		if (this.app.settInAppPurchases && InAppBillingHelper.handleActivityResult(baseRequestCode, resultCode, data))
			return;

		if (this.processActivityResult(baseRequestCode, resultCode, data))
			return;
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onResume() {
		A.activityResume();

		if (this.initialised && this._canReopenDrawerOnStart())
			this.fragDrawer.openDrawer();

		super.onResume();

		// After the ad manager resumes, settings are reloaded to pick up any changes made while
		// the activity was in the background, such as in the settings screen.
		this.adManager.onResume();
		this.loadAndApplySettings();
	}

	protected void initDrawerFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// If getNewDrawerFragment returns null, no fragment is added and fragDrawer stays null.
		this.fragDrawer = getNewDrawerFragment();
		if(this.fragDrawer != null) {
			// Insert the drawer fragment
			FragmentTransaction ft = fm.beginTransaction();
			// Adds the fragment into R.id.drawer_layout under the tag "navigation_drawer".
			ft.add(R.id.drawer_layout, this.fragDrawer, "navigation_drawer");
			ft.commit();
		}
	}

	protected boolean hasDrawer() { return true; }

	/**
	 * Layout with drawer support when hasDrawer is true, plain layout otherwise.
	 */
	protected int getLayoutId() {
		if (this.hasDrawer())
			return R.layout.activity_basic_tab;
		else
			return R.layout.activity_basic;
	}

	protected boolean _canReopenDrawerOnStart() { return this.fragDrawer != null && this.fragDrawer.canOpenDrawerOnAppStart(); }

	protected void setupAdManager() {
		// The holder may be null, which is what the default getAdHolderView returns.
		this.adManager.setBannerAdHolder(this.getAdHolderView());
		this.adManager.updateBannerAdWithIAPCheck();

		// A preloaded interstitial is not shown after a rotation.
		if(!this.recreatedByScreenOrientationChange)
			this.adManager.showInterstitialAdIfPreloaded(this);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the menu for later use; onDestroy clears it.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionSettings) {
			this.openSettings();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override protected void onPause() {
		A.activityPause();

		this.adManager.onPause();
		super.onPause();
	}
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written after super so the state object travels in the bundle under ACTIVITY_STATE_KEY.
		outState.putSerializable(ACTIVITY_STATE_KEY, this.state);
	}

	@Override protected void onStop() {
		super.onStop();
		A.activityStop(this);

		// Only one timer runs at a time. After 30 seconds it calls onSessionEnd on the timer
		// thread, and it clears itself when it finishes or is interrupted, unless a newer timer
		// has replaced it.
		if(this.sessionEndTimer == null) {
			this.sessionEndTimer = new Thread(new Runnable() {
				@Override public void run() {
					try {
						Thread.sleep(30*1000); onSessionEnd();
					} catch (InterruptedException e) { }
					// Clears the field only if no newer timer has replaced this one.
					if(sessionEndTimer == Thread.currentThread()) sessionEndTimer = null;
				}
			}, "SessionEndTimerThread");
			this.sessionEndTimer.start();
		}
	}

	@Override protected void onDestroy() {
		A.dispatch();
		if (this.app.settInAppPurchases)
			InAppBillingHelper.dispose();
		this.menu = null;
		// The null check covers the case where the ad manager was never created.
		if (this.adManager != null)
			this.adManager.onDestroyView();

		this._interruptSessionEndTimer();
		// The timer is cancelled first, so a destroy within 30 seconds of onStop still reports the
		// session end from this thread. After a timer that already fired, nothing is sent again.
		onSessionEnd();

		super.onDestroy();
	}

	protected void onSessionEnd() {
		// Sends the event only for a fresh start, and sessionEndSent limits it to once per
		// activity.
		if(this.isFreshStart && !this.sessionEndSent) {
			this.sessionEndSent = true;
			A.sendAdEvent("fresh start activity destroy ads shown count", A.getHumanReadableRange(AdHelper.getInterstitialAdsShown(this)), 0, .01f);
		}
	}

	protected void _interruptSessionEndTimer() {
		if(this.sessionEndTimer != null) {
			this.sessionEndTimer.interrupt();
			this.sessionEndTimer = null;
		}
	}

	/**
	 * Builds the drawer from type argument 1; subclasses may override this to return null for no
	 * drawer.
	 */
	protected DF getNewDrawerFragment() {
		try { return (DF)this._getBaseActivityGenericType(1).newInstance(); }
		catch (InstantiationException e) { throw new RuntimeException(e); }
		catch (IllegalAccessException e) { throw new RuntimeException(e); }
	}

	/**
	 * @param pos index of the generic type argument: APP is 0, DF is 1, AS is 2
	 */
	private <T> Class<T> _getBaseActivityGenericType(int pos) {
		//noinspection unchecked
		return (Class<T>)TypeResolver.resolveRawArguments(BaseActivity.class, getClass())[pos];
	}


	////////////////////////
	// ACTIONS
	////////////////////////

	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings result is consumed here; changed settings are picked up by
		// loadAndApplySettings in onResume.
		if (requestCode == RequestCode.SETTINGS)
			return true;
		return false;
	}

	////////////////////////
	// SETTINGS
	////////////////////////

	public abstract Class<?> getPreferenceClass();


	/**
	 * Before the first onStart it applies the theme and locale directly. Later calls only refresh
	 * the cached values, and loadAndApplySettings decides whether to restart.
	 */
	public void loadSettings() {
		this.app.loadSettings(this.initialised, this.initialised);

		this.currentTheme = this.app.settTheme;
		this.currentLanguage = this.app.settLanguage;
		// Defaults to 0 when the preference was never written.
		this.currentUserTranslationVersion = AH.getSettings(this).getInt("user_translation_version", 0);

		if(!this.initialised) {
			// onResume never fires before first activity launch, so apply app theme here and now - watch current opened activity on screen to match theme
			this.setTheme(this.app.settThemeResid);
			this.app.updateConfigurationLanguage();
			this.updateConfigurationLanguage();
		}
	}

	public void updateConfigurationLanguage() {
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Changes the Configuration object in place and then pushes it back to the resources.
		conf.locale = new Locale(this.app.settLanguage);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public void applySettings(final boolean recheckAds) {
		// Resets the ad manager only when the ad settings changed; the banner is refreshed in both
		// cases.
		if(recheckAds)
			this.adManager.reset();
		this.adManager.updateBannerAdWithIAPCheck();
	}

	public void loadAndApplySettings() {
		// The old values are captured before loadSettings overwrites them.
		String oldTheme = this.currentTheme;
		String oldLang = this.currentLanguage;
		int oldUserTranslationVersion = this.currentUserTranslationVersion;
		boolean oldShowAds = this.app.settShowAds;
		String oldAdType = this.app.settAdType;

		this.loadSettings();
		// Example: a switch from one ad type to another, with the theme unchanged, skips the
		// restart and calls applySettings(true).
		boolean recheckAds = !oldAdType.equals(this.app.settAdType) || oldShowAds != this.app.settShowAds;
		// A theme, language or translation-version change asks to restart the activity. If the
		// restart is declined, only the ad changes are applied.
		if(!oldTheme.equals(this.currentTheme) || !oldLang.equals(this.currentLanguage) || oldUserTranslationVersion != this.currentUserTranslationVersion) {
			final Activity activity = this;
			this.requestRestartActivityPermission(new Runnable1<Boolean>() { @Override public void run(Boolean canRestart) {
				if(canRestart)
					AH.restartActivity(activity);
				else
					applySettings(recheckAds); // At least apply ad setting changes, wiithout restarting

			} });
		}
		else
			this.applySettings(recheckAds);
	}

	/**
	 * The default grants the restart at once; subclasses can override it to ask the user first.
	 */
	public void requestRestartActivityPermission(Runnable1<Boolean> onConfirmListener) { onConfirmListener.run(true); }

	public void openSettings() {
		// Started with RequestCode.SETTINGS so processActivityResult recognises the result.
		startActivityForResult(new Intent(this, this.getPreferenceClass()), RequestCode.SETTINGS);
	}
	public SharedPreferences getSettings() {
		if(this._prefs == null)
			this._prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return this._prefs;
	}


	////////////////////////
	// TOOLS
	////////////////////////

	@Deprecated public Drawable getDrawableToggled(String drawableNameWithoutOnOffSuffix, boolean isOn, int drawableTintAttrResId) { return this._getDrawable(0, drawableNameWithoutOnOffSuffix + (isOn ? "_on" : "_off"), drawableTintAttrResId); }
	/**
	 * Loads by name, so it takes the tintable-name path or the fallback instead of a resource-id
	 * lookup.
	 */
	@Deprecated public Drawable getDrawable(String name, int drawableTintAttrResId) { return this._getDrawable(0, name, drawableTintAttrResId); }

	/**
	 * Chooses between two resource ids; either may be a drawable or an attribute id.
	 */
	public Drawable getDrawable(int onResId, int offResId, boolean isOn, int drawableTintAttrResId) { return this._getDrawable(isOn ? onResId : offResId, null, drawableTintAttrResId); }
	public Drawable getDrawable(int attrresId, int drawableTintAttrResId) { return this._getDrawable(attrresId, null, drawableTintAttrResId); }

	public Drawable getDrawableTinted(int resId) { return this._getDrawable(resId, null, R.attr.drawableTint); }
	public Drawable getDrawableTintedMenuAction(int resId) { return this._getDrawable(resId, null, R.attr.drawableTintMenuAction); }
	public Drawable getDrawableTintedMenuDropdown(int resId) { return this._getDrawable(resId, null, R.attr.drawableTintMenuDropdown); }

	/** @param drawableName can be null, if loading images by resources id */
	protected Drawable _getDrawable(int resIdOrAttrResId, String drawableName, int drawableTintAttrResId) {
		// Stays 0 when a name is given, which sends the tintable branch to the name lookup.
		int drawableResId = 0;
		//noinspection ConstantConditions
		if(drawableName == null) {
			// Resolve an attribute id to a drawable resource id
			drawableResId = this.resolveDrawableResId(resIdOrAttrResId);
			// Returns null when an attribute does not resolve to a drawable in the current theme.
			if(drawableResId <= 0)
				return null;
			drawableName = getResources().getResourceEntryName(drawableResId);
		}

		Drawable result;
		// Tintable names are tinted with the colour of the given attribute. Other drawables are
		// loaded by id without tint, or by name through the overridable fallback.
		if(DH.isDrawableNameTintable(drawableName)) {
			Drawable source;
			if(drawableResId > 0)
				source = this.getResourceDrawable(drawableResId);
			else
				source = this.getResourceDrawable(drawableName);
			// A missing drawable is only reported; the null source is still handed to
			// tintDrawable.
			if(source == null)
				A.sendDebugEvent("ContentBaseActivity._getDrawable() null drawable",
						"trace=" + D.getTrace(0, "com.solvelin.appsupport.") +
						", drawableResId=0x" + Integer.toHexString(drawableResId) +
						", drawableName=" + drawableName);
			result = DH.tintDrawable(source, _resolveAttrColor(this, drawableTintAttrResId));
		}
		else if(resIdOrAttrResId > 0)
			result = this.getResourceDrawable(this.resolveDrawableResId(resIdOrAttrResId)); // Icon by resource id, no tint
		else
			result = this._loadDrawableFallback(drawableName, drawableTintAttrResId);

		return result;
	}
	/**
	 * Follows attribute references until a drawable id is reached. Example: an attribute whose
	 * theme value is another attribute that names a drawable resolves in two steps. It returns 0
	 * when an attribute is unset and throws for any other resource type.
	 */
	public int resolveDrawableResId(int drawableOrAttrResId) {
		// Resolve resource id to drawable
		while (true) {
			String resourceTypeName = getResources().getResourceTypeName(drawableOrAttrResId);
			if("drawable".equals(resourceTypeName))
				return drawableOrAttrResId;
			else if ("attr".equals(resourceTypeName)) {
				TypedArray a = this.getTheme().obtainStyledAttributes(new int[] { drawableOrAttrResId });
				drawableOrAttrResId = a.getResourceId(0, 0);
				a.recycle();
				if (drawableOrAttrResId == 0)
					break;
			} else
				throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
		}
		return 0;
	}

	/**
	 * Hook for subclasses; the default ignores the tint and loads by name.
	 */
	protected Drawable _loadDrawableFallback(String drawableName, int drawableTintAttrResId) { return this.getResourceDrawable(drawableName); }

	public Drawable getResourceDrawable(String drawableName) {
		if(drawableName == null)
			throw new RuntimeException("invalid drawableName=" + drawableName);

		int resId;
		try {
			// getIdentifier returns 0 for an unknown name, and getResourceDrawable(int) then
			// returns null.
			resId = this.getResources().getIdentifier(drawableName, "drawable", this.getPackageName());
		}
		catch (Throwable t) {
			throw new RuntimeException("Drawable not found: " + drawableName, t);
		}
		return this.getResourceDrawable(resId);
	}
	/**
	 * Non-positive ids give null. API 21 and later use the overload that takes a theme, passing
	 * null.
	 */
	public Drawable getResourceDrawable(int drawableResId) {
		//noinspection ConstantConditions
		return drawableResId > 0 ?
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
						this.getResources().getDrawable(drawableResId, null)
						:
						this.getResources().getDrawable(drawableResId)
				:
				null;
	}

	/**
	 * Safe color resolving from attr+Theme (which might not be defined in the selected theme)
	 * @param attrResId attr or color res-Id
	 * @return obtainStyledAttributes() result or 0, if attrReslId is 0 or not defined for the current theme
	 */
	protected static int _resolveAttrColor(Context context, int attrResId) {
		int result = 0;
		if(attrResId != 0) {
			// Resolved against the context's current theme; a colour that is not defined yields
			// the default 0.
			TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
			result = a.getColor(0, 0);
			a.recycle();
		}
		return result;
	}

	@Deprecated public void dialog(int msgResId, int titleResId) { this.dialog(this.getString(msgResId), this.getString(titleResId)); }
	/**
	 * Shows an info dialog with an Ok button taken from resources.
	 */
	@Deprecated public void dialog(String msg, String title) {
		DialogInfo.show(this, msg, title, this.getString(R.string.Ok));
	}

	public void toast(final int msgResId) { toast(msgResId, false); }
	public void toast(final int msgResId, boolean reuseLastToast) { toast(this.getString(msgResId), reuseLastToast); }
	public void toast(final CharSequence msg) { toast(msg, false); }
	/**
	 * Posted with runOnUiThread, so it can be called from any thread. With reuse requested and the
	 * last toast still alive, its text is replaced and it is shown again. Otherwise a new long
	 * toast on the application context becomes the last toast.
	 */
	public void toast(final CharSequence message, final boolean reuseLastToast) {
		this.runOnUiThread(new Runnable() { @Override public void run() {
			Toast toast;
			// The last toast reference is null if it was already garbage collected
			if(reuseLastToast && lastToastRef != null && (toast = lastToastRef.get()) != null)
				toast.setText(message);
			else {
				toast = Toast.makeText(BaseActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG);
				lastToastRef = new WeakReference<>(toast);
			}
			toast.show();
		} });
	}
	/**
	 * Null when no toast was shown yet or the last one has been collected.
	 */
	public Toast getLastToast() { return this.lastToastRef != null ? this.lastToastRef.get() : null; }

	/** dp to pixels */
	public int px(float dp) {  return Math.round(dp * this.getResources().getDisplayMetrics().density); }

	/** pixels to dp */
	public float dpFromPx(int px) { return px / this.getResources().getDisplayMetrics().density; }

	/**
	 * Shows the dialog when the stored settWhatsNewOn is below the installed versionCode, for
	 * example 41 against 42. Any error is shown as a toast through handleProcessError.
	 */
	protected void showWhatsNew() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			if(this.app.settWhatsNewOn < pInfo.versionCode)
				DialogWhatsNew.show(this, this.getWhatsNewInfo());
		} catch (Throwable e) { this.handleProcessError(e); }
	}

	/**
	 * The returned callback fills the dialog view with one TextView per line from
	 * setWhatsNewBasicInfo, each with 4dp of top padding.
	 */
	protected Runnable1<LinearLayout> getWhatsNewInfo() {
		D.w();
		return new Runnable1<LinearLayout>() {
			@Override public void run(LinearLayout dlgView) {
				D.w();
				ArrayList<String> infoList = new ArrayList<>();
				setWhatsNewBasicInfo(infoList);

				for (int i = 0; i < infoList.size(); i++) {
					String infoLine = infoList.get(i);
					TextView txt = new TextView(BaseActivity.this);
					txt.setText(infoLine);
					txt.setPadding(0, AH.px(BaseActivity.this, 4), 0, 0);
					dlgView.addView(txt);
				}
			}
		};
	}

	/**
	 * Adds one line with the version name, or just the title if the package lookup fails.
	 * Overrides can append more lines.
	 */
	protected void setWhatsNewBasicInfo(ArrayList<String> infoList) {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			infoList.add(getString(R.string.app_title) + " " + getString(R.string.has_been_updated_to_version) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			infoList.add(getString(R.string.app_title));
		}
	}

	////////////////////////
	// AD events
	////////////////////////

	@Override public void onInterstitialAdBeforeOpened() {
		D.w("onInterstitialAdBeforeOpened()");

	}

	@Override public void onInterstitialAdOpened() {
		D.w("onInterstitialAdOpened()");
		// Each of the four events records one property of the moment the interstitial opened.
		A.sendAdEvent("interstitial opened is-fresh-start", "" + this.isFreshStart, 0, .1f);
		A.sendAdEvent("interstitial opened is-task-root", "" + this.isTaskRoot(), 0, .1f);
		A.sendAdEvent("interstitial opened shown", "" + AdHelper.getInterstitialAdsShown(this), 0, .1f);
		A.sendAdEvent("interstitial opened activity-simple-name", this.getClass().getSimpleName(), 0, .1f);
	}

	@Override public void onInterstitialAdLeftApplication() {
		D.e("onInterstitialAdLeftApplication()");
		// Records the same four properties when an interstitial leaves the application.
		A.sendAdEvent("interstitial left-application is-fresh-start", "" + this.isFreshStart, 0, .1f);
		A.sendAdEvent("interstitial left-application is-task-root", "" + this.isTaskRoot(), 0, .1f);
		A.sendAdEvent("interstitial left-application shown", "" + AdHelper.getInterstitialAdsShown(this), 0, .1f);
		A.sendAdEvent("interstitial left-application activity-simple-name", this.getClass().getSimpleName(), 0, .1f);

	}

	@Override public void onInterstitialAdFinished(final int finalStatus) {
		int shown = AdHelper.getInterstitialAdsShown(this);
		// Example: an ad finishing 4200 ms after onCreate reports the range text for 4200 with
		// "ms" appended.
		long timeFromAppStart = System.currentTimeMillis() - this.appStartMs;
		String humanTime = A.getHumanReadableRange(timeFromAppStart);
		String timeWithUnit = humanTime + "ms";

		A.sendAdEvent("interstitial finished status-code", "" + finalStatus, 0, .01f);
		A.sendAdEvent("interstitial finished status-code " + finalStatus + " time", timeWithUnit, 0, .01f);

		// Reported only for the first interstitial shown, and only when it finished with
		// RESULT_OK.
		if(shown == 1 && finalStatus == Activity.RESULT_OK)
			A.sendAdEvent("first interstitial-ad shown time", timeWithUnit, 0, 1);
	}

	@Override public void onAdShown() { /* nothing, yet */ }


	////////////////////////
	// PERMISSSIONS
	////////////////////////

	public void runWithPermission(String permission, OnPermissionsGrantedListener onAcceptedPermissionsListener) { this.runWithPermissions(new String[] { permission }, onAcceptedPermissionsListener); }
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener onAcceptedPermissionsListener) {

		// Below API 23, and whenever everything is already granted, the listener is called at once
		// with (true, null). Otherwise the request is queued and asked immediately only if no
		// dialog is outstanding.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!this._hasAllPermissions(permissions)) {
				int id = _onAcceptedPermissionNewId++;
				this._pendingPermissionRequests.put(id, new PermissionsRequest(permissions, onAcceptedPermissionsListener));

				D.w("_waitingForUserPermission=" + this._waitingForUserPermission);
				if (!this._waitingForUserPermission)
					this._requestNextUserPermissions();
				else
					D.w("waiting for another user permission, request will wait");

				return;
			}
		}
		onAcceptedPermissionsListener.onPermissionsGranted(true, null);
	}
	protected boolean _hasAllPermissions(String[] permissions) {
		// All entries are checked; an empty array counts as granted.
		boolean hasPermissions = true;
		for (String perm : permissions)
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
				hasPermissions = false;
		return hasPermissions;
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void _requestNextUserPermissions() {
		if(this._pendingPermissionRequests.size() > 0) {
			// Takes the oldest queued request, since the lowest id was queued first.
			int id = this._pendingPermissionRequests.keyAt(0);
			PermissionsRequest permissionRequest = this._pendingPermissionRequests.get(id);
			if (!this._hasAllPermissions(permissionRequest.permissions)) {
				this._waitingForUserPermission = true;
				D.w("requesting user permission");
				requestPermissions(permissionRequest.permissions, id);
			} else {
				// A request that was granted while it waited is finished without showing a dialog.
				this._pendingPermissionRequests.remove(id);
				permissionRequest.onAcceptedPermissionsListener.onPermissionsGranted(true, null);
			}
		}
	}
	@Override public void finish() {
		// Throws an Error while a permission dialog is outstanding.
		if(this._waitingForUserPermission)
			throw new Error("invalid state: you can not end activity while waiting for user permission");
		super.finish();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		D.w("requestCode=" + requestCode);
		D.w("grantResults.length=" + grantResults.length);

		// Find the requestCode in the pending permission requests
		boolean foundPermissionRequested = false;
		for(int i = 0, arraySize = this._pendingPermissionRequests.size(); i < arraySize; i++) {
			int id = this._pendingPermissionRequests.keyAt(i);
			if(requestCode == id) {
				foundPermissionRequested = true;
				// Cleared before the listener runs, so a request made inside the listener can open
				// its own dialog.
				this._waitingForUserPermission = false;

				// requestCode was asked permission, check responses
				boolean grantedAll = true;
				for(int result : grantResults)
					if (result != PackageManager.PERMISSION_GRANTED)
						grantedAll = false;

				PermissionsRequest permissionRequest = this._pendingPermissionRequests.get(id);
				// Removed before the callback so the queue is consistent if the listener queues
				// more requests.
				this._pendingPermissionRequests.remove(id);
				permissionRequest.onAcceptedPermissionsListener.onPermissionsGranted(grantedAll, grantResults);

				// Moves on to the next queued request, if any.
				this._requestNextUserPermissions(); // try to request next permissions in queue
				break; // the pending requests changed, stop iterating over them
			}
		}

		if(!foundPermissionRequested)
			D.w("User permission was requested but not found! requestCode=" + requestCode);
	}


	////////////////////////
	// DRAWER
	////////////////////////

	public Context getActionbarContext() { return this.menuToolbar.getContext(); }

	public void onDrawerItemSelected(int itemId) {
		// Handles the settings, more-apps and rating ids; other ids are ignored here.
		if (itemId == R.id.actionSettings)
			this.openSettings();
		else if (itemId == R.id.more_apps)
			this.openMoreApps();
		else if (itemId == R.id.rating_stars_container) // Fire dialog rating
			DialogFeedbackFragment.show(this);
	}


	public boolean isInitialised() { return this.initialised; }

	public void openMoreApps() {
		try {
			// Any failure while launching is shown as a toast that reuses the last one.
			MarketHelper.launchDeveloperMarketUrl(this, this.getString(R.string.market_developers_name_escaped));
		}
		catch (Throwable e) { this.toast(e.getMessage(), true); }
	}


	////////////////////////
	// IMPLEMENTATION
	////////////////////////

	@Override public Resources getResources() {
		if(this.resources == null) {
			// Wraps the framework resources once; the first call can come from the constructor or
			// onCreate.
			this.resources = new BaseResources(super.getAssets(), super.getResources(), this.getApplicationContext());
		}
		return this.resources;
	}


	public void handleProcessError(Throwable t) {
		t.printStackTrace();
		String errMsg = t.getMessage();
		// Example: a NullPointerException without a message shows "Error: NullPointerException".
		if(errMsg == null || errMsg.length() == 0 || errMsg.equals("null"))
			errMsg = t.getClass().getSimpleName();
		this.toast("Error: " + errMsg);
	}


	////////////////////////
	// pseudo STATIC
	////////////////////////

	protected class PermissionsRequest {
		/**
		 * Permissions to ask for together, with the listener to call once they are granted or
		 * answered.
		 */
		String[] permissions;
		OnPermissionsGrantedListener onAcceptedPermissionsListener;

		public PermissionsRequest(String[] permissions, OnPermissionsGrantedListener onAcceptedPermissionsListener) {
			this.permissions = permissions;
			this.onAcceptedPermissionsListener = onAcceptedPermissionsListener;
		}
	}


	public static class permission {
		/**
		 * Storage permission pair ready to pass to runWithPermissions.
		 */
		public static final String[] READ_WRITE_EXTERNAL_STORAGE = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
		};
	}
	public static abstract class RequestCallback {
		/**
		 * success is called only for RESULT_OK with non-null data; other results are dropped.
		 */
		public void run(int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK && data != null)
				this.success(data);
		}

		public void success(Intent data) { }
	}


	////////////////////////
	// STATIC CLASSES
	////////////////////////

	public interface OnPermissionsGrantedListener {
		/**
		 * grantResults is null when the permissions were already held and no dialog was shown.
		 */
		public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults);
	}

	public static class RequestCode {
		/**
		 * Used by openSettings and matched in processActivityResult.
		 */
		public static final int SETTINGS = 1000;
	}

}
