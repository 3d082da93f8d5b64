package com.dalteria.viviscilla.app;

import android.app.Application;
import android.content.Context;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;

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
        // il database nasce con il contesto dell'app: più avanti c'è chi chiede getInstance(null)
        DatabaseManager.getInstance(context);
    }

    public static Context getAppContext() {
        return context;
    }
}
