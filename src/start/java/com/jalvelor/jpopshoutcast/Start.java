/*
 * Runs the app for a set time against a StationServer on a free loopback port, reached through the
 * JVM proxy properties, with songs moving on every 60 seconds. Preferences are committed before
 * AppHost.launch so the activity reads them when it is created. The activity is torn down inside
 * the server's try, so its player stops before the server closes.
 */
package com.jalvelor.jpopshoutcast;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Map;

import station.StationServer;

/**
 * The app's start (see the README): the station stand-in with stubs/songs.txt, then the launcher
 * activity under Robolectric for start.seconds seconds; prints the screen and saves
 * target/screen.png. start.prefs presets SharedPreferences, e.g. "StationNo=13,Mode=0".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (StationServer stations = new StationServer(0, Paths.get("stubs/songs.txt"), 60)) {
            stations.useAsProxy();
            SharedPreferences.Editor prefs =
                    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            // Each entry is key=value: true or false becomes a boolean and anything else an int,
            // so a non-numeric value throws. An empty property splits into one empty entry, which
            // has no '=' and is skipped.
            for (String pref : System.getProperty("start.prefs", "").split(",")) {
                String[] kv = pref.split("=");
                if (kv.length != 2) continue;
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    prefs.putInt(kv[0], Integer.parseInt(kv[1]));
                }
            }
            prefs.commit();

            ActivityController<MainActivity> app = AppHost.launch();
            // The condition never holds, so this always runs the full time: 20000 ms when
            // start.seconds is unset.
            AppHost.runUntil(() -> false, Long.getLong("start.seconds", 20) * 1000);
            MainActivity screen = app.get();
            System.out.println("station: " + screen.mTvRadioName.getText());
            System.out.println("title:   " + screen.mTvTitle.getText());
            System.out.println("artist:  " + screen.mTvArtist.getText());
            for (Map<String, Object> row : screen.list) {
                System.out.println((row.get("img").equals(R.drawable.stop) ? "[stop] " : "[play] ")
                        + row.get("name") + " | " + row.get("idnum"));
            }
            View root = screen.getWindow().getDecorView();
            // The decor view got its size in setup(), and NATIVE graphics mode makes draw() paint
            // real pixels into the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
            app.pause().stop().destroy();
        }
    }
}
