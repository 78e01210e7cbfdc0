/*
 * Builds every popup with the framework AlertDialog.Builder and routes it through show, which
 * records the dialog and its Type in static fields. isAnyDialogActive and getLastDialogType read
 * that record, so a caller can check whether a popup is still on screen, and of which kind, before
 * showing another. Only the latest dialog is tracked; showing a second replaces the record even
 * while the first is open.
 */
package com.belmetor.money.make.cash.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belmetor.money.make.cash.R;

/**
 * The app's popups. The last one shown is remembered, so callers can avoid stacking them.
 * Each needs an activity context.
 */
public class DialogUtils {

    public enum Type {
        CONTACT_US_DIALOG,
        NO_EMULATOR_ALLOWED_DIALOG,
        GRANT_PHONE_PERMISSION_DIALOG,
        WITHDRAW_RECEIVED_DIALOG,
        PACKAGE_OPENED_DIALOG
    }

    private static DialogUtils instance = null;

    /**
     * Set only by show and never cleared. After a dismiss, getLastDialogType still returns the old
     * type while isAnyDialogActive turns false.
     */
    private static AlertDialog lastDialog;
    private static Type lastDialogType;

    public static DialogUtils getInstance() {
        if (instance == null) { instance = new DialogUtils(); }
        return instance;
    }

    public static boolean isAnyDialogActive() {
        // isShowing turns false once the popup is dismissed, so a stored dialog alone does not
        // mean one is open.
        return lastDialog != null && lastDialog.isShowing();
    }

    public static Type getLastDialogType() {
        return lastDialogType;
    }

    private static void show(Type type, AlertDialog.Builder builder) {
        // builder.show creates and shows the dialog in one step and returns it, so the stored
        // dialog is the one on screen.
        lastDialog = builder.show();
        lastDialogType = type;
    }

    public static void showNoEmulatorAllowedPopup(Context context) {
        // Its OK button only dismisses, since the listener is null.
        show(Type.NO_EMULATOR_ALLOWED_DIALOG, new AlertDialog.Builder(context)
                .setTitle(R.string.no_emulator_title_text)
                .setMessage(R.string.no_emulator_message_text)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Its button opens the app's system settings, where the phone permission can be granted.
     */
    public static void showGrantPhonePermissionPopup(final Context context) {
        show(Type.GRANT_PHONE_PERMISSION_DIALOG, new AlertDialog.Builder(context)
                .setTitle(R.string.grant_permission_title_text)
                .setMessage(R.string.grant_permission_message_text)
                .setPositiveButton(R.string.open_settings_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package" URI sends the settings screen straight to this app's own
                        // details page.
                        context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    public static void showWithdrawReceivedPopup(Context context) {
        show(Type.WITHDRAW_RECEIVED_DIALOG, new AlertDialog.Builder(context)
                .setTitle(R.string.withdraw_received_title_text)
                .setMessage(R.string.withdraw_received_message_text)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Its button opens an email to support_email.
     */
    public void showContactUsPopup(final Context context) {
        // Instance methods write the same static record as the static ones, so it makes no
        // difference which form a caller uses.
        show(Type.CONTACT_US_DIALOG, new AlertDialog.Builder(context)
                .setTitle(R.string.contact_us_title_text)
                .setMessage(R.string.contact_us_message_text)
                .setPositiveButton(R.string.contact_us_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The two empty strings and false are passed to sendEmail as they are.
                        AppUtils.sendEmail(context, context.getString(R.string.contact_us_title_text),
                                context.getString(R.string.support_email),
                                context.getString(R.string.contact_us_email_subject), "", "", false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    public void showPostPackageNameSuccessfullyOpenedPopup(Context context) {
        // Like the other OK-only popups, it has no listener and only dismisses.
        show(Type.PACKAGE_OPENED_DIALOG, new AlertDialog.Builder(context)
                .setTitle(R.string.package_opened_title_text)
                .setMessage(R.string.package_opened_message_text)
                .setPositiveButton(android.R.string.ok, null));
    }
}
