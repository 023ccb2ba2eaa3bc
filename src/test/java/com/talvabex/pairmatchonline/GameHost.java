package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import example.gameserver.GameServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the real MainActivity in Robolectric with the game-server stand-in up, and plays the
 * host's part: the media info for the music, the passing of time. The intro runs before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startGame() throws Exception {
		GameServer.start("pair_match_online", "1.0");
		// Robolectric's player restarts a looping track that has ended without letting the clock
		// move, so the track outlasts any run.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
		launch();
	}

	/** Starts MainActivity and runs the intro. */
	void launch() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		for (int i = 0; i < 100 && view(R.id.cover).getVisibility() != View.GONE; i++) pass(100);
		assertEquals(View.GONE, view(R.id.cover).getVisibility());
	}

	/** The player leaves the game and opens it again. */
	void relaunch() throws InterruptedException {
		controller.pause().stop().destroy();
		launch();
	}

	@After
	public void stopGame() {
		controller.pause().stop().destroy();
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms pass on the main looper's clock, 10 ms at a time, each with a short real pause. */
	static void pass(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			Thread.sleep(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Runs the main looper, without moving its clock, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	/** From the main menu through stage select into the stage; the get-ready image slides in. */
	SingleGameSurfaceView openStage(int stage) throws InterruptedException {
		click(R.id.btn_singleplay);
		click(activity.mStageSelectFragment.CLICKABLES[stage - 1]);
		pass(500);
		return SingleGameFragment.surface;
	}

	/** A tap on the get-ready screen; the preview counts down and the cards turn face down. */
	static void startPreview(SingleGameSurfaceView surface) throws InterruptedException {
		tap(surface, 1, 1);
		waitFor(() -> SingleGameSurfaceView.mState == SingleGameSurfaceView.STATE_GAME);
		Thread.sleep(300); // the cards finish turning face down, as a player sees
	}

	static void tapCard(View surface, Card card) {
		tap(surface, card.getRect().centerX(), card.getRect().centerY());
	}

	/** Picks every pair in turn, leaving effect cards alone, until the win screen shows. */
	void matchAllPairs(SingleGameSurfaceView surface) throws InterruptedException {
		for (int number = 1; number < 100; number++) {
			java.util.List<Card> pair = new java.util.ArrayList<>();
			for (Card[] column : surface.m_Shuffle) for (Card card : column) if (card.getNumber() == number) pair.add(card);
			if (pair.size() < 2) continue;
			tapCard(surface, pair.get(0));
			tapCard(surface, pair.get(1));
			waitFor(() -> pair.get(1).getState() == Card.CARD_MATCHED);
			Thread.sleep(20); // the match check lets go of the picks
		}
		waitFor(() -> activity.mWin && view(R.id.scored_time) != null);
	}

	void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
