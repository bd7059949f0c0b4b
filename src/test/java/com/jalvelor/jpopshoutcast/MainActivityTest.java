package com.jalvelor.jpopshoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.bluetooth.BluetoothDevice;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import station.StationServer;

/** The app's jobs (../shared/JOBS.md numbers them), with the station stand-in as the internet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final Path SONGS = Paths.get("stubs/songs.txt");
    private StationServer stations;
    private SharedPreferences prefs;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stations = new StationServer(0, SONGS, 3600);
        stations.useAsProxy();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> app : launched) {
            if (!app.get().isDestroyed()) app.pause().stop().destroy();
        }
        stations.close();
    }

    private MainActivity launch() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        launched.add(app);
        return app.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(AppHost.runUntil(condition, 15000));
    }

    private static boolean playing(MainActivity a) {
        return a.exoPlayer != null && a.exoPlayer.getPlaybackState() == 3;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(MainActivity a, int i) {
        return (Map<String, Object>) a.mListView.getAdapter().getItem(i);
    }

    private static void tap(MainActivity a, int i) {
        a.mListView.performItemClick(null, i, i);
    }

    private static void menu(MainActivity a, int id) {
        Menu menu = new PopupMenu(a, a.mTvRadioName).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
    }

    private static boolean isSong(Object text) throws Exception {
        return Files.readAllLines(SONGS, StandardCharsets.UTF_8).contains(text);
    }

    private static boolean isSongOrNot(MainActivity a, int i) {
        try {
            return isSong(row(a, i).get("idnum"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startShowsTheSavedListAndPlaysItsLastStation() throws Exception {
        MainActivity a = launch();
        assertFalse(a.getSupportActionBar().isShowing());
        ListView list = a.mListView;
        assertEquals(16, list.getAdapter().getCount());
        for (int i = 0; i < 16; i++) {
            View view = list.getAdapter().getView(i, null, list);
            assertEquals(MainActivity.StationData1[i].split("_")[0],
                    ((TextView) view.findViewById(R.id.name)).getText().toString());
            assertEquals(R.drawable.play,
                    shadowOf(((ImageView) view.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        }
        assertFalse(playing(a));

        prefs.edit().putInt("Mode", 1).putInt("StationNo2", 2).commit();
        MainActivity b = launch();
        assertEquals(6, b.mListView.getAdapter().getCount());
        assertEquals("All80s", row(b, 0).get("name"));
        assertEquals("181.FM Awesome 80's", b.mTvRadioName.getText().toString());
        await(() -> playing(b));
        assertEquals(R.drawable.stop, row(b, 2).get("img"));
    }
}
