/*
 * Static helpers for sharing, email, store links, package and signature info, toasts and
 * permission checks, most of which start an Intent through the Context passed in. shareAsReferral
 * builds referral text and an ad image URL and hands both to share, which may fetch the image with
 * Glide before it starts a chooser. openExternalLink uses isGooglePlayLink to choose between
 * openMarketUrl, which falls back from a market URI to an HTTPS store page, and a plain view
 * intent. Each version getter reads PackageInfo on its own, and getFullAppVersion joins two of
 * them.
 */
package com.belmetor.money.make.cash.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.exception.NotImplementedException;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.google.firebase.crash.FirebaseCrash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public class AppUtils {

    /**
     * Created on the first getInstance call; none of the static methods here read it.
     */
    private static AppUtils instance = null;

    public static AppUtils getInstance() {
        if (instance == null) {  instance = new AppUtils(); }
        return instance;
    }

    public static void shareAsReferral(final Context context, DeviceUtils.App app,
                                       final boolean isNewActivityRequired) {
        // The format string gets two arguments: an HTTPS store link made of the store URL prefix
        // plus this app's package name, and the user's referral ID.
        String shareText = String.format(ApplicationState.getAppContext().getString(R.string.share_content_text),
                "https://" + ApplicationState.getAppContext().getString(R.string.play_link_url_prefix) +
                ApplicationState.getAppContext().getApplicationInfo().packageName,
                User.getInstance().getRefID());
        // This URL is never empty, so share always takes its image branch for referrals.
        String url = context.getString(R.string.api_base_url) +
                context.getString(R.string.storage_url) + "/img/ads/share_ad.jpg";

        AppUtils.share(context, app, shareText, url, isNewActivityRequired);
    }

    public static void share(final Context context, DeviceUtils.App app,
                             final String extraText, final String url,
                             final boolean isNewActivityRequired) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // App.None leaves the package unset, so the chooser offers every app that handles
        // ACTION_SEND; any other value limits the share to that app's package.
        if (app != DeviceUtils.App.None) {
            sendIntent.setPackage(app.getPackageName());
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        // The MIME type depends only on whether an image URL was given, and it is set before any
        // image loads.
        sendIntent.setType((url != null && !url.isEmpty()) ? "image/*" : "text/plain");

        final Intent actualIntent = Intent.createChooser(sendIntent, "Share us");

        if ((url != null) && (!url.isEmpty())) {
            // Glide loads the image into a 600 by 300 bitmap target. The chooser starts from
            // either onLoadFailed or onResourceReady, so a failed download still shares the text.
            Glide.with(context).load(url).asBitmap().into(new SimpleTarget < Bitmap > (600, 300) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, such
                    // as the application context; callers signal that case with
                    // isNewActivityRequired.
                    if (isNewActivityRequired)
                        actualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(actualIntent);
                }

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                    // The bitmap is saved to the shared MediaStore images collection under the
                    // title "share ad". insertImage returns null on failure, and then the text is
                    // sent without an image stream.
                    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                            resource, "share ad", null);
                    Uri imageUri = null;
                    if (path != null) imageUri = Uri.parse(path);
                    if (imageUri != null)
                        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    if (isNewActivityRequired)
                        actualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(actualIntent);
                }
            });
        } else {
            if (isNewActivityRequired) actualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(actualIntent);
        }
    }

    public static void sendEmail(Context context, String intentTitle, String to, String subject,
                                 String message, String cc, boolean isNewActivityRequired) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        // A CC is added only when cc is neither null nor empty.
        if (!TextUtils.isEmpty(cc)) {
            emailIntent.putExtra(Intent.EXTRA_CC, new String[] {cc});
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body gets a divider and a diagnostics footer. For example, "Hi" becomes "Hi", three
        // newlines, the dashes, then "App Info: <user agent> ;Rooted: true".
        String text = message + "\n\n\n----------"
                + "\nApp Info: " + NetworkManager.getUserAgent(context)
                + " ;Rooted: " + DeviceUtils.isRooted();
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The message/rfc822 type makes the chooser list email clients rather than every share
        // target.
        emailIntent.setType("message/rfc822");
        Intent actualIntent = Intent.createChooser(emailIntent, intentTitle);
        if (isNewActivityRequired) actualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(actualIntent);
    }

    public static String getAppPackageName(final Context context) {
        String packageName;
        try {
            // The lookup is for this app's own package, so it normally succeeds; on
            // NameNotFoundException the hard-coded package name is returned after reporting.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(// Application package name
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException nfe) {
            FirebaseCrash.report(nfe);
            LogUtil.e(nfe.getMessage());
            packageName = "com.belmetor.money.make.cash";
        }
        return packageName;
    }

    public static String getAppVersionCode(final Context context) {
        String versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException nfe) {
            FirebaseCrash.report(nfe);
            LogUtil.e(nfe.getMessage());
            // On lookup failure the version code becomes "?" and the name "?.?", so
            // getFullAppVersion yields "? (?.?)" instead of throwing.
            versionCode = "?";
        }
        return versionCode;
    }

    public static String getAppVersionName(final Context context) {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nfe) {
            FirebaseCrash.report(nfe);
            LogUtil.e(nfe.getMessage());
            versionName = "?.?";
        }
        return versionName;
    }

    public static String getFullAppVersion(final Context context) {
        // For example, code 42 and name "1.2" give "42 (1.2)"; each getter makes its own package
        // lookup.
        return getAppVersionCode(context) + " (" + getAppVersionName((context)) + ")";
    }

    public static void openMarketUrl(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ae) {
            FirebaseCrash.log("Couldn't open market app from link : " + uri.toString());
            FirebaseCrash.report(ae);
            LogUtil.e("Couldn't open market app from link : " + ae.toString());
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://"
                        + context.getString(R.string.play_link_url_prefix) + uri.getQueryParameter("id"))));
            } catch (ActivityNotFoundException e) {
                FirebaseCrash.log("cannot access to download page : " + uri.toString());
                FirebaseCrash.report(e);
                LogUtil.e("cannot access to download page : " + e.toString());
            }
        }
    }

    public static void openMarketUrlByPackageName(final Context context, final String packageName) {
        // The market prefix resource plus the package name forms the URI that openMarketUrl tries
        // first.
        openMarketUrl(context, Uri.parse(context.getString(R.string.market_link_url_prefix) + packageName));
    }

    public static boolean isGooglePlayLink(Uri uri) {
        boolean isPlayStoreLink = false;
        // uri must not be null, since toString is called on it. The check matches host
        // play.google.com or market.android.com, or the market scheme; an empty URI string returns
        // false.
        if (!TextUtils.isEmpty(uri.toString())) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (StringUtils.equals(host, "play.google.com") ||
                    StringUtils.equals(host, "market.android.com") ||
                    StringUtils.equals(scheme, "market") ||
                    StringUtils.equals(host, "market.android.com")) {
                isPlayStoreLink = true;
            }
        }
        return isPlayStoreLink;
    }

    public static void openExternalLink(Context context, Uri uri) {
        // Store links go through openMarketUrl and its fallbacks. Other links start ACTION_VIEW
        // directly, which throws ActivityNotFoundException if nothing can open them.
        if (isGooglePlayLink(uri))
            openMarketUrl(context, uri);
        else
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void showToast(Context context, String message, int time) {
        // A null context shows nothing instead of throwing.
        if (context != null) {
            Toast.makeText(context, message, time).show();
        }
    }

    public static boolean checkForPermission(Context context, String permission, int requestCode) {
        // Returns the current grant state only. When the permission is missing, the same request
        // is started whether or not a rationale should be shown, and the result arrives later with
        // requestCode. In that case context must be an AppCompatActivity, or the cast throws
        // ClassCastException.
        boolean hasTheRequiredPermission =
                ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasTheRequiredPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context,
                    permission)) {
                ActivityCompat.requestPermissions((AppCompatActivity) context,
                        new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions((AppCompatActivity) context,
                        new String[]{permission}, requestCode);
            }
        }
        return hasTheRequiredPermission;
    }

    public static boolean isDangerousPermission(String permission) {
        // Only these two permissions count; any other value, including null, returns false.
        return StringUtils.equals(permission, android.Manifest.permission.READ_PHONE_STATE) ||
                StringUtils.equals(permission, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void reportAsNonFatalException(String message) {
    }

    public static String getSHAKey(final Context context) {
        String keySHA = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    getAppPackageName(context),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed, and the loop exits after one pass, giving a
            // Base64 SHA digest with a trailing line break from Base64.DEFAULT. With no signatures
            // the body is skipped and "" is returned.
            for (int i = 0; 0 < info.signatures.length; i++) {
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keySHA = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                LogUtil.d("KeyHash:" + keySHA);
                break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On either failure the stack trace is printed and the empty string is returned.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keySHA;
    }

    public static boolean isAppCloned() {
        String realAppName = "com.belmetor.money.make.cash";
        String mockApp = "com.belmetor.money.make.cash";
        // Build flavour of this app
        String flavor = "realMoney";
        // The flavour is the literal "realMoney", so no suffix is added, the names compare equal,
        // and the method returns false without reporting. "cashapp" or "cashOnCash" would append
        // ".app" or ".on.cash", making the result true. Any other value throws
        // NotImplementedException.
        switch (flavor) {
            case "cashapp" : mockApp += ".app"; break;
            case "cashOnCash" : mockApp += ".on.cash"; break;
            case "realMoney" : break;
            default : throw new NotImplementedException("You forgot to add a new flavour check here!");
        }
        boolean isCloned = !StringUtils.equals(realAppName, mockApp);
        if (isCloned) {
            FirebaseCrash.report(new Exception("User was trying to use CLONE app"));
        }
        return isCloned;
    }
}
