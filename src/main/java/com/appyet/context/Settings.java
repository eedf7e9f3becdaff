/*
 * Wraps the "settings" SharedPreferences file. Hide-read and sort order are cached in fields:
 * reload fills them, the constructor calls reload, and each setter updates the field together with
 * the stored value. The other preferences are read from storage on every call, so changes made
 * elsewhere show at once. Changes to the two cached values need reload.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's preferences, on SharedPreferences. */
public class Settings {
    private final SharedPreferences prefs;
    private boolean hideRead;
    private int sortOrder;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        reload();
    }

    public void reload() {
        hideRead = prefs.getBoolean("HideRead", false);
        sortOrder = prefs.getInt("SortOrder", 0);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", false);
    }

    /** Index into R.array.sortarticleby_entries. */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        // The value is stored as given. Dao.getItems falls back to the first sort order when it is
        // out of range.
        this.sortOrder = sortOrder;
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "CARD_MAGAZINE");
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("DarkTheme", false);
    }

    public int getSearchPosition() {
        return prefs.getInt("SearchPosition", 1);
    }
}
