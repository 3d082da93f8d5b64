package com.dalteria.viviscilla.app;

import android.app.Application;
import android.content.Context;

public class ScillaApplication extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // il contesto serve già ai provider e ai receiver, prima di onCreate
        context = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
