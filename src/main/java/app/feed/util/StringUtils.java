package app.feed.util;

import android.content.Context;

public class StringUtils {

    /**
     * A text from the settings file is either plain or a string resource reference such as
     * "@string/app_name", which is looked up in the app's resources.
     */
    public static String resolveText(Context context, String text) {
        if (text != null && text.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return text;
    }
}
