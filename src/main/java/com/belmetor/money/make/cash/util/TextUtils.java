/*
 * Stateless static string helpers. They build a URI with query parameters, move a date string
 * between time zones and patterns, copy text to the clipboard, fill the action token into an offer
 * link and set a TextView's color from a resource. The clipboard helper uses ApplicationState's
 * context, so that context must be set first.
 */
package com.belmetor.money.make.cash.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

    /**
     * The placeholder an offer link may carry for the action token.
     */
    private static final String ACTION_TOKEN = "ACTION_TOKEN";

    /**
     * The url with each entry of queryParams appended as an encoded query parameter.
     */
    public static Uri buildURI(String url, Map<String, String> queryParams) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // An empty map returns the parsed url unchanged. Existing parameters are kept, not
        // replaced, so a key already in the url appears twice.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Reads date with fromPattern in the given time zone and writes it with toPattern in the
     * device's time zone. Example: ("2017-01-01 08:00:00", "GMT", "yyyy-MM-dd HH:mm:ss", "HH:mm")
     * gives "10:00" on a GMT+2 device. A date that does not parse is returned as it is.
     */
    public static String convertDateToLocalDate(String date, String timeZone, String fromPattern, String toPattern) {
        // Both formats use the default locale, and the output format keeps the device's time zone,
        // which is what makes the result local time.
        SimpleDateFormat fromFormat = new SimpleDateFormat(fromPattern);
        fromFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        try {
            // Only a ParseException falls back to the input. A malformed pattern throws
            // IllegalArgumentException from the SimpleDateFormat constructor instead.
            return new SimpleDateFormat(toPattern).format(fromFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static void copyTextToClipboard(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) ApplicationState.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Puts the action token into the offer link: every "ACTION_TOKEN" in the link becomes the
     * token, and a link without that placeholder gets it as the "action_token" query parameter.
     * Example: ("http://host/click?offer=5", "abc") gives "http://host/click?offer=5&action_token=abc".
     */
    public static String prepareClickURL(String link, String actionToken) {
        if (StringUtils.contains(link, ACTION_TOKEN)) {
            return StringUtils.replace(link, ACTION_TOKEN, actionToken);
        }
        return link + (StringUtils.contains(link, "?") ? "&" : "?") + "action_token=" + actionToken;
    }

    public static void setTextColor(Context context, TextView textView, int colorResId) {
        textView.setTextColor(ContextCompat.getColor(context, colorResId));
    }
}
