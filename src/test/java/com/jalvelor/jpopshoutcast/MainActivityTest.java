/*
 * Drives MainActivity under Robolectric through AppHost. Each test gets a new StationServer on a
 * free port as the JVM proxy, and the default SharedPreferences both preset a launch and read back
 * what the app saved. Waits go through await, which steps the main looper in real time for up to
 * 15 seconds and fails the test if the condition never holds. The helpers reach the activity's own
 * fields and call its menu, key and dialog methods directly instead of sending touch input.
 */
package com.jalvelor.jpopshoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import java.net.InetAddress;
import java.net.ServerSocket;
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

    /**
     * The same file the server reads for ICY titles, so songs read from it can be matched against
     * what the app shows.
     */
    private static final Path SONGS = Paths.get("stubs/songs.txt");
    private StationServer stations;
    private SharedPreferences prefs;
    private List<String> songs;
    /**
     * Every controller a test launched, several in some tests, so tearDown can take each down.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // At 3600 seconds per song the server's round stays 0 for any test shorter than an hour,
        // so each station's song is fixed by its URL.
        stations = new StationServer(0, SONGS, 3600);
        stations.useAsProxy();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        songs = Files.readAllLines(SONGS, StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() throws Exception {
        // Skips activities a test has already destroyed; the rest are destroyed before the server
        // closes, so their players stop first.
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
        // 3 is ExoPlayer's Player.STATE_READY; a player that was never made counts as not playing.
        return a.exoPlayer != null && a.exoPlayer.getPlaybackState() == 3;
    }

    /** Playing, and the loop has seen it ready, so its loading text is gone. */
    private static boolean loaded(MainActivity a) {
        return playing(a) && !a.mTvTitle.getText().toString().startsWith("Now ");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(MainActivity a, int i) {
        return (Map<String, Object>) a.mListView.getAdapter().getItem(i);
    }

    private static void tap(MainActivity a, int i) {
        // Passing no view, with position and id both i, reaches the list's item click listener
        // without a laid-out row.
        a.mListView.performItemClick(null, i, i);
    }

    private static void menu(MainActivity a, int id) {
        // The PopupMenu is only a source of an empty Menu, which the activity fills and prepares
        // as it would for the action bar. Item ids as these tests use them: 0 power, 1 Bluetooth,
        // 2 headset, 3 off timer, 4 list switch, 5 more apps.
        Menu menu = new PopupMenu(a, a.mTvRadioName).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
    }

    /**
     * A first launch with no preferences shows the 16 stations of StationData1, each named by the
     * part before '_' with a play icon, and plays nothing. With Mode 1 and StationNo2 2 saved, a
     * second launch shows the 6-row list, names its station at once and plays row 2.
     */
    @Test
    public void startShowsTheSavedListAndPlaysItsLastStation() throws Exception {
        MainActivity a = launch();
        assertFalse(a.getSupportActionBar().isShowing());
        ListView list = a.mListView;
        assertEquals(16, list.getAdapter().getCount());
        for (int i = 0; i < 16; i++) {
            // A null convertView makes the adapter inflate a fresh row, whose TextView and
            // ImageView are then checked.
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

    /**
     * Tapping a row plays it, gives it the stop icon and saves StationNo; tapping it again stops
     * at once, with no wait.
     */
    @Test
    public void tapPlaysAndStopsAStation() throws Exception {
        MainActivity a = launch();
        tap(a, 11);
        await(() -> loaded(a));
        assertEquals(R.drawable.stop, row(a, 11).get("img"));
        assertEquals(11, prefs.getInt("StationNo", 99));
        tap(a, 11);
        assertFalse(playing(a));
        assertEquals(R.drawable.play, row(a, 11).get("img"));

        // A "shoutcast" address is a playlist: its first http line is the stream.
        MainActivity.StationData[1] = "Listed_http://yp.shoutcast.com/tunein.pls";
        tap(a, 1);
        await(() -> playing(a));
        assertEquals("http://yp.shoutcast.com/stream", a.StationUrl.get(1));

        // An https address goes through the proxy as CONNECT, which the server refuses, so no
        // stream is found.
        MainActivity.StationData[0] = "Lost_https://yp.shoutcast.com/tunein.pls";
        tap(a, 0);
        await(() -> a.mTvTitle.getText().toString().equals("can not find Station"));
        assertEquals(Color.RED, a.mTvTitle.getCurrentTextColor());
    }

    @Test
    public void nowPlayingShowsTheStreamsSongAndRestartsAStall() throws Exception {
        MainActivity a = launch();
        tap(a, 11);
        await(() -> a.mTvArtist.getText().length() > 0);
        // Artist and title come from the stream's ICY metadata and join back into a line of the
        // songs file, which also becomes the row's idnum.
        String song = a.mTvArtist.getText() + " - " + a.mTvTitle.getText();
        assertTrue(songs.contains(song));
        assertEquals(song, row(a, 11).get("idnum"));

        tap(a, 12);
        await(() -> songs.contains(row(a, 12).get("idnum")));
        // Holds only while the two station URLs pick different lines of the file, since the server
        // chooses a line by the URL's hash.
        assertNotEquals(song, row(a, 12).get("idnum"));

        // The player is stopped behind the app's back, and the app has to bring it back to ready
        // on its own.
        a.exoPlayer.stop();
        await(() -> playing(a));

        // A load that outlasts a round of the loop is left to go on, its text showing.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            a.StationUrl.set(0, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            tap(a, 0);
            await(() -> a.mTvTitle.getText().toString().equals("Now Loading..."));
            Object loading = a.exoPlayer;
            AppHost.runUntil(() -> false, 6000);
            // The same player object afterwards shows the app did not replace the slow load.
            assertEquals(loading, a.exoPlayer);
            assertEquals("Now Loading...", a.mTvTitle.getText().toString());
        }
    }

    @Test
    public void swipeFetchesEverySongAndBackCancels() throws Exception {
        MainActivity a = launch();
        // The swipe gesture is not simulated: the listener is read from SwipeRefreshLayout's
        // private mListener field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener swipe =
                (SwipeRefreshLayout.OnRefreshListener) listener.get(a.mSwipeRefreshLayout);
        // Set by hand as a real swipe would, so the wait below sees the app clear it when the
        // fetch ends.
        a.mSwipeRefreshLayout.setRefreshing(true);
        swipe.onRefresh();
        await(() -> !a.mSwipeRefreshLayout.isRefreshing());
        // After a full fetch, rows 10 to 15 each hold a line of the songs file, row 0 holds none,
        // and mListCnt is -1.
        for (int i = 10; i < 16; i++) assertTrue(songs.contains(row(a, i).get("idnum")));
        assertEquals("", row(a, 0).get("idnum"));
        assertEquals(-1, a.mListCnt);

        a.mSwipeRefreshLayout.setRefreshing(true);
        swipe.onRefresh();
        // Back during a fetch clears the spinner at once and does not close the app; row 15, which
        // the first fetch filled, is empty again.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.mSwipeRefreshLayout.isRefreshing());
        await(() -> a.mListCnt == -1);
        assertFalse(a.isFinishing());
        assertEquals("", row(a, 15).get("idnum"));
    }

    /**
     * A long press on the station name moves to the 6-row list, saves Mode 1 and gives mll1
     * shape3. Menu item 4 moves back, saves Mode 0 and plays the saved StationNo 11,
     * Japan-A-Radio, while StationNo2 keeps its value.
     */
    @Test
    public void longPressAndMenuSwitchListsAndKeepEachLastStation() throws Exception {
        prefs.edit().putInt("StationNo", 11).commit();
        MainActivity a = launch();
        a.mTvRadioName.performLongClick();
        assertEquals(6, a.mListView.getAdapter().getCount());
        assertEquals(R.drawable.shape3, shadowOf(a.mll1.getBackground()).getCreatedFromResId());
        assertEquals(1, prefs.getInt("Mode", 0));
        tap(a, 2);
        await(() -> playing(a));
        assertEquals(2, prefs.getInt("StationNo2", 99));

        menu(a, 4);
        assertEquals(16, a.mListView.getAdapter().getCount());
        assertEquals(R.drawable.shape1, shadowOf(a.mll2.getBackground()).getCreatedFromResId());
        assertEquals(0, prefs.getInt("Mode", 1));
        assertEquals("Japan-A-Radio", a.mTvRadioName.getText().toString());
        await(() -> playing(a));
        assertEquals(2, prefs.getInt("StationNo2", 99));
    }

    private static void battery(MainActivity a, int plugged) {
        // Sticky, so receivers the app registers later still get the last power state;
        // EXTRA_PLUGGED 0 means on battery.
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void linkageFollowsBluetoothPowerAndHeadset() throws Exception {
        prefs.edit().putInt("StationNo", 11).commit();
        MainActivity a = launch();
        await(() -> playing(a));
        menu(a, 1); // Bluetooth: not connected, so it stops
        assertEquals(2, prefs.getInt("LinkageMode", 0));
        await(() -> !playing(a));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        await(() -> playing(a));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        await(() -> !playing(a));
        a.mTvTitle.performClick(); // played against the state: left alone until it changes
        await(() -> playing(a));
        AppHost.runUntil(() -> false, 6000);
        assertTrue(playing(a));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // A new Bluetooth state ends the manual mode that the header tap started.
        await(() -> !a.mManualMode);

        battery(a, 0); // power, unplugged
        // Power linkage is chosen after the unplugged state was sent, so the app stops without
        // another broadcast.
        menu(a, 0);
        await(() -> !playing(a));
        battery(a, BatteryManager.BATTERY_PLUGGED_USB);
        await(() -> playing(a));

        menu(a, 2); // headset: the last broadcast said unplugged
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await(() -> !playing(a));
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        await(() -> playing(a));
    }

    /**
     * LinkageMode wins over both older booleans, and BluetoothOnOff wins over PwrOnOff; each
     * launch reads the preferences afresh.
     */
    @Test
    public void olderLinkageKeysAreReadWhenNoneWasSaved() throws Exception {
        prefs.edit().putBoolean("PwrOnOff", true).commit();
        assertEquals(1, launch().mLinkageMode);
        prefs.edit().putBoolean("BluetoothOnOff", true).commit();
        assertEquals(2, launch().mLinkageMode);
        prefs.edit().putInt("LinkageMode", 3).commit();
        assertEquals(3, launch().mLinkageMode);
    }

    private static void choose(MainActivity a, int which) {
        // Item 3 opens the off-timer list, which is a position in it, and idling runs the work the
        // click posts.
        menu(a, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Item 1 starts a 30-minute timer without changing the linkage, and item 0 cancels it. idleFor
     * moves Robolectric's clock, not real time, so hours pass at once.
     */
    @Test
    public void offTimerClosesTheScreenUnlessCancelled() throws Exception {
        prefs.edit().putInt("LinkageMode", 2).commit();
        MainActivity a = launch();
        choose(a, 1);
        assertEquals(View.VISIBLE, a.mTvOffTimer.getVisibility());
        assertEquals(2, prefs.getInt("LinkageMode", 0)); // the linkage stays
        choose(a, 0);
        assertEquals(View.GONE, a.mTvOffTimer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertFalse(a.isFinishing());

        choose(a, 1);
        assertEquals("オフタイマー: ３０分後", a.mTvOffTimer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // 29 minutes leave the activity open and one more closes it, so it finishes between the
        // 29th and 30th minute.
        assertTrue(a.isFinishing());
    }

    private static void key(MainActivity a, int keyCode) {
        // 126 is KEYCODE_MEDIA_PLAY and 127 is KEYCODE_MEDIA_PAUSE.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void mediaKeysPlayStopAndMoveWithWrapAround() throws Exception {
        MainActivity a = launch();
        key(a, 126); // no station yet: nothing to play
        assertEquals(null, a.exoPlayer);
        // Previous with no station wraps to the last row, 15, and starts it.
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(15, a.pNo);
        await(() -> playing(a));
        key(a, 127);
        assertFalse(playing(a));
        key(a, 126);
        await(() -> playing(a));
        // Next from 15 wraps to 0 and moves the stop icon from row 15 to row 0.
        key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, a.pNo);
        assertEquals(R.drawable.stop, row(a, 0).get("img"));
        assertEquals(R.drawable.play, row(a, 15).get("img"));
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Previous from 0 goes back to row 15, whose name shows before the player is ready.
        assertEquals("JPopSuki Radio!", a.mTvRadioName.getText().toString());
        await(() -> playing(a));
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(14, a.pNo);
        await(() -> playing(a));
    }

    /**
     * A tap on the title stops, a tap on the artist plays again, and each tap on the station name
     * toggles the action bar.
     */
    @Test
    public void headerTapsPlayStopAndToggleTheActionBar() throws Exception {
        prefs.edit().putInt("StationNo", 11).commit();
        MainActivity a = launch();
        await(() -> playing(a));
        a.mTvTitle.performClick();
        assertFalse(playing(a));
        a.mTvArtist.performClick();
        await(() -> playing(a));
        a.mTvRadioName.performClick();
        assertTrue(a.getSupportActionBar().isShowing());
        a.mTvRadioName.performClick();
        assertFalse(a.getSupportActionBar().isShowing());
    }

    private static AlertDialog rateDialog(MainActivity a) throws Exception {
        // FinishDialog is private, so it is found and called by reflection by its exact name.
        Method finishDialog = MainActivity.class.getDeclaredMethod("FinishDialog");
        finishDialog.setAccessible(true);
        finishDialog.invoke(a);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the button's click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backLeavesAndTheRatingDialogAnswers() throws Exception {
        prefs.edit().putInt("StationNo", 11).commit();
        MainActivity a = launch();
        await(() -> loaded(a));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (!a.isFinishing()) { // one time in ten it asks first
            Dialog asked = ShadowDialog.getLatestDialog();
            assertTrue(asked.isShowing());
            click((AlertDialog) asked, DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(a.isFinishing());
        assertFalse(playing(a));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)); // no longer received
        shadowOf(Looper.getMainLooper()).idle();
        // mOnOff is still false after the broadcast, so the finished activity did not react to it.
        assertFalse(a.mOnOff);

        // Negative keeps the app open; neutral opens the store page for the app's package and
        // finishes; positive finishes without opening anything.
        MainActivity b = launch();
        click(rateDialog(b), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(b.isFinishing());
        click(rateDialog(b), DialogInterface.BUTTON_NEUTRAL);
        Intent store = shadowOf(b).getNextStartedActivity();
        assertEquals("market://details?id=com.jalvelor.jpopshoutcast", store.getDataString());
        assertTrue(b.isFinishing());

        MainActivity c = launch();
        click(rateDialog(c), DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.isFinishing());
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void moreAppsOpensThePublishersSearch() throws Exception {
        MainActivity a = launch();
        menu(a, 5);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?q=pub:サンプル工房", search.getDataString());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts the live
        // Timers in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void backgroundIsNotedAndDestroyReleases() throws Exception {
        prefs.edit().putInt("StationNo", 11).putInt("LinkageMode", 2).commit();
        ActivityController<MainActivity> app = AppHost.launch();
        launched.add(app);
        MainActivity a = app.get();
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        await(() -> playing(a) && !a.mManualMode);
        app.pause();
        assertEquals(1, a.mBackFore);
        app.resume();
        assertEquals(0, a.mBackFore);
        long loops = timerThreads();
        Thread.sleep(6000); // a round of the loop is posted, and runs only after the end
        app.pause().stop().destroy();
        // Idling after destroy lets the queued round run, and the player is still null afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, a.exoPlayer);
        // The app's Timer thread ends after destroy, leaving one fewer than before.
        await(() -> timerThreads() == loops - 1);
    }
}
