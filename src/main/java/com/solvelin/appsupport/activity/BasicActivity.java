/*
 * Base activity that ties together settings, theme and language, a main content fragment, an
 * optional navigation drawer fragment, ads, in-app billing and runtime permissions. Concrete
 * subclasses bind four type arguments, and the fragment, drawer fragment and state classes are
 * built reflectively from them. onCreate restores or creates the serialisable state, loads
 * settings and sets the theme before super.onCreate and setContentView, then installs the toolbar,
 * drawer and fragment; onPostCreate creates the AdManager that onResume, onPause and
 * onSaveInstanceState then use. Returning from the settings screen reloads settings and either
 * reapplies ad settings in place or restarts the activity when theme or language changed. Helpers
 * cover theme-tinted drawables, toasts, dialogs, dp/px conversion and a what's-new dialog.
 */
package com.solvelin.appsupport.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.WidgetMapper;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.appsupport.types.TypeResolver;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * Type arguments are read by position in _getGenericType: 0 the application class, 1 the content
 * fragment, 2 the drawer fragment and 3 the state class. A concrete subclass must bind them to
 * concrete classes with public no-argument constructors, or the reflective creation fails with a
 * RuntimeException.
 */
public abstract class BasicActivity<APP extends BasicApplication, F extends BasicFragment<?, ?>, DF extends BasicDrawerFragment<?>, AS extends BasicActivityState> extends AppCompatActivity implements AdManagerEventsListener {

    /**
     * Bundle key under which onSaveInstanceState stores the state object and onCreate reads it
     * back.
     */
    public static final String ACTIVITY_STATE = "ACTIVITY.STATE";
    public APP app;
    public AS state = null;
    /**
     * Stays false until the first onStart, so loadSettings applies theme and language only while
     * onCreate runs.
     */
    public boolean initialised = false;
    /**
     * Also set to true when restoring from a bundle, and passed to the application's loadSettings.
     */
    public boolean initialisedFirstTime = false;
    public Toolbar actionBar;
    public F frag;
    public DF fragDrawer;
    /**
     * Created only in onPostCreate, so onResume, onPause, onSaveInstanceState and applySettings
     * must not run before that point.
     */
    public AdManager adManager;
    /**
     * Set by onCreateOptionsMenu and cleared in onDestroy; null before the menu is first created.
     */
    public Menu menu;
    /**
     * Reused by toast(message, true), so a quick series of messages updates one toast instead of
     * queuing new ones.
     */
    protected Toast lastToast;

    /**
     * getThemesInitialiser is overridable but called while the subclass constructor has not run
     * yet, so overrides must not read subclass instance fields, which are still unset here.
     */
    public BasicActivity() {
        AH.prepareActivity(this, getThemesInitialiser());
    }

    protected Runnable1<Context> getThemesInitialiser() {
        return ThemeInfo.themesListInitialiser;
    }

    /**
     * Delegates to the content fragment, so this needs frag set by initFragment and must not run
     * after onDestroy clears it.
     */
    public int getAdCode(boolean interstitial) {
        return frag.getAdCode(interstitial);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Icon creator: a positive icon id gives a drawable tinted with drawableTintMenuAction
        // when isTopMenu is true and drawableTintMenuDropdown otherwise; an id of 0 or less gives
        // no icon.
        SupportMenuInflaterExt inflater = new SupportMenuInflaterExt(this);
        inflater.setIconCreator(new Function2<Drawable, Integer, Boolean>() {
            @Override
            public Drawable run(Integer iconResId, Boolean isTopMenu) {
                return iconResId > 0
                        ? getDrawable(iconResId, isTopMenu ? R.attr.drawableTintMenuAction : R.attr.drawableTintMenuDropdown)
                        : null;
            }
        });
        return inflater;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        D.Activate(this);
        A.contextStart(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sett_enableanalytics", true), false);
        Thread.currentThread().setName("BasicActivityThread");

        app = (APP) getApplication();

        // On recreation the saved state is reused and the activity counts as already initialised
        // once; otherwise a fresh state is built from type argument 3, and its constructor
        // failures are rethrown unchecked.
        if (savedInstanceState != null) {
            state = (AS) savedInstanceState.getSerializable(ACTIVITY_STATE);
            initialisedFirstTime = true;
        } else {
            try {
                state = (AS) _getGenericType(3).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        // Must come before super.onCreate and setContentView: with initialised still false,
        // loadSettings calls setTheme, and the theme has to be set before the views are inflated
        // to apply to them.
        loadSettings();
        // The billing key is registered here and startSetup runs at the end of onCreate; both, and
        // the later result handling and disposal, happen only when the application enables in-app
        // purchases.
        if (app.settInAppPurchases)
            InAppBillingHelper.setBase64EncodedPublicKey(AH.getBase64EncodedPublicKey());
        super.onCreate(savedInstanceState);

        WidgetMapper.mapViewsGlobally(getLayoutInflater());
        setContentView(getLayoutId());

        // The toolbar is installed before any fragment is added, and the drawer fragment is
        // committed before the content fragment.
        initActionBar(); // sets this.actionBar
        initTabLayout();
        if (hasDrawer())
            initDrawerFragment();
        initFragment();

        // init billingHelper //
        if (app.settInAppPurchases)
            InAppBillingHelper.startSetup(this);

        // Runs on every creation, including the restart after a theme or language change.
        showWhatsNew();
    }

    protected void initTabLayout() {
    }

    protected void initActionBar() {
        // A layout without R.id.compatToolbar stops creation with an Error here.
        actionBar = (Toolbar) findViewById(R.id.compatToolbar);
        if (actionBar == null)
            throw new Error("invalid actionBar=" + actionBar);
        setSupportActionBar(actionBar);
        D.w("actionBar=" + actionBar);

        // set title and home/up button
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            showActionbarIcon();
        }
    }

    protected void showActionbarIcon() {
    }

    @Override
    protected void onStart() {
        // After this, loadSettings no longer re-applies theme and language in place.
        initialised = true;
        if (!initialisedFirstTime)
            initialisedFirstTime = true;
        A.activityStart(this);
        super.onStart();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without a fragment or a fragment view, the AdManager gets a null holder.
        LinearLayout adHolder = frag != null && frag.getView() != null
                ? (LinearLayout) frag.getView().findViewById(R.id.adHolder)
                : null;
        // The interstitial flag is true only when the restored state recorded a shown interstitial
        // and canShowInterstitial allows it; a fresh state starts with false.
        adManager = new AdManager(this, state.adInterstitialShown && canShowInterstitial(), adHolder, this);
        adManager.updateAdWithIAPCheck();

        // Signals the end of activity setup to the fragment, only if it has not marked itself
        // initialised yet.
        if (frag != null && !frag.initialised)
            frag.onInitFinished();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // keep only the lower 16 bits of the request code
        int baseRequestCode = requestCode % 0x10000;
        // Check if the response is for the billing request //
        if (app.settInAppPurchases && InAppBillingHelper.handleActivityResult(baseRequestCode, resultCode, data))
            return;
        // Check if the response is handled by processActivityResult()
        if (processActivityResult(baseRequestCode, resultCode, data))
            return;

        // Otherwise, dispatch to super's implementation
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        A.activityResume();

        // reopen the drawer on resume if allowed
        if (initialised && _canReopenDrawerOnStart())
            fragDrawer.openDrawer();

        super.onResume();
        // Depends on adManager having been created in onPostCreate, which runs before the first
        // onResume.
        adManager.onResume();
    }

    protected void initDrawerFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // If this returns null, no transaction is made and fragDrawer stays null, which
        // _canReopenDrawerOnStart treats as having no drawer.
        fragDrawer = getNewDrawerFragment();
        if (fragDrawer != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.drawer_layout, fragDrawer, "navigation_drawer");
            ft.commit();
        }
    }

    /**
     * Overriding to return false selects R.layout.activity_basic and skips creating the drawer
     * fragment.
     */
    protected boolean hasDrawer() {
        return true;
    }

    protected void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The lookup by tag reuses a fragment the system restored after recreation; only a missing
        // one is created and added to R.id.container under the same tag.
        frag = (F) fm.findFragmentByTag("frag");
        if (frag == null) {
            // most of the times this is NOT called, b'coz the Android system does the re-contruction for us
            frag = getNewFragment();
            if (frag != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, frag, "frag");
                ft.commit();
            }
        }
    }

    protected int getLayoutId() {
        return hasDrawer()
                ? R.layout.activity_basic_tab
                : R.layout.activity_basic;
    }

    // called by onActivityResult() - you can override to handle your returned requestCodes
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning true stops onActivityResult from passing the result on to super.
        switch (requestCode) {
            case RequestCode.SETTINGS: {
                // settings screen exited, reload settings
                loadAndApplySettings();
                return true;
            }
        }
        return false;
    }

    // called onResume() to desice if the drawer should be set oppened
    protected boolean _canReopenDrawerOnStart() {
        return fragDrawer != null && fragDrawer.canOpenDrawerOnAppStart();
    }

    /*
     * Handle ActionBar (menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        menu = m;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action opens the settings screen and consumes the event; every other item
        // goes to super.
        if (item.getItemId() == R.id.actionSettings) {
            openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        A.activityPause();
        adManager.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown flag is copied into the state just before serialising it, so the next instance
        // reads it in onCreate and uses it in onPostCreate.
        state.adInterstitialShown = adManager.adInterstitial.shown;
        // save state
        outState.putSerializable(ACTIVITY_STATE, state);
    }

    @Override
    protected void onStop() {
        super.onStop();
        A.activityStop(this);
    }

    @Override
    protected void onDestroy() {
        A.dispatch();

        if (app.settInAppPurchases)
            InAppBillingHelper.dispose();

        // adManager is checked for null because it is created only in onPostCreate.
        frag = null;
        menu = null;
        if (adManager != null)
            adManager.onDestroyView();
        super.onDestroy();
    }


    /**
     * Builds type argument 1 reflectively; an override may return null, and then no fragment is
     * added.
     */
    protected F getNewFragment() {
        try {
            return (F) _getGenericType(1).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected DF getNewDrawerFragment() {
        try {
            return (DF) _getGenericType(2).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected <T> Class<T> _getGenericType(int pos) {
        // TypeResolver gives the raw classes bound to BasicActivity's parameters for the concrete
        // subclass, in declaration order from 0 (APP) to 3 (AS).
        Class<?>[] args = TypeResolver.resolveRawArguments(BasicActivity.class, getClass());
        return (Class<T>) args[pos];
    }

    /*
     * Settings
     */
    public void loadSettings() {
        // Application settings are always reloaded; theme and language are applied only before the
        // first onStart. Later changes go through the restart path in loadAndApplySettings.
        app.loadSettings(initialised, initialisedFirstTime);
        if (!initialised) {
            setTheme(app.settThemeResid);
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            app.updateConfigurationLanguage(sPrefs);
        }
    }

    /**
     * Ad state is reset only when ad settings changed, but it is always re-evaluated afterwards.
     */
    public void applySettings(boolean adSettingsChanged) {
        // update AdSettings
        if (adSettingsChanged)
            adManager.reset();
        adManager.updateAdWithIAPCheck();
    }

    public void loadAndApplySettings() {
        // Snapshots taken before the reload are compared afterwards; equals is called on the old
        // strings, so theme, language and ad type must not be null.
        String oldTheme = app.settTheme, oldLanguage = app.settLanguage;
        // Ad settings changed check
        final boolean oldShowAds = app.settShowAds;
        final String oldAdType = app.settAdType;
        // reload this app's settings
        loadSettings();
        // check Ad settings changed check
        boolean adSettingsChanged = !oldAdType.equals(app.settAdType) || oldShowAds != app.settShowAds;
        if (adSettingsChanged) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().remove("interstitial_ad_last_show_time").commit();
            D.e("RESET settings.interstitial_ad_last_show_time");
        }

        // restart Activity if theme or language has changed
        final BasicActivity activity = this;
        final boolean adChanged = adSettingsChanged;
        // With theme and language unchanged, settings are applied in place. Otherwise
        // canRestartActivity decides: the default answers true at once, so the activity restarts,
        // and an override answering false only applies the ad settings.
        if (oldTheme.equals(app.settTheme) && oldLanguage.equals(app.settLanguage))
            applySettings(adSettingsChanged);
        else
            canRestartActivity(new Runnable1<Boolean>() {
                @Override
                public void run(Boolean canRestart) {
                    if (canRestart)
                        AH.restartActivity(activity);
                    else {
                        applySettings(adChanged);
                    }
                }
            });
    }

    /**
     * Overrides may ask the user first; the listener takes true to restart or false to keep the
     * current activity.
     */
    public void canRestartActivity(Runnable1<Boolean> onConfirmListener) {
        onConfirmListener.run(true);
    }

    public void openSettings() {
        // Request code SETTINGS routes the return through processActivityResult into
        // loadAndApplySettings.
        startActivityForResult(new Intent(this, getPreferenceClass()), RequestCode.SETTINGS);
    }

    public abstract Class<?> getPreferenceClass();

    public static class RequestCode {
        public static final int SETTINGS = 1000;
    }

    /*
     * SharedPreferences
     */
    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /*
     * Drawable
     */
    /** @deprecated rather use the method with drawableResIdToggleOn & drawableResIdToggleOff for best performance
     * to avoid looking up the drawable by name
     */
    @Deprecated
    public Drawable getDrawableToggled(String drawableResName, boolean on, int tintAttrResId) {
        // Example: name "star" with on set to true looks up the drawable named "star_on".
        return _getDrawable(0, drawableResName + (on ? "_on" : "_off"), tintAttrResId);
    }

    /** @deprecated rather use the method with drawableResId for best performance
     * to avoid looking up the drawable by name
     */
    @Deprecated
    public Drawable getDrawable(String drawableResName, int tintAttrResId) {
        return _getDrawable(0, drawableResName, tintAttrResId);
    }

    /**
     * @param tintAttrResId can be 0
     */
    public Drawable getDrawable(int drawableResIdToggleOn, int drawableResIdToggleOff, boolean on, int tintAttrResId) {
        // Either id may also be a theme attribute id; _getDrawable resolves it through
        // resolveDrawableResId.
        int drawableResId = on ? drawableResIdToggleOn : drawableResIdToggleOff;
        return _getDrawable(drawableResId, null, tintAttrResId);
    }

    /**
     * @param drawableResId
     * @param tintAttrResId can be 0
     */
    public Drawable getDrawable(int drawableResId, int tintAttrResId) {
        return _getDrawable(drawableResId, null, tintAttrResId);
    }

    public Drawable getDrawableTinted(int drawableResId) {
        return _getDrawable(drawableResId, null, R.attr.drawableTint);
    }

    public Drawable getDrawableTintedMenuAction(int drawableResId) {
        return _getDrawable(drawableResId, null, R.attr.drawableTintMenuAction);
    }

    public Drawable getDrawableTintedMenuDropdown(int drawableResId) {
        return _getDrawable(drawableResId, null, R.attr.drawableTintMenuDropdown);
    }

    /** @param drawableResName if not null will be used instead of resId
     * @param resId can be 0 (unused) if drawableResName != null
     * @param tintAttrResId can be 0
     */
    protected Drawable _getDrawable(int resId, String drawableResName, int tintAttrResId) {
        // With no name given, the id is resolved first (following theme attributes) and 0 returns
        // null; the entry name is then fetched because the tint decision below works on the name
        // even when the id is known.
        int drawableResId = 0;
        if (drawableResName == null) {
            drawableResId = resolveDrawableResId(resId);

            // resolving failed (returned 0), return null
            if (drawableResId <= 0)
                return null;
            drawableResName = getResources().getResourceEntryName(drawableResId);
        }
        Drawable result;

        // When DH.isDrawableNameTintable rejects the name, the overridable fallback loads it by
        // name. Otherwise it is loaded by id when one was resolved, else by name, and passed to
        // DH.tintDrawable with the colour read for tintAttrResId.
        if (!DH.isDrawableNameTintable(drawableResName))
            result = _loadDrawableFallback(drawableResName, tintAttrResId);
        else {
            Drawable resourceDrawable = drawableResId > 0
                    ? getResourceDrawable(drawableResId)
                    : getResourceDrawable(drawableResName);
            // A missing drawable is only reported through A.sendDebugEvent, and the null still
            // goes on to DH.tintDrawable.
            if (resourceDrawable == null)
                A.sendDebugEvent("BasicActivity._getDrawable() null drawable", "trace=" + D.getTrace(0, "com.solvelin.appsupport.") + ", drawableResId=0x" + Integer.toHexString(drawableResId) + ", drawableName=" + drawableResName);
            result = DH.tintDrawable(
                    resourceDrawable,
                    _resolveAttrColor(tintAttrResId));
        }
        return result;
    }

    /**
     * resolves an attribute resId to a drawable resId; a drawable resId is returned as is, 0 if it can't be resolved
     */
    public int resolveDrawableResId(int drawableResId) {
        // Example: for ?attr/icon whose theme value is @drawable/ic, the first pass reads the
        // attribute to ic's id and the second pass returns it. An attribute unset in the theme
        // reads as 0 and ends the loop with 0, any other resource type throws, and an unknown id
        // makes getResourceTypeName throw Resources.NotFoundException.
        int result = 0;
        do {
            String attrTypeName = getResources().getResourceTypeName(drawableResId);
            if ("drawable".equals(attrTypeName)) {
                result = drawableResId;
                break;
            } else if ("attr".equals(attrTypeName)) {
                // Resolved against the activity's current theme, so the result follows the theme
                // set in loadSettings.
                TypedArray ta = getTheme().obtainStyledAttributes(new int[]{
                        drawableResId
                });
                drawableResId = ta.getResourceId(0, 0);
                ta.recycle();
            } else
                throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
        } while (drawableResId != 0);
        return result;
    }

    protected Drawable _loadDrawableFallback(String drawableResName, int tintAttrResId) {
        // The default ignores tintAttrResId and returns the untinted drawable.
        return getResourceDrawable(drawableResName);
    }

    public Drawable getResourceDrawable(String drawableName) {
        if (drawableName == null)
            throw new RuntimeException("invalid drawableName=" + drawableName);
        int drawableResId;
        try {
            // getIdentifier returns 0 for an unknown name, and getResourceDrawable(int) turns that
            // into null instead of an exception.
            drawableResId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        } catch (Throwable e) {
            throw new RuntimeException("Drawable not found: " + drawableName, e);
        }
        return getResourceDrawable(drawableResId);
    }

    public Drawable getResourceDrawable(int drawableResId) {
        // Ids of 0 or below give null; from Lollipop on, the overload with a null theme is used.
        return drawableResId > 0
                ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? getResources().getDrawable(drawableResId, null)
                : getResources().getDrawable(drawableResId)
                : null;
    }

    protected int _resolveAttrColor(int colorAttrResId) {
        // Attribute 0 means no tint and gives colour 0; an attribute missing from the theme also
        // reads as 0.
        int result = 0;
        if (colorAttrResId != 0) {
            TypedArray ta = obtainStyledAttributes(new int[]{
                    colorAttrResId
            });
            result = ta.getColor(0, 0);
            ta.recycle();
        }
        return result;
    }

    /**
     * Dialogs
     */
    public void dialog(int messageResId, int titleResId) {
        dialog(getString(messageResId), getString(titleResId));
    }

    public void dialog(String message, String title) {
        String okTxt = getString(R.string.Ok);
        // The dialog gets a single button labelled from R.string.Ok.
        DialogInfo.show(this, message, title, okTxt);
    }

    /*
     * Toast
     */
    public void toast(int messageResId) {
        toast(messageResId, false);
    }

    public void toast(int messageResId, boolean instant) {
        toast(getString(messageResId), instant); // TODO test for crashes due to messageResId=0
    }

    public void toast(final CharSequence message) {
        toast(message, false);
    }

    public void toast(final CharSequence message, final boolean instant) {
        // run on the UI thread so this can be called from any thread
        this.runOnUiThread(new Runnable() {
            public void run() {
                // An instant toast with an existing lastToast updates and re-shows that toast.
                // Otherwise, or before any toast exists, a new long toast is made with the
                // application context and replaces lastToast.
                if (instant && lastToast != null) {
                    if (lastToast != null) {
                        lastToast.setText(message);
                        lastToast.show();
                    }
                } else {
                    lastToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    lastToast.show();
                }
            }
        });
    }

    public Toast getLastToast() {
        return lastToast;
    }

    /*
     * Measurements
     */
    public int px(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: density 2.0 and 4.5 dp give 9 px; dpFromPx(9) gives 4.5 back.
        return Math.round(metrics.density * dp);
    }

    public float dpFromPx(final int px) {
        return px / getResources().getDisplayMetrics().density;
    }

    /*
	 * What's New
	 */
    protected void showWhatsNew() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
            // Example: stored settWhatsNewOn 0 and installed versionCode 12 show the dialog;
            // settWhatsNewOn is not changed in this class.
            if (app.settWhatsNewOn < pi.versionCode)
                DialogWhatsNew.show(this, getWhatsNewInfo());
        } catch (Throwable e) {
            // Any failure here becomes a user message through handleProcessError instead of ending
            // onCreate.
            handleProcessError(e);
        }
    }

    protected Runnable1<LinearLayout> getWhatsNewInfo() {
        D.w();
        // When run, the returned runnable fills the dialog layout with one TextView per string
        // from setWhatsNewBasicInfo, each with a top padding from AH.px(this, 4.0F); overriding
        // setWhatsNewBasicInfo changes the lines.
        return new Runnable1<LinearLayout>() {
            @Override
            public void run(LinearLayout dlgView) {
                D.w();
                ArrayList<String> infoList = new ArrayList<String>();
                setWhatsNewBasicInfo(infoList); // set basic info (app has been updated to version)
                for (int i = 0; i < infoList.size(); i++) {
                    String info = infoList.get(i);
                    TextView txt = new TextView(BasicActivity.this);
                    txt.setText(info);
                    txt.setPadding(0, AH.px(BasicActivity.this, 4.0F), 0, 0);
                    dlgView.addView(txt);
                }
            }
        };
    }

    /** Set the basic infos: <br>
     * "&lt;app name&gt; has been updated to version &lt;version name&gt;"
     * @param infoList list to which to add the info strings */
    protected void setWhatsNewBasicInfo(ArrayList<String> infoList) {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
            // The line is the app name, the update phrase and the version name; if the package
            // lookup fails, only the app name is added.
            infoList.add(getString(R.string.app_name) + " " + getString(R.string.has_been_updated_to_version) + " " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            infoList.add(getString(R.string.app_name));
        }
    }

    /*
     * AdHelper listener
     */
    protected boolean canShowInterstitial() {
        return true;
    }

    @Override
    public void onAdShownListener() {
    }

    @Override
    public void onInterstitialAdFinishedListener() {
    }

    /*
     * Errors
     */
    public void handleProcessError(Throwable e) {
        e.printStackTrace();
        String errMsg = e.getMessage();
        // Example: a NullPointerException with no message shows "Error: NullPointerException".
        if ((errMsg == null) || (errMsg.length() == 0) || errMsg.equals("null"))
            errMsg = e.getClass().getSimpleName();
        AH.msg(this, "Error: " + errMsg);
    }

    /*
     * Permissions
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void runWithPermissions(String permissions[], Runnable2<Boolean, int[]> onAcceptedPermissionListener) {
        /** Android API Level 23 requires the user to ACCEPT permissions in runtime.
        Until this is done the dangerous functionalities will not work */
        int newIdCode;
        // Below API 23 the listener runs at once with success and null grantResults, so listeners
        // must accept a null array. On API 23 and later it also runs at once while every
        // requested permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermissions = true;
            // A single permission that is not granted is enough to request the whole array.
            for (String permission : permissions)
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    hasPermissions = false;
            if (!hasPermissions) {
                // Codes come from a static counter, so each request gets a new code; the listener
                // waits under that code until the matching result arrives.
                newIdCode = onAcceptedPermissionNewId++;
                onAcceptedPermissionListeners.put(newIdCode, onAcceptedPermissionListener);
                requestPermissions(permissions, newIdCode);
            } else
                onAcceptedPermissionListener.run(true, null);
        } else
            onAcceptedPermissionListener.run(true, null);
    }

    /**
     * Shared by all instances, starting at 1.
     */
    static int onAcceptedPermissionNewId = 1;
    /**
     * Pending listeners of this instance by request code; a result whose code this instance did
     * not register finds no match and is ignored.
     */
    SparseArray<Runnable2<Boolean, int[]>> onAcceptedPermissionListeners = new SparseArray<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int size = onAcceptedPermissionListeners.size();
        for (int i = 0; i < size; i++) {
            int id = onAcceptedPermissionListeners.keyAt(i);
            if (requestCode == id) {
                // an empty result means the request was cancelled
                boolean success = grantResults.length > 0;
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                        success = false;

                Runnable2<Boolean, int[]> onAcceptedPermissionListener = onAcceptedPermissionListeners.get(id);
                // Removed before running, so the listener can start a new request and a repeated
                // result for this code is ignored.
                onAcceptedPermissionListeners.remove(id);
                onAcceptedPermissionListener.run(success, grantResults);
                break; // the listeners changed, stop iterating over them
            }
        }
    }

}
