package com.elvitor.arduinobluetooth;

import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;

import androidx.annotation.Keep;

/**
 * Helper methods used in whole project
 */
@Keep
public class Utils {

    /**
     * An InputFilter that filters out emoticons and other such graphic characters.
     * The actual filtering is done in {@link #filter(CharSequence, int, int, Spanned, int, int)}
     */
    public static class EmojiInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" discards the whole inserted range, and returning null keeps it
            // unchanged. An emoji outside the basic plane arrives as two surrogates, so pasting
            // "ab" followed by an emoji inserts nothing, not "ab".
            for (int index = start; index < end; index++) {
                final int type = Character.getType(source.charAt(index));
                // Surrogates and other symbols (emoji) reject the whole input
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    // This EditText doesn't support graphic characters
                    return "";
                }
            }
            return null;
        }
    }

    @Keep
    public static boolean isAndroidMOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Keep
    public static boolean isAndroidOOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

}
