package com.appyet.context;

/** Where search is offered: 1 an action-bar item, 2 the app-bar box. */
public class SearchSettings {
    private final Settings settings;

    public SearchSettings(Settings settings) {
        this.settings = settings;
    }

    public int getSearchPosition() {
        return settings.getSearchPosition();
    }
}
