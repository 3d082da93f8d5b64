package com.dalteria.viviscilla.app;

import android.app.Application;
import android.content.Context;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.onesignal.OneSignal;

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
        // push e tag: l'id dell'app OneSignal arriva dal manifest (onesignal_app_id)
        OneSignal.startInit(this).init();
    }

    public static Context getAppContext() {
        return context;
    }
}
