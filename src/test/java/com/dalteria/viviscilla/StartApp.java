package com.dalteria.viviscilla;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.SplashScreenActivity;
import com.dalteria.viviscilla.mainFragment.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Avvio dell'app (README): server sostitutivo, activity di lancio dal MAIN/LAUNCHER del manifest,
 * fino a MainActivity con la posizione consentita a Scilla e le fermate sulla mappa; stampa i testi a schermo e salva target/screen.png.
 * Gira solo con: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        // come un utente che consente la posizione e si trova a Scilla
        TestSupport.allowLocationAt(38.2538, 15.7155);
        Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Class<?> first = Class.forName(launcher.getComponent().getClassName());
        SplashScreenActivity splash = (SplashScreenActivity) Robolectric.buildActivity(first.asSubclass(SplashScreenActivity.class), launcher).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // la mappa disegna le fermate intorno all'utente
        MapFragment map = (MapFragment) TestSupport.shown(main);
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        TestSupport.waitFor(() -> googleMap[0] != null && !googleMap[0].getMarkers().isEmpty());

        View root = main.getWindow().getDecorView();
        System.out.println("=== " + main.getClass().getSimpleName() + " ===");
        for (String text : TestSupport.visibleTexts(root)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
