/*
 * Runs a two-list internet radio player. One of two built-in station tables, where each entry is a
 * display name and a stream address joined by an underscore, is copied into StationData and turned
 * into list rows and a parallel cache of resolved addresses. A row tap, a media key or a saved
 * preference sets pNo and calls StationPlay, which builds a fresh ExoPlayer and passes control to
 * getshoutcast; its background step resolves and caches the address before the main thread
 * prepares the stream. A Timer polls every five seconds: off the main thread it reads stream
 * metadata, then on the main thread it shows the title, restarts a stalled station, and starts or
 * stops playback to follow the power, Bluetooth or headset state chosen as the linkage mode. The
 * display mode, the linkage mode and the last station of each list persist in default
 * SharedPreferences.
 */
package com.jalvelor.jpopshoutcast;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the click listener for the title, artist and station-name views; onClick below
 * tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Active station table, a copy of StationData1 or StationData2 made by setMode; every row
     * index, pNo and StationUrl index refer to it, and it is static, so it is shared by every
     * instance of the activity.
     */
    static String[] StationData;
    /**
     * Each entry is a name, an underscore, then an address. GetStationData splits on every
     * underscore, so neither part may contain one or index 1 would no longer be the address.
     */
    static String[] StationData1 = {
            "J1 GOLD_https://jenny.torontocast.com:2000/stream/J1GOLD/",
            "J-Pop Sakura 懐かしい_https://igor.torontocast.com/SakuraNatsukashii",
            "J1 XTRA_https://jenny.torontocast.com:2000/stream/J1XTRA/",
            "Asia DREAM Radio_https://igor.torontocast.com/JapanHits",
            "J1 Hits_https://jenny.torontocast.com:2000/stream/J1HITS/",
            "J-Pop Powerplay_https://kathy.torontocast.com:3560/;",
            "J-Pop Powerplay Kawaii_https://kathy.torontocast.com:3060/;",
            "J-Rock Powerplay_https://kathy.torontocast.com:3340/;",
            "J-Club Powerplay HipHop_https://kathy.torontocast.com:3350/;",
            "Big B Radio_https://antares.dribbcast.com/proxy/jpop?mp=/s",
            "Vocaloid Radio_http://curiosity.shoutca.st:8019/128",
            "Japan-A-Radio_http://64.62.194.40:9010",
            "JPHiP Radio_http://5.79.86.161:8800",
            "J-Pop Project Radio_http://agnes.torontocast.com:8083/stream",
            "J-Idols Project Radio_http://agnes.torontocast.com:8011/stream",
            "JPopSuki Radio!_http://213.239.204.252:8000/stream",
    };



    /**
     * Table used in mode 1, in the same name_address form as StationData1.
     */
    static String[] StationData2 = {
            "All80s_http://109.169.26.139:8432/stream2",
            "The Power Of 80s_http://46.105.118.14:15500/",
            "181.FM Awesome 80's_http://mp3uplink.duplexfx.com:8000",
            "181.FM Lite 80's_http://mp3uplink.duplexfx.com:8040",
            "Star104 The 80s Channel_http://66.85.88.2:7128",
            "80s80s radio_http://regiocast.hoerradar.de/80s80s-mweb-mp3-mq",

    };

    /**
     * Binds each map in list to a row: "name" to the name view, "idnum" to the subtitle view,
     * "img" to the play/stop icon.
     */
    SimpleAdapter adapter;
    /**
     * One map per station, in StationData order; its "idnum" holds the last fetched "artist -
     * title" text.
     */
    ArrayList<Map<String, Object>> list = new ArrayList<>();
    /**
     * Resolved stream addresses, parallel to list; an empty string means not resolved yet, and
     * createData resets every entry to empty.
     */
    ArrayList<String> StationUrl = new ArrayList<>();
    ListView mListView;
    LinearLayout mll1,mll2;
    TextView mTvRadioName,mTvTitle,mTvArtist,mTvOffTimer;
    /**
     * 0 shows StationData1, 1 shows StationData2; saved under "Mode".
     */
    int mMode = 0;
    /**
     * 1 while the activity is paused, 0 while resumed; the polling loop uses it to restart a
     * stalled stream even while its load text is showing.
     */
    int mBackFore = 0;
    /**
     * Index of the current station in StationData, with 99 meaning none is selected.
     */
    int pNo = 99;
    ExoPlayer exoPlayer = null;
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    int mPlayMode = 0;//0:Stop 1:Play
    Handler mHandler = new Handler();
    /**
     * Drives the five-second polling loop; cancelled in onDestroy.
     */
    Timer mTimer = null;
    SharedPreferences sp;
    /**
     * Holds the single pending off-timer finish() call; every timer choice clears it first.
     */
    Handler mOffTimerHandler = new Handler();
    /**
     * Holds the delayed reset of mOptionMenuFlg posted each time the menu opens.
     */
    Handler mOptionMenuHandler = new Handler();
    /**
     * Written by the timer thread, read by setTitle on the main thread.
     */
    String sArtist = "";
    String sTitle = "";
    /**
     * -1 when no title refresh is running; otherwise the number of refresh tasks that have started
     * their background step, so a value of StationData.length marks the last one.
     */
    int mListCnt = -1;
    /**
     * True for five seconds after the options menu opens, or until an item is chosen; setTitle is
     * not called while it is set.
     */
    boolean mOptionMenuFlg = false;
    /**
     * Set by AppExit once the receiver has been unregistered, so onDestroy skips it and a late
     * getshoutcast result leaves the screen alone.
     */
    boolean mEndFlg = false;
    /**
     * True from the start of getshoutcast's background step until its main-thread step succeeds or
     * finds no address; linkage will not start another station meanwhile.
     */
    boolean mATflg = false;

    int mLinkageMode = 0;     //0:無効 1:電源連動 2:bluetooth連動 3:イヤフォン連動
    /**
     * Last linked-source state the polling loop acted on; a change from it clears manual mode.
     */
    boolean mPrevOnOff = false;
    /**
     * Current state of the linked source, set by the receiver for Bluetooth and headset events and
     * by getLinkage on each poll.
     */
    boolean mOnOff = false;
    /**
     * Set when the user plays or stops against the linked state, so the polling loop leaves
     * playback alone until that state changes.
     */
    boolean mManualMode = false;
    /**
     * Set by the back key during a title refresh; each remaining refresh task then returns without
     * network access.
     */
    boolean mLSCancel = false;

    /**
     * Only records state in mOnOff; the polling loop acts on it within five seconds.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Link events for any Bluetooth device update the state whatever the linkage mode, so
            // switching to mode 2 later starts from the last seen value.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                mOnOff = true;

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                mOnOff = false;
            }
            // Headset state 0 means unplugged. Any other value, including a missing extra (-1),
            // counts as plugged. Under Bluetooth linkage the headset is not followed.
            if (Intent.ACTION_HEADSET_PLUG.equals(action) && mLinkageMode != 2) {
                // イヤホンの抜き差しで状態を切り替える
                if (intent.getIntExtra("state", -1) == 0) {
                    mOnOff = false;
                } else {
                    mOnOff = true;
                }
            }
        }
    };



    /**
     * Builds the screen, wires the listeners, loads the saved mode and station through setMode,
     * then starts the polling loop; setMode must run after the adapter is set because it rebuilds
     * the rows and may call StationPlay.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSwipeRefreshLayout = findViewById(R.id.refresh);
        mll1 = findViewById(R.id.ll1);
        mll2 = findViewById(R.id.ll2);
        mTvOffTimer = findViewById(R.id.tvOffTimer);
        mListView = findViewById(R.id.listView);
        mTvRadioName = findViewById(R.id.tvRadioName);
        mTvTitle = findViewById(R.id.tvTitle);
        mTvArtist = findViewById(R.id.tvArtist);

        //タイトル非表示
        getSupportActionBar().hide();
        // All three filters deliver to the same receiver. It is unregistered in AppExit, or in
        // onDestroy when the screen ends another way.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // A long press swaps between the two station lists, the same action as menu item 4.
        mTvRadioName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //ロングタッチでモード切替
                if(mMode == 0){
                    setMode(1);
                } else {
                    setMode(0);
                }
                return true;
            }
        });


        // Refreshes the subtitle of every row with its current stream title.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting 0 marks a refresh as running: list taps are ignored and the back key
                // cancels instead of exiting until a task brings the count back to -1.
                mListCnt = 0;
                // Blanks every subtitle first so rows whose fetch fails stay empty rather than
                // showing old text.
                for(int i=0; i <= StationData.length-1;  i++){//曲情報を初期化する
                    Map<String, Object> hashmap = list.get(i);
                    hashmap.put("idnum", "");
                    list.set(i, hashmap);
                }
                // One AsyncTask per station; with execute() they run one after another on
                // AsyncTask's serial executor, so mListCnt is not raced between them.
                for(int i=0; i <= StationData.length-1;  i++){//アドレスを取得する
                    getAddressShoutcast(i);
                }
            }
        });


        // SharedPreferenceから設定を取得
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Unset defaults to 0, the first list.
        mMode = sp.getInt("Mode", 0);
        // 99 means the key was never saved; the boolean keys PwrOnOff and BluetoothOnOff then
        // choose the mode, and Bluetooth wins when both are true, while neither gives 0.
        mLinkageMode = sp.getInt("LinkageMode", 99);
        if(mLinkageMode == 99){
            mLinkageMode = 0;
            if(sp.getBoolean("PwrOnOff", false))mLinkageMode = 1;
            if(sp.getBoolean("BluetoothOnOff", false))mLinkageMode = 2;
        }

        // ListViewにアダプタを設定
        adapter = new SimpleAdapter(
                this, list, R.layout.list_item,
                new String[]{"name", "idnum", "img"},
                new int[]{R.id.name, R.id.idnum, R.id.img});
        // StationStop runs inside setMode before any player exists; it only resets flags and
        // clears animations when exoPlayer is null.
        mListView.setAdapter(adapter);
        setMode(mMode);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped while a title refresh round is running.
                if(mListCnt >= 0) return;
                // Resets the previous station's icon to play; the new station's icon is set to
                // stop by StationPlay.
                if(pNo != 99){
                    Map<String, Object> hashmap = list.get(pNo);
                    hashmap.put("img", R.drawable.play);
                    list.set(pNo, hashmap);
                }
                // A stop happens only when the same row is tapped while its stream is ready and no
                // load text shows; any other tap, including the same row while loading, restarts
                // from scratch.
                if (pNo == position && !mTvTitle.getText().equals("Now Loading...") && !mTvTitle.getText().equals("Now ReLoading...") && exoPlayer.getPlaybackState() == Player.STATE_READY) {//停止
                    StationStop();
                } else {
                    pNo = position;
                    //アニメーション
                    AnimationSet set = new AnimationSet(true);
                    // The name slides up from 300 px below while spinning once around its centre,
                    // both over 500 ms.
                    TranslateAnimation translate = new TranslateAnimation(0, 0, 300, 0);
                    translate.setDuration(500);
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
                    rotate.setDuration(500);
                    set.addAnimation(translate);
                    set.addAnimation(rotate);
                    mTvRadioName.startAnimation(set);


                    // StationStop first resets mPlayMode to 0, so getshoutcast shows "Now
                    // Loading..." rather than "Now ReLoading..."; StationPlay then sets the manual
                    // flag last.
                    StationStop();
                    StationPlay();
                }
            }
        });

        //スレッド開始
        startThread();
    }


    /**
     * Item ids: 0–2 are the linkage modes, 3 the off timer, 4 the list switch, 5 the publisher
     * search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //オプションメニューの追加
        menu.add(0, 3, 0, "オフタイマー設定");
        // Each linkage item starts checked only when mLinkageMode is its mode;
        // onPrepareOptionsMenu redoes this every time the menu opens.
        boolean bl = false;
        if(mLinkageMode == 1)bl = true;
        menu.add(0, 0, 0, "電源連動").setCheckable(true).setChecked(bl);
        bl = false;
        if(mLinkageMode == 2)bl = true;
        menu.add(0, 1, 0, "Bluetooth連動").setCheckable(true).setChecked(bl);
        bl = false;
        if(mLinkageMode == 3)bl = true;
        menu.add(0, 2, 0, "イヤフォン連動").setCheckable(true).setChecked(bl);

        // The label names the list the item switches to, not the current one.
        if(mMode==0){
            menu.add(0, 4, 0, "洋楽80sへ");
        } else {
            menu.add(0, 4, 0, "J-POPへ");
        }
        menu.add(0, 5, 0, "その他のサンプル工房");
        return true;
    }

    /**
     * For items 0–2 only the chosen item is toggled here; the others keep their marks until the
     * menu is next prepared from mLinkageMode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cleared when one of items 0–2 is chosen; only checking one of them sets it again. The
        // other items leave it as it is.
        if(item.getItemId() < 3)mLinkageMode = 0;
        // Choosing any item ends the menu pause, so the next poll may update the title.
        mOptionMenuFlg = false;

        switch (item.getItemId()) {
            case 0:
                // Because mLinkageMode was cleared above, unchecking the active item leaves it 0,
                // which disables linkage.
                item.setChecked( !item.isChecked() );
                if(item.isChecked())mLinkageMode = 1;
                break;
            case 1:
                item.setChecked( !item.isChecked() );
                if(item.isChecked())mLinkageMode = 2;
                break;
            case 2:
                item.setChecked( !item.isChecked() );
                if(item.isChecked())mLinkageMode = 3;
                break;
            case 3:
                // Index in this array equals the dialog's which value: 0 off, 1 thirty minutes, 2
                // one hour, 3 two hours.
                final String[] items = { "タイマー切", "３０分後", "１時間後", "２時間後" };
                //タイマー切は0
                AlertDialog.Builder builderTm = new AlertDialog.Builder(this);
                builderTm.setTitle("オフタイマー設定");
                builderTm.setItems(items, new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delay in milliseconds: 1800000 is 30 × 60 × 1000 (30 min), 3600000 is
                        // one hour, 7200000 two hours.
                        long iTm = 0;
                        if(which == 0){
                            mOffTimerHandler.removeCallbacksAndMessages(null);
                        } else if (which == 1) {
                            mOffTimerHandler.removeCallbacksAndMessages(null);
                            iTm = 1800000;
                        } else if (which == 2) {
                            mOffTimerHandler.removeCallbacksAndMessages(null);
                            iTm = 3600000;
                        } else if (which == 3) {
                            mOffTimerHandler.removeCallbacksAndMessages(null);
                            iTm = 7200000;
                        }

                        //表示
                        if(which > 0) {
                            mTvOffTimer.setText("オフタイマー: " + items[which]);
                            mTvOffTimer.setVisibility(View.VISIBLE);
                            // When the delay ends, finish() closes the screen and onDestroy
                            // releases the player and stops polling.
                            mOffTimerHandler.postDelayed(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            }, iTm);
                        } else {
                            // Choice 0 has already removed any pending finish, so only the label
                            // is hidden.
                            mTvOffTimer.setVisibility(View.GONE);
                        }
                    }
                });
                builderTm.show();
                break;
            case 4:
                if(mMode==0) {
                    setMode(1);
                } else {
                    setMode(0);
                }
                break;
            case 5:
                // Opens the store search for the publisher name rather than an app page.
                execPlayApp(this,"サンプル工房");
                break;
        }
        // The linkage mode is saved after every item; the timer and mode items save it unchanged.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("LinkageMode", mLinkageMode);
        // commit() writes synchronously on the main thread.
        editor.commit();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the menu as open, redraws the linkage checks from mLinkageMode and relabels the list
     * switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Pauses title updates while the menu is open; the delayed runnable lifts the pause after
        // 5000 ms.
        mOptionMenuFlg = true;
        // Dropping the earlier reset restarts the five-second window on each opening.
        mOptionMenuHandler.removeCallbacksAndMessages(null);
        mOptionMenuHandler.postDelayed(new Runnable()  {
            public void run() {

                mOptionMenuFlg = false;
            }
        },5000);
        // All three are cleared first so at most one ends up checked; mode 0 leaves none checked.
        menu.findItem(0).setChecked(false);
        menu.findItem(1).setChecked(false);
        menu.findItem(2).setChecked(false);
        switch(mLinkageMode){
            case 1:
                menu.findItem(0).setChecked(true);
                break;
            case 2:
                menu.findItem(1).setChecked(true);
                break;
            case 3:
                menu.findItem(2).setChecked(true);
                break;
        }
        if(mMode==0){
            menu.findItem(4).setTitle("洋楽80sへ");
        } else {
            menu.findItem(4).setTitle("J-POPへ");
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Foreground: a stalled stream whose load text is showing is not restarted by the loop.
        mBackFore = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background: the loop restarts a stalled stream even while its load text is showing.
        mBackFore = 1;
    }

    // onDestroy メソッド
    public void onDestroy() {
        // Exceptions here are swallowed so teardown cannot crash the closing screen.
        super.onDestroy();
        // Releases the player and stops the polling timer, and unregisters the receiver unless
        // AppExit already did.
        try {
            if (exoPlayer != null){
                exoPlayer.release();
                exoPlayer = null;
            }
            //タイマー削除
            if (mTimer != null){
                mTimer.cancel();
                mTimer = null;
            }
            // AppExit has already unregistered when mEndFlg is true, and a second unregister would
            // throw.
            if (!mEndFlg) unregisterReceiver(mReceiver);

        }catch (Exception e){

        }
    }

    //BACKキー操作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックキーで、アプリ終了
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back during a load cancels it instead of leaving; super.onKeyDown is not called for
            // back in any branch, so this method decides the outcome.
            if(mTvTitle.getText().equals("Now Loading...") || mTvTitle.getText().equals("Now ReLoading...")) {
                mTvTitle.setText("");
                mTvArtist.setText("");
                StationStop();
                return false;
            }

            // With no refresh running, back leaves the app, going through the rating dialog when
            // the random draw comes up 1.
            if(mListCnt < 0){
                Random r = new Random();
                int iRnd = r.nextInt(10);//10%の確立でダイアログ表示
                if(iRnd == 1){
                    FinishDialog();
                } else {
                    AppExit();
                }

            } else {
                //アドレス取得中は取得を中断する
                mSwipeRefreshLayout.setRefreshing(false);
                // The remaining queued tasks see the flag and return at once; whichever brings
                // mListCnt up to the station count resets it to -1.
                mLSCancel = true;
            }

            // Back is never passed on to super, so closing happens only through AppExit or the
            // dialog.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }




    //メディアキー操作
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys act on key down only, and the event is still passed on to super afterwards.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            //再生ボタン
            if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY){
                // Nothing plays while no station is selected.
                if(pNo != 99)StationPlay();
            }
            //停止ボタン
            if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE){
                // Stops even when nothing plays; StationStop copes with a null player.
                StationStop();
            }
            //トラックレフト
            if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                if(pNo != 99){
                    Map<String, Object> hashmap = list.get(pNo);
                    hashmap.put("img", R.drawable.play);
                    list.set(pNo, hashmap);
                }
                // Going back from index 0, or from 99 (none selected), wraps to the last entry.
                pNo--;
                // Example with the six-station list: pNo 0 becomes -1 and wraps to 5; pNo 99
                // becomes 98, above 5, and also goes to 5.
                if(pNo < 0 || pNo > StationData.length - 1)pNo = StationData.length - 1;
                StationPlay();
                // Scrolls the list so the new station is visible.
                mListView.setSelection(pNo);
            }
            //トラックライト
            if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT){
                if(pNo != 99){
                    Map<String, Object> hashmap = list.get(pNo);
                    hashmap.put("img", R.drawable.play);
                    list.set(pNo, hashmap);
                }
                // From the last index or from 99 the index passes the end and wraps to 0; with 16
                // stations, 15 becomes 16 and then 0.
                pNo++;
                if(pNo > StationData.length-1)pNo = 0;
                StationPlay();
                // Scrolls the list so the new station is visible.
                mListView.setSelection(pNo);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    //ListViewのデータをセットするメソッド
    private void createData() {

        // Clearing StationUrl drops every resolved address, so switching lists resolves addresses
        // again on demand.
        list.clear();
        StationUrl.clear();
        // リストデータを作成します
        for(int i=0; i <= StationData.length-1;  i++){
            HashMap<String, Object> hashmap = new HashMap<>();
            hashmap.put("name", GetStationData(i, 0));
            hashmap.put("idnum", "");
            hashmap.put("img", R.drawable.play);
            list.add(hashmap);
            // Keeps StationUrl the same length as list, each entry marked unresolved.
            StationUrl.add("");
        }
    }


    /**
     * The title and artist views toggle playback; the station name view toggles the action bar.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.tvTitle):
            case (R.id.tvArtist):
                // Before any station has played exoPlayer is null; the catch turns that tap into a
                // no-op.
                try {
                    if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                        StationStop();
                    } else {
                        StationPlay();
                    }
                } catch (Exception ex) {
                }
                break;
            // The action bar starts hidden in onCreate, so the first tap shows it.
            case (R.id.tvRadioName):
                //タイトル表示
                if(getSupportActionBar().isShowing()){
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Loads the current station into the freshly made player. The background step works from pNo
     * and the StationUrl cache rather than from the argument, since resolving a playlist address
     * needs the network.
     */
    public void getshoutcast(String address){
        new AsyncTask<String,Void,String>(){
            // Runs on a worker thread; a failed resolution returns the empty string.
            protected String doInBackground(String... urls){
                // Blocks linkage from starting another station until the main-thread step ends.
                mATflg = true;
                // バックグランドでの処理

                if(StationUrl.get(pNo).equals("")){
                    // Resolved once per list load; later starts reuse the cached address.
                    StationUrl.set(pNo, GetStationData(pNo, 1));
                }
                return StationUrl.get(pNo);

            }

            //バックグランド処理の後に実行される処理
            protected void onPostExecute(String result){
                // Any failure below, such as a malformed address, lands in the catch and shows an
                // error instead.
                try{
                    // An empty result means GetShoutcastAddress could not find a playable address.
                    if(result.length() == 0){
                        // 結果が取れなかった場合
                        mTvTitle.setTextColor(Color.parseColor("red"));
                        mTvTitle.setText("can not find Station");
                        mTvTitle.clearAnimation();
                        mTvArtist.clearAnimation();
                        mATflg = false;
                    }else{
                        mTvTitle.clearAnimation();
                        mTvArtist.clearAnimation();
                        mTvTitle.setTextColor(Color.parseColor("#ffa500"));
                        // mPlayMode 0 means a fresh start; 1 means the polling loop is restarting
                        // a stalled or failed stream.
                        if (mPlayMode == 0) {
                            mTvTitle.setText("Now Loading...");
                        } else {
                            mTvTitle.setText("Now ReLoading...");
                        }
                        // 結果が正しく取れた場合
                        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                                MainActivity.this, Util.getUserAgent(MainActivity.this, getString(R.string.app_name)), bandwidthMeter);
                        // Builds an extractor-based source for the cached address with the default
                        // extractors; the null handler and listener mean no load events are
                        // reported.
                        ExtractorMediaSource mediaSource = new ExtractorMediaSource(
                                Uri.parse(StationUrl.get(pNo)), dataSourceFactory, new DefaultExtractorsFactory(), null, null);
                        // prepare plus setPlayWhenReady(true) starts playback as soon as enough
                        // data is buffered.
                        exoPlayer.prepare(mediaSource);
                        exoPlayer.setPlayWhenReady(true);
                        // Once AppExit has run, the animation, mode and preference updates are
                        // skipped.
                        if(mEndFlg)return;
                        // From here the polling loop treats a player that is not ready as stalled
                        // and restarts it.
                        mPlayMode = 1;
                        //点滅させる
                        AlphaAnimation anim = new AlphaAnimation( 1.0f , 0.3f ) ;
                        // Pulses between full and 30% opacity every two seconds, back and forth
                        // without end until StationStop or the next load clears it.
                        anim.setDuration( 2000 ) ;
                        anim.setRepeatCount( Animation.INFINITE ) ;
                        anim.setRepeatMode( Animation.REVERSE ) ;
                        mTvTitle.startAnimation( anim ) ;
                        mTvArtist.startAnimation( anim ) ;
                        mATflg = false;

                        // Re-enables the list for taps.
                        mListView.setEnabled(true);

                        // 再生中のステーションをSharedPreferenceに保存する。
                        SharedPreferences.Editor editor = sp.edit();
                        // Each list keeps its own last station, "StationNo" for mode 0 and
                        // "StationNo2" for mode 1, restored by setMode.
                        if(mMode==0){
                            editor.putInt("StationNo",pNo);
                        }else{
                            editor.putInt("StationNo2",pNo);
                        }

                        editor.commit();
                    }
                }catch (Exception e){
                    // エラー表示
                    Toast.makeText(MainActivity.this,e.toString(), Toast.LENGTH_SHORT).show();
                    // The red text is neither load text, so the next poll restarts the station.
                    mTvTitle.setTextColor(Color.parseColor("red"));
                    mTvTitle.setText("error occurred");
                    mTvArtist.setText("");
                    Log.d("error", e.getMessage());
                    // Setting 1 lets the polling loop retry on its next tick.
                    mPlayMode = 1;
                }
            }
        }.execute(address);
    }

    /**
     * Fetches the current stream title of row idx into its subtitle as one step of a swipe
     * refresh.
     */
    public void getAddressShoutcast(int idx){

        new AsyncTask<Integer,Void,String>(){
            // Runs on a worker thread, so address resolution and the metadata request stay off the
            // main thread.
            protected String doInBackground(Integer... indexes){
                // Counts every task, cancelled or not, so the last one can still end the round.
                mListCnt++;
                // Cancelled: skip the network and, if this is the last task, end the round here.
                if(mLSCancel){
                    if(mListCnt >= StationData.length){
                        mListCnt = -1;
                        mLSCancel = false;
                    }
                    return "";
                }

                // Resolves and caches the address the same way getshoutcast does.
                if(StationUrl.get(indexes[0]).equals(""))StationUrl.set(indexes[0], GetStationData(indexes[0], 1));
                try {
                    URL url = new URL(StationUrl.get(indexes[0]));
                    // Any failure, including an empty address, leaves the subtitle blank as
                    // cleared by onRefresh.
                    IcyStreamMeta icy = new IcyStreamMeta(url);
                    Map<String, Object> hashmap = list.get(indexes[0]);
                    hashmap.put("idnum", icy.getstreamTitle());
                    list.set(indexes[0], hashmap);
                } catch (Exception e){
                }
                return "";
            }

            //バックグランド処理の後に実行される処理
            protected void onPostExecute(String result){

                // The task that completes the count ends the round: taps work again and the
                // spinner stops.
                if(mListCnt >= StationData.length){
                    mListCnt = -1;
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // Every completion redraws the list so titles appear as they arrive.
                adapter.notifyDataSetChanged();
            }
        }.execute(idx);
    }
    //Timer活用１（バックグランドでのループ処理を行う。）
    public void startThread() {
        // The first run is immediate, then every 5000 ms on the Timer's own thread.
        mTimer = new Timer();
        // Each round has two halves: the network read on the Timer thread, then UI and playback
        // decisions posted to the main thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //5秒ごとに呼びだされます
                // Read once: the main thread may release and replace the player meanwhile.
                ExoPlayer player = exoPlayer;
                // Nothing to poll before the first station starts.
                if (player == null) return;
                // Metadata is read only while the stream is ready; otherwise sTitle and sArtist
                // keep their last values.
                if (player.getPlaybackState() == Player.STATE_READY) {//Playing
                    try {
                        // Uses the cached resolved address of the current station.
                        URL url = new URL(StationUrl.get(pNo));
                        IcyStreamMeta icy = new IcyStreamMeta(url);
                        Log.d("ICY-TITLE",icy.getTitle());
                        Log.d("ICY-ARTIST",icy.getArtist());
                        // Shared with setTitle on the main thread through the fields.
                        sTitle = icy.getTitle();
                        sArtist = icy.getArtist();
                    } catch (MalformedURLException e) {
                        Log.d("META","MalformedURLException");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.d("META","IOException");
                        e.printStackTrace();
                    } catch (Exception e){
                        Log.d("META","Exception");
                    }

                }

                //メインスレッドを操作したいのでHandlerから
                mHandler.post(new Runnable() {
                    // mHandler was created with the activity on the main thread, so this runs
                    // there.
                    @Override
                    public void run() {
                        // A round posted before onDestroy finds the player released: nothing to do.
                        if (exoPlayer == null) return;
                        // Exceptions from the player are dropped so the linkage step below still
                        // runs.
                        try {
                            // A ready stream ends the load: its text is cleared so setTitle may
                            // write the title.
                            if (exoPlayer.getPlaybackState() == Player.STATE_READY) {//Playing
                                //クリア (the load is over once the stream is ready)
                                if(mTvTitle.getText().equals("Now Loading...") || mTvTitle.getText().equals("Now ReLoading..."))mTvTitle.setText("");
                                if (!mOptionMenuFlg) {//オプションメニュー表示中は動作させない
                                    setTitle();
                                }
                            } else {//再生中ではない
                                // mPlayMode 1 without a ready player is treated as a stalled
                                // stream, and the station is started again once, unless its load
                                // is still showing; in the background it is started again anyway.
                                if(mPlayMode == 1) {//ハングによるエラーの可能性あり
                                    // Example: mPlayMode 1, player buffering, title shows "error
                                    // occurred" → restarted now; title shows "Now Loading..." in
                                    // the foreground → left to finish loading.
                                    if(!mTvTitle.getText().equals("Now Loading...") && !mTvTitle.getText().equals("Now ReLoading..."))StationPlay();
                                    else if(mBackFore == 1)StationPlay();//バックグランド中の場合
                                }
                            }
                        } catch (Exception ex) {
                        }

                        //連動処理
                        if(mLinkageMode > 0){
                            // Mode 1 reads the battery state on each poll; modes 2 and 3 keep the
                            // value set by the receiver.
                            mOnOff = getLinkage();
                            //状態に変化が合った場合マニュアル操作を解除
                            if(mPrevOnOff != mOnOff)mManualMode = false;

                            // Manual mode holds until the linked state changes; mPrevOnOff is not
                            // updated meanwhile, so the change is still seen later.
                            if(mManualMode){//マニュアル操作時は処理を分岐させる
                                return;
                            }

                            // Remembers the state that this round acts on.
                            mPrevOnOff = mOnOff;
                            if (!mPrevOnOff) {//OFFの場合停止
                                // Source off: stop only a stream that is actually playing.
                                if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                                    StationStop();
                                }
                            } else {
                                // Source on: start the last station unless one is already playing
                                // or still resolving.
                                if (exoPlayer.getPlaybackState() != Player.STATE_READY) {
                                    // Needs a selected station; mATflg avoids a second start while
                                    // getshoutcast is still working.
                                    if ( pNo != 99 && !mATflg) {
                                        StationPlay();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        },0,5000);
    }

    /**
     * Shows the polled title and artist, and puts "artist - title" into the current row's
     * subtitle; with both empty the row shows " - ".
     */
    private void setTitle() {//タイトル設定処理

        // The loop clears the loading text once the stream is ready; until then no title replaces it.
        if(sTitle.length() > 0 && !mTvTitle.getText().equals("Now Loading...") && !mTvTitle.getText().equals("Now ReLoading...")){
            mTvTitle.setTextColor(Color.parseColor("white"));
            mTvTitle.setText(sTitle);
            mTvArtist.setText(sArtist);
        }
        // The row is updated even while the load text still shows; for example artist "A" and
        // title "B" give "A - B".
        Map<String, Object> hashmap = list.get(pNo);
        hashmap.put("idnum", sArtist + " - " + sTitle);
        list.set(pNo, hashmap);
        adapter.notifyDataSetChanged();
    }

    //終了確認ダイアログ
    private void FinishDialog() {
        // Exit closes the app, Yes opens this app's store page and then closes, No only dismisses
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Please rate")
                .setMessage("評価お願いします")
                .setPositiveButton("Exit", new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppExit();
                    }
                })
                .setNeutralButton("Yes", new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        execPlayApp(MainActivity.this,getPackageName());
                        AppExit();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    //Playストア起動
    public void execPlayApp(Context context, String strUri) {
        // Builds a market: intent, which is handled by the device's store app.
        Intent intent;
        // The publisher name opens a search by publisher; any other value is treated as a package
        // id for a details page.
        if (strUri.equals("サンプル工房")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + strUri));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strUri));
        }

        // Without an app for market: links startActivity throws, and the failure is only printed.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Exits explicitly: unregisters the receiver, stops playback and finishes; onDestroy then
     * releases the player.
     */
    private void AppExit() {
        try{
            // Done before mEndFlg is set; if it throws, the catch skips the remaining steps.
            unregisterReceiver(mReceiver);
            // Tells onDestroy not to unregister again and a pending getshoutcast result not to
            // update the screen.
            mEndFlg = true;
            StationStop();
            finish();
        }catch (Exception e){
            Log.d("Err:" , e.toString());
        }
    }



    /**
     * Starts pNo from scratch: updates the manual flag, resets texts and the row icon, replaces
     * the player and hands off to getshoutcast. pNo must be a valid index.
     */
    private void StationPlay() {

        // Starting while the linked source is off is a manual action, so the loop will not stop it
        // until the source changes; starting while it is on clears manual mode.
        if(mLinkageMode > 0 ){
            if(mOnOff){
                mManualMode = false;
            } else {
                mManualMode = true;
            }
        }
        // Clears the previous station's metadata so setTitle does not show it for the new one.
        sTitle = "";
        sArtist = "";
        try {
            mTvTitle.setText("");
            mTvArtist.setText("");
            mTvRadioName.setText(GetStationData(pNo, 0));
            mTvTitle.setTextColor(Color.parseColor("#ffa500"));

        } catch (Exception ex) {
        }
        // The row icon turns to stop to mark the playing station.
        Map<String, Object> hashmap = list.get(pNo);
        hashmap.put("img", R.drawable.stop);
        list.set(pNo, hashmap);
        adapter.notifyDataSetChanged();
        // Player creation failures surface as a Toast rather than a crash.
        try {
            if (exoPlayer != null){
                exoPlayer.release();
                exoPlayer = null;
            }
            // Each start gets a new player after the old one is released; the Timer thread reads
            // exoPlayer into a local for this reason.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
            getshoutcast(GetStationData(pNo, 1));
        }catch (Exception ex){
            Toast.makeText(this,ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops playback but keeps the player; StationPlay or onDestroy releases it. mPlayMode 0 keeps
     * the loop from restarting the station.
     */
    private void StationStop() {
        mPlayMode = 0;
        // Stopping while the linked source is on is a manual action, so the loop will not restart
        // it until the source changes.
        if(mLinkageMode > 0){
            //マニュアル操作に入る
            if(!mOnOff){
                mManualMode = false;
            } else {
                mManualMode = true;
            }
        }

        try {
            // Safe to call before any station has played: the player and row steps are skipped and
            // only the animations are cleared.
            if (exoPlayer != null) {
                exoPlayer.stop();
                // Restores the play icon on the stopped station's row.
                Map<String, Object> hashmap = list.get(pNo);
                hashmap.put("img", R.drawable.play);
                list.set(pNo, hashmap);
                adapter.notifyDataSetChanged();
            }
            mTvTitle.clearAnimation();
            mTvArtist.clearAnimation();
        } catch (Exception ex) {
        }
    }

    private String GetStationData(int iIdx, int i){
        // An index outside StationData throws ArrayIndexOutOfBoundsException to the caller.
        String[] sStation = StationData[iIdx].split("_",0);
        Log.d("Station", sStation[i]);
        // A part containing "shoutcast" is taken as a playlist link and replaced by the first
        // address inside it, which needs network I/O and gives "" on failure.
        if(sStation[i].indexOf("shoutcast") >= 0){
            sStation[i] = GetShoutcastAddress(sStation[i]);
        }
        return sStation[i];
    }


    //連動対象の状態を返す
    private boolean getLinkage(){
        // Returns whether the linked source is on for the current mode; modes 0, 2 and 3 return
        // the receiver's value unchanged.
        switch (mLinkageMode){

            case 1:
                // Power linkage queries the battery state on each call.
                return getPlugged();

            case 2:
                // Bluetooth and headset states arrive through mReceiver, so the stored value is
                // already current.
                return mOnOff;

            case 3:
                return mOnOff;

        }
        return mOnOff;
    }
    //電源状態の取得
    public boolean getPlugged() {
        // With a null receiver nothing is registered; the call returns the last sticky battery
        // broadcast.
        Intent intent = registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // -1 when the extra is absent, which matches none of the three sources and gives false.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // AC, USB and wireless charging all count as plugged in.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }


    /**
     * Downloads the playlist at sAdr with five-second connect and read timeouts and returns its
     * first line holding "http". Any failure, including a playlist with no such line where
     * strs.get(0) throws, returns "".
     */
    private String GetShoutcastAddress(String sAdr){
        try {
            URL url = new URL(sAdr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            // Throws for an unreachable host or a timeout, which the catch turns into "".
            InputStream in = connection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
            // Reads the whole body before the first entry is taken.
            List<String> strs = getUrls(bufReader);
            sAdr = strs.get(0);
            in.close();
            return sAdr;
        } catch (Exception ex) {
            return "";
        }
    }



    /**
     * Switches to list iMode: stops playback, swaps StationData, saves the station being left
     * under the other list's key, loads this list's saved station, rebuilds the rows and resumes
     * it if one was saved.
     */
    private void setMode(int iMode){
        mMode = iMode;
        // Must run while pNo still indexes the old list, since StationStop updates that row.
        StationStop();
        mTvRadioName.setText("");
        mTvArtist.setText("");
        mTvTitle.setText("");

        //現在のステーション番号を保存
        SharedPreferences.Editor editor = sp.edit();
        // Only 0 and 1 are handled; any other value keeps the current table.
        switch (mMode){
            case 0://J-pop
                mll1.setBackgroundResource(R.drawable.shape1);
                mll2.setBackgroundResource(R.drawable.shape1);
                // Copies the table so StationData never aliases the static source array.
                StationData = StationData1.clone();
                // pNo still belongs to the list being left, so it is saved under that list's key;
                // from onCreate pNo is 99 and nothing is saved.
                if(pNo != 99){
                    editor.putInt("StationNo2",pNo);
                }
                editor.commit();
                // 99 when this list has no saved station.
                pNo = sp.getInt("StationNo", 99);
                break;

            case 1://80s
                mll1.setBackgroundResource(R.drawable.shape3);
                mll2.setBackgroundResource(R.drawable.shape3);
                StationData = StationData2.clone();
                // Saved under the first list's key because pNo came from it.
                if(pNo != 99){
                    editor.putInt("StationNo", pNo);
                }
                editor.commit();
                // 99 when this list has no saved station.
                pNo = sp.getInt("StationNo2", 99);
                break;
        }
        // Restored by onCreate on the next launch.
        editor.putInt("Mode",mMode);
        editor.commit();

        //ListViewのデータを生成する。
        createData();

        // An index greater than the table's length is reset to no station.
        if(StationData.length < pNo)pNo = 99;

        //前回使用記録あり
        if(pNo != 99){
            // Runs after createData, since StationPlay writes into the new rows.
            StationPlay();
        }
    }



    // 読み込み中のIOExceptionは捕捉して読み込みを続ける
    public List<String> getUrls(BufferedReader reader) {
        // Keeps the order of the source lines, so the first address found comes first.
        List<String> urls = new LinkedList<>();
        String line;
        while (true) {
            try {
                // Stops at end of stream.
                if ((line = reader.readLine()) == null) break;
                String url = parseLine(line);
                // Lines without "http" give "" and are skipped.
                if (url != null && url.length() > 0) urls.add(url);
            } catch (IOException e) {

            }
        }
        return urls;
    }


    private String parseLine(String line) {
        if (line == null) return null;
        line = line.trim();
        // Finds the first occurrence, so any prefix such as a key or label before the address is
        // dropped.
        if (line.indexOf("http") >= 0) {
            line = line.substring(line.indexOf("http"));
        } else {
            line = "";
        }
        return line;
    }
}
