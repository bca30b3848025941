/*
 * Holds one app-wide theme flag in static fields and maps it to fixed black or white colors, as
 * ints or as "#rrggbb" strings. init must run before any color getter, because the getters read
 * resources through the stored context; setTheme changes the same flag and applies the matching
 * style to the given activity.
 */
package norletro.game.com.Libs;

import android.content.Context;

import norletro.game.com.R;

public class MagnifyHelper {

    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    /**
     * Null until init runs, so a color getter called earlier throws NullPointerException.
     */
    private static Context context;
    private static int themeId;

    public static void init(Context ctx, int theme) {

        context = ctx;
        themeId = theme;

    }

    /**
     * Any value other than THEME_LIGHT picks the dark style, and the getters also treat it as
     * dark.
     */
    public static void setTheme(Context activityContext, int theme) {

        themeId = theme;

        if (theme == THEME_LIGHT) {
            activityContext.setTheme(R.style.AppTheme_Light);
        } else {
            activityContext.setTheme(R.style.AppTheme_Dark);
        }
    }

    public static int getTextColorPrimary() {

        int color;

        // LIGHT
        if (themeId == THEME_LIGHT) {
            color = context.getResources().getColor(R.color.black);
        } else { // DARK
            color = context.getResources().getColor(R.color.white);
        }

        return color;
    }

    public static int getBackgroundColor() {

        int color;

        // LIGHT
        if (themeId == THEME_LIGHT) {
            color = context.getResources().getColor(R.color.white);
        } else { // DARK
            color = context.getResources().getColor(R.color.black);
        }

        return color;
    }

    public static String getHexTextColor() {
        return getHexCodeColor(getTextColorPrimary());
    }

    public static String getHexBackgroundColor() {
        return getHexCodeColor(getBackgroundColor());
    }

    public static String getHexCodeColor(int color) {

        // Drop the two alpha digits of the ARGB value
        String hexColor = Integer.toHexString(color);
        // Example: black 0xFF000000 gives "ff000000", which becomes "000000".
        hexColor = hexColor.substring(2);

        return "#" + hexColor;
    }
}
