/*
 * Turns a request id and its payload into an asynchronous network call, and builds the headers
 * those calls send. executeRequestAsync checks its arguments and has createHandler pair a new
 * request object with that object's inner ResponseHandler. It then hands the handler to the
 * executor from NetworkFactory, which runs it asynchronously, and results reach the listener
 * through the handler. The header helpers fill a map with a fixed Authorization bearer value, a
 * Cookie of device and user fields, and a User-agent string. The device part of the user agent is
 * built once and kept in a static field, while the user id suffix is added on every call from the
 * current User state.
 */
package com.belmetor.money.make.cash.network;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.exception.NotImplementedException;
import com.belmetor.money.make.cash.network.request.get.RequestBlacklistFraudApps;
import com.belmetor.money.make.cash.network.request.get.RequestGetCountryFromFreeGeoIp;
import com.belmetor.money.make.cash.network.request.get.RequestGetCountryFromGoogleMaps;
import com.belmetor.money.make.cash.network.request.get.RequestGetOffers;
import com.belmetor.money.make.cash.network.request.get.RequestGetRanking;
import com.belmetor.money.make.cash.network.request.get.RequestHighCrLinks;
import com.belmetor.money.make.cash.network.request.get.RequestShareMethods;
import com.belmetor.money.make.cash.network.request.get.RequestWithdrawMethods;
import com.belmetor.money.make.cash.network.request.post.RequestBalance;
import com.belmetor.money.make.cash.network.request.post.RequestChangeLocation;
import com.belmetor.money.make.cash.network.request.post.RequestCheckUpdate;
import com.belmetor.money.make.cash.network.request.post.RequestCreateAction;
import com.belmetor.money.make.cash.network.request.post.RequestCreateFCM;
import com.belmetor.money.make.cash.network.request.post.RequestCreateReferral;
import com.belmetor.money.make.cash.network.request.post.RequestCreateWithdraw;
import com.belmetor.money.make.cash.network.request.post.RequestDeleteApp;
import com.belmetor.money.make.cash.network.request.post.RequestFacebookSignIn;
import com.belmetor.money.make.cash.network.request.post.RequestFlexiblePopup;
import com.belmetor.money.make.cash.network.request.post.RequestForgotPassword;
import com.belmetor.money.make.cash.network.request.post.RequestGoogleSignIn;
import com.belmetor.money.make.cash.network.request.post.RequestRefreshToken;
import com.belmetor.money.make.cash.network.request.post.RequestResetPassword;
import com.belmetor.money.make.cash.network.request.post.RequestShare;
import com.belmetor.money.make.cash.network.request.post.RequestSignIn;
import com.belmetor.money.make.cash.network.request.post.RequestSignOut;
import com.belmetor.money.make.cash.network.request.post.RequestSignUp;
import com.belmetor.money.make.cash.network.request.post.RequestSyncAccount;
import com.belmetor.money.make.cash.network.request.post.RequestUserActions;
import com.belmetor.money.make.cash.network.request.post.RequestUserWithdraws;
import com.belmetor.money.make.cash.network.request.post.RequestVerifyToken;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;

import java.util.HashMap;
import java.util.Locale;

public class NetworkManager {
    /**
     * Identifies every request the app can send. In createHandler each Get-prefixed id maps to a
     * class in the request.get package and each Post-prefixed id to one in request.post, including
     * PostGetActions and PostGetWithdraws despite the Get in their names. A new constant also
     * needs a case in createHandler, or it reaches the default there and throws
     * NotImplementedException.
     */
    public enum RequestId {
        GetOffers,
        GetShareMethods,
        GetRanking,
        GetWithdrawMethods,
        GetHighCrLinks,
        GetBlacklistedFraudApps,
        PostCheckUpdate,
        PostFlexiblePopup,
        PostBalance,
        PostRefreshToken,
        PostChangeLocation,
        PostSignIn,
        PostGoogleSignIn,
        PostFacebookSignIn,
        PostSignOut,
        PostSignUp,
        PostForgotPassword,
        PostVerifyToken,
        PostResetPassword,
        PostCreateReferral,
        PostCreateFCM,
        PostShare,
        PostPerformAction,
        PostSyncAccount,
        PostGetActions,
        PostGetWithdraws,
        PostCreateWithdraw,
        PostSetAppAsDeleted,
        GetCountryFromGoogleMaps,
        GetCountryFromFreeGeoIp
    }


    /**
     * Starts a request without blocking: the caller returns once the executor has the handler, and
     * the outcome arrives later through the handler's callbacks to the listener. Only reqId and
     * ctx are checked here; listener and data are passed on unchecked, so the request and handler
     * classes decide how a null is treated.
     */
    public static void executeRequestAsync(Context ctx, IDataResponseEventListener dataResponseEventListener, RequestId reqId, Object data) {
        // Throwing here happens on the caller's thread, before any request object or executor is
        // created.
        if (reqId == null) {
            throw new NullPointerException();
        }
        if (ctx == null) {
            throw new NullPointerException();
        }

        // Building the handler first means an id without a case throws NotImplementedException
        // before an executor is fetched.
        ResponseHandlerBase handler = createHandler(ctx, dataResponseEventListener, reqId, data);
        // Each call gets a new VolleyExecutor instance from the factory.
        INetworkExecuter networkExecuter = NetworkFactory.get();
        networkExecuter.executeRequestAsync(handler);
    }

    /**
     * Maps an id to its request class and wraps that request in the class's inner ResponseHandler,
     * which must be a ResponseHandlerBase subclass since it is assigned to handler. Every case
     * follows one pattern: create the request, let createRequest build the Request from ctx, reqId
     * and data, then pass that Request and the listener to the handler constructor. reqId both
     * chooses the class here and is passed into createRequest.
     */
    private static ResponseHandlerBase createHandler(Context ctx, IDataResponseEventListener dataResponseEventListener, RequestId reqId, Object data) {
        ResponseHandlerBase handler;

        switch (reqId) {
            case PostCheckUpdate: {
                RequestCheckUpdate checkUpdate = new RequestCheckUpdate();
                // ResponseHandler is an inner class of the request object, so the instance must
                // exist first. createRequest runs on that same instance, so handler and request
                // share it.
                handler = checkUpdate.new ResponseHandler(ctx, checkUpdate.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            // This id is served by RequestBlacklistFraudApps from the get package.
            case GetBlacklistedFraudApps: {
                RequestBlacklistFraudApps fraudApps = new RequestBlacklistFraudApps();
                handler = fraudApps.new ResponseHandler(ctx, fraudApps.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostFlexiblePopup: {
                RequestFlexiblePopup flexiblePopup = new RequestFlexiblePopup();
                handler = flexiblePopup.new ResponseHandler(ctx, flexiblePopup.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case GetOffers: {
                RequestGetOffers getOffers = new RequestGetOffers();
                handler = getOffers.new ResponseHandler(ctx, getOffers.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case GetShareMethods: {
                RequestShareMethods shareMethods = new RequestShareMethods();
                handler = shareMethods.new ResponseHandler(ctx, shareMethods.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostShare: {
                RequestShare share = new RequestShare();
                handler = share.new ResponseHandler(ctx, share.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case GetHighCrLinks: {
                RequestHighCrLinks highCrLinks = new RequestHighCrLinks();
                handler = highCrLinks.new ResponseHandler(ctx, highCrLinks.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case GetRanking: {
                RequestGetRanking getRanking = new RequestGetRanking();
                handler = getRanking.new ResponseHandler(ctx, getRanking.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostChangeLocation: {
                RequestChangeLocation changeLocation = new RequestChangeLocation();
                handler = changeLocation.new ResponseHandler(ctx, changeLocation.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostRefreshToken: {
                RequestRefreshToken refreshToken = new RequestRefreshToken();
                handler = refreshToken.new ResponseHandler(ctx, refreshToken.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostSignIn: {
                RequestSignIn signIn = new RequestSignIn();
                handler = signIn.new ResponseHandler(ctx, signIn.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostGoogleSignIn: {
                RequestGoogleSignIn googleSignIn = new RequestGoogleSignIn();
                handler = googleSignIn.new ResponseHandler(ctx, googleSignIn.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostFacebookSignIn: {
                RequestFacebookSignIn facebookSignIn = new RequestFacebookSignIn();
                handler = facebookSignIn.new ResponseHandler(ctx, facebookSignIn.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostSignOut: {
                RequestSignOut signOut = new RequestSignOut();
                handler = signOut.new ResponseHandler(ctx, signOut.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostSignUp: {
                RequestSignUp signUp = new RequestSignUp();
                handler = signUp.new ResponseHandler(ctx, signUp.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostForgotPassword: {
                RequestForgotPassword forgotPassword = new RequestForgotPassword();
                handler = forgotPassword.new ResponseHandler(ctx, forgotPassword.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostVerifyToken: {
                RequestVerifyToken verifyToken = new RequestVerifyToken();
                handler = verifyToken.new ResponseHandler(ctx, verifyToken.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostResetPassword: {
                RequestResetPassword resetPassword = new RequestResetPassword();
                handler = resetPassword.new ResponseHandler(ctx, resetPassword.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostCreateReferral: {
                RequestCreateReferral createReferral = new RequestCreateReferral();
                handler = createReferral.new ResponseHandler(ctx, createReferral.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostCreateFCM: {
                RequestCreateFCM createFCM = new RequestCreateFCM();
                handler = createFCM.new ResponseHandler(ctx, createFCM.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostBalance: {
                RequestBalance balance = new RequestBalance();
                handler = balance.new ResponseHandler(ctx, balance.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostSyncAccount: {
                RequestSyncAccount syncAccount = new RequestSyncAccount();
                handler = syncAccount.new ResponseHandler(ctx, syncAccount.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            // PostSetAppAsDeleted is served by RequestDeleteApp.
            case PostSetAppAsDeleted: {
                RequestDeleteApp deleteApp = new RequestDeleteApp();
                handler = deleteApp.new ResponseHandler(ctx, deleteApp.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            // This id and PostGetWithdraws use the post classes RequestUserActions and
            // RequestUserWithdraws.
            case PostGetActions: {
                RequestUserActions userActions = new RequestUserActions();
                handler = userActions.new ResponseHandler(ctx, userActions.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostGetWithdraws: {
                RequestUserWithdraws userWithdraws = new RequestUserWithdraws();
                handler = userWithdraws.new ResponseHandler(ctx, userWithdraws.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            // PostPerformAction is served by RequestCreateAction.
            case PostPerformAction: {
                RequestCreateAction createAction = new RequestCreateAction();
                handler = createAction.new ResponseHandler(ctx, createAction.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case GetWithdrawMethods: {
                RequestWithdrawMethods withdrawMethods = new RequestWithdrawMethods();
                handler = withdrawMethods.new ResponseHandler(ctx, withdrawMethods.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case PostCreateWithdraw: {
                RequestCreateWithdraw createWithdraw = new RequestCreateWithdraw();
                handler = createWithdraw.new ResponseHandler(ctx, createWithdraw.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            // The two country ids use different request classes; which lookup runs depends only on
            // the id the caller passes.
            case GetCountryFromGoogleMaps: {
                RequestGetCountryFromGoogleMaps countryFromGoogleMaps = new RequestGetCountryFromGoogleMaps();
                handler = countryFromGoogleMaps.new ResponseHandler(ctx, countryFromGoogleMaps.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            case GetCountryFromFreeGeoIp: {
                RequestGetCountryFromFreeGeoIp countryFromFreeGeoIp = new RequestGetCountryFromFreeGeoIp();
                handler = countryFromFreeGeoIp.new ResponseHandler(ctx, countryFromFreeGeoIp.createRequest(ctx, reqId, data), dataResponseEventListener);
                break;
            }
            // Every one of the 30 current enum constants has a case above, so only a constant
            // without a case lands here.
            default:
                throw new NotImplementedException();
        }
        return handler;
    }


    /**
     * Device part of the user agent, built on first use by createUserAgent and never rebuilt
     * afterwards, so later orientation, locale or app changes do not reach it.
     */
    private static String USER_AGENT;

    /**
     * Returns the cached device string, adding " USER-" and the user id only while User reports it
     * is synced. The suffix is not cached, so a change in sync state shows on the next call.
     * Example: a synced user with id 42 gets the cached string followed by " USER-42".
     */
    public static String getUserAgent(Context ctx) {
        if (USER_AGENT == null) {
            createUserAgent(ctx);
        }

        if (User.getInstance().isSynced())
            return USER_AGENT + " USER-" + User.getInstance().getUserID();

        return USER_AGENT;
    }

    /**
     * Writes the agent under the key "User-agent", replacing any earlier value for that key, and
     * returns the same map so calls can be chained.
     */
    public static HashMap<String, String> addUserAgent(Context ctx, HashMap<String, String> headers) {
        headers.put("User-agent", getUserAgent(ctx));
        return headers;
    }

    /**
     * Builds one Cookie value of semicolon-separated name=value pairs from the user's country,
     * device id, manufacturer and model, OS version and full app version, plus user_id only when
     * the user is synced. Values are concatenated as they are, so a null country code appears as
     * the text null. Example: user_country=DE;device_id=abc;device=Acme
     * X1;os_version=9;app_version=1.2;user_id=42.
     */
    public static HashMap<String, String> addUserCookie(Context ctx, HashMap<String, String> headers) {
        String cookie = "";
        String country = User.getInstance().getCountryCode();
        String deviceID = DeviceUtils.getDeviceID();
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        DeviceUtils.getInstance();
        String androidVersion = DeviceUtils.getOsVersion();
        String appVersion = AppUtils.getFullAppVersion(ctx);

        // Only the first pair lacks a leading semicolon, so the string never starts with a
        // separator.
        cookie += "user_country=" + country;
        cookie += ";device_id=" + deviceID;
        cookie += ";device=" + deviceName;
        cookie += ";os_version=" + androidVersion;
        cookie += ";app_version=" + appVersion;
        if (User.getInstance().isSynced()) {
            cookie += ";user_id=" + User.getInstance().getUserID();
        }


        // Replaces any Cookie entry already in the map rather than merging with it.
        headers.put("Cookie", cookie);
        return headers;
    }

    /**
     * The value is the same for every user and every call; ctx plays no part in it.
     */
    public static HashMap<String, String> addAuthorization(HashMap<String, String> headers, Context ctx) {

        headers.put("Authorization", "Bearer YOUR_API_TOKEN");
        return headers;
    }


    /**
     * Fills USER_AGENT from app metadata, OS build fields, default locale and screen size. Example
     * with app name App, version 2.1 (code 21), os.name Linux, release 9, locale en_US, build ID
     * PQ3A, brand and manufacturer Acme, model X1 and a 1080 by 1920 portrait screen: App/2.1(21)
     * (Linux; U; Android Mobile 9; en-us; X1 Build/PQ3A; Acme) 1080X1920 Acme X1. The model
     * appears twice because index 13 is used twice in the format.
     */
    private static void createUserAgent(Context ctx) {
        int screenHeight;
        int screenWidth;

        DisplayMetrics display = ctx.getResources().getDisplayMetrics();
        Configuration config = ctx.getResources().getConfiguration();
        // In landscape the display width is the long side, so the two values are swapped and the
        // string reports the portrait size, width first. Example: a landscape 1920 by 1080 display
        // gives screenWidth 1080 and screenHeight 1920, printed as 1080X1920.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = display.widthPixels;
            screenWidth = display.heightPixels;
        } else {
            screenWidth = display.widthPixels;
            screenHeight = display.heightPixels;
        }

        // Indexes 10 and 11 use %d and take the int sizes; every other slot uses %s, which prints
        // a null as the text null. os.name falls back to Linux only when that property is absent.
        USER_AGENT = String.format("%1$s/%2$s(%3$s) (%4$s; U; Android Mobile %5$s; %6$s-%7$s; %13$s Build/%8$s; %9$s) %10$dX%11$d %12$s %13$s",
                ApplicationState.appName,                                                           // 1
                ApplicationState.appVersionName,                                                    // 2
                ApplicationState.appVersionCode,                                                    // 3
                System.getProperty("os.name", "Linux"),                                             // 4
                android.os.Build.VERSION.RELEASE,                                                   // 5
                String.format(Locale.getDefault().getLanguage().toLowerCase()),                     // 6
                String.format(Locale.getDefault().getCountry().toLowerCase()),                      // 7
                android.os.Build.ID,                                                                // 8
                android.os.Build.BRAND,                                                             // 9
                screenWidth, screenHeight,                                                          // 10, 11
                android.os.Build.MANUFACTURER,                                                      // 12
                android.os.Build.MODEL                                                              // 13
        );
    }

    /**
     * Returns a new map on each call holding Authorization, Cookie and User-agent. The three
     * helpers write different keys, so their order does not change the result, and callers can
     * change the map without affecting other requests.
     */
    public static HashMap<String, String> getHeaders(Context ctx) {
        HashMap<String, String> headers = new HashMap<>();
        NetworkManager.addAuthorization(headers, ctx);
        NetworkManager.addUserCookie(ctx, headers);
        NetworkManager.addUserAgent(ctx, headers);
        return headers;
    }
}
