/*
 * Holds the signed-in user's profile, balance, offer counts and auth tokens, and builds the server
 * requests that need them. save copies a server user object into the Settings preference store
 * through private setters. Each setter writes its preference and mirrors the value in a field,
 * while every getter except isAccessTokenExpired reads the preference back. The network methods
 * wrap their arguments, the stored tokens and the device id into a request Data object and hand it
 * to NetworkManager.executeRequestAsync, whose listener receives the reply. Many of them send
 * nothing until save has marked the user as synced. A lazily created shared instance and two
 * static helpers that launch text-share intents complete the class.
 */
package com.belmetor.money.make.cash.entity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestGetCountryFromGoogleMaps;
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
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.Settings;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields below are kept in step with the preferences by the setters, but callers read values
 * through the getters, which go to Settings; a value therefore survives into a new instance only
 * if its setter wrote it to a preference.
 */
public class User {
    /**
     * Shared instance built on the first getInstance call; the context given on that first call is
     * the one kept, and contexts passed on later calls are ignored.
     */
    private static User INSTANCE = null;
    private static String TAG = "User";

    public static final String UserPREFERENCES = "UserPrefs";
    /**
     * Preference keys: each is written by one setter and read by the getter for the same value, so
     * renaming one leaves values already stored under the old key unreachable.
     */
    private static String USER_ID_KEY = "user_id";
    private static String USER_EMAIL_KEY = "user_email";
    private static String USER_FIRST_NAME_KEY = "user_first_name";
    private static String USER_LAST_NAME_KEY = "user_last_name";
    private static String USER_REF_ID_KEY = "user_ref_id";
    /**
     * Public, unlike the other keys, so code outside this class can use the same key.
     */
    public static String USER_COUNTRY_CODE_KEY = "user_country_code";
    private static String USER_IMAGE_URL_KEY = "user_image_url";
    private static String USER_SYNC_KEY = "is_user_sync";
    private static String USER_CURRENT_OFFERS_KEY = "user_current_offers";
    private static String USER_TOTAL_OFFERS_KEY = "user_total_offers";
    private static String USER_REFERRALS_KEY = "user_referrals";
    private static String USER_MONEY_KEY = "user_money";
    private static String USER_DEVICE_SDK_KEY = "user_device_sdk";
    private static String USER_ACCESS_TOKEN_KEY = "user_access_token";
    private static String USER_REFRESH_TOKEN_KEY = "user_refresh_token";
    private static String USER_CODE_REDEEMED_KEY = "user_code_redeemed";
    private static String USER_ABLE_WITHDRAW_KEY = "user_able_withdraw";
    private static String USER_CONTACT_SUPPORT_KEY = "user_contact_support";

    private String mAccessToken;
    private String mRefreshToken;

    private int mUserID;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mRefID;
    private String mCountryCode;
    private int mTotalOffers;
    private int mCurrentOffers;
    private int mReferrals;
    private double mMoney = 0;
    private String mImageUrl;
    /**
     * Starts at zero, and save treats zero as not yet set when deciding whether to parse the
     * release string a second time.
     */
    private double mDeviceSDK = 0;
    /**
     * The only state held purely in memory: it is never written to a preference, so it reads false
     * on any newly built instance.
     */
    private boolean mIsAccessTokenExpired;
    private boolean mIsRefCodeRedeemed;
    private boolean mIsAbleToWithdraw;
    private boolean mIsSynced;
    private boolean mShouldContactSupport;

    /**
     * Used by save to look up a device account when the server sends no email; it is null when the
     * instance was first created through the no-argument getInstance.
     */
    private Context mContext;

    /**
     * Default returned by getCountryCode when no code is stored, and therefore also what save
     * writes when the server sends no code and none was stored before.
     */
    private static String WORLDWIDE = "WORLDWIDE";

    //region Ctor
    public User(Context context) {
        mContext = context;
    }

    /**
     * Steps run in order inside one try block, so if a setter throws, the values written before it
     * stay stored, the later steps are skipped, and the exception is only reported and logged;
     * callers receive no sign of the failure.
     */
    public void save(com.belmetor.money.make.cash.domain.User userinfo) {
        try {
            setUserID(userinfo.getId());
            // With no email from the server, falls back to the name of the first com.google
            // account on the device, which is null when the permission is missing or no such
            // account exists.
            setUserEmail(userinfo.getEmail() == null ? fetchUserEmail(mContext) : userinfo.getEmail());
            // A null first name, last name or image URL keeps the previously stored value, whereas
            // ref id, money, offer counts and tokens below are overwritten unconditionally.
            if (userinfo.getFirstName() != null)
                setFirstName(userinfo.getFirstName());
            if (userinfo.getLastName() != null)
                setLastName(userinfo.getLastName());
            if (userinfo.getImageUrl() != null)
                setImageUrl(userinfo.getImageUrl());
            setRefID(userinfo.getRefId());
            // Set early, before money and tokens, so the synced flag that gates most network
            // methods is already stored even if a later step throws.
            setAsSynced(true);
            setMoney(userinfo.getTotal());
            setCurrentCompletedOffers(userinfo.getCurrentUnusedOffers());
            setTotalCompletedOffers(userinfo.getCompletedOffers());
            // The release string is turned into a number by setDeviceSDK, for example "7.1.2" into
            // 7.12; a string that still fails to parse throws NumberFormatException here, which
            // skips the country code, money and token steps.
            setDeviceSDK(android.os.Build.VERSION.RELEASE);
            // Keeps the stored code when the server sends none, or writes WORLDWIDE if nothing was
            // stored yet.
            setCountryCode(userinfo.getCountryCode() != null ? userinfo.getCountryCode() : getCountryCode());
            setMoney(userinfo.getTotal());
            // Runs again only when the in-memory value is still zero after the earlier call.
            if (mDeviceSDK == 0)
                setDeviceSDK(android.os.Build.VERSION.RELEASE);

            // Tokens are written last, so requests built afterwards through getAccessToken and
            // getRefreshToken carry the new pair.
            setAccessToken(userinfo.getAccessToken());
            setRefreshToken(userinfo.getRefreshToken());
        } catch (Exception e) {
            FirebaseCrash.report(e);
            LogUtil.e("Exception while saving User to DB : " + e);
        }
    }

    public static User getInstance() {
        // If this is the first call overall, the shared instance is built with a null context.
        return getInstance(null);
    }

    public static User getInstance(Context context) {
        // The instance is created once; on every later call the context argument has no effect.
        if (INSTANCE == null)
            INSTANCE = new User(context);
        return INSTANCE;
    }
    //endregion

    //region Public Methods
    public static void onFacebookShare(Context context, String sharedText, List<DeviceUtils.App> apps) {
        Intent fbIntent = new Intent(Intent.ACTION_SEND);
        fbIntent.setPackage("com.facebook.katana");
        fbIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        fbIntent.setType("text/plain");

        Intent fbIntentChat = new Intent(Intent.ACTION_SEND);
        fbIntentChat.setPackage("com.facebook.orca");
        fbIntentChat.setType("text/plain");
        fbIntentChat.putExtra(Intent.EXTRA_TEXT, sharedText);

        List<Intent> targets = new ArrayList<>();
        if (apps.contains(DeviceUtils.App.Facebook))
            targets.add(fbIntent);
        if (apps.contains(DeviceUtils.App.Facebook_Messenger))
            targets.add(fbIntentChat);

        // remove(0) takes the main target out of the list, so it is not offered a second time
        // among the initial intents.
        Intent chooser = Intent.createChooser(targets.remove(0), "facebook share");
        // EXTRA_INITIAL_INTENTS expects a Parcelable array, hence the conversion of the remaining
        // list.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[]{}));
        context.startActivity(chooser);
    }

    /**
     * Sends plain text to the package chosen by app; an App value with no case leaves the intent
     * without a package, so the system resolves any ACTION_SEND text handler. If startActivity
     * throws, for example when no activity exists for the package, the exception is reported and a
     * toast shows the enum name followed by "not Installed".
     */
    public static void ShareWithSpecificApp(Context context, DeviceUtils.App app, String sharedText, String sharedSubject, String sharedBody) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            switch (app) {
                case Facebook:
                    sharingIntent.setPackage("com.facebook.katana");
                    break;
                case Facebook_Messenger:
                    sharingIntent.setPackage("com.facebook.orca");
                    break;
                case Google_Plus:
                    sharingIntent.setPackage("com.google.android.apps.plus");
                    break;
                case WhatsApp:
                    sharingIntent.setPackage("com.whatsapp");
                    break;
                case Twitter:
                    sharingIntent.setPackage("com.twitter.android");
                    break;
            }

            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedBody);
            context.startActivity(sharingIntent);
        } catch (Exception exception) {
            FirebaseCrash.report(exception);
            AppUtils.showToast(context, app.name() + " not Installed", Toast.LENGTH_SHORT);
        }
    }
    //endregion

    //region Setters
    private void setUserID(int userId) {
        Settings.getInstance().setObjectPreference(USER_ID_KEY, userId);
        mUserID = userId;
    }

    private void setUserEmail(String email) {
        Settings.getInstance().setObjectPreference(USER_EMAIL_KEY, email);
        mEmail = email;
    }

    /**
     * Returns the first com.google account's name, or null when getAccount finds none or is not
     * allowed to look.
     */
    private String fetchUserEmail(Context context) {
        String email = null;
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account != null)
            email = account.name;

        return email;
    }

    private static Account getAccount(AccountManager accountManager) {
        // The permission check comes before any account query, so without GET_ACCOUNTS the lookup
        // returns null instead of querying the AccountManager.
        if (!AppUtils.checkForPermission(ApplicationState.getAppContext(), Manifest.permission.GET_ACCOUNTS, 6))
            return null;
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    public void setCountryCode(String countryCode) {
        Settings.getInstance().setObjectPreference(USER_COUNTRY_CODE_KEY, countryCode);
        mCountryCode = countryCode;
    }

    /**
     * isSynced reads this preference rather than the field, and that preference is what gates most
     * network methods.
     */
    private void setAsSynced(boolean isSynced) {
        Settings.getInstance().setObjectPreference(USER_SYNC_KEY, true);
        mIsSynced = isSynced;
    }

    /**
     * Money is stored as decimal text, for example 12.5 as "12.5", and getMoney parses it back.
     */
    public void setMoney(double money) {
        Settings.getInstance().setObjectPreference(USER_MONEY_KEY, String.valueOf(money));
        mMoney = money;
    }

    public void setCurrentCompletedOffers(int currentCompletedOffers) {
        Settings.getInstance().setObjectPreference(USER_CURRENT_OFFERS_KEY, currentCompletedOffers);
        mCurrentOffers = currentCompletedOffers;
    }

    private void setTotalCompletedOffers(int totalCompletedOffers) {
        Settings.getInstance().setObjectPreference(USER_TOTAL_OFFERS_KEY, totalCompletedOffers);
        mTotalOffers = totalCompletedOffers;
    }

    public void setReferrals(int referrals) {
        Settings.getInstance().setObjectPreference(USER_REFERRALS_KEY, referrals);
        mReferrals = referrals;
    }

    private void setImageUrl(String imageUrl) {
        Settings.getInstance().setObjectPreference(USER_IMAGE_URL_KEY, imageUrl);
        mImageUrl = imageUrl;
    }

    /**
     * Stores the release as a number. When it has two or more dots, only the last one is removed:
     * "7.1.2" gives lastDot 3 and "7.1" + "2" = "7.12", which is 7.12. "8.0" and "9" pass through
     * unchanged as 8.0 and 9.0. The preference receives a Float, while the field receives a Double
     * parsed from the same string.
     */
    private void setDeviceSDK(String deviceSDK) {
        if (StringUtils.countMatches(deviceSDK, ".") >= 2) {
            int lastDot = deviceSDK.lastIndexOf(".");
            deviceSDK = deviceSDK.substring(0, lastDot) + deviceSDK.substring(lastDot + 1, deviceSDK.length());
        }
        Settings.getInstance().setObjectPreference(USER_DEVICE_SDK_KEY, Float.valueOf(deviceSDK));
        mDeviceSDK = Double.valueOf(deviceSDK);
    }

    private void setRefID(String refID) {
        Settings.getInstance().setObjectPreference(USER_REF_ID_KEY, refID);
        mRefID = refID;
    }

    private void setFirstName(String firstName) {
        Settings.getInstance().setObjectPreference(USER_FIRST_NAME_KEY, firstName);
        mFirstName = firstName;
    }

    private void setLastName(String lastName) {
        Settings.getInstance().setObjectPreference(USER_LAST_NAME_KEY, lastName);
        mLastName = lastName;
    }

    public void setAccessToken(String mAccessToken) {
        Settings.getInstance().setObjectPreference(USER_ACCESS_TOKEN_KEY, mAccessToken);
        this.mAccessToken = mAccessToken;
    }

    /**
     * Not persisted; see the field.
     */
    public void setAccessTokenAsExpired(boolean expired) {
        this.mIsAccessTokenExpired = expired;
    }

    public void setRefreshToken(String mRefreshToken) {
        Settings.getInstance().setObjectPreference(USER_REFRESH_TOKEN_KEY, mRefreshToken);
        this.mRefreshToken = mRefreshToken;
    }

    /**
     * A one-way flag: no method here sets it back to false.
     */
    public void setRefCodeAsRedeemed() {
        Settings.getInstance().setObjectPreference(USER_CODE_REDEEMED_KEY, true);
        mIsRefCodeRedeemed = true;
    }

    public void setIsAbleToWithdraw(boolean isAbleToWithdraw) {
        Settings.getInstance().setObjectPreference(USER_ABLE_WITHDRAW_KEY, isAbleToWithdraw);
        mIsAbleToWithdraw = isAbleToWithdraw;
    }

    /**
     * shouldContactSupport reads the preference written here, not the field.
     */
    public void setIsShouldContactSupport(boolean shouldContactSupport) {
        Settings.getInstance().setObjectPreference(USER_CONTACT_SUPPORT_KEY, shouldContactSupport);
        mShouldContactSupport = true;
    }

    //endregion

    //region Getters
    public int getUserID() {
        // Returns 0 when no id is stored; the cast relies on setUserID having stored an Integer.
        return (int) Settings.getInstance().getObjectPreference(USER_ID_KEY, 0);
    }

    public String getUserEmail() {
        // Also refreshes mEmail from the preference; returns an empty string when nothing is
        // stored.
        return mEmail = (String) Settings.getInstance().getObjectPreference(USER_EMAIL_KEY, "");
    }

    public String getCountryCode() {
        // Returns WORLDWIDE when no code has been stored.
        return (String) Settings.getInstance().getObjectPreference(USER_COUNTRY_CODE_KEY, WORLDWIDE);
    }

    public boolean isSynced() {
        return (Boolean) Settings.getInstance().getObjectPreference(USER_SYNC_KEY, false);
    }

    /**
     * Parses the stored text, defaulting to "0.0"; text that does not parse is reported and the
     * method returns 0 instead of throwing.
     */
    public double getMoney() {
        double money = 0;
        try {
            money = Double.valueOf((String) Settings.getInstance().getObjectPreference(USER_MONEY_KEY, "0.0"));
        } catch (NumberFormatException nbEx) {
            FirebaseCrash.report(nbEx);
        }
        return money;
    }

    public int getCurrentCompletedOffers() {
        return (int) Settings.getInstance().getObjectPreference(USER_CURRENT_OFFERS_KEY, 0);
    }

    public int getTotalCompletedOffers() {
        return (int) Settings.getInstance().getObjectPreference(USER_TOTAL_OFFERS_KEY, 0);
    }

    public int getReferrals() {
        return (int) Settings.getInstance().getObjectPreference(USER_REFERRALS_KEY, 0);
    }

    public String getImageUrl() {
        return (String) Settings.getInstance().getObjectPreference(USER_IMAGE_URL_KEY, "");
    }

    public double getDeviceSDK() {
        // Cast to Number because the default is an Integer 0 while setDeviceSDK stores a Float; a
        // stored 7.12f widens to about 7.119999885 here, and the result also overwrites
        // mDeviceSDK.
        return mDeviceSDK = ((Number) Settings.getInstance().getObjectPreference(USER_DEVICE_SDK_KEY, 0)).doubleValue();
    }

    public String getRefID() {
        return (String) Settings.getInstance().getObjectPreference(USER_REF_ID_KEY, "");
    }

    public String getFirstName() {
        return (String) Settings.getInstance().getObjectPreference(USER_FIRST_NAME_KEY, "");
    }

    public String getLastName() {
        return (String) Settings.getInstance().getObjectPreference(USER_LAST_NAME_KEY, "");
    }

    public String getAccessToken() {
        return (String) Settings.getInstance().getObjectPreference(USER_ACCESS_TOKEN_KEY, "");
    }

    public boolean isAccessTokenExpired() {
        // Read from memory only, so the value is false until setAccessTokenAsExpired is called on
        // this same instance.
        return mIsAccessTokenExpired;
    }

    public String getRefreshToken() {
        return (String) Settings.getInstance().getObjectPreference(USER_REFRESH_TOKEN_KEY, "");
    }

    public boolean isRefCodeRedeemed() {
        return (Boolean) Settings.getInstance().getObjectPreference(USER_CODE_REDEEMED_KEY, false);
    }

    public boolean isAbleToWithdraw() {
        // Defaults to true, so a user with nothing stored counts as able to withdraw until
        // setIsAbleToWithdraw(false) is called.
        return (Boolean) Settings.getInstance().getObjectPreference(USER_ABLE_WITHDRAW_KEY, true);
    }

    public boolean shouldContactSupport() {
        return (Boolean) Settings.getInstance().getObjectPreference(USER_CONTACT_SUPPORT_KEY, false);
    }
    //endregion

    //region Network Methods
    public void getCountryCodeFromGoogleMaps(Context context, String latitude, String longitude, IDataResponseEventListener dataResponseEventListener) {
        // Each request's Data is an inner class, so an outer request instance is created just to
        // build it; the reply arrives through the listener. This method has no sync guard and can
        // run before sign-in.
        RequestGetCountryFromGoogleMaps.Data data = (new RequestGetCountryFromGoogleMaps()).new Data(latitude, longitude);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.GetCountryFromGoogleMaps, data);
    }

    public void changeLocation(Context context, String countryCode, IDataResponseEventListener dataResponseEventListener) {
        // When the user is not synced, the method returns without sending anything and this code
        // never calls the listener.
        if (isSynced()) {
            RequestChangeLocation.Data data = (new RequestChangeLocation()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), countryCode);
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostChangeLocation, data);
        }
    }

    public void signUp(Context context, String email, String password, IDataResponseEventListener dataResponseEventListener) {
        RequestSignUp.Data data = (new RequestSignUp()).new Data(email, password);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostSignUp, data);
    }

    public void sendReferralCode(Context context, String referralCode, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            RequestCreateReferral.Data data = (new RequestCreateReferral()).new Data(getAccessToken(), getRefreshToken(), referralCode);
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostCreateReferral, data);
        }
    }

    public void sendResetLink(Context context, String email, IDataResponseEventListener dataResponseEventListener) {
        RequestForgotPassword.Data data = (new RequestForgotPassword()).new Data(email);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostForgotPassword, data);
    }

    public void verifyResetToken(Context context, String email, String resetPasswordToken, IDataResponseEventListener dataResponseEventListener) {
        // Inverted guard: the request is sent only while the user is not synced, which covers the
        // signed-out password-reset flow.
        if (!isSynced()) {
            RequestVerifyToken.Data data = (new RequestVerifyToken()).new Data(email, resetPasswordToken);
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostVerifyToken, data);
        }
    }

    public void resetPassword(Context context, String email, String resetPasswordToken, String password, IDataResponseEventListener dataResponseEventListener) {
        RequestResetPassword.Data data = (new RequestResetPassword()).new Data(email, resetPasswordToken, password);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostResetPassword, data);
    }

    public void signIn(Context context, String email, String password, IDataResponseEventListener dataResponseEventListener) {
        RequestSignIn.Data data = (new RequestSignIn()).new Data(email, password);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostSignIn, data);
    }

    public void signInWithGoogle(Context context, String accessToken, IDataResponseEventListener dataResponseEventListener) {
        RequestGoogleSignIn.Data data = (new RequestGoogleSignIn()).new Data(accessToken);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostGoogleSignIn, data);
    }

    public void signInWithFacebook(Context context, String accessToken, IDataResponseEventListener dataResponseEventListener) {
        RequestFacebookSignIn.Data data = (new RequestFacebookSignIn()).new Data(accessToken);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostFacebookSignIn, data);
    }

    public void signOut(Context context, boolean clearData, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            // Identifies the user by stored id and device id instead of tokens; clearData is
            // forwarded to the server unchanged.
            RequestSignOut.Data data = (new RequestSignOut()).new Data(String.valueOf(getUserID()), DeviceUtils.getDeviceID(), clearData);
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostSignOut, data);
        }
    }

    public void getShareMethods(Context context, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            // Takes the tokens from the shared instance, which are the same values as this
            // object's whenever this object is that instance.
            RequestShare.Data data = (new RequestShare()).new Data(getInstance().getAccessToken(), getInstance().getRefreshToken());
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostShare, data);
        }
    }

    public void sendFCM(Context context, String token, IDataResponseEventListener dataResponseEventListener) {
        // Also skipped once the "sentTokenToServer" preference is true; this class reads that flag
        // but never sets it.
        if (isSynced() && !(boolean) Settings.getInstance().getObjectPreference("sentTokenToServer", false)) {
            RequestCreateFCM.Data data = (new RequestCreateFCM()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), token);
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostCreateFCM, data);
        }
    }

    public void syncAccount(Context context, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            // Besides the tokens and device id, reports the OS version and the full app version.
            RequestSyncAccount.Data data = (new RequestSyncAccount()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), DeviceUtils.getOsVersion(), AppUtils.getFullAppVersion(context));
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostSyncAccount, data);
        }
    }

    public void performAction(Context context, IDataResponseEventListener dataResponseEventListener, String type, String campaignId, String offerId, String link, String appId) {
        if (isSynced()) {
            RequestCreateAction.Data data = null;
            // The type picks the Data constructor. Campaign adds offer ids and sets the link,
            // App_Usage adds offer ids and appId, and the three social types send only the type,
            // ignoring campaignId, offerId, link and appId.
            switch (type) {
                case "Campaign":
                    data = (new RequestCreateAction()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), type, campaignId, offerId);
                    data.setLink(link);
                    break;
                case "App_Usage":
                    data = (new RequestCreateAction()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), type, campaignId, offerId, appId);
                    break;
                case "Like_Us_Facebook":
                case "Store_Rate_Us":
                case "Plus_One_Android":
                    data = (new RequestCreateAction()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), type);
                    break;
            }
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostPerformAction, data);
        }
    }

    public void getActions(Context context, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            RequestUserActions.Data data = (new RequestUserActions()).new Data(getAccessToken(), getRefreshToken());
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostGetActions, data);
        }
    }

    public void getWithdraws(Context context, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            RequestUserWithdraws.Data data = (new RequestUserWithdraws()).new Data(getAccessToken(), getRefreshToken());
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostGetWithdraws, data);
        }
    }

    public void createNewWithdraw(Context context, int withdrawType, String withdrawValue, Double withdrawAmount, IDataResponseEventListener dataResponseEventListener) {
        // The request is sent only if the amount does not exceed the locally stored money. With
        // 10.0 stored, 10.0 is sent and 10.5 is not. withdrawAmount must be non-null because it is
        // unboxed for the comparison, and all three values are sent as strings.
        if (isSynced() && !(withdrawAmount > getMoney())) {
            RequestCreateWithdraw.Data data = (new RequestCreateWithdraw()).new Data(getAccessToken(), getRefreshToken(), String.valueOf(withdrawType), String.valueOf(withdrawValue), String.valueOf(withdrawAmount));
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostCreateWithdraw, data);
        }
    }

    public void getBalance(Context context, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            RequestBalance.Data data = (new RequestBalance()).new Data(getAccessToken(), getRefreshToken());
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostBalance, data);
        }
    }

    public void refreshUserToken(Context context, IDataResponseEventListener dataResponseEventListener) {
        if (isSynced()) {
            RequestRefreshToken.Data data = (new RequestRefreshToken()).new Data(getAccessToken(), getRefreshToken());
            NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostRefreshToken, data);
        }
    }

    public void checkUpdate(Context context, IDataResponseEventListener dataResponseEventListener) {
        // Sends only the full app version, with no tokens and no sync check, so it can run before
        // sign-in.
        RequestCheckUpdate.Data data = (new RequestCheckUpdate()).new Data(AppUtils.getFullAppVersion(context));
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostCheckUpdate, data);
    }

    public void runFlexiblePopup(Context context, IDataResponseEventListener dataResponseEventListener) {
        // Sends the tokens without a sync check; before sign-in the getters return empty strings
        // for them.
        RequestFlexiblePopup.Data data = (new RequestFlexiblePopup()).new Data(getAccessToken(), getRefreshToken());
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostFlexiblePopup, data);
    }

    public void setAppAsDeleted(Context context, String appId, IDataResponseEventListener dataResponseEventListener) {
        // Like runFlexiblePopup, this sends the tokens without checking sync, along with the
        // device id and the app id.
        RequestDeleteApp.Data data = (new RequestDeleteApp()).new Data(getAccessToken(), getRefreshToken(), DeviceUtils.getDeviceID(), appId);
        NetworkManager.executeRequestAsync(context, dataResponseEventListener, NetworkManager.RequestId.PostSetAppAsDeleted, data);
    }
    //endregion

    public static class ServerErrorList extends ArrayList<String> {

        /**
         * Builds the list from the arguments in their given order, with capacity preset to their
         * count; no arguments give an empty list, and duplicates are kept.
         */
        public ServerErrorList(String... values) {
            super(values.length);
            for (String value : values) {
                add(value);
            }
        }
    }
}
