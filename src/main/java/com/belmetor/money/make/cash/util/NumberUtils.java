/*
 * A single static helper that turns a double into text through java.text.DecimalFormat, using the
 * caller's pattern and a cap on decimals.
 */
package com.belmetor.money.make.cash.util;

import java.text.DecimalFormat;

public class NumberUtils {

    /**
     * Formats the number with a DecimalFormat pattern such as "###.##", keeping at most
     * maxFractionDigits decimals. Example: (12.5, "###.##", 2) gives "12.5".
     */
    public static String createNumberWithFormat(double number, String pattern, int maxFractionDigits) {
        DecimalFormat format = new DecimalFormat(pattern);
        // The cap overrides the pattern's own fraction digits. Rounding is DecimalFormat's default
        // HALF_EVEN, so (12.125, "###.##", 2) gives "12.12".
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(number);
    }
}
