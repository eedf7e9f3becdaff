package com.appyet.context;

import app.feed.core.Types.Screen;

/** The screen the user is on. */
public class Navigation {
    private Screen currentScreen;

    public void setCurrentScreen(Screen screen) {
        currentScreen = screen;
    }
}
