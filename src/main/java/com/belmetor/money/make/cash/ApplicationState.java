/*
 * Sets up process-wide state when the app starts and keeps it for the life of the process: a
 * static application context, package and version strings, a lazily built shared scheduled thread
 * pool, analytics trackers, and a foreground flag driven by activity lifecycle callbacks. onCreate
 * installs this object as the default crash handler, records the first launch, may ask the network
 * for the country, stores a device id once, starts the Facebook SDK, syncs the user account and
 * logs an app-open event. Crashes are reported and timestamped, then passed on to the handler that
 * was in place before.
 */
package com.belmetor.money.make.cash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.belmetor.money.make.cash.analytic.IAnalyticsTracker;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestGetCountryFromFreeGeoIp;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.Settings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

public class ApplicationState extends MultiDexApplication implements Application.ActivityLifecycleCallbacks,
        IDataResponseEventListener, IAnalyticsTracker, Thread.UncaughtExceptionHandler {

    /**
     * Holds "Application", the simple name of the framework class, not of this subclass.
     */
    public static String TAG = Application.class.getSimpleName().toString();
    public static String LAST_TIME_CRASH_KEY = "last_crash_time";
    public static String appName = "?";
    public static String appVersionName = "?";
    public static String appVersionCode = "?";
    public static int appIcon;
    private static final String TRACKING_PREF_KEY = "trackingPreference";

    /**
     * Whether an activity of the app is currently resumed
     */
    public static boolean isAppOnFront = false;
    /**
     * Created on the first call to getExecutorService and shared by every caller after that.
     */
    private static ScheduledExecutorService sAppExecutorService;
    private static final int MRC_THREAD_POOL_SIZE;
    static {
        // Twice the processor count, so a four-core device gets eight pool threads.
        MRC_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
    }

    private static Context mAppContext;

    /**
     * Returns the application context of the instance stored in onCreate; calling it before
     * onCreate has run dereferences null.
     */
    public static Context getAppContext(){
        return mAppContext.getApplicationContext();
    }

    private Tracker mTracker;

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before setPackageInfo, which reads it through getAppContext.
        mAppContext = this;

        // The previous default handler is saved before this object replaces it, so
        // uncaughtException delegates to that handler and not back to itself.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);

        handleAppOpening();

        setPackageInfo();

        // A lookup is started only while the user's country is still WORLDWIDE; this object
        // receives the reply in onResponse.
        if(StringUtils.equals(User.getInstance().getCountryCode(), "WORLDWIDE"))
            NetworkManager.executeRequestAsync(this, this, NetworkManager.RequestId.GetCountryFromFreeGeoIp, new RequestGetCountryFromFreeGeoIp().new Data());

        // Skipped on later launches once the device_id_token setting exists.
        if(!Settings.getInstance().contains("device_id_token"))
        {
            String deviceId = "0123456789ABCDEF";

            // Below Android M the hardware id replaces the literal; on M and later the literal is
            // passed to setDeviceId unchanged.
            if(StringUtils.equals(deviceId, "0123456789ABCDEF") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
            {
                deviceId = DeviceUtils.getHardwareDeviceId();
            }

            DeviceUtils.setDeviceId(deviceId);
        }

        // set or generate AID for user when first time open the app
        DeviceUtils.getInstance().setAID();

        setupFacebookSDK();

        // From here on, every activity's resume and pause update isAppOnFront.
        registerActivityLifecycleCallbacks(this);

        // sync account
        User.getInstance().syncAccount(this, this);

        // send event app open
        sendEvent("Action", "App is opened", null);
    }

    /**
     * Tracks first use in app_first_usage: launch one finds no key and stores true; launch two
     * reads true through isFirstOpen and stores false; later launches change nothing.
     */
    private void handleAppOpening()
    {
        if(!Settings.getInstance().contains("app_first_usage"))
        {
            Settings.getInstance().setObjectPreference("app_first_usage", true);
        }
        else
        {
            if(isFirstOpen())
            {
                Settings.getInstance().setObjectPreference("app_first_usage", false);
            }
        }
    }

    private void setupFacebookSDK()
    {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    /**
     * Built once from the global_tracker XML configuration; synchronized so that concurrent first
     * calls share one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public synchronized FirebaseAnalytics getDefaultFBTracker() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }


    private void setPackageInfo() {
        ApplicationState.appName = AppUtils.getAppPackageName(getAppContext());
        ApplicationState.appVersionName = AppUtils.getAppVersionName(getAppContext());
        ApplicationState.appVersionCode = AppUtils.getAppVersionCode(getAppContext());
    }

    /**
     * Synchronized lazy creation keeps a single pool. Threads are daemons named after their id, so
     * they do not keep the process from exiting.
     */
    public static synchronized ScheduledExecutorService getExecutorService() {
        if (sAppExecutorService == null) {
            sAppExecutorService = Executors.newScheduledThreadPool(MRC_THREAD_POOL_SIZE,
                    new ThreadFactory() {
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setName("Thread-"+t.getId());
                            t.setDaemon(true);
                            return t;
                        }
                    });

        }
        return sAppExecutorService;
    }

    /**
     * Executors.newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which extends
     * ThreadPoolExecutor, so this cast succeeds.
     */
    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return (ThreadPoolExecutor) ApplicationState.getExecutorService();
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Cleared in onActivityPaused, so the flag is true only between a resume and the next
        // pause.
        isAppOnFront = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isAppOnFront = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Defaults to true when the setting has never been written.
     */
    public static boolean isFirstOpen()
    {
        return (Boolean) Settings.getInstance().getObjectPreference("app_first_usage", true);
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        switch(requestId)
        {
            // When the country lookup started in onCreate answers, shows the user's current
            // country code.
            case GetCountryFromFreeGeoIp:
                AppUtils.showToast(this, User.getInstance().getCountryCode(), Toast.LENGTH_SHORT);

                break;
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {

    }

    @Override
    public void sendEvent(String category, String action, String label) {
        // Sends a Google Analytics event built from the category and action.
        getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    @Override
    public void sendPage() {

    }

    /**
     * The report and the stored crash time come before delegation, so both are done before the
     * previous handler takes over.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // report the crash and remember its time
        FirebaseCrash.report(ex);
        // Stored in epoch milliseconds under LAST_TIME_CRASH_KEY.
        Settings.getInstance().setObjectPreference(LAST_TIME_CRASH_KEY, System.currentTimeMillis());

        mUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
