package app.feed.db;

import android.app.Activity;
import android.content.res.Configuration;

public class ActivityHelper {
    /** Re-applies the activity's own current configuration, unchanged, to its resources. */
    public static void applyConfiguration(Activity activity) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
