package app.feed.helper;

import android.content.Context;

public class TitleFormatter {
    /** The module name as a toolbar title: trimmed, the app name when empty. */
    public static String format(Context context, String title) {
        if (title == null || title.trim().isEmpty()) {
            return context.getString(com.petro.gas.reading.R.string.app_name);
        }
        return title.trim();
    }
}
