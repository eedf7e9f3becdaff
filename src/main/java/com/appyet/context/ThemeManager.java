/*
 * Holds one Theme with fixed colour strings set in the constructor, and asks Settings on each call
 * whether the dark theme is on. styleSnackbar uses that flag to pick the snackbar background and
 * the Theme's button colour for the action text.
 */
package com.appyet.context;

import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

/** The app's colours, light or dark as the settings say. */
public class ThemeManager {
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final Settings settings;
    private final Theme theme = new Theme();

    public ThemeManager(Settings settings) {
        this.settings = settings;
        theme.ActionBarBgColor = "#1565C0";
        theme.FloatActionButtonBgColor = "#EF6C00";
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public Theme getTheme() {
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(isDarkTheme() ? Color.parseColor("#424242") : Color.parseColor("#323232"));
        snackbar.setActionTextColor(Color.parseColor(theme.FloatActionButtonBgColor));
    }
}
