package com.appyet.context;

import app.core.util.ErrorLogger;

/** Screen views; the app keeps them in its log only (no analytics service). */
public class Tracker {
    public void trackScreen(String name) {
        ErrorLogger.debug("screen " + name);
    }
}
