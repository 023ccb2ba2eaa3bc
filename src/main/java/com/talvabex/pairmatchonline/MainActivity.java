/*
 * Hosts every screen of the pair-matching game in one activity, swapping fragments in a single
 * container and receiving their callbacks through the Listener interfaces it implements. The
 * boolean screen flags record which fragment is showing, and onKeyDown tests them to choose what
 * the back key does. A multiplayer match runs in this order: create or join a room, pass the
 * waiting room, then startPreGame exchanges profile, rank and a random number with the opponent.
 * The higher number deals the 25-card set and takes the first timed turn, and the two devices
 * relay moves, timeouts and rematch requests as short byte messages. Rank points are kept on a web
 * server and updated over HTTP after a match. Achievements and leaderboard scores wait in
 * AccomplishmentsOutbox, which is kept in SharedPreferences until the player is signed in.
 */
package com.talvabex.pairmatchonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Every fragment listener and every real-time multiplayer listener is implemented here, so room,
 * message, invitation and screen callbacks all land on this one object. Many fields are static,
 * which lets surface views and fragments read them, such as mStage, mCardsSet and mVib, without
 * holding a reference to the activity.
 */
public class MainActivity extends BaseGameActivity implements View.OnClickListener, MainMenuFragment.Listener,
StageSelectFragment.Listener, SingleGameFragment.Listener, PauseFragment.Listener, WinFragment.Listener, MultiGameFragment.Listener,
RankFragment.Listener,
RealTimeMessageReceivedListener,  RoomStatusUpdateListener,  RoomUpdateListener, OnInvitationReceivedListener
{
	/**
	 * Application context stored in onCreate. Animations, the image and sound managers and the
	 * Play Games ImageManager use it, so it stays valid while the activity is recreated.
	 */
	static public Context mContext;
	/**
	 * Shared vibrator; onClick buzzes it for 10 ms on every registered button.
	 */
	public static Vibrator mVib;

	/**
	 * Name of the single preference file. It holds the first-run flag, both mute flags and the
	 * saved outbox entries.
	 */
	private static final String MY_PREF = "my_pref";
	/**
	 * Opened in onCreate before mOutbox.loadLocal and before isBgmMuted() are called, because both
	 * read from it.
	 */
	SharedPreferences sp;

	// Music manager
	MediaPlayer mp;
	/**
	 * Static so game views can read it directly. It is set only through fxOn and fxOff, which the
	 * effects radio group calls when onCreate checks the stored choice.
	 */
	public static boolean isFxMuted;
	/**
	 * In-memory copy of the stored music flag. onCreate, onResume and the delayed first start read
	 * this field rather than the preference.
	 */
	boolean isBgmMuted;

	// For Animation
	Animation fadeInAnimation;
	/**
	 * Last step of the intro chain: when it ends, the cover is removed and the play buttons are
	 * shown.
	 */
	Animation fadeOutAnimation;
	Animation slidingInLeftAnimation;

	/**
	 * One-based number of the current single-player stage. getLeaderboardIdByStage and
	 * updateSingleplayerLeaderboards read it, and 13 there stands for the multiplayer rank board
	 * instead of a stage.
	 */
	static public int mStage = 1;
	/**
	 * Same as the number of rows in mStageInfo below.
	 */
	static final int MAX_SINGLE_STAGE = 12;

	/**
	 * Twelve rows, one per single-player stage, with five ints each, read by other classes through
	 * this public static array.
	 */
	public static final int[][] mStageInfo = {
		{3, 3, 1, 3, 4},
		{3, 3, 3, 3, 4},
		{4, 4, 0, 5, 12},
		{4, 4, 2, 5, 15},
		{4, 4, 4, 5, 17},
		{5, 5, 1, 7, 20},
		{5, 5, 3, 7, 25},
		{5, 5, 5, 8, 30},
		{6, 6, 0, 10, 40},
		{6, 6, 2, 10, 50},
		{6, 6, 4, 10, 60},
		{6, 6, 6, 10, 65}
	};

	/**
	 * 25 cards. makeCardsSet puts 1 + i/2 in slot i, so values 1 to 12 each appear twice and value
	 * 13 appears once (i = 24).
	 */
	static final int NUM_OF_CARDS_IN_MULTI_GAME = 25;
	/**
	 * Shared deck. The pregame winner fills it with makeCardsSet and sends it; the other device
	 * overwrites it from the received message before startMainGame.
	 */
	static int[] mCardsSet = new int[NUM_OF_CARDS_IN_MULTI_GAME];

	/**
	 * Values for the type argument of switchToFragment and onStageSelectRequested. Any other value
	 * swaps fragments with no custom animation.
	 */
	public static final int ANIMATION_SLIDE_RIGHT_IN = 0;
	public static final int ANIMATION_SLIDE_LEFT_IN = 1;

	/**
	 * Rebuilt by GetTop100RankTask as 100 slots. Slots past the number of lines the server
	 * returned stay null.
	 */
	public static Rank[] arrayRank;

	// Fragments
	boolean isLatestVersion = false;
	/**
	 * Screen flags. setFalseAllFragFlag clears them all before a single one is set, except
	 * mSlidingMenu, which is toggled separately.
	 */
	boolean mMainMenu = false;
	boolean mStageSelect = false;
	boolean mSingleGame = false;
	boolean mWin = false;
	boolean mMultiGame = false;
	/**
	 * Makes sure the game-over popup is shown only once per match; resetGameVars clears it for a
	 * new match or rematch.
	 */
	boolean isMultiGameEnd = false;
	/**
	 * Makes sure the disconnect popup and its rank handling run only once per match; it also stops
	 * onStop from showing a second disconnect popup.
	 */
	boolean isMultiGameDisconnected = false;
	boolean mRank = false;
	boolean mSlidingMenu = false;
	MainMenuFragment mMainMenuFragment;
	StageSelectFragment mStageSelectFragment;
	SingleGameFragment mSingleGameFragment;
	PauseFragment mPauseFragment;
	WinFragment mWinFragment;
	MultiGameFragment mMultiGameFragment;
	RankFragment mRankFragment;

	// For Achievements and Leader Boards
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

	// For multiplayer game
	ArrayList<Participant> mParticipants = null;
	/**
	 * Index of the local player; USER2 is the opponent on the other device.
	 */
	final int USER1 = 0;
	final int USER2 = 1;
	/**
	 * Starts as USER2, so the local player cannot act until checkPregameResult or a card set from
	 * the winner decides who goes first.
	 */
	int mTurn = USER2;
	/**
	 * Game account name, set on sign-in. It is the key for all rank-server queries about the local
	 * player.
	 */
	String mUser1Account = null;
	String mUser2Account = null;
	String mUser1Name = null;
	String mUser2Name = null;
	/**
	 * Profile image URLs. They are sent to the opponent as a picture message and written to the
	 * rank server with the record.
	 */
	String mUser1Url;
	String mUser2Url;
	/**
	 * Rank points, loaded from the server. A server with no record counts as 1500.
	 */
	int mUser1RankPoint;
	int mUser2RankPoint;
	int mUser1RankNum;
	int mUser1Score = 0;
	int mUser2Score = 0;
	/**
	 * Win, lose and draw counters. Each Count field is their sum, and the rank tasks use it to
	 * pick the K factor.
	 */
	static int mUser1Win;
	static int mUser1Lose;
	static int mUser1Draw;
	static int mUser1Count;
	static int mUser2Win;
	static int mUser2Lose;
	static int mUser2Draw;
	static int mUser2Count;
	/**
	 * Local player's picture for the rank screen, downloaded by onGetMyRankTaskRequested. It stays
	 * null when the download fails.
	 */
	Bitmap bitmap_mypic;
	Bitmap mUser2Bitmap;
	/**
	 * Local icon URI, loaded into the pre-game view by the Play Games ImageManager.
	 */
	Uri mMyUri;

	// Request codes for our UI state machine
	final int RC_RESOLVE = 5000;
	/**
	 * Used for the achievements and leaderboard screens. onActivityResult has no case for it, so
	 * their results are ignored.
	 */
	final int RC_UNUSED = 5001;
	final int RC_SELECT_PLAYERS = 10000;
	final int RC_INVITATION_INBOX = 10001;
	/**
	 * Result of the waiting room UI. RESULT_OK starts the match; leaving or cancelling leaves the
	 * room and returns home.
	 */
	final int RC_WAITING_ROOM = 10002;

	// room ID where the currently active game is taking place; null if we're not playing.
	String mRoomId = null;
	/**
	 * Participant ids are scoped to the room and are not account names. mUser2Id is set by
	 * updateRoom and again from the sender of every received message.
	 */
	String mUser1Id = null;
	String mUser2Id = null;
	/**
	 * Null when no invitation popup is pending. It is set by onInvitationReceived and cleared on
	 * accept, decline or removal.
	 */
	String mIncomingInvitationId = null;

	// These arrays will hold the buttons' resource IDs, so
	// we can get references to them & hide/show them later.
	static final int[] CLICKABLES = {
		R.id.btn_accept_popup_invitation, R.id.btn_decline_popup_invitation, R.id.btn_multigame_popup_rematch, R.id.btn_multigame_popup_resume, R.id.btn_multigame_popup_leave
		,R.id.btn_close, R.id.btn_achievements, R.id.btn_leaderboards_single, R.id.btn_leaderboards_multi, R.id.btn_invite, R.id.btn_seeinvitation
		, R.id.sign_in_button, R.id.sign_out_button, R.id.btn_share, R.id.btn_rate, R.id.btn_moregames
	};

	// supported number of opponents (players on the other devices) in this game
	final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;

	// protocol
	public int mChoice = 0;

	/**
	 * Two-byte buffer for message types 0 to 5: the type, then one payload byte.
	 */
	byte[] mMsgBufShort = new byte[2];
	/**
	 * Type byte followed by the 25 card values.
	 */
	byte[] mMsgBufMedium = new byte[NUM_OF_CARDS_IN_MULTI_GAME+1];
	/**
	 * Type byte followed by up to 99 bytes of text, padded with spaces that the receiver trims
	 * off.
	 */
	byte[] mMsgBufLong = new byte[100];

	/**
	 * First byte of every message. broadcastChoice picks its buffer by comparing against types 6
	 * and 7, so the numbering order has to be kept.
	 */
	final static int MESSAGE_TYPE_MY_PING				= 0;
	final static int MESSAGE_TYPE_YOUR_PING				= 1;
	final static int MESSAGE_TYPE_DECISION_IN_PRE_GAME  = 2;
	final static int MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME = 3;
	final static int MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME = 4;
	final static int MESSAGE_TYPE_REMATCH				= 5;
	final static int MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME = 6;
	final static int MESSAGE_TYPE_ACCOUNT_AND_NAME		= 7;
	final static int MESSAGE_TYPE_RANK					= 8;
	final static int MESSAGE_TYPE_PICTURE				= 9;

	/**
	 * States of the connection check. PING_AWAIT means a ping was sent and no reply has come yet;
	 * PING_DIED stops the 5-second loop in startPreGame.
	 */
	final int PING_BEFORE_START							= 0;
	final int PING_AWAIT								= 1;
	final int PING_RETURNED								= 2;
	final int PING_DIED									= 3;
	/**
	 * Reset to PING_BEFORE_START when the waiting room succeeds, so startPreGame starts exactly
	 * one ping loop.
	 */
	int Ping_status										= PING_BEFORE_START;

	/**
	 * Time of the last back press that showed the exit toast, in milliseconds since the epoch.
	 */
	private long backKeyPressedTime = 0;

	/**
	 * True shows the sign-in bar and hides the sign-out bar; updateUi applies it.
	 */
	boolean mShowSignIn = true;

	final boolean ENABLE_DEBUG = true;
	/**
	 * Log tag used by the room setup and invitation code.
	 */
	final String TAG = "ExtremeMatch";

	/**
	 * Four slide animations, built in onCreate, that move a view by its own full height over 300
	 * ms. The hide helpers set GONE after 299 ms, just before the animation would end.
	 */
	TranslateAnimation anim_hide_up;
	TranslateAnimation anim_hide_down;
	TranslateAnimation anim_show_down;
	TranslateAnimation anim_show_up;

	/**
	 * Dots per inch divided by 160. For example, a 320 dpi axis gives 2.0 pixels per dp.
	 */
	public static float DP_TO_PX_SCALE_X;
	public static float DP_TO_PX_SCALE_Y;

	/**
	 * Quick games are the only ones that change rank points: both update methods return early for
	 * INVITATION.
	 */
	enum MultiGameType {
		QUICK_GAME,
		INVITATION
	}
	MultiGameType multi_type;

	/**
	 * Result from the local player's side. UpdateUser2RankPointTask turns it around, so WIN
	 * becomes a loss for the opponent.
	 */
	enum ResultOfGame {
		WIN,
		LOSE,
		DRAW
	}
	ResultOfGame resultOfGame;

	/**
	 * Set false in onCreate and true in onDestroy. The BGM flag makes the first onResume after
	 * creation skip playback, leaving the first start to the delayed runnable in onCreate.
	 */
	boolean isAlreadyExecutedForAnimation;
	boolean isAlreadyExecutedForAds;
	boolean isAlreadyExecutedForBgm;

	/**
	 * Screen size in pixels, read once in onCreate from the default display.
	 */
	public static int deviceWidth;
	public static int deviceHeight;

	/**
	 * Static so game classes can reach the save databases. The single-game one holds the stages
	 * table that getAcquiredNumOfStars sums.
	 */
	public static DBHelperForSingleGame m_dbhelper_single;
	public static DBHelperForMultiGame m_dbhelper_multi;

	/**
	 * Handler that keeps only a weak reference to the activity. It is created while the activity
	 * object is built, so it runs its work on the main thread.
	 */
	static class MyInnerHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		MyInnerHandler(MainActivity aActivity) {
			mActivity = new WeakReference<MainActivity>(aActivity);
		}
	}

	/**
	 * All delayed UI work in this class, including the multiplayer timer and the ping loop, is
	 * posted through this handler.
	 */
	MyInnerHandler mHandler = new MyInnerHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 0 is sent by onBackToHomeRequested. removeMessages(0) drops
			// every pending message with what 0, and Runnables posted to this handler also carry
			// what 0.
			switch (msg.what) {
			case 0:
				removeMessages(0);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Startup order matters here: preferences, context and databases first, then layout and click
	 * wiring, then the radio groups (whose check() calls sync the mute fields), animations,
	 * fragments, and finally a delayed music start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("viewTest", "MainActivity - onCreate");

		// Reset on every creation. onDestroy sets them to true.
		isAlreadyExecutedForAnimation = false;
		isAlreadyExecutedForAds = false;
		isAlreadyExecutedForBgm = false;

		sp = getSharedPreferences(MY_PREF, MODE_PRIVATE);

		mContext = getApplicationContext();
		// Vibrator stored in a static field so views can buzz without the activity.
		mVib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		// Both helpers use database version 1.
		m_dbhelper_single = new DBHelperForSingleGame(this, "save_single.db", null, 1);
		m_dbhelper_multi = new DBHelperForMultiGame(this, "save_multi.db", null, 1);

		// Real display size in pixels, published through the static deviceWidth and deviceHeight.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels;

		DP_TO_PX_SCALE_X = getResources().getDisplayMetrics().xdpi / 160;
		DP_TO_PX_SCALE_Y = getResources().getDisplayMetrics().ydpi / 160;

		// Posted rather than run inline, so image loading happens on the main thread after
		// onCreate returns, not on a background thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MyImageManager.getInstance().Init(mContext);
				MyImageManager.getInstance().ImageManaging(MyImageManager.LOAD_ALL);
			}
		});

		// Restores achievements and scores that were saved while signed out. pushAccomplishments
		// sends them after a later sign-in.
		mOutbox.loadLocal(this);

		// The flag is committed right after the shortcut broadcast, so the install request is sent
		// only on the first launch.
		boolean isFirstTime = sp.getBoolean("isFirstTime", true);	// On first execution, shortcut icon will be added on home screen.
		if(isFirstTime) {
			addShortcut(mContext);
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean("isFirstTime", false);
			e.commit();
		}

		// Sound loading is deferred the same way as image loading.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				SoundManager.getInstance().Init(mContext);
				SoundManager.getInstance().addAllSound();
			}
		});
		// Volume keys then change the music stream, the same stream whose level setMediaPlayer
		// scales against.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Runs in the background. Until it succeeds, isLatestVersion stays false and every online
		// feature shows the update alert.
		new CheckAppVersionTask().execute();

		// The layout must be set before the CLICKABLES loop, because findViewById returns null
		// until then.
		setContentView(R.layout.activity_main);

		// set the click listeners for all clickable buttons
		for (int i : CLICKABLES)
			findViewById(i).setOnClickListener(this);

		// For showing ads
		if(isAlreadyExecutedForAds) {
			isAlreadyExecutedForAds = true;
			AdView adView = (AdView)findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(getString(R.string.test_device_id))
			.build();
			adView.loadAd(adRequest);
		} else {
			// The ad request is posted 2000 ms after startup, and the test device id comes from a
			// string resource.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AdView adView = (AdView)findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(getString(R.string.test_device_id))
					.build();
					adView.loadAd(adRequest);
				}
			}, 2000);
		}

		// Setting BGM radio buttons
		RadioGroup rg_bgm = (RadioGroup)findViewById(R.id.bgmgroup);
		// The listener is attached before check(), so check() calls bgmOn or bgmOff and sets
		// isBgmMuted to match the stored preference. Since the stored value already matches the
		// choice, neither method creates or releases the player here.
		rg_bgm.setOnCheckedChangeListener(bgmCheckListener);

		if(isBgmMuted())
			rg_bgm.check(R.id.bgm_off);
		else
			rg_bgm.check(R.id.bgm_on);

		// Setting Fx radio buttons
		RadioGroup rg_fx = (RadioGroup)findViewById(R.id.fxgroup);
		// Same ordering as the music group: check() runs fxOn or fxOff, which sets the static
		// isFxMuted.
		rg_fx.setOnCheckedChangeListener(fxCheckListener);

		if(isFxMuted())
			rg_fx.check(R.id.fx_off);
		else
			rg_fx.check(R.id.fx_on);

		// Make animations
		anim_hide_up = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		// Moves from the view's own position up by one full height over 300 ms. It is used to hide
		// the ad and the invitation popup.
		anim_hide_up.setDuration(300);

		anim_hide_down = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		anim_hide_down.setDuration(300);

		anim_show_down = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		anim_show_down.setDuration(300);

		anim_show_up = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		anim_show_up.setDuration(300);

		// Intro chain started by initFirstAnimations: appname1 slides in; when it ends, appname2
		// fades in 500 ms later; that end plays the logo sound and starts FirstAnimationTask2 1000
		// ms later, which fades out the cover.
		slidingInLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left2);
		slidingInLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.appname2).setVisibility(View.VISIBLE);
						findViewById(R.id.appname2).startAnimation(fadeInAnimation);
					}
				}, 500);
			}
		});

		// Assigned after the listener above that uses it. That works because the listener reads
		// the field only when the earlier animation ends.
		fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_500);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				SoundManager.getInstance().play(SoundManager.SOUND_LOGO);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new FirstAnimationTask2().execute();
					}
				}, 1000);
			}
		});

		// Ends the intro: the cover goes away and the play buttons appear.
		fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				findViewById(R.id.cover).setVisibility(View.GONE);
				findViewById(R.id.playbuttons).setVisibility(View.VISIBLE);
			}
		});

		// Set and display Fragments
		mMainMenuFragment = new MainMenuFragment();
		// Every fragment is created once and reused. Later screen changes replace the container
		// with one of these same instances.
		mStageSelectFragment = new StageSelectFragment();
		mSingleGameFragment = new SingleGameFragment();
		mPauseFragment = new PauseFragment();
		mWinFragment = new WinFragment();
		mMultiGameFragment = new MultiGameFragment();
		mRankFragment = new RankFragment();

		// Listeners are set before any fragment is shown, so callbacks reach this activity from
		// the first view creation on.
		mMainMenuFragment.setListener(this);
		mStageSelectFragment.setListener(this);
		mSingleGameFragment.setListener(this);
		mPauseFragment.setListener(this);
		mWinFragment.setListener(this);
		mMultiGameFragment.setListener(this);
		mRankFragment.setListener(this);

		// The first screen is added rather than replaced, because the container is still empty.
		getSupportFragmentManager().beginTransaction()
		.add(R.id.fragment_container, mMainMenuFragment)
		.commit();

		Time now = new Time();
		now.setToNow();
		Log.d("bgm", "now1: " + now);

		// First music start, 3500 ms after creation. It is guarded by the isBgmMuted field that
		// the radio-group check has set, and it pairs with onResume skipping its own start the
		// first time.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d("bgm", "play bgm for the first time");
				Log.d("bgm", "isBgmMuted: " + isBgmMuted);
				if(!isBgmMuted) {
					setMediaPlayer();
					mp.start();
					Log.d("bgm", "mp.start() in onCreate();");
					Time now = new Time();
					now.setToNow();
					Log.d("bgm", "now2: " + now);
				}
			}
		}, 3500);

	}

	/**
	 * Refreshes the sign-in and sign-out bars each time the activity becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateUi();
	}

	/**
	 * The player is released whenever the activity pauses. onResume builds a new one, because a
	 * released MediaPlayer cannot be restarted.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if( mp != null )
			mp.release();
		mp = null;
	}

	void setMediaPlayer()
	{
		// Looping player for background music. Its volume is the current music volume divided by
		// the maximum; for example, level 10 of 15 gives 0.667 on both channels.
		mp = MediaPlayer.create(this, R.raw.bgm);
		mp.setLooping(true);

		float streamVolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume / ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mp.setVolume(streamVolume, streamVolume);
	}

	/**
	 * Restarts music when the user returns, but not on the first resume after onCreate, where the
	 * delayed start in onCreate plays it instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("bgm", "onResume");
		Log.d("bgm", "isBgmMuted: " + isBgmMuted);
		if(!isBgmMuted) {
			Log.d("bgm", "isAlreadyExecutedForBgm: " + isAlreadyExecutedForBgm);
			if(isAlreadyExecutedForBgm) {
				if(mp == null)
					setMediaPlayer();
				mp.start();
				Log.d("bgm", "mp.start() in onResume();");
			} else {
				isAlreadyExecutedForBgm = true;
			}
			Log.d("bgm", "isAlreadyExecutedForBgm: " + isAlreadyExecutedForBgm);
		}
	}

	/**
	 * One handler for every id in CLICKABLES. Each click vibrates and plays the button sound
	 * before doing its action.
	 */
	@Override
	public void onClick(View view) {
		mVib.vibrate(10);
		SoundManager.getInstance().play(SoundManager.SOUND_BBOK);
		switch (view.getId()) {
		case R.id.btn_multigame_popup_rematch:
			onMultiGamePopupRematchRequested();
			break;
		case R.id.btn_multigame_popup_resume:
			onMultiGamePopupResumeRequested();
			break;
		case R.id.btn_multigame_popup_leave:
			onMultiGamePopupLeaveRequested();
			break;
		case R.id.btn_decline_popup_invitation:
			declinePopupInvitation();
			break;
		case R.id.btn_accept_popup_invitation:
			acceptPopupInvitation();
			break;
		case R.id.btn_close:
			onHideSlidingMenuRequested();
			break;
		case R.id.btn_leaderboards_single:
			onShowAllLeaderboardsRequested();
			break;
		case R.id.btn_leaderboards_multi:
			onMultiplayRankRequested();
			break;
		case R.id.btn_achievements:
			onShowAchievementsRequested();
			break;
		case R.id.sign_in_button:
			onSignInButtonClicked();
			break;
		case R.id.sign_out_button:
			onSignOutButtonClicked();
			break;
		case R.id.btn_invite:
			onInvitePlayersRequested();
			break;
		case R.id.btn_seeinvitation:
			onSeeInvitationsRequested();
			break;
		case R.id.btn_rate:
			onRateButtonClicked();
			break;
		case R.id.btn_share:
			onShareButtonClicked();
			break;
		case R.id.btn_moregames:
			onMoreGamesButtonClicked();
			break;
		}
	}

	/**
	 * Called by the main menu fragment. It waits 500 ms and then starts the intro chain.
	 */
	@Override
	public void initFirstAnimations() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new FirstAnimationTask1().execute();
			}
		}, 500);
	}

	/**
	 * doInBackground only posts to the main-thread handler, so the views are changed on the main
	 * thread. If the task is cancelled, it jumps straight to the final intro state.
	 */
	private class FirstAnimationTask1 extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.appname1).setVisibility(View.VISIBLE);
					findViewById(R.id.appname1).startAnimation(slidingInLeftAnimation);
				}
			});
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.cover).setVisibility(View.GONE);
					findViewById(R.id.playbuttons).setVisibility(View.VISIBLE);
					findViewById(R.id.appname1).setVisibility(View.VISIBLE);
					findViewById(R.id.appname2).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Second intro step: fades out the cover. On cancel it shows the final layout directly, just
	 * like the first task.
	 */
	private class FirstAnimationTask2 extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.cover).startAnimation(fadeOutAnimation);
				}
			});
			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.cover).setVisibility(View.GONE);
					findViewById(R.id.playbuttons).setVisibility(View.VISIBLE);
					findViewById(R.id.appname1).setVisibility(View.VISIBLE);
					findViewById(R.id.appname2).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Stores the choice and redraws both bars at once.
	 */
	void setShowSignInButton(boolean showSignIn) {
		mShowSignIn = showSignIn;
		updateUi();
	}

	void updateUi() {
		findViewById(R.id.sign_in_bar).setVisibility(mShowSignIn ?
				View.VISIBLE : View.GONE);
		findViewById(R.id.sign_out_bar).setVisibility(mShowSignIn ?
				View.GONE : View.VISIBLE);
	}

	/**
	 * Asks the home launcher to add a shortcut that opens this activity. The "duplicate" extra is
	 * set to false so a launcher that reads it does not add a second icon.
	 */
	private void addShortcut(Context context) {
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.setClassName(context, this.getClass().getName());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,R.drawable.ic_launcher));
		intent.putExtra("duplicate", false);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(intent);
	}

	/**
	 * Replaces the container's fragment, sliding in from the right or left according to type. Any
	 * other type value gives no animation.
	 */
	void switchToFragment(Fragment newFrag, int type) {
		FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();

		switch(type) {
		case ANIMATION_SLIDE_RIGHT_IN:
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case ANIMATION_SLIDE_LEFT_IN:
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}

		ft.replace(R.id.fragment_container, newFrag)
		.commit();
	}

	/**
	 * Plain replace with no animation, used for game and result screens.
	 */
	void switchToFragment(Fragment newFrag) {
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.fragment_container, newFrag)
		.commit();
	}

	/**
	 * Clears only the screen flags. mSlidingMenu, isMultiGameEnd and isMultiGameDisconnected keep
	 * their values.
	 */
	void setFalseAllFragFlag() {
		mMainMenu = false;
		mStageSelect = false;
		mSingleGame = false;
		mWin = false;
		mMultiGame = false;
		mRank = false;
	}

	/**
	 * Common exit to the main menu, used by stage select, game errors and leaving a room. It
	 * clears pending handler work, stops the turn timer, brings the ad back and hides the wait
	 * overlay.
	 */
	@Override
	public void onBackToHomeRequested() {
		Log.d("disconnect", "onBackToHomeRequested()");
		if(mMultiGame || mSingleGame) {
			// Only from a game screen: the handler's what-0 case drops pending queued work.
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
		setFalseAllFragFlag();
		mMainMenu = true;
		// The turn timer runnable checks timer_run on every tick, so clearing it stops the
		// countdown.
		timer_run = false;
		showAdAndButtonTab();
		findViewById(R.id.screen_wait).setVisibility(View.GONE);
		switchToFragment(mMainMenuFragment, ANIMATION_SLIDE_LEFT_IN);
	}

	/**
	 * Full-screen wait overlay shown while a room is being set up. showWaitingRoom and
	 * onBackToHomeRequested hide it again.
	 */
	void onWaitRequested() {
		Log.d("waitScreen", "onWaitRequested()");
		hideAdAndButtonTab();
		findViewById(R.id.screen_wait).setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the store page in a browser through a VIEW intent.
	 */
	@Override
	public void onAdsWebPageRequested() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse("http://shop.example/store"));
		startActivity(i);
	}

	void hideAdAndButtonTab() {
		hideAd();
	}

	/**
	 * Animates only when the ad is visible, so calling it twice does not replay the slide.
	 */
	void hideAd() {
		if(findViewById(R.id.adView).getVisibility()==View.VISIBLE)
			hideViewByPushingUp(R.id.adView);
	}

	void showAdAndButtonTab() {
		showAd();
	}

	void showAd() {
		if(findViewById(R.id.adView).getVisibility()==View.GONE)
			showViewByPushingDown(R.id.adView);
	}

	/**
	 * The id is copied to a final local for the delayed runnable. 299 ms is just under the 300 ms
	 * animation, so the view is gone before the slide would snap back.
	 */
	void hideViewByPushingUp(int id) {
		final int ID = id;
		findViewById(ID).startAnimation(anim_hide_up);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(ID).setVisibility(View.GONE);
			}
		}, 299);
	}

	void hideViewByPushingDown(int id) {
		final int ID = id;
		findViewById(ID).startAnimation(anim_hide_down);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(ID).setVisibility(View.GONE);
			}
		}, 299);
	}

	/**
	 * Visibility is set before the animation starts; an animation on a GONE view would not be
	 * drawn.
	 */
	void showViewByPushingDown(int id) {
		final View view = findViewById(id);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim_show_down);
	}

	void showViewByPushingUp(int id) {
		final View view = findViewById(id);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim_show_up);
	}

	/**
	 * Toggles the settings menu. The slide runs through a posted Runnable, and the visibility
	 * check keeps it from animating when the menu is already shown.
	 */
	@Override
	public void onShowSlidingMenuRequested() {
		if(mSlidingMenu) {
			onHideSlidingMenuRequested();
		} else {
			mSlidingMenu = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					final LinearLayout slidingMenu = (LinearLayout) findViewById(R.id.sliding_menu_container);
					// fillAfter keeps the slid-in position once the animation finishes.
					if(slidingMenu.getVisibility()!=View.VISIBLE) {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
						anim.setFillAfter(true);
						slidingMenu.setVisibility(View.VISIBLE);
						slidingMenu.startAnimation(anim);
					}
				}
			});
		}
	}

	/**
	 * Slides the menu out and, at the end, clears the kept transform before setting GONE. If a
	 * single game is showing, it calls play() on it.
	 */
	public void onHideSlidingMenuRequested() {
		mSlidingMenu = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final LinearLayout slidingMenu = (LinearLayout) findViewById(R.id.sliding_menu_container);
				if(slidingMenu.getVisibility()!=View.GONE) {
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							final LinearLayout slidingMenu = (LinearLayout) findViewById(R.id.sliding_menu_container);
							// Without clearAnimation, the fillAfter transform would stay on the
							// view after it is hidden.
							slidingMenu.clearAnimation();
							slidingMenu.setVisibility(View.GONE);
							slidingMenu.setEnabled(true);
							if(mSingleGame)
								mSingleGameFragment.play();
						}
					});
					slidingMenu.startAnimation(anim);
				}
			}
		});
	}

	/**
	 * direction is ANIMATION_SLIDE_RIGHT_IN or ANIMATION_SLIDE_LEFT_IN; back from the win screen
	 * uses LEFT_IN.
	 */
	@Override
	public void onStageSelectRequested(int direction) {
		setFalseAllFragFlag();
		mStageSelect = true;
		showAd();
		switchToFragment(mStageSelectFragment, direction);
	}

	/**
	 * Entering a single game hides the ad and sets the only flag that routes back presses to
	 * pause().
	 */
	@Override
	public void onStartGameRequested() {
		setFalseAllFragFlag();
		mSingleGame = true;
		hideAdAndButtonTab();
		switchToFragment(mSingleGameFragment);
	}

	/**
	 * Any earlier pause dialog with the same tag is removed first, and the transaction goes on the
	 * back stack so back dismisses the dialog.
	 */
	@Override
	public void onPauseDialogRequested() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_pause");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		mPauseFragment.show(ft, "dialog_pause");
	}

	/**
	 * Adds up the star column of every row in the stages table. For example, rows with 3, 2 and 0
	 * stars return 5. The database is opened and closed on each call.
	 */
	@Override
	public int getAcquiredNumOfStars() {
		int num = 0;
		SQLiteDatabase db = m_dbhelper_single.getReadableDatabase();

		Cursor cursor = db.query("stages", new String[]{"stage", "star"}, null, null, null, null, "stage");
		if ( cursor.getCount() > 0 ) {
			while(cursor.moveToNext()) {
				num += cursor.getInt(1);
			}
		}
		cursor.close();
		db.close();
		return num;
	}

	/**
	 * Shows the result and records the time. checkForAchievements already pushes the outbox, but
	 * the stage score is set only afterwards, so the second pushAccomplishments is what uploads
	 * it.
	 */
	@Override
	public void onEnterScoreRequested(int time, int myBestTime, int star) {
		Log.d("viewTest", "MainActivity - onEnteredScore");
		mWinFragment.setFinalScore(time, myBestTime, star);
		checkForAchievements("time", time);
		updateSingleplayerLeaderboards(time);
		pushAccomplishments();
		showAd();
		setFalseAllFragFlag();
		mWin = true;
		switchToFragment(mWinFragment);
	}

	/**
	 * The get-ready banner slides in from the top. Touch on the single-game surface is enabled
	 * only when that slide finishes, so taps during the banner are not counted.
	 */
	@Override
	public void onShowGetReadyImage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final ImageView getReady = (ImageView) findViewById(R.id.getready);
				if(getReady.getVisibility()!=View.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							// Static flag on the surface view: the board accepts touches only
							// after the banner has settled.
							SingleGameSurfaceView.mState_touch = SingleGameSurfaceView.STATE_TOUCHABLE;
							final ImageView getReady = (ImageView) findViewById(R.id.getready);
							getReady.clearAnimation();
							getReady.setEnabled(true);
						}
					});
					getReady.setVisibility(View.VISIBLE);
					getReady.startAnimation(anim);
				}
			}
		});
	}

	/**
	 * Slides the banner up and sets it GONE at the end, after clearing the fillAfter transform.
	 */
	@Override
	public void onHideGetReadyImage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final ImageView getReady = (ImageView) findViewById(R.id.getready);
				if(getReady.getVisibility()!=View.GONE) {
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_up);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							final ImageView getReady = (ImageView) findViewById(R.id.getready);
							getReady.clearAnimation();
							getReady.setVisibility(View.GONE);
							getReady.setEnabled(true);
						}
					});
					getReady.startAnimation(anim);
				}
			}
		});
	}

	/**
	 * Hides the banner with no animation.
	 */
	@Override
	public void onHideGetReadyImageImmediately() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageView getReady = (ImageView)findViewById(R.id.getready);
				getReady.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The same gate as the invite, inbox, achievements and leaderboard actions: no network shows a
	 * toast, signed out starts sign-in, and an old version shows the update dialog.
	 */
	@Override
	public void onQuickGameRequested() {
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else if(!isSignedIn()) {
			Toast.makeText(this, getString(R.string.error_signedin), Toast.LENGTH_LONG).show();
			onSignInButtonClicked();
		} else if(!isLatestVersion) {
			showUpdateAlert();
		} else {
			onWaitRequested();
			startQuickGame();
		}
	}

	/**
	 * Dialog whose UPDATE button opens this app's store page through a market: URI built from the
	 * package_name resource.
	 */
	void showUpdateAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.title_version)
		.setMessage(R.string.error_version)
		.setCancelable(true)
		.setPositiveButton("UPDATE",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+getString(R.string.package_name)));
				startActivity(intent);
			}
		})
		.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				dialog.cancel();
			}
		}).create();

		alertDialog.show();
	}

	// Open the create-game screen
	public void onInvitePlayersRequested() {
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else if(!isSignedIn()) {
			Toast.makeText(this, getString(R.string.error_signedin), Toast.LENGTH_LONG).show();
			onSignInButtonClicked();
		} else if(!isLatestVersion) {
			showUpdateAlert();
		} else {
			// The select-opponents UI allows exactly one opponent, because MIN_OPPONENTS and
			// MAX_OPPONENTS are both 1. Its result arrives under RC_SELECT_PLAYERS.
			Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(getApiClient(), MIN_OPPONENTS, MAX_OPPONENTS);
			startActivityForResult(intent, RC_SELECT_PLAYERS);
			onHideSlidingMenuRequested();
		}
	}

	// Open the inbox screen
	public void onSeeInvitationsRequested() {
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else if(!isSignedIn()) {
			Toast.makeText(this, getString(R.string.error_signedin), Toast.LENGTH_LONG).show();
			onSignInButtonClicked();
		} else if(!isLatestVersion) {
			showUpdateAlert();
		} else {
			// The chosen invitation comes back under RC_INVITATION_INBOX and is handled by
			// handleInvitationInboxResult.
			Intent intent = Games.Invitations.getInvitationInboxIntent(getApiClient());
			startActivityForResult(intent, RC_INVITATION_INBOX);
			onHideSlidingMenuRequested();
		}
	}

	// Accept the given invitation.
	void acceptPopupInvitation() {
		// Accepting from the popup during a single game removes the get-ready banner and tells the
		// single game fragment that its game has ended.
		if(mSingleGame) {
			onHideGetReadyImage();
			SingleGameFragment.isGameplayFragmentEndedNow = true;
		}
		// The id is read before it is cleared. Clearing it makes invitationPopupUpdate slide the
		// popup away.
		acceptInviteToRoom(mIncomingInvitationId);
		mIncomingInvitationId = null;
		invitationPopupUpdate();
	}

	// Decline the given invitation
	void declinePopupInvitation() {
		// Sends the decline with the stored id, then hides the popup the same way as accepting
		// does.
		Games.RealTimeMultiplayer.declineInvitation(getApiClient(), mIncomingInvitationId);
		mIncomingInvitationId = null;
		invitationPopupUpdate();
	}

	/**
	 * Records the local rematch request, then hides rematch and leave so the request cannot be
	 * sent twice.
	 */
	void onMultiGamePopupRematchRequested() {
		Log.d("multiplay", "onMultiGamePopupRematchRequested()");
		((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.rematch_requested));
		findViewById(R.id.btn_multigame_popup_rematch).setVisibility(View.GONE);
		findViewById(R.id.btn_multigame_popup_leave).setVisibility(View.GONE);
		// Only the presence of the key matters: checkRematchResult counts map entries, one meaning
		// waiting and two meaning both agreed.
		mParticipantChoice.put(mUser1Id, 82);
		// After a disconnect there is nobody to tell, so only the text changes.
		if(!isMultiGameDisconnected) {
			broadcastChoice(MESSAGE_TYPE_REMATCH);
			checkRematchResult();
		}
	}

	/**
	 * Closes the in-game popup and keeps the match running.
	 */
	void onMultiGamePopupResumeRequested() {
		findViewById(R.id.multigame_popup).setVisibility(View.GONE);
	}

	/**
	 * Leaves the room first, so the ping loop and timer stop before returning home.
	 */
	void onMultiGamePopupLeaveRequested() {
		findViewById(R.id.multigame_popup).setVisibility(View.GONE);
		leaveRoom();
		onBackToHomeRequested();
	}

	/**
	 * The rank screen is added on top of the current screen in its own container. Setting mRank
	 * makes the next back press remove it.
	 */
	void onMultiplayRankRequested() {
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else {
			FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
			ft.add(R.id.fragment_container_for_leaderboards_multi, mRankFragment);
			ft.commit();
			mRank = true;
		}
	}

	// Handle the results of the "select players", "invitation inbox" and "waiting room" UIs.
	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// Dispatches the three UI results used for room setup. Requests made with RC_UNUSED fall
		// through with no action.
		super.onActivityResult(requestCode, responseCode, intent);

		switch (requestCode) {
		case RC_SELECT_PLAYERS:
			// we got the result from the "select players" UI -- ready to create the room
			handleSelectPlayersResult(responseCode, intent);
			break;
		case RC_INVITATION_INBOX:
			// we got the result from the "select invitation" UI (invitation inbox). We're
			// ready to accept the selected invitation:
			handleInvitationInboxResult(responseCode, intent);
			break;
		case RC_WAITING_ROOM:
			// we got the result from the "waiting room" UI.
			if (responseCode == Activity.RESULT_OK) {
				// ready to start playing
				Log.d("disconnect", "responseCode == Activity.RESULT_OK");
				// Resetting the ping state lets startPreGame start a new connection check for this
				// room.
				Ping_status = PING_BEFORE_START;
				startPreGame(true);
			}
			else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
				// player indicated that they want to leave the room
				Log.d("disconnect", "responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM");
				// Leaving the waiting room or cancelling it both end the attempt and go home.
				leaveRoom();
				onBackToHomeRequested();
			}
			else if (responseCode == Activity.RESULT_CANCELED) {
				// Dialog was cancelled (user pressed back key, for instance). In our game,
				// this means leaving the room too.
				Log.d("disconnect", "responseCode == Activity.RESULT_CANCELED");
				leaveRoom();
				onBackToHomeRequested();
			}
			break;
		}
	}

	// Create a one-on-one automatch game.
	void startQuickGame() {
		// auto-match criteria to invite one random automatch opponent.
		Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);

		// build the room config:
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
		// This activity receives messages and room status. RoomConfig.builder(this) also makes it
		// the RoomUpdateListener.
		roomConfigBuilder.setMessageReceivedListener(this);
		roomConfigBuilder.setRoomStatusUpdateListener(this);
		roomConfigBuilder.setAutoMatchCriteria(am);
		RoomConfig roomConfig = roomConfigBuilder.build();

		// prevent screen from sleeping during handshake
		keepScreenOn();

		// go to game screen
		resetGameVars();
		// The rank-point updates in updateUser1RankPoint and updateUser2RankPoint check for
		// QUICK_GAME. resetGameVars runs before create so the room callbacks start from clean
		// match state.
		multi_type = MultiGameType.QUICK_GAME;
		Games.RealTimeMultiplayer.create(getApiClient(), roomConfig);
	}

	// Handle the result of the invitation inbox UI, where the player can pick an invitation
	// to accept. We react by accepting the selected invitation, if any.
	private void handleInvitationInboxResult(int response, Intent data) {
		// A cancelled inbox only logs; the wait screen was never shown on this path.
		if (response != Activity.RESULT_OK) {
			Log.w(TAG, "*** invitation inbox UI cancelled, " + response);
			return;
		}

		Log.d(TAG, "Invitation inbox UI succeeded.");
		// The chosen invitation arrives as a parcelable extra and is accepted the same way as one
		// from the popup.
		Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

		// accept the invitation
		acceptInviteToRoom(inv.getInvitationId());
	}

	// Handle the result of the "Select players UI" we launched when the user clicked the
	// "Invite friends" button. We react by creating a room with those players.
	private void handleSelectPlayersResult(int response, Intent data) {
		// A cancel returns before onWaitRequested, so the ad and buttons stay as they were.
		if (response != Activity.RESULT_OK) {
			Log.w(TAG, "*** select players UI cancelled, " + response);
			return;
		}

		Log.d(TAG, "Select players UI succeeded.");

		onWaitRequested();

		// get the invitee list
		ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
		Log.d(TAG, "Invitee count: " + invitees.size());

		// get the automatch criteria
		Bundle autoMatchCriteria = null;
		int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
		int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

		// Auto-match criteria are added only when the picker asked for auto-matched players;
		// otherwise only the invitees are used.
		if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
			autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
					minAutoMatchPlayers, maxAutoMatchPlayers, 0);
			Log.d(TAG, "Automatch criteria: " + autoMatchCriteria);
		}

		// create the room
		Log.d(TAG, "Creating room...");
		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.addPlayersToInvite(invitees);
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		if (autoMatchCriteria != null) {
			rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		}
		// prevent screen from sleeping during handshake
		keepScreenOn();

		// go to game screen
		resetGameVars();
		multi_type = MultiGameType.INVITATION;
		Games.RealTimeMultiplayer.create(getApiClient(), rtmConfigBuilder.build());
		Log.d(TAG, "Room created, waiting for it to be ready...");
	}

	// Accept the given invitation.
	void acceptInviteToRoom(String invId) {
		// accept the invitation
		Log.d(TAG, "Accepting invitation: " + invId);
		onWaitRequested();

		// Joining goes through the same listeners as creating a room. onJoinedRoom then shows the
		// waiting room.
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
		roomConfigBuilder.setInvitationIdToAccept(invId)
		.setMessageReceivedListener(this)
		.setRoomStatusUpdateListener(this);

		// prevent screen from sleeping during handshake
		keepScreenOn();

		// go to game screen
		resetGameVars();
		// An accepted invitation counts as INVITATION, so the match will not change rank points.
		multi_type = MultiGameType.INVITATION;
		Games.RealTimeMultiplayer.join(getApiClient(), roomConfigBuilder.build());
	}

	/**
	 * Any stop of the activity leaves the room. A multiplayer match still running then shows the
	 * local-disconnect popup.
	 */
	@Override
	public void onStop() {
		// if we're in a room, leave it.
		leaveRoom();
		// Skipped when a disconnect was already shown, because showMultiGamePopupDisconnected acts
		// only once per match.
		if (mMultiGame && !isMultiGameDisconnected) {
			showMultiGamePopupDisconnected("USER1_DISCONNECTED");
		}
		super.onStop();
	}

	/**
	 * Frees the shared bitmaps when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		MyImageManager.getInstance().ImageManaging(MyImageManager.RECYCLE_ALL);
		isAlreadyExecutedForAnimation = true;
		isAlreadyExecutedForAds = true;
		isAlreadyExecutedForBgm = true;
		super.onDestroy();
	}

	/**
	 * Back-key handling in priority order: rank overlay, sliding menu, stage select, single game,
	 * win screen, then the multiplayer states, and finally the double-press exit on the main menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean handled = true;
    	// The rank overlay is checked first, so back closes it even when it is over another
    	// screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK && mRank) {
    		FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
    		ft.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
    		ft.remove(mRankFragment).commit();
    		mRank = false;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu) {
    		onHideSlidingMenuRequested();
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && mStageSelect) {
    		onBackToHomeRequested();
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && mSingleGame) {
    		// In a single game, back pauses instead of leaving.
    		mSingleGameFragment.pause();
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && mWin) {
    		onStageSelectRequested(ANIMATION_SLIDE_LEFT_IN);
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && mMultiGame && !isMultiGameEnd) {
    		Log.d("disconnect", "Back key in MultiGame");
    		if(findViewById(R.id.multigame_popup).getVisibility()==View.VISIBLE) {
    			findViewById(R.id.multigame_popup).setVisibility(View.GONE);
    		} else {
    			showMultiGamePopupLeave();
    		}
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && mMultiGame && isMultiGameEnd) {
    		// After the match ends, back does nothing; the game-over popup offers rematch or
    		// leave.
    		Log.d("disconnect", "Back key in MultiGameEnd");
    	}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// First press: records the time and shows a toast. For example, a press at 10000 ms
			// opens a window until 12000 ms; a second press at 11500 exits, and a press at 12500
			// shows the toast again.
			if (System.currentTimeMillis() > backKeyPressedTime + 2000){
				backKeyPressedTime = System.currentTimeMillis();
				showGuide();
				return handled;
			}
			if (System.currentTimeMillis() <= backKeyPressedTime + 2000){
				// toast was set by showGuide on the earlier press, so it is dismissed before the
				// process ends.
				toast.cancel();
				finish(); // app 종료 시키기
				System.exit(0);
			}
		}
    	else
    		handled = super.onKeyDown(keyCode, e);
    	return handled;
    }

	/**
	 * Leave confirmation: resume and leave are offered, and rematch is hidden.
	 */
	void showMultiGamePopupLeave() {
		findViewById(R.id.btn_multigame_popup_rematch).setVisibility(View.GONE);
		findViewById(R.id.btn_multigame_popup_resume).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_multigame_popup_leave).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.leave));
		((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.want_to_leave));
		SoundManager.getInstance().play(SoundManager.SOUND_QUESTION);
		findViewById(R.id.multigame_popup).setVisibility(View.VISIBLE);
	}

	/**
	 * Game-over popup with rematch and leave. The outcome string picks the title; any value other
	 * than "WIN" or "LOSE" shows the draw title.
	 */
	void showMultiGamePopupGameOver(String outcome) {
		if(!isMultiGameEnd) {
			isMultiGameEnd = true;
			findViewById(R.id.btn_multigame_popup_resume).setVisibility(View.GONE);
			findViewById(R.id.btn_multigame_popup_rematch).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_multigame_popup_leave).setVisibility(View.VISIBLE);
			if(outcome.equals("WIN"))
				((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.win));
			else if(outcome.equals("LOSE"))
				((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.lose));
			else
				((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.draw));
			((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.want_to_rematch));
			findViewById(R.id.multigame_popup).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the disconnect popup once per match. Touch is disabled and the ping loop is marked
	 * dead. A win and rank updates are granted only if the match had not already ended.
	 */
	void showMultiGamePopupDisconnected(String reason) {
		if(!isMultiGameDisconnected) {
			mMultiGameFragment.surface.mState_touch = mMultiGameFragment.surface.STATE_UNTOUCHABLE;
			// False when the match already ended normally, so its result stands and the title just
			// says disconnected.
			boolean winOrLoseProcess = true;
			if(isMultiGameEnd)
				winOrLoseProcess = false;
			isMultiGameEnd = true;
			isMultiGameDisconnected = true;
			// Stops the ping runnable, which checks for PING_DIED before rescheduling itself.
			Ping_status = PING_DIED;
			findViewById(R.id.btn_multigame_popup_resume).setVisibility(View.GONE);
			findViewById(R.id.btn_multigame_popup_rematch).setVisibility(View.GONE);
			findViewById(R.id.btn_multigame_popup_leave).setVisibility(View.VISIBLE);
			if(reason.equals("USER1_DISCONNECTED")) {
				((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.you_are_disconnnected));
				if(winOrLoseProcess) {
					((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.lose));
				} else {
					((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.disconnected));
				}
			} else if(reason.equals("USER2_DISCONNECTED")) {
				((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.opponent_disconnected));
				// The opponent vanished mid-match: this device records a win and writes both
				// players' rank records, because the opponent's device will not write its own.
				if(winOrLoseProcess) {
					((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.win));
					resultOfGame = ResultOfGame.WIN;
					updateUser1RankPoint();
					updateUser2RankPoint();
				} else {
					((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.disconnected));
				}
			} else if(reason.equals("USER2_LEAVE")) {
				((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.opponent_leave));
				if(winOrLoseProcess) {
					((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.win));
					resultOfGame = ResultOfGame.WIN;
					updateUser1RankPoint();
					updateUser2RankPoint();
				} else {
					((TextView) findViewById(R.id.textview_multigame_popup_title)).setText(getString(R.string.leave));
				}
			}
			SoundManager.getInstance().play(SoundManager.SOUND_QUESTION);
			findViewById(R.id.multigame_popup).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Kept in a field so the second back press can cancel the toast before exiting.
	 */
	Toast toast;

	void showGuide() {
		toast = Toast.makeText(this, getString(R.string.comment_backkey), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Opens the Play Games waiting room for the room and hides the local wait overlay.
	 */
	void showWaitingRoom(Room room) {
		// minimum number of players required for our game
		// For simplicity, we require everyone to join the game before we start it
		// (this is signaled by Integer.MAX_VALUE).
		final int MIN_PLAYERS = Integer.MAX_VALUE;
		// Integer.MAX_VALUE is the minimum player count, so the room is not started until everyone
		// has joined.
		Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(getApiClient(), room, MIN_PLAYERS);

		// show waiting room UI
		startActivityForResult(i, RC_WAITING_ROOM);
		findViewById(R.id.screen_wait).setVisibility(View.GONE);
	}

	// Called when we get an invitation to play a game. We react by showing that to the user.
	@Override
	public void onInvitationReceived(Invitation invitation) {
		// The id is kept for the accept and decline buttons, and the popup text is the inviter's
		// display name plus the inviting message.
		Log.d("popup_test", "onInvitationReceived()");

		// We got an invitation to play a game! So, store it in
		// mIncomingInvitationId
		// and show the popup on the screen.
		mIncomingInvitationId = invitation.getInvitationId();
		((TextView) findViewById(R.id.incoming_invitation_text)).setText(
				invitation.getInviter().getDisplayName() + " " +
		getString(R.string.is_inviting_you));
		invitationPopupUpdate();
	}

	/**
	 * Only clears the popup if the removed invitation is the one being shown.
	 */
	@Override
	public void onInvitationRemoved(String invitationId) {
		if (mIncomingInvitationId != null && mIncomingInvitationId.equals(invitationId)) {
			mIncomingInvitationId = null;
			invitationPopupUpdate();
		}
	}

	/**
	 * Slides the popup in, with a reminder sound, when an id is pending and the popup is not
	 * shown; slides it out when no id is pending and it is shown.
	 */
	void invitationPopupUpdate() {
		Log.d("popup_test", "invitationPopupUpdate()");
		boolean showInvPopup;
		if (mIncomingInvitationId == null) {
			// no invitation, so no popup
			showInvPopup = false;
		} else {
			showInvPopup = true;
		}

		View view = findViewById(R.id.invitation_popup);
		// isShown also checks the parent views' visibility, so the popup will not animate twice.
		if(showInvPopup && !view.isShown()) {
			showViewByPushingDown(R.id.invitation_popup);
			SoundManager.getInstance().play(SoundManager.SOUND_REMINDER);
		}
		else if(!showInvPopup && view.isShown())
			hideViewByPushingUp(R.id.invitation_popup);
	}

	// Called when we are connected to the room. We're not ready to play yet! (maybe not everybody
	// is connected yet).
	@Override
	public void onConnectedToRoom(Room room) {
		// Stores the room and the local participant id. The local id is found by mapping the
		// current player id into this room's participant id.
		Log.d("disconnect", "onConnectedToRoom()");
		mRoomId = room.getRoomId();
		mParticipants = room.getParticipants();
		mUser1Id = room.getParticipantId(Games.Players.getCurrentPlayerId(getApiClient()));

		// Starts the asynchronous rank load keyed by mUser1Account, which onSignInSucceeded
		// stored.
		loadUser1RankPoint();

		Log.d(TAG, "Room ID: " + mRoomId);
		Log.d(TAG, "My ID " + mUser1Id);
		Log.d(TAG, "<< CONNECTED TO ROOM>>");
	}


	// Leave the room.
	void leaveRoom() {
		// Can be called many times. Each call stops the ping loop, the timer and screen-keeping,
		// but the leave request goes out only while mRoomId is set, because it is cleared right
		// after.
		Log.d("disconnect", "leaveRoom()");
		Ping_status = PING_DIED;
		timer_run = false;
		stopKeepingScreenOn();
		if (mRoomId != null) {
			Log.d("disconnect", "Games.RealTimeMultiplayer.leave() in leaveRoom method");
			Games.RealTimeMultiplayer.leave(getApiClient(), this, mRoomId);
			mRoomId = null;
		}
	}

	/**
	 * Only logs; cleanup has already been done in leaveRoom.
	 */
	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log.d("disconnect", "onLeftRoom, code " + statusCode);
	}

	// Called when we get disconnected from the room. We show the disconnection popup.
	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.d("disconnect", "onDisconnectedFromRoom()");
		// Losing the room while connected counts as the opponent leaving. The popup decides
		// whether it is a win, depending on whether the match was still running.
		mRoomId = null;
		timer_run = false;
		stopKeepingScreenOn();
		showMultiGamePopupDisconnected("USER2_LEAVE");
	}

	/**
	 * Shows an alert about the game problem and returns to the main menu.
	 */
	void showGameError() {
		Log.d("disconnect", "showGameError()");
		showAlert(getString(R.string.game_problem));
		onBackToHomeRequested();
	}

	// Called when room has been created
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		// A failed creation goes home. The ad comes back 1000 ms later; showAdAndButtonTab
		// animates only if the ad is gone.
		Log.d("disconnect", "onRoomCreated()");
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "*** Error: onRoomCreated, status " + statusCode);
			showGameError();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showAdAndButtonTab();
				}
			}, 1000);
			return;
		}

		// show the waiting room UI
		showWaitingRoom(room);
	}

	// Called when room is fully connected.
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		// Success only refreshes the participant list and opponent id. The match itself starts
		// from the waiting-room result.
		Log.d("disconnect", "onRoomConnected()");
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
			showGameError();
			return;
		}
		updateRoom(room);
	}

	// Called when we have joined a room.
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		// Joining succeeded, so the same waiting room is shown as for a created room.
		Log.d("disconnect", "onJoinedRoom()");
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
			showGameError();
			return;
		}

		// show the waiting room UI
		showWaitingRoom(room);
	}

	// Called when peers have declined
	@Override
	public void onPeerDeclined(Room room, List<String> arg1) {
		// This and the following room-status callbacks refresh the participant list through
		// updateRoom.
		Log.d("disconnect", "onPeerDeclined()");
		updateRoom(room);
	}

	// Called when peers have been invited
	@Override
	public void onPeerInvitedToRoom(Room room, List<String> arg1) {
		Log.d("disconnect", "onPeerInvitedToRoom()");
		updateRoom(room);
	}

	/**
	 * Peer-to-peer state is not used; disconnects are detected by the ping loop and the room
	 * callbacks.
	 */
	@Override
	public void onP2PDisconnected(String participant) {
	}

	@Override
	public void onP2PConnected(String participant) {
	}

	// Called when peers join
	@Override
	public void onPeerJoined(Room room, List<String> arg1) {
		Log.d("disconnect", "onPeerJoined()");
		updateRoom(room);
	}

	// Called when peers leave
	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
		Log.d("disconnect", "onPeerLeft()");
		updateRoom(room);
	}

	// Called when room is auto-matching
	@Override
	public void onRoomAutoMatching(Room room) {
		Log.d("disconnect", "onRoomAutoMatching()");
		updateRoom(room);
	}

	// Called when room is (re)connecting
	@Override
	public void onRoomConnecting(Room room) {
		Log.d("disconnect", "onRoomConnecting()");
		updateRoom(room);
	}

	// Called when peers connect to the room.
	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		Log.d("disconnect", "onPeersConnected()");
		updateRoom(room);
	}

	// Called when peers disconnect from the room.
	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		Log.d("disconnect", "onPeersDisconnected()");
		updateRoom(room);
	}

	/**
	 * Refreshes the participant list and takes any participant that is not the local player as
	 * mUser2Id. With the one-opponent limit, that is the opponent. A null room keeps the previous
	 * list.
	 */
	void updateRoom(Room room) {
		Log.d("disconnect", "updateRoom()");
		if (room != null)
			mParticipants = room.getParticipants();

		for(Participant p : mParticipants) {
			if(!p.getParticipantId().equals(mUser1Id))
				mUser2Id = p.getParticipantId();
		}
	}

	/**
	 * Clears the per-match state. mParticipantChoice must be emptied, because the pregame and
	 * rematch checks decide only by how many entries it holds.
	 */
	void resetGameVars() {
		Log.d("disconnect", "resetGameVars()");
		isMultiGameEnd = false;
		isMultiGameDisconnected = false;

		mChoice = 0;
		mTurn = USER2;
		mUser1Score = 0;
		mUser2Score = 0;
		mParticipantChoice.clear();
	}

	////////////////////////////////////
	/////////// GAME LOGIC /////////////
	////////////////////////////////////

	void startPreGame(final boolean multiGame) {
		// Display PreGameView
		setFalseAllFragFlag();
		// Must be set before the broadcasts below: broadcastChoice sends nothing while mMultiGame
		// is false.
		mMultiGame = multiGame;
		hideAdAndButtonTab();
		// The multiplayer fragment replaces the current screen; its view is what setMyProfile and
		// the update helpers write to.
		switchToFragment(mMultiGameFragment);

		// Set info to PreGameView
		setMyProfile();

		// Sends the rank record that LoadUser1RankPointTask has loaded by this point.
		shareMyMultiplayerInfo();

		// Send out a pregame protocol, then record my choice
		onPregameChoiceRecord();

		// Start "Checking the connection"
		if(Ping_status == PING_BEFORE_START) {
			// Connection check every 5000 ms. A ping goes out; if a reply moved the state to
			// RETURNED by the next check, another ping is sent. Otherwise the match ends as a
			// disconnect. For example, a ping at 0 s with a reply at 1.2 s passes the 5 s check;
			// no reply by 10 s ends the match.
			Ping_status = PING_AWAIT;
			broadcastChoice(MESSAGE_TYPE_MY_PING);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Stops quietly once the match screen is left or the ping is already marked
					// dead.
					if(mMultiGame && Ping_status!=PING_DIED) {
						Log.d("disconnect", "run() - Ping_status : " + Ping_status);
						if(Ping_status==PING_RETURNED) {
							Ping_status = PING_AWAIT;
							broadcastChoice(MESSAGE_TYPE_MY_PING);
							mHandler.postDelayed(this, 5000);
						} else {
							// The loop ends. If this device has no network, the local player is
							// blamed; otherwise the opponent is.
							Ping_status = PING_DIED;
							timer_run = false;
							if(!isOnline()) {
								Log.d("disconnect", "startPing() - USER1 disconnected");
								showMultiGamePopupDisconnected("USER1_DISCONNECTED");
							}
							else {
								Log.d("disconnect", "startPing() - USER2 disconnected");
								showMultiGamePopupDisconnected("USER2_DISCONNECTED");
							}
						}
					}
				}
			}, 5000);
		}
	}

	/**
	 * Refreshes the score line and the local rank, win and lose counters.
	 */
	void UpdatePointAndMyHistory() {
		UpdatePoint();
		UpdateUser1History();
	}

	void UpdatePoint() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Update scores
				((TextView) findViewById(R.id.score_user1)).setText(mUser1Score + " ");
				((TextView) findViewById(R.id.score_user2)).setText(mUser2Score + " ");
			}
		});
	}

	void UpdateUser1History() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.rankpoint_user1)).setText(""+mUser1RankPoint);
				((TextView) findViewById(R.id.win_user1)).setText(""+mUser1Win);
				((TextView) findViewById(R.id.lose_user1)).setText(""+mUser1Lose);
			}
		});
	}

	/**
	 * The rank message can arrive before the multiplayer view exists. In that case
	 * UpdateUser2HistoryAfterAWhile tries again.
	 */
	void UpdateUser2History() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d ("db_multi", "UpdateUser2History"
						+" - mUser2Win: " + mUser2Win
						+", mUser2Lose: " + mUser2Lose
						);
				if(findViewById(R.id.win_user2)!=null)
				{
					((TextView) findViewById(R.id.rankpoint_user2)).setText(""+mUser2RankPoint);
					((TextView) findViewById(R.id.win_user2)).setText(""+mUser2Win);
					((TextView) findViewById(R.id.lose_user2)).setText(""+mUser2Lose);
				}
				else
				{
					UpdateUser2HistoryAfterAWhile();
				}
			}
		});
	}
	/**
	 * Checks every 100 ms until the opponent's win text view exists, then writes rank point, wins
	 * and losses.
	 */
	void UpdateUser2HistoryAfterAWhile() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d ("db_multi", "UpdateUser2History"
						+" - mUser2Win: " + mUser2Win
						+", mUser2Lose: " + mUser2Lose
						);
				if(findViewById(R.id.win_user2)!=null)
				{
					((TextView) findViewById(R.id.rankpoint_user2)).setText(""+mUser2RankPoint);
					((TextView) findViewById(R.id.win_user2)).setText(""+mUser2Win);
					((TextView) findViewById(R.id.lose_user2)).setText(""+mUser2Lose);
				}
				else
				{
					UpdateUser2HistoryAfterAWhile();
				}
			}
		}, 100);
	}

	/**
	 * Rematch in place: clears match state, refreshes the displayed numbers, resends the rank and
	 * resets the board before drawing a new pregame number.
	 */
	void startRematch() {
		// Init the variables
		Log.d("multiplay", "startRematch()");
		resetGameVars();

		UpdatePointAndMyHistory();

		shareMyMultiplayerInfo();

		// The board is reset before the new pregame draw, so the card set that arrives next is
		// laid out on a cleared stage.
		mMultiGameFragment.surface.SetStage();
		// Send out a pregame protocol, then record my choice
		onPregameChoiceRecord();
	}

	/**
	 * Draws the local pregame number, stores it under the local id, sends it, and checks whether
	 * the opponent's number is already there.
	 */
	void onPregameChoiceRecord() {
		// Math.random() is below 1, so the draw is 0 to 124. That fits in a signed byte (maximum
		// 127), so the value arrives unchanged in buf[1].
		mChoice = (int)(Math.random() * 125);

		mParticipantChoice.put(mUser1Id, mChoice);

		broadcastChoice(MESSAGE_TYPE_DECISION_IN_PRE_GAME);

		checkPregameResult();
	}

	/**
	 * The surface view reports a card the local player picked. The index is sent in one byte so
	 * the opponent's view can replay it.
	 */
	@Override
	public void onMainGameChoiceRecord(int choice) {
		mChoice = choice;
		broadcastChoice(MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME);
		Log.d("multiplay", "onMainGameChoiceRecord() - mChoice: " + mChoice);
	}

	/**
	 * Builds one message in the buffer for its type and sends it reliably to every other joined
	 * participant.
	 */
	void broadcastChoice(int MESSAGE_TYPE) {
		if (mMultiGame == false) return;

		// First byte in message indicates the message type
		if(MESSAGE_TYPE == MESSAGE_TYPE_MY_PING) {
			Log.d("disconnect", "broadcastChoice() - MESSAGE_TYPE_MY_PING");
			// Ping and pong carry a fixed second byte; the receiver looks only at the type byte.
			mMsgBufShort[0] = (byte) MESSAGE_TYPE;
			mMsgBufShort[1] = (byte) 'P';
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_YOUR_PING) {
			Log.d("disconnect", "broadcastChoice() - MESSAGE_TYPE_YOUR_PING");
			mMsgBufShort[0] = (byte) MESSAGE_TYPE;
			mMsgBufShort[1] = (byte) 'P';
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_DECISION_IN_PRE_GAME || MESSAGE_TYPE == MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME) {
			// Second byte in message carries my choice
			mMsgBufShort[0] = (byte) MESSAGE_TYPE;
			// Pregame number or card index, both small enough for one byte.
			mMsgBufShort[1] = (byte) mChoice;
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME) {
			mMsgBufShort[0] = (byte) MESSAGE_TYPE;
			mMsgBufShort[1] = (byte) 'N';
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_REMATCH) {
			mMsgBufShort[0] = (byte) MESSAGE_TYPE;
			mMsgBufShort[1] = (byte) 'R';
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME) {
			// The type byte, then card i at index i + 1.
			mMsgBufMedium[0] = (byte) MESSAGE_TYPE;
			for(int i=0; i<NUM_OF_CARDS_IN_MULTI_GAME; i++) {
				mMsgBufMedium[i+1] = (byte) mCardsSet[i];
			}
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_ACCOUNT_AND_NAME) {
			// Sends "account,name" with spaces in the name turned into underscores; the receiver
			// turns them back. Bytes after the text are set to spaces, which the receiver trims.
			mMsgBufLong[0] = (byte) MESSAGE_TYPE;
			String msg = mUser1Account + "," + mUser1Name.replace(" ", "_");
			byte[] msgBuf = msg.getBytes();
			int len = msgBuf.length;
			int max = mMsgBufLong.length;
			for(int i=0; i<len; i++)
				mMsgBufLong[i+1] = msgBuf[i];
			for(int i=len+1; i<max; i++)
				mMsgBufLong[i] = (byte)' ';
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_RANK) {
			mMsgBufLong[0] = (byte) MESSAGE_TYPE;
			// Comma-separated rank point, wins, losses and draws, for example "1500,3,2,0". The
			// receiver splits this into four ints.
			String msg = mUser1RankPoint +","+mUser1Win+","+mUser1Lose+","+mUser1Draw;
			byte[] msgBuf = stringToBytes(msg);
			int len = msgBuf.length;
			int max = mMsgBufLong.length;
			for(int i=0; i<len; i++)
				mMsgBufLong[i+1] = msgBuf[i];
			for(int i=len+1; i<max; i++)
				mMsgBufLong[i] = (byte)' ';
		} else if(MESSAGE_TYPE == MESSAGE_TYPE_PICTURE) {
			// With no URL nothing is sent. A URL longer than 99 bytes is also skipped, because it
			// must fit after the type byte in 100 bytes.
			if(mUser1Url == null)
				return;
			mMsgBufLong[0] = (byte) MESSAGE_TYPE;
			String msg = mUser1Url;
			byte[] msgBuf = msg.getBytes();
			int len = msgBuf.length;
			int max = mMsgBufLong.length;
			if(len>99)
				return;
			for(int i=0; i<len; i++)
				mMsgBufLong[i+1] = msgBuf[i];
			for(int i=len+1; i<max; i++)
				mMsgBufLong[i] = (byte)' ';
		}

		// Send the message to every peer
		for (Participant p : mParticipants) {
			// The local player and participants that have not joined are skipped.
			if (p.getParticipantId().equals(mUser1Id))
				continue;
			if (p.getStatus() != Participant.STATUS_JOINED)
				continue;

			// Types 0 to 5 use the 2-byte buffer, type 6 the 26-byte card buffer, and types 7 to 9
			// the 100-byte text buffer.
			if(MESSAGE_TYPE<MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME) {
				Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), null, mMsgBufShort, mRoomId, p.getParticipantId());
			} else if(MESSAGE_TYPE<MESSAGE_TYPE_ACCOUNT_AND_NAME) {
				Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), null, mMsgBufMedium, mRoomId, p.getParticipantId());
			} else {
				Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), null, mMsgBufLong, mRoomId, p.getParticipantId());
			}
		}
	}

	/**
	 * Keeps the low 8 bits of each char. That is enough for the digits and commas of the rank
	 * message.
	 */
	byte[] stringToBytes(String text) {
		char[] buffer = text.toCharArray();
		byte[] b = new byte[buffer.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) buffer[i];
		}
		return b;
	}

	/**
	 * True when the active network is connected or connecting. The ping loop also uses it to tell
	 * a local outage from the opponent's.
	 */
	public boolean isOnline() {
		boolean isOnline = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				isOnline = true;
			}
		}
		return isOnline;
	}

	// Choices of the participants, keyed by participant id. We update this as we
	// receive their choices from the network.
	Map<String,Integer> mParticipantChoice = new HashMap<String,Integer>();

	// Called when we receive a real-time message from the network.
	// The first byte of a message is its type; the rest carries the choice,
	// the 25-card set, or text for the account and name, rank or picture url.
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		// Every incoming message also sets mUser2Id to its sender.
		byte[] buf = rtm.getMessageData();
		mUser2Id = rtm.getSenderParticipantId();

		// Reads buf[1] for the log; every message type is at least two bytes long.
		Log.d("multiplay", "Message received: " + buf[0] + "/" + buf[1]);

		// A ping is answered right away, so the sender's loop sees PING_RETURNED.
		if(buf[0] == MESSAGE_TYPE_MY_PING) {
			Log.d("disconnect", "onRealTimeMessageReceived() - MESSAGE_TYPE_MY_PING");
			broadcastChoice(MESSAGE_TYPE_YOUR_PING);
		} else if(buf[0] == MESSAGE_TYPE_YOUR_PING) {
			Log.d("disconnect", "onRealTimeMessageReceived() - MESSAGE_TYPE_YOUR_PING");
			Log.d("disconnect", "onRealTimeMessageReceived() - Ping_status :" + Ping_status);
			// A pong counts only while a ping is outstanding. It cannot bring a PING_DIED loop
			// back.
			if(Ping_status == PING_AWAIT)
				Ping_status = PING_RETURNED;
		} else if(buf[0] == MESSAGE_TYPE_DECISION_IN_PRE_GAME) {
			// Stores the opponent's number, then compares if the local number is also stored.
			mParticipantChoice.put(mUser2Id, (int)buf[1]);
			checkPregameResult();
		} else if(buf[0] == MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME) {
			// Replays the opponent's card pick on the local board.
			mMultiGameFragment.surface.FakeTouchEvent(buf[1]);
		} else if(buf[0] == MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME) {
			// The opponent's timer ran out: any first card they had opened is flipped closed, and
			// the turn passes.
			if(MultiGameSurfaceView.m_SelectCard_1!=null) {
				MultiGameSurfaceView.m_SelectCard_1.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
				MultiGameSurfaceView.m_SelectCard_1 = null;
			}
			ChangeTurn();
		} else if(buf[0] == MESSAGE_TYPE_REMATCH) {
			// The opponent's rematch request adds their entry. A second entry means both agreed.
			mParticipantChoice.put(mUser2Id, (int)buf[1]);
			checkRematchResult();
		} else if(buf[0] == MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME) {
			// Copies the winner's deck and starts the board. This is how the device that lost the
			// pregame enters the main game.
			for(int i=0; i<NUM_OF_CARDS_IN_MULTI_GAME; i++)
				mCardsSet[i] = buf[i+1];
			startMainGame();
		} else if(buf[0] == MESSAGE_TYPE_ACCOUNT_AND_NAME) {
			// The whole 100-byte buffer is decoded. substring(1) drops the type byte and trim
			// removes the space padding before splitting on the comma.
			String msg = new String(buf);
			String[] array = msg.substring(1).trim().split(",");
			mUser2Account = array[0];
			mUser2Name = array[1].replace("_", " ");
			setUser2Name();
			Log.d("db_multi", "receive message - mUser2Account: " + mUser2Account + ", mUser2Name: " + mUser2Name);
		} else if(buf[0] == MESSAGE_TYPE_RANK) {
			// Four comma-separated ints, in the same order broadcastChoice wrote them.
			String msg = new String(buf);
			String[] array = msg.substring(1).trim().split(",");
			mUser2RankPoint = Integer.parseInt(array[0]);
			mUser2Win = Integer.parseInt(array[1]);
			mUser2Lose = Integer.parseInt(array[2]);
			mUser2Draw = Integer.parseInt(array[3]);
			// Count is derived and never sent; the rank math uses it to pick the K factor.
			mUser2Count = mUser2Win + mUser2Lose + mUser2Draw;
			UpdateUser2History();
		} else if(buf[0] == MESSAGE_TYPE_PICTURE) {
			// Stores the opponent's icon URL and downloads the image on a background thread.
			String msg = new String(buf);
			mUser2Url = msg.substring(1).trim();
			setUser2Picture();
		}
	}

	// Load my rank record from the web server
	void loadUser1RankPoint() {
		// Rank query keyed by the account name stored at sign-in.
		String url = "http://game-server.example/rank_extremematch.php?action=get&account="+mUser1Account;
		new LoadUser1RankPointTask().execute(url);
	}

	/**
	 * Loads the local rank record. The reply "Empty" means no record and gives 1500 with zero
	 * games. Otherwise the reply is a comma line whose fields 1 to 4 are rank point, wins, losses
	 * and draws. Any exception leaves the previous values unchanged.
	 */
	private class LoadUser1RankPointTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... url) {
			boolean isEmpty = false;
			boolean success = false;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url[0]);
			String result = null;
			try {
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					result = convertStreamToString(instream).trim();
					instream.close();
					// The reply is trimmed before this check, so a trailing newline still matches.
					if(result.equals("Empty"))
						isEmpty = true;
					else
						success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpGetTask failed at LoadUser1RankPointTask. isEmpty: " + isEmpty + ", success: " + success);
			}

			// Field 0 is skipped here; onGetMyRankTaskRequested reads it as a picture URL.
			if(success) {
				String[] array = result.trim().split(",");
				mUser1RankPoint = Integer.parseInt(array[1]);
				mUser1Win = Integer.parseInt(array[2]);
				mUser1Lose = Integer.parseInt(array[3]);
				mUser1Draw = Integer.parseInt(array[4]);
				mUser1Count = mUser1Win + mUser1Lose + mUser1Draw;

				Log.d ("db_multi", "HttpGetTask success"
						+" - mUser1Win: " + mUser1Win
						+", mUser1Lose: " + mUser1Lose
						+", mUser1Draw: " + mUser1Draw
						);
			}
			// A new player gets the 1500 starting point.
			if(isEmpty) {
				mUser1RankPoint = 1500;

				mUser1Win = 0;
				mUser1Lose = 0;
				mUser1Draw = 0;
				mUser1Count = 0;

				Log.d ("db_multi", "HttpGetTask Empty"
						+" - mUser1Win: " + mUser1Win
						+", mUser1Lose: " + mUser1Lose
						+", mUser1Draw: " + mUser1Draw
						);
			}
			return null;
		}
	}

	/**
	 * Reads the whole stream line by line, adding "\n" after each line so multi-line replies can
	 * later be split. The stream is closed in finally, and a read error returns what was read so
	 * far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the local rank record to the opponent as a rank message.
	 */
	void shareMyMultiplayerInfo() {
		broadcastChoice(MESSAGE_TYPE_RANK);
	}

	/**
	 * Only quick games change rank. At the end of a normal match each device calls this for its
	 * own record.
	 */
	void updateUser1RankPoint() {
		if(multi_type == MultiGameType.QUICK_GAME) {
			new UpdateUser1RankPointTask().execute();
		}
	}

	/**
	 * Fetches the local record again, adds this match's result and writes the new rank point using
	 * the Elo expected-score formula. For example, 1500 against 1600 gives an expected score of 1
	 * / (1 + 10^0.25) = 0.36; with K 40, a win adds (int)25.6 = 25 and a loss gives (int)-14.4 =
	 * -14.
	 */
	private class UpdateUser1RankPointTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// Check the existence of user1 and get user1 record
			boolean isEmpty = false;
			boolean success = false;
			String url_get = "http://game-server.example/rank_extremematch.php?action=get&account=" + mUser1Account;
			HttpClient httpClient_get= new DefaultHttpClient();
			HttpGet httpGet_get = new HttpGet(url_get);
			String result_get = null;
			try {
				HttpResponse response = httpClient_get.execute(httpGet_get);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					result_get = convertStreamToString(instream).trim();
					instream.close();
					if(result_get.equals("Empty"))
						isEmpty = true;
					else
						success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpGetTask failed at UpdateUser1RankPointTask. isEmpty: " + isEmpty + ", success: " + success);
			}

			// Fresh server values are used, so a match played on another device since loading is
			// taken into account.
			if(success) {
				String[] array = result_get.trim().split(",");
				mUser1RankPoint = Integer.parseInt(array[1]);
				mUser1Win = Integer.parseInt(array[2]);
				mUser1Lose = Integer.parseInt(array[3]);
				mUser1Draw = Integer.parseInt(array[4]);
				mUser1Count = mUser1Win + mUser1Lose + mUser1Draw;

				Log.d ("db_multi", "HttpGetTask success"
						+" - mUser1Win: " + mUser1Win
						+", mUser1Lose: " + mUser1Lose
						+", mUser1Draw: " + mUser1Draw
						);
			}
			if(isEmpty) {
				mUser1RankPoint = 1500;

				mUser1Win = 0;
				mUser1Lose = 0;
				mUser1Draw = 0;
				mUser1Count = 0;

				Log.d ("db_multi", "HttpGetTask Empty"
						+" - mUser1Win: " + mUser1Win
						+", mUser1Lose: " + mUser1Lose
						+", mUser1Draw: " + mUser1Draw
						);
			}

			// Calculate user1 rank point
			double actual_score = 0.5;
			// Default 0.5 is only a starting value; the switch below sets the actual score from
			// resultOfGame.
			Log.d ("db_multi", "old mUser1RankPoint: " + mUser1RankPoint);
			Log.d ("db_multi", "old mUser1Win: " + mUser1Win
					+ ", mUser1Lose: " + mUser1Lose
					+ ", mUser1Draw: " + mUser1Draw
					+ ", mUser1Count: " + mUser1Count
					);
			// resultOfGame was set by onMatchEndRequested or showMultiGamePopupDisconnected before
			// this task started.
			switch(resultOfGame) {
			case WIN:
				actual_score = 1.0;
				mUser1Win++;
				break;
			case LOSE:
				actual_score = 0.0;
				mUser1Lose++;
				break;
			case DRAW:
				actual_score = 0.5;
				mUser1Draw++;
				break;
			}
			// Count includes this match. K is 40 for the first 30 games, then 10 at 2400 points or
			// more and 20 below that.
			mUser1Count++;
			int k_factor = 0;
			if(mUser1Count<=30)
				k_factor = 40;
			else {
				if(mUser1RankPoint>=2400)	// Currently master player
					k_factor = 10;
				else
					k_factor = 20;
			}
			// Expected chance to win from the point gap: equal ratings give 0.5, and being 400
			// points lower gives 1 / (1 + 10) = 0.09.
			double expected_possiblity_of_winning = 1.0 / ( 1.0 + Math.pow(10.0, ((double)(mUser2RankPoint-mUser1RankPoint))/400.0) );
			// The cast truncates toward zero, so fractional changes are dropped in both
			// directions.
			int mUser1RankPoint_tobe = mUser1RankPoint + (int)(k_factor * (actual_score - expected_possiblity_of_winning));

			Log.d ("db_multi", "mUser1RankPoint_tobe: " + mUser1RankPoint_tobe
					+", mUser1Win: " + mUser1Win
					+", mUser1Lose: " + mUser1Lose
					+", mUser1Draw: " + mUser1Draw
					);

			// Share the new rank point with a webserver
			String url_set = "http://game-server.example/rank_extremematch.php?action=set"
					+ "&account=" + mUser1Account
					+ "&name=" + Uri.encode(mUser1Name.replace(" ", "_"))
					+ "&url=" + mUser1Url
					+ "&rankpoint=" + mUser1RankPoint_tobe
					+ "&win=" + mUser1Win
					+ "&lose=" + mUser1Lose
					+ "&draw=" + mUser1Draw;
			// The set request sends the new rank point with the totals. Only the name is
			// URI-encoded, after spaces become underscores.
			Log.d("db_multi", "url_set: " + url_set);
			// A failed write only logs; the local counters have already been incremented.
			try {
				HttpClient httpClient_set= new DefaultHttpClient();
				HttpGet httpGet_set = new HttpGet(url_set);
				httpClient_set.execute(httpGet_set);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpSendRequestTask failed");
			}

			// Achievement checks run after the write, using the new rank point.
			if(resultOfGame == ResultOfGame.WIN) {
				checkForAchievements("win", 1);
				Log.d("achievement", "checkForAchievements(win)");
			}
			checkForAchievements("rankpoint", mUser1RankPoint_tobe);
			Log.d("achievement", "mUser1RankPoint_tobe: " + mUser1RankPoint_tobe);

			return null;
		}
	}

	/**
	 * Called only from the disconnect popup when the opponent dropped out mid-match, so this
	 * device writes the opponent's record for them.
	 */
	void updateUser2RankPoint() {
		if(multi_type == MultiGameType.QUICK_GAME) {
			new UpdateUser2RankPointTask().execute();
		}
	}

	/**
	 * Same fetch and rating steps as the local update, but with the opponent's account and the
	 * result turned around: a local WIN is scored 0.0 for the opponent and counted as their loss.
	 */
	private class UpdateUser2RankPointTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			Log.d("db_multi", "UpdateUser2RankPointTask get query - mUser2Account: " + mUser2Account);
			// Check the existence of user2 and get user2 record
			boolean isEmpty = false;
			boolean success = false;
			// Keyed by the account the opponent sent in the account-and-name message.
			String url_get = "http://game-server.example/rank_extremematch.php?action=get&account=" + mUser2Account;
			HttpClient httpClient_get= new DefaultHttpClient();
			HttpGet httpGet_get = new HttpGet(url_get);
			String result_get = null;
			try {
				HttpResponse response = httpClient_get.execute(httpGet_get);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					result_get = convertStreamToString(instream).trim();
					instream.close();
					if(result_get.equals("Empty"))
						isEmpty = true;
					else
						success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpGetTask failed at UpdateUser2RankPointTask. isEmpty: " + isEmpty + ", success: " + success);
			}

			if(success) {
				String[] array = result_get.trim().split(",");
				mUser2RankPoint = Integer.parseInt(array[1]);
				mUser2Win = Integer.parseInt(array[2]);
				mUser2Lose = Integer.parseInt(array[3]);
				mUser2Draw = Integer.parseInt(array[4]);
				mUser2Count = mUser2Win + mUser2Lose + mUser2Draw;
				Log.d ("db_multi", "UpdateUser2RankPointTask get query success"
						+" - mUser2RankPoint: " + mUser2RankPoint
						+", mUser2Win: " + mUser2Win
						+", mUser2Lose: " + mUser2Lose
						+", mUser2Draw: " + mUser2Draw
						);
			}
			if(isEmpty) {
				mUser2RankPoint = 1500;

				mUser2Win = 0;
				mUser2Lose = 0;
				mUser2Draw = 0;
				mUser2Count = 0;

				Log.d ("db_multi", "UpdateUser2RankPointTask get query fail"
						+" - mUser2RankPoint: " + mUser2RankPoint
						+", mUser2Win: " + mUser2Win
						+", mUser2Lose: " + mUser2Lose
						+", mUser2Draw: " + mUser2Draw
						);
			}

			// Calculate user2 rank point
			double actual_score = 0.5;
			switch(resultOfGame) {
			case WIN:
				actual_score = 0.0;
				mUser2Lose++;
				break;
			case LOSE:
				actual_score = 1.0;
				mUser2Win++;
				break;
			case DRAW:
				actual_score = 0.5;
				mUser2Draw++;
				break;
			}
			mUser2Count++;
			int k_factor = 0;
			if(mUser2Count<=30)
				k_factor = 40;
			else {
				if(mUser2RankPoint>=2400)	// Currently master player
					k_factor = 10;
				else
					k_factor = 20;
			}
			// The gap is taken the other way round, so this is the opponent's expected score.
			double expected_possiblity_of_winning = 1.0 / ( 1.0 + Math.pow(10.0, ((double)(mUser1RankPoint-mUser2RankPoint))/400.0) );
			// Same truncating cast as the local update.
			int mUser2RankPoint_tobe = mUser2RankPoint + (int)(k_factor * (actual_score - expected_possiblity_of_winning));
			Log.d ("db_multi", "UpdateUser2RankPointTask set query"
					+" - mUser2Account: " + mUser2Account
					+", mUser2RankPoint_tobe: " + mUser2RankPoint_tobe
					+", mUser2Win: " + mUser2Win
					+", mUser2Lose: " + mUser2Lose
					+", mUser2Draw: " + mUser2Draw
					);

			// Share the new rank point with a webserver
			String url_set = "http://game-server.example/rank_extremematch.php?action=set"
					+ "&account=" + mUser2Account
					+ "&name=" + Uri.encode(mUser2Name.replace(" ", "_"))
					+ "&url=" + mUser2Url
					+ "&rankpoint=" + mUser2RankPoint_tobe
					+ "&win=" + mUser2Win
					+ "&lose=" + mUser2Lose
					+ "&draw=" + mUser2Draw;
			// A failed write only logs; nothing is retried.
			try {
				HttpClient httpClient_set= new DefaultHttpClient();
				HttpGet httpGet_set = new HttpGet(url_set);
				httpClient_set.execute(httpGet_set);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpSendRequestTask failed");
			}
			return null;
		}
	}

	/**
	 * Called by the rank fragment; the list is redrawn when the task finishes.
	 */
	@Override
	public void onGetTop100RankTaskRequested() {
		new GetTop100RankTask().execute();
	}

	// Get the records of the top 100 users
	private class GetTop100RankTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			boolean isEmpty = false;
			// Get records of top 100 from a web server
			String url_get = "http://game-server.example/rank_extremematch.php?action=get100";
			HttpClient httpClient_get= new DefaultHttpClient();
			HttpGet httpGet_get = new HttpGet(url_get);
			String result = null;
			try {
				HttpResponse response = httpClient_get.execute(httpGet_get);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					result = convertStreamToString(instream).trim();
					instream.close();
					if(result.equals("Empty"))
						isEmpty = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpGetTask failed at GetTop100RankTask. isEmpty: " + isEmpty);
			}

			// A fresh 100-slot array each time. Reply line i becomes rank i + 1 with six comma
			// fields.
			arrayRank = new Rank[100];
			if(!isEmpty && result != null) {
				String[] lines = result.trim().split("\n");
				int len = lines.length;
				for(int i=0; i<len; i++) {
					String[] fields;
					fields = lines[i].split(",");
					arrayRank[i] = new Rank(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], (i+1));
				}
			}

			return null;
		}
		/**
		 * Runs on the main thread once the array is filled, so the fragment can rebuild its list.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mRankFragment.setListView();
		}
	}

	/**
	 * Fills the "my rank" header of the rank screen on a plain thread: the record, the picture
	 * from field 0, and then the numeric position from a second query. Does nothing when signed
	 * out.
	 */
	@Override
	public void onGetMyRankTaskRequested() {
		if(!isSignedIn())
		{}
		else {	// get MyRank
			new Thread(new Runnable(){
				@Override public void run()
				{
					// The account is looked up here if sign-in has not already stored it.
					if(mUser1Account==null) {
						mUser1Account = Games.getCurrentAccountName(getApiClient());
					}

					boolean isEmpty = false;
					boolean isFail = false;
					// Get my record from a web server
					String url_get = "http://game-server.example/rank_extremematch.php?action=get&account=" + mUser1Account;
					HttpClient httpClient_get= new DefaultHttpClient();
					HttpGet httpGet_get = new HttpGet(url_get);
					String result = null;
					try {
						Log.d("db_multi", "onGetMyRankTaskRequested: Here !");
						HttpResponse response = httpClient_get.execute(httpGet_get);
						Log.d("db_multi", "onGetMyRankTaskRequested: Here 2 !");
						HttpEntity entity = response.getEntity();
						Log.d("db_multi", "onGetMyRankTaskRequested: Here 3 !");
						Log.d("db_multi", "entity: " + url_get);
						if (entity != null) {
							InputStream instream = entity.getContent();
							result = convertStreamToString(instream).trim();
							instream.close();
							if(result.equals("Empty"))
								isEmpty = true;
						}
					} catch (Exception e) {
						isFail = true;
						Log.d ("db_multi", "HttpGetTask failed at GetMyRankTask.");
					}

					// Runs only after a successful, non-empty reply. Field 0 is the picture URL,
					// and fields 1 to 4 are rank point, wins, losses and draws.
					if(!isEmpty && !isFail) {
						String[] array = result.trim().split(",");
						String url = array[0];

						HttpURLConnection connection;
						try {
							// If the picture download fails, bitmap_mypic is left null and the
							// default image stays in place.
							connection = (HttpURLConnection) new URL(url).openConnection();
							connection.setDoInput(true);
							connection.connect();
							InputStream input = connection.getInputStream();
							bitmap_mypic = BitmapFactory.decodeStream(input);
							input.close();
							connection.disconnect();
						}
						catch (IOException e) {
							bitmap_mypic = null;
						}

						mUser1RankPoint = Integer.parseInt(array[1]);
						mUser1Win = Integer.parseInt(array[2]);
						mUser1Lose = Integer.parseInt(array[3]);
						mUser1Draw = Integer.parseInt(array[4]);

						// The display name comes from the signed-in player, or "???" when not
						// signed in.
						if(mUser1Name == null) {
							if(isSignedIn())
								mUser1Name = Games.Players.getCurrentPlayer(getApiClient()).getDisplayName();
							else
								mUser1Name = "???";
						}

						// Second query: the player's position on the ranking. "Empty" or a failure
						// gives 0, which is shown as "?".
						url_get = "http://game-server.example/rank_extremematch.php?action=getrank&account=" + mUser1Account;
						HttpClient httpClient_get1= new DefaultHttpClient();
						HttpGet httpGet_get1 = new HttpGet(url_get);
						result = null;
						try {
							HttpResponse response = httpClient_get1.execute(httpGet_get1);
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								InputStream instream = entity.getContent();
								result = convertStreamToString(instream).trim();
								instream.close();
								if(result.equals("Empty"))
									isEmpty = true;
							}
						} catch (Exception e) {}

						if(result!=null && !isEmpty)
							mUser1RankNum = Integer.parseInt(result);
						else
							mUser1RankNum = 0;

						// The header views belong to the rank fragment, so they are written on the
						// main thread through the handler.
						mHandler.post(new Runnable()  {
							@Override
							public void run()  {
								if(bitmap_mypic!=null) {
									ImageView iv = (ImageView)mRankFragment.view.findViewById(R.id.my_img);
									iv.setImageBitmap(bitmap_mypic);
								}
								TextView tv_name = (TextView)mRankFragment.view.findViewById(R.id.my_name);
								tv_name.setText(mUser1Name+" ");

								TextView tv_rankPoint = (TextView)mRankFragment.view.findViewById(R.id.my_rankpoint);
								tv_rankPoint.setText(""+mUser1RankPoint);

								TextView tv_my_win = (TextView)mRankFragment.view.findViewById(R.id.my_win_rank);
								tv_my_win.setText(""+mUser1Win);

								TextView tv_my_lose = (TextView)mRankFragment.view.findViewById(R.id.my_lose_rank);
								tv_my_lose.setText(""+mUser1Lose);

								TextView tv_rankNum = (TextView)mRankFragment.view.findViewById(R.id.my_ranknum);
								// 1, 2 and 3 get "st", "nd" and "rd"; every other nonzero
								// position, for example 4 or 12, gets "th".
								String ending;
								if(mUser1RankNum==1)
									ending = "st";
								else if(mUser1RankNum==2)
									ending = "nd";
								else if(mUser1RankNum==3)
									ending = "rd";
								else
									ending = "th";

								if(mUser1RankNum==0)
									tv_rankNum.setText("?");
								else
									tv_rankNum.setText(mUser1RankNum+ending+" ");
							}
						});
					} else {
						// Any failed or empty record shows only the placeholder name.
						mUser1Name = "???";
					}
				}
			}).start();
		}
	}

	/**
	 * Decides from how many rematch entries exist. One entry keyed by the opponent means they
	 * asked first. One entry keyed by the local player keeps the "requested" text. Two entries
	 * mean both agreed: after 1500 ms the popup closes and startRematch runs.
	 */
	void checkRematchResult() {
		Log.d("multiplay", "checkRematchResult() - mParticipantChoice.size(): " + mParticipantChoice.size());
		if(mParticipantChoice.size()==1) {
			if(mParticipantChoice.containsKey(mUser2Id)) {
				((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.rematch_requested_from_opponent));
			}
		} else {
			((TextView) findViewById(R.id.textview_multigame_popup_comment)).setText(getString(R.string.rematch_confirmed));
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.multigame_popup).setVisibility(View.GONE);
					resetGameVars();
					startRematch();

				} }, 1500);
		}
	}

	/**
	 * Waits until both pregame numbers are stored. The higher number takes the first turn and
	 * deals; a tie draws again. For example, 87 against 40 leaves USER1 to start.
	 */
	void checkPregameResult() {
		if(mParticipantChoice.size() >= 2) {
			int choice_user1 = mParticipantChoice.get(mUser1Id);
			int choice_user2 = mParticipantChoice.get(mUser2Id);
			Log.d("multiplay", "mUser1Id: " + mUser1Id + " , " + "mUser2Id: " + mUser2Id);
			Log.d("multiplay", "choice_user1: " + choice_user1 + " , " + "choice_user2: " + choice_user2);
			int compare_choice = choice_user1 - choice_user2;
			// The tie is seen the same way on both devices, because each compares the same two
			// numbers.
			if(compare_choice == 0) {
				Log.d("multiplay", "draw");
				drawPregame();
			} else if(compare_choice > 0) {
				Log.d("multiplay", "user1 win");
				mTurn = USER1;
				winPregame();
			} else {
				Log.d("multiplay", "user1 lose");
				mTurn = USER2;
				losePregame();
			}
		}
		return;
	}

	/**
	 * Both devices reset and draw again while the current screen stays up.
	 */
	void drawPregame() {
		// A tie: both devices draw again on the screen that is already up.
		resetGameVars();
		onPregameChoiceRecord();
		return;
	}

	/**
	 * The winner shows its own turn, builds and sends the deck before starting its own board, then
	 * allows touches.
	 */
	void winPregame() {
		// 승리 처리, 시작 플레이어 결정(본인 선 플레이)
		mHandler.post(new Runnable()  {
			@Override
			public void run()  {
				setBlindScreen("USER1");
				// Make a mCardsSet, then broadcast it
				makeCardsSet();
				// Sent before the local startMainGame, so the other device can start its board
				// with the same deck.
				broadcastChoice(MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME);
				startMainGame();
				mMultiGameFragment.surface.mState_touch = mMultiGameFragment.surface.STATE_TOUCHABLE;
			} });
	}

	/**
	 * Plays the start sound and resets the board with the current mCardsSet.
	 */
	void startMainGame() {
		SoundManager.getInstance().play(SoundManager.SOUND_DOORBELL);
		mMultiGameFragment.surface.SetStage();
	}

	/**
	 * Finds the local participant, stores its name and icon, then on the main thread shows the
	 * name and picture and sends the name and picture URL to the opponent.
	 */
	void setMyProfile() {

		for (Participant p : mParticipants) {

			if (p.getParticipantId().equals(mUser1Id)) {
				mUser1Name = p.getDisplayName();

				mMyUri = p.getIconImageUri();
				mUser1Url = p.getIconImageUrl();
				Log.d("db_multi", "setMyProfile() - mUser1Url: " + mUser1Url);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						((TextView) MultiGameFragment.view.findViewById(R.id.name_user1)).setText(mUser1Name);

						broadcastChoice(MESSAGE_TYPE_ACCOUNT_AND_NAME);

						ImageManager im = ImageManager.create(mContext);
						im.loadImage((ImageView) MultiGameFragment.view.findViewById(R.id.pic_user1), mMyUri, R.drawable.profile_default);

						broadcastChoice(MESSAGE_TYPE_PICTURE);

						UpdateUser1History();
					}
				});
				// Stops at the local participant; entries after it are not checked.
				break;
			} else {
				if (p.getParticipantId().equals(mUser2Id)) {
					Log.d ("profile", "mUser2Url from User1: " + p.getIconImageUrl());
				}
			}
		}
	}

	/**
	 * The opponent's name goes into the pre-game view on the main thread.
	 */
	void setUser2Name() {
		mHandler.post(new Runnable() {
			@Override public void run() {
				((TextView) MultiGameFragment.view.findViewById(R.id.name_user2)).setText(mUser2Name);
			}
		});
	}

	/**
	 * Downloads the opponent's icon on a plain thread and shows it only when decoding produced a
	 * bitmap.
	 */
	void setUser2Picture() {
		new Thread(new Runnable(){
			@Override public void run()
			{
				try {
					URL url = new URL(mUser2Url);

					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					mUser2Bitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(mUser2Bitmap!=null) {
					mHandler.post(new Runnable()  {
						@Override
						public void run()  {
							((ImageView) MultiGameFragment.view.findViewById(R.id.pic_user2)).setImageBitmap(mUser2Bitmap);
						} });
				}

			}
		}).start();
	}

	/**
	 * The player who lost the pregame starts blinded and waits for the winner's deck message.
	 */
	void losePregame() {
		// 패배 처리
		mHandler.post(new Runnable()  {
			@Override
			public void run()  {
				setBlindScreen("USER2");
			} });
	}

	/**
	 * "USER1" means it is the local player's turn: their blind is removed, the opponent's side is
	 * covered and the timer starts. "USER2" does the opposite and stops the timer. "BOTH" removes
	 * both blinds at match end.
	 */
	void setBlindScreen(String screen) {
		ImageView blind_user1 = (ImageView) MultiGameFragment.view.findViewById(R.id.blind_screen_user1);
		ImageView blind_user2 = (ImageView) MultiGameFragment.view.findViewById(R.id.blind_screen_user2);
		if (screen.equals("USER1")) {
			blind_user1.setVisibility(View.GONE);
			blind_user2.setVisibility(View.VISIBLE);
			showYourTurn();
			startTimer();
		} else if (screen.equals("USER2")) {
			stopTimer();
			blind_user1.setVisibility(View.VISIBLE);
			blind_user2.setVisibility(View.GONE);
			showWait();
		} else if (screen.equals("BOTH")) {
			stopTimer();
			blind_user1.setVisibility(View.GONE);
			blind_user2.setVisibility(View.GONE);
		}
	}

	int[] currentPositionOfHand = new int[2];

	/**
	 * Ten seconds per turn, with a warning at three seconds.
	 */
	final int TIME_LIMIT = 10;
	final int TIME_WARN = 3;

	/**
	 * Counted in hundredths of a second: 1000 ticks of 10 ms for a full turn.
	 */
	int time = TIME_LIMIT*100;
	boolean timer_run = false;

	/**
	 * Countdown for the local turn. Each tick lowers time by one and reschedules itself after 10
	 * ms while timer_run stays true. When it reaches zero, the turn is handed over and the
	 * opponent is told.
	 */
	void startTimer() {
		time = TIME_LIMIT*100;
		// initial ProgressBar setting
		final ProgressBar mBar = (ProgressBar)findViewById(R.id.progressbar_user1);
		mBar.setMax(time);
		mBar.setProgress(time);
		mBar.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
		mBar.setVisibility(View.VISIBLE);

		timer_run = true;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(timer_run) {
					time--;
					((ProgressBar)findViewById(R.id.progressbar_user1)).setProgress(time);

					// warn when 3 seconds are left
					if(time==TIME_WARN*100)
						SoundManager.getInstance().play(SoundManager.SOUND_HURRYUP);

					// In the last 300 ticks the bar switches colour every 25 ticks: red at
					// remainders 0 and 50, yellow at 25 and 75.
					if(time<=TIME_WARN*100) {
						if(time%100==0 || time%100==50)
							((ProgressBar)findViewById(R.id.progressbar_user1)).getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						if(time%100==25 || time%100==75)
							((ProgressBar)findViewById(R.id.progressbar_user1)).getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
					}

					if (time > 0) {
						mHandler.postDelayed(this, 10);
					} else {
						// On timeout, the turn passes, any first card that was opened is flipped
						// back, and a "not chosen" message tells the opponent to do the same.
						showTimeOut();
						ChangeTurn();
						if(MultiGameSurfaceView.m_SelectCard_1!=null) {
							MultiGameSurfaceView.m_SelectCard_1.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
							MultiGameSurfaceView.m_SelectCard_1 = null;
						}
						broadcastChoice(MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME);
					}
				}
			} });
	}

	/**
	 * Stops the countdown at its next tick and hides the bar.
	 */
	void stopTimer() {
		timer_run = false;
		((ProgressBar)findViewById(R.id.progressbar_user1)).setVisibility(View.INVISIBLE);
	}

	/**
	 * The centre text fades over 1500 ms and is set GONE at 2000 ms. showYourTurn and showWait
	 * below work the same way.
	 */
	void showTimeOut() {
		final TextView tv  = (TextView)findViewById(R.id.Textview_multigame_center);
		tv.setText(getString(R.string.timeout));
		tv.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setFillAfter(true);
		anim.setDuration(1500);
		tv.startAnimation(anim);
		mHandler.postDelayed(new Runnable() {
			@Override public void run() {
				tv.setVisibility(View.GONE);
			}
		}, 2000);
	}

	void showYourTurn() {
		final TextView tv  = (TextView)findViewById(R.id.Textview_multigame_center);
		tv.setText(getString(R.string.yourturn));
		tv.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setFillAfter(true);
		anim.setDuration(1500);
		tv.startAnimation(anim);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tv.setVisibility(View.GONE);
			} }, 2000);
	}

	void showWait() {
		final TextView tv  = (TextView) findViewById(R.id.Textview_multigame_center);
		tv.setText(getString(R.string.wait));
		tv.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setFillAfter(true);
		anim.setDuration(1500);
		tv.startAnimation(anim);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tv.setVisibility(View.GONE);
			}
		}, 2000);
	}

	/**
	 * Deals the 25 cards: values 1 to 12 in pairs plus one 13, then 75 random swaps of two
	 * positions. A position can be swapped with itself.
	 */
	void makeCardsSet() {
		for(int i=0; i<NUM_OF_CARDS_IN_MULTI_GAME; i++)
			mCardsSet[i] = 1 + i/2;
		for(int i=0; i<3*NUM_OF_CARDS_IN_MULTI_GAME; i++) {
			int rand_1 = (int)(Math.random() * NUM_OF_CARDS_IN_MULTI_GAME);
			int rand_2 = (int)(Math.random() * NUM_OF_CARDS_IN_MULTI_GAME);
			int temp = mCardsSet[rand_2];
			mCardsSet[rand_2] = mCardsSet[rand_1];
			mCardsSet[rand_1] = temp;
		}
	}

	/**
	 * Swaps whose turn it is and whether the local surface accepts touches. The blinds and timer
	 * change on the main thread through setBlindScreen.
	 */
	@Override
	public void ChangeTurn() {
		Log.d("multiplay", "ChangeTurn()");
		if(mTurn == USER1) {
			mTurn = USER2;
			mMultiGameFragment.surface.mState_touch = mMultiGameFragment.surface.STATE_UNTOUCHABLE;
			mHandler.post(new Runnable()  {
				@Override
				public void run()  {
					setBlindScreen("USER2");
				} });
		}
		else {
			mTurn = USER1;
			mMultiGameFragment.surface.mState_touch = mMultiGameFragment.surface.STATE_TOUCHABLE;
			mHandler.post(new Runnable()  {
				@Override
				public void run()  {
					setBlindScreen("USER1");
				} });
		}
	}

	// Add a score for user who matched(own or opponent)
	@Override
	public void onMatchedRequested() {
		// A local match keeps the turn and refills the timer to a full 1000 ticks. An opponent's
		// match only raises their score.
		if(mTurn == USER1) {
			mMultiGameFragment.surface.mState_touch = mMultiGameFragment.surface.STATE_TOUCHABLE;
			time = TIME_LIMIT*100;
			mUser1Score++;
			mHandler.post(new Runnable()  {
				@Override
				public void run()  {
					((TextView) MultiGameFragment.view.findViewById(R.id.score_user1)).setText(mUser1Score + " ");
				} });
		}
		else {
			mUser2Score++;
			mHandler.post(new Runnable()  {
				@Override
				public void run()  {
					((TextView) MultiGameFragment.view.findViewById(R.id.score_user2)).setText(mUser2Score + " ");
					Log.d("multiplay", "onMatchedRequested() - USER2 case");
				} });
		}
	}

	/**
	 * Ends the match: clears the choice map so rematch counting starts at zero, removes both
	 * blinds, compares scores for the result and updates only the local rank.
	 */
	@Override
	public void onMatchEndRequested() {
		// 게임 끝나는 처리

		mParticipantChoice.clear();
		setBlindScreen("BOTH");

		if(mUser1Score > mUser2Score) {
			resultOfGame = ResultOfGame.WIN;
			showMultiGamePopupGameOver("WIN");
		}
		else if(mUser1Score < mUser2Score){
			resultOfGame = ResultOfGame.LOSE;
			showMultiGamePopupGameOver("LOSE");
		}
		else {
			resultOfGame = ResultOfGame.DRAW;
			showMultiGamePopupGameOver("DRAW");
		}

		updateUser1RankPoint();
	}

	/**
	 * Set during room setup and cleared by leaveRoom and onDisconnectedFromRoom.
	 */
	void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void stopKeepingScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// Show the achievements UI
	public void onShowAchievementsRequested() {
		// Same network, sign-in and version checks as the quick game.
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else if(!isSignedIn()) {
			Toast.makeText(this, getString(R.string.error_signedin), Toast.LENGTH_LONG).show();
			onSignInButtonClicked();
		} else if(!isLatestVersion) {
			showUpdateAlert();
		} else {
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
		}
	}

	// Show the leader boards UI
	public void onShowAllLeaderboardsRequested() {
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else if(!isSignedIn()) {
			Toast.makeText(this, getString(R.string.error_signedin), Toast.LENGTH_LONG).show();
			onSignInButtonClicked();
		} else if(!isLatestVersion) {
			showUpdateAlert();
		} else {
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
		}
	}

	/**
	 * Opens the leaderboard for the current single-player stage.
	 */
	@Override
	public void onShowLeaderboardRequested() {
		if(!isOnline()) {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		} else if(!isSignedIn()) {
			Toast.makeText(this, getString(R.string.error_signedin), Toast.LENGTH_LONG).show();
			onSignInButtonClicked();
		} else if(!isLatestVersion) {
			showUpdateAlert();
		} else {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getLeaderboardIdByStage(mStage)), RC_UNUSED);
		}
	}

	/**
	 * Maps stages 1 to 12 to leaderboard id strings. Any other stage returns null.
	 */
	private String getLeaderboardIdByStage(int stage) {
		String id = null;
		switch(stage) {
		case 1: 	id = "YOUR_LEADERBOARD_ID_STAGE_1"; 	 break;
		case 2: 	id = "YOUR_LEADERBOARD_ID_STAGE_2"; 	 break;
		case 3: 	id = "YOUR_LEADERBOARD_ID_STAGE_3"; 	 break;
		case 4: 	id = "YOUR_LEADERBOARD_ID_STAGE_4"; 	 break;
		case 5: 	id = "YOUR_LEADERBOARD_ID_STAGE_5"; 	 break;
		case 6: 	id = "YOUR_LEADERBOARD_ID_STAGE_6"; 	 break;
		case 7: 	id = "YOUR_LEADERBOARD_ID_STAGE_7"; 	 break;
		case 8: 	id = "YOUR_LEADERBOARD_ID_STAGE_8"; 	 break;
		case 9: 	id = "YOUR_LEADERBOARD_ID_STAGE_9"; 	 break;
		case 10: 	id = "YOUR_LEADERBOARD_ID_STAGE_10"; 	 break;
		case 11: 	id = "YOUR_LEADERBOARD_ID_STAGE_11"; 	 break;
		case 12: 	id = "YOUR_LEADERBOARD_ID_STAGE_12"; 	 break;
		}
		return id;
	}

	/**
	 * Records what this event earns in the outbox, shows a toast for it when signed out, and then
	 * pushes everything pending.
	 */
	@Override
	public void checkForAchievements(String type, int checkingValue) {
		// Check if each condition is met; if so, unlock the corresponding
		// achievements.
		if(type.equals("time") && checkingValue<200) {
			// A stage time under 200 earns this.
			mOutbox.mCrazySpeedAchievement = true;
			if(isSignedIn())
				achievementToast(getString(R.string.achievement_crazyspeed_toast_text));
		}
		if(type.equals("star") && checkingValue>0) {
			// Replaces any pending star count rather than adding to it; it is sent as an increment
			// by pushAccomplishments.
			mOutbox.mPerfectionistAchievement = checkingValue;
			if(isSignedIn())
				achievementToast(getString(R.string.achievement_perfectionist_toast_text));
		}
		// Each win marks both incremental achievements for one step.
		if(type.equals("win")) {
			mOutbox.mBeginnerAchievement = true;
			mOutbox.mVeteranAchievement = true;
			if(isSignedIn()) {
				achievementToast(getString(R.string.achievement_beginner_toast_text));
				achievementToast(getString(R.string.achievement_veteran_toast_text));
			}
		}
		if(type.equals("rankpoint")) {
			// Only one band applies per call: above 2400, above 2000, or below 1000. For example,
			// 2400 itself gives overwhelming, and 1500 gives nothing.
			if(checkingValue>2400) {
				mOutbox.mUnbeatableAchievement = true;
				if(isSignedIn())
					achievementToast(getString(R.string.achievement_unbeatable_toast_text));
			} else if(checkingValue>2000) {
				mOutbox.mOverwhelmingAchievement = true;
				if(isSignedIn())
					achievementToast(getString(R.string.achievement_overwhelming_toast_text));
			} else if(checkingValue<1000) {
				mOutbox.mStrugglerAchievement = true;
				if(isSignedIn())
					achievementToast(getString(R.string.achievement_struggler_toast_text));
			}
		}

		// push those accomplishments to the cloud, if signed in
		pushAccomplishments();
	}

	/**
	 * Unlocks directly when signed in, otherwise only shows a toast.
	 */
	void unlockAchievement(int achievementId, String fallbackString) {
		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(), getString(achievementId));
		} else {
			Toast.makeText(this, getString(R.string.achievement) + ": " + fallbackString,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Signed in, the toast is left to Play Games' own.
	 */
	void achievementToast(String achievement) {
		// Only show toast if not signed in. If signed in, the standard Google Play
		// toasts will appear, so we don't need to show our own.
		if (!isSignedIn()) {
			Toast.makeText(this, getString(R.string.achievement) + ": " + achievement,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Signed out, the outbox is saved as it is. Signed in, each pending item is sent and reset to
	 * its empty value (false, 0 or -1), and then the cleared state is saved.
	 */
	void pushAccomplishments() {
		if (!isSignedIn()) {
			// can't push to the cloud, so save locally
			mOutbox.saveLocal(this);
			return;
		}
		if (mOutbox.mCrazySpeedAchievement) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_crazy_speed));
			mOutbox.mCrazySpeedAchievement = false;
		}
		if (mOutbox.mPerfectionistAchievement>0) {
			Games.Achievements.incrementImmediate(getApiClient(), getString(R.string.achievement_perfectionist), mOutbox.mPerfectionistAchievement);
			mOutbox.mPerfectionistAchievement = 0;
		}
		if (mOutbox.mBeginnerAchievement) {
			Games.Achievements.incrementImmediate(getApiClient(), getString(R.string.achievement_beginner), 1);
			mOutbox.mBeginnerAchievement = false;
		}
		if (mOutbox.mVeteranAchievement) {
			Games.Achievements.incrementImmediate(getApiClient(), getString(R.string.achievement_veteran), 1);
			mOutbox.mVeteranAchievement = false;
		}
		if (mOutbox.mUnbeatableAchievement) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_unbeatable));
			mOutbox.mUnbeatableAchievement = false;
		}
		if (mOutbox.mOverwhelmingAchievement) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_overwhelming));
			mOutbox.mOverwhelmingAchievement = false;
		}
		if (mOutbox.mStrugglerAchievement) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_struggler));
			mOutbox.mStrugglerAchievement = false;
		}
		// -1 means no pending score for a stage, so a recorded time of 0 would still be sent.
		if (mOutbox.mStage01Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_1_time), mOutbox.mStage01Score);
			mOutbox.mStage01Score = -1;
			Log.d("leaderboard", "stage 1 record uploaded");
		}
		if (mOutbox.mStage02Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_2_time), mOutbox.mStage02Score);
			mOutbox.mStage02Score = -1;
			Log.d("leaderboard", "stage 2 record uploaded");
		}
		if (mOutbox.mStage03Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_3_time), mOutbox.mStage03Score);
			mOutbox.mStage03Score = -1;
		}
		if (mOutbox.mStage04Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_4_time), mOutbox.mStage04Score);
			mOutbox.mStage04Score = -1;
		}
		if (mOutbox.mStage05Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_5_time), mOutbox.mStage05Score);
			mOutbox.mStage05Score = -1;
		}
		if (mOutbox.mStage06Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_6_time), mOutbox.mStage06Score);
			mOutbox.mStage06Score = -1;
		}
		if (mOutbox.mStage07Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_7_time), mOutbox.mStage07Score);
			mOutbox.mStage07Score = -1;
		}
		if (mOutbox.mStage08Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_8_time), mOutbox.mStage08Score);
			mOutbox.mStage08Score = -1;
		}
		if (mOutbox.mStage09Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_9_time), mOutbox.mStage09Score);
			mOutbox.mStage09Score = -1;
		}
		if (mOutbox.mStage10Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_10_time), mOutbox.mStage10Score);
			mOutbox.mStage10Score = -1;
		}
		if (mOutbox.mStage11Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_11_time), mOutbox.mStage11Score);
			mOutbox.mStage11Score = -1;
		}
		if (mOutbox.mStage12Score>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_single_play__stage_12_time), mOutbox.mStage12Score);
			mOutbox.mStage12Score = -1;
		}
		// Rank points go to the multiplayer board with the same -1 empty value.
		if (mOutbox.mMultiplayerRankPoint>=0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_multiplayer), mOutbox.mMultiplayerRankPoint);
			mOutbox.mMultiplayerRankPoint = -1;
		}
		mOutbox.saveLocal(this);
	}

	/**
	 * Stores a finished time under the current stage for the next push. Stage 13 stores the local
	 * rank point instead.
	 */
	void updateSingleplayerLeaderboards(int time) {
		switch(mStage) {
		case 1:		mOutbox.mStage01Score = time; break;
		case 2:		mOutbox.mStage02Score = time; break;
		case 3:		mOutbox.mStage03Score = time; break;
		case 4:		mOutbox.mStage04Score = time; break;
		case 5:		mOutbox.mStage05Score = time; break;
		case 6:		mOutbox.mStage06Score = time; break;
		case 7:		mOutbox.mStage07Score = time; break;
		case 8:		mOutbox.mStage08Score = time; break;
		case 9:		mOutbox.mStage09Score = time; break;
		case 10:	mOutbox.mStage10Score = time; break;
		case 11:	mOutbox.mStage11Score = time; break;
		case 12:	mOutbox.mStage12Score = time; break;
		case 13:	mOutbox.mMultiplayerRankPoint = mUser1RankPoint; break;
		}
	}

	/**
	 * Keeps the account for rank queries, swaps the sign-in bars, sends anything saved while
	 * signed out, listens for invitations, and accepts an invitation that launched the app.
	 */
	@Override
	public void onSignInSucceeded() {
		// Rank queries use this account name as the key.
		mUser1Account = Games.getCurrentAccountName(getApiClient());

		// show sign-out button, hide the sign-in button
		setShowSignInButton(false);
		mWinFragment.setShowSignInButton(false);

		// Check if there is any accomplishment to push to the cloud, and push it
		if (!mOutbox.isEmpty()) {
			pushAccomplishments();
			Toast.makeText(this, getString(R.string.your_progress_will_be_uploaded), Toast.LENGTH_LONG).show();
		}

		// register listener so we are notified if we receive an invitation to play
		// while we are in the game
		Games.Invitations.registerInvitationListener(getApiClient(), this);

		// An invitation that came with sign-in is joined right away.
		if (getInvitationId() != null) {
			acceptInviteToRoom(getInvitationId());
			return;
		}
	}

	/**
	 * The sign-in bar is shown on the main menu and on the win screen.
	 */
	@Override
	public void onSignInFailed() {
		// Show sign-in button on main menu
		setShowSignInButton(true);
		mWinFragment.setShowSignInButton(true);
	}

	/**
	 * Starts the base class's interactive sign-in.
	 */
	@Override
	public void onSignInButtonClicked() {
		// start the asynchronous sign in flow
		beginUserInitiatedSignIn();
	}

	public void onSignOutButtonClicked()
	{
		// Sign out.
		signOut();

		// show sign-in button, hide the sign-out button
		setShowSignInButton(true);
		// The win screen's own sign-in control is shown again as well.
		mWinFragment.setShowSignInButton(true);
	}

	// Turn on/off BGM
	public void bgmOff() {
		// 음악 끄고 싶을 때 튼 거라면
		// 이번에 음악 꺼져 있을 거니까
		// mp 삭제하자.
		if(!sp.getBoolean("isBgmMuted", false)) {
			// Releases the player only when the stored flag was still "on", so turning music off
			// twice does nothing extra.
			if(mp != null) {
				mp.release();
				mp = null;
			}
			Log.d("bgm", "bgmOff();");
		}
		// The field and the preference are updated together and the change is committed right
		// away.
		isBgmMuted = true;
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isBgmMuted", isBgmMuted);
		e.commit();
	}
	public void bgmOn() {
		// 음악 켜고 싶을 때 튼 거라면
		// (설정에 저장된 음악 설정이 꺼져 있었다면)
		// mp를 다시 만들고 시작하자.
		if(sp.getBoolean("isBgmMuted", false)) {
			// A player is built here only if music was stored as off, using the same volume
			// scaling as setMediaPlayer.
			if(mp == null) {
				mp = MediaPlayer.create(this, R.raw.bgm);
				mp.setLooping(true);

				float streamVolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
				streamVolume = streamVolume / ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mp.setVolume(streamVolume, streamVolume);
			}
			// Starts playback only on a real off-to-on change.
			mp.start();
			Log.d("bgm", "mp.start() in bgmOn();");
		}
		isBgmMuted = false;
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isBgmMuted", isBgmMuted);
		e.commit();
	}

	// Turn on/off special effects
	public void fxOn() {
		// Effects settings are stored; other classes read the static flag when playing sounds.
		isFxMuted = false;
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isFxMuted", isFxMuted);
		e.commit();
	}
	public void fxOff() {
		isFxMuted = true;
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isFxMuted", isFxMuted);
		e.commit();
	}

	/**
	 * Reacts only to the music group and turns the checked radio id into bgmOn or bgmOff.
	 */
	RadioGroup.OnCheckedChangeListener bgmCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getId() == R.id.bgmgroup) {
				switch (checkedId) {
				case R.id.bgm_on:
					bgmOn();
					break;

				case R.id.bgm_off:
					bgmOff();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Same pattern for the effects group.
	 */
	RadioGroup.OnCheckedChangeListener fxCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getId() == R.id.fxgroup) {
				switch (checkedId) {
				case R.id.fx_on:
					fxOn();
					break;

				case R.id.fx_off:
					fxOff();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Reads the stored preference, which can differ from the isBgmMuted field until the radio
	 * group syncs them.
	 */
	public boolean isBgmMuted() {
		return sp.getBoolean("isBgmMuted", false);
	}
	public boolean isFxMuted() {
		return sp.getBoolean("isFxMuted", false);
	}

	/**
	 * Shares a store link built from the package_name resource through the system chooser.
	 */
	public void onShareButtonClicked()
	{
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		String shareSubject = getString(R.string.share_subject);
		String shareBody = " http://market.android.com/details?id="+getString(R.string.package_name);

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share with"));
	}

	/**
	 * Opens this app's store page for rating.
	 */
	public void onRateButtonClicked()
	{
		String rateUri = "http://market.android.com/details?id="+getString(R.string.package_name);
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateUri));
		startActivity(rateIntent);
	}

	/**
	 * Opens a store search for the publisher's other games.
	 */
	public void onMoreGamesButtonClicked()
	{
		String publisherName = "Sample Publisher";
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:"+publisherName));
		startActivity(marketIntent);
	}

	/**
	 * Pending achievements and scores. Booleans mark unlocks to send, the star count is an
	 * increment, and -1 marks a score with nothing to send.
	 */
	class AccomplishmentsOutbox {
		boolean mCrazySpeedAchievement = false;
		boolean mBeginnerAchievement = false;
		boolean mVeteranAchievement = false;
		int mPerfectionistAchievement = 0;
		boolean mStrugglerAchievement = false;
		boolean mOverwhelmingAchievement = false;
		boolean mUnbeatableAchievement = false;
		int mStage01Score = -1;
		int mStage02Score = -1;
		int mStage03Score = -1;
		int mStage04Score = -1;
		int mStage05Score = -1;
		int mStage06Score = -1;
		int mStage07Score = -1;
		int mStage08Score = -1;
		int mStage09Score = -1;
		int mStage10Score = -1;
		int mStage11Score = -1;
		int mStage12Score = -1;
		int mMultiplayerRankPoint = -1;

		/**
		 * True when nothing is waiting. onSignInSucceeded uses it to decide whether to push and
		 * show the upload toast.
		 */
		boolean isEmpty() {
			return !mCrazySpeedAchievement &&
					!mBeginnerAchievement &&
					!mVeteranAchievement &&
					mPerfectionistAchievement < 1 &&
					!mStrugglerAchievement &&
					!mOverwhelmingAchievement &&
					!mUnbeatableAchievement &&
					mStage01Score < 0 &&
					mStage02Score < 0 &&
					mStage03Score < 0 &&
					mStage04Score < 0 &&
					mStage05Score < 0 &&
					mStage06Score < 0 &&
					mStage07Score < 0 &&
					mStage08Score < 0 &&
					mStage09Score < 0 &&
					mStage10Score < 0 &&
					mStage11Score < 0 &&
					mStage12Score < 0 &&
					mMultiplayerRankPoint < 0;
		}

		/**
		 * ctx is not used; the entries go into the activity's preference file under keys that
		 * match the field names. The achievement flags, the star count and the twelve stage scores
		 * are stored.
		 */
		public void saveLocal(Context ctx) {
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean("mCrazySpeedAchievement", mCrazySpeedAchievement);
			e.putBoolean("mBeginnerAchievement", mBeginnerAchievement);
			e.putBoolean("mVeteranAchievement", mVeteranAchievement);
			e.putInt("mPerfectionistAchievement", mPerfectionistAchievement);
			e.putBoolean("mStrugglerAchievement", mStrugglerAchievement);
			e.putBoolean("mOverwhelmingAchievement", mOverwhelmingAchievement);
			e.putBoolean("mUnbeatableAchievement", mUnbeatableAchievement);
			e.putInt("mStage01Score", mStage01Score);
			e.putInt("mStage02Score", mStage02Score);
			e.putInt("mStage03Score", mStage03Score);
			e.putInt("mStage04Score", mStage04Score);
			e.putInt("mStage05Score", mStage05Score);
			e.putInt("mStage06Score", mStage06Score);
			e.putInt("mStage07Score", mStage07Score);
			e.putInt("mStage08Score", mStage08Score);
			e.putInt("mStage09Score", mStage09Score);
			e.putInt("mStage10Score", mStage10Score);
			e.putInt("mStage11Score", mStage11Score);
			e.putInt("mStage12Score", mStage12Score);
			e.commit();
		}

		/**
		 * The defaults match the field start values, so a first run loads an empty outbox.
		 */
		public void loadLocal(Context ctx) {
			mCrazySpeedAchievement = sp.getBoolean("mCrazySpeedAchievement", false);
			mBeginnerAchievement = sp.getBoolean("mBeginnerAchievement", false);
			mVeteranAchievement = sp.getBoolean("mVeteranAchievement", false);
			mPerfectionistAchievement = sp.getInt("mPerfectionistAchievement", 0);
			mStrugglerAchievement = sp.getBoolean("mStrugglerAchievement", false);
			mOverwhelmingAchievement = sp.getBoolean("mOverwhelmingAchievement", false);
			mUnbeatableAchievement = sp.getBoolean("mUnbeatableAchievement", false);
			mStage01Score = sp.getInt("mStage01Score", -1);
			mStage02Score = sp.getInt("mStage02Score", -1);
			mStage03Score = sp.getInt("mStage03Score", -1);
			mStage04Score = sp.getInt("mStage04Score", -1);
			mStage05Score = sp.getInt("mStage05Score", -1);
			mStage06Score = sp.getInt("mStage06Score", -1);
			mStage07Score = sp.getInt("mStage07Score", -1);
			mStage08Score = sp.getInt("mStage08Score", -1);
			mStage09Score = sp.getInt("mStage09Score", -1);
			mStage10Score = sp.getInt("mStage10Score", -1);
			mStage11Score = sp.getInt("mStage11Score", -1);
			mStage12Score = sp.getInt("mStage12Score", -1);
		}
	}



	// Check whether this app is the latest version
	private class CheckAppVersionTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches the server's version string. Only an exact match with the app_version resource,
		 * after trimming, sets isLatestVersion; an error or "Empty" leaves it false.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			boolean isEmpty = false;
			boolean success = false;
			String url = "http://game-server.example/app_version.php?action=get&name=pair_match_online";
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			String result = null;
			try {
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					result = convertStreamToString(instream).trim();
					instream.close();
					if(result.equals("Empty"))
						isEmpty = true;
					else
						success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d ("db_multi", "HttpGetTask failed at CheckAppVersionTask. isEmpty: " + isEmpty + ", success: " + success);
			}
			Log.d ("db_multi", "result: " + result + ", getString(R.string.app_version): " + getString(R.string.app_version));
			// The field is written on the background thread and read later by the main thread when
			// online actions check it.
			if(success && result.equals(getString(R.string.app_version)))
				isLatestVersion = true;
			return null;
		}
	}
}
