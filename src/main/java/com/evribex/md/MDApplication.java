package com.evribex.md;

import android.app.Application;
import android.content.Context;

/**
 * The application class. Its context is kept for SettingsManager, which reads it when it is first
 * used.
 */
public class MDApplication extends Application {

    public static Context ApplicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationContext = getApplicationContext();
    }
}
