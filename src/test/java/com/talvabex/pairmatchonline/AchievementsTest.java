/*
 * Checks, through the running activity, how achievement checks are held and delivered, and which
 * gates guard the achievements and leaderboard screens. The first test feeds results while signed
 * out, expects the earned ones to be kept as shared preference flags, then signs in and checks
 * what reaches the games client, and that a relaunch sends nothing twice. The second test switches
 * the network off and on and signs in to reach each screen in turn.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AchievementsTest extends GameHost {
	@Test
	public void theRulesSaveTheOutboxWhileSignedOutAndSendItWhenSignedIn() throws Exception {
		GoogleApiClient games = activity.getApiClient();
		SharedPreferences prefs = activity.getSharedPreferences("my_pref", 0);
		// None of these four earns anything: a time of 200, no stars and rank points of 2000 and
		// 1000 each sit just past the thresholds hit further down (199, 2001, 999), so the outbox
		// stays empty.
		activity.checkForAchievements("time", 200);
		activity.checkForAchievements("star", 0);
		activity.checkForAchievements("rankpoint", 2000);
		activity.checkForAchievements("rankpoint", 1000);
		assertTrue(activity.mOutbox.isEmpty());
		// 999 points, one below the 1000 already tried, unlocks the struggler achievement, and one
		// win counts a step toward beginner and veteran; signed out, both are kept only as
		// preference flags.
		activity.checkForAchievements("rankpoint", 999);
		activity.checkForAchievements("win", 1);
		assertTrue(prefs.getBoolean("mStrugglerAchievement", false));
		assertTrue(prefs.getBoolean("mBeginnerAchievement", false));

		// Signing in sends what was held: one unlock and one step each for beginner and veteran,
		// and the outbox is empty again.
		activity.onSignInButtonClicked();
		idle();
		assertEquals(1, games.unlockedAchievements.size());
		assertTrue(games.unlockedAchievements.contains("achievement_struggler"));
		assertEquals(Integer.valueOf(1), games.achievementSteps.get("achievement_beginner"));
		assertEquals(Integer.valueOf(1), games.achievementSteps.get("achievement_veteran"));
		assertTrue(activity.mOutbox.isEmpty());

		// Signed in, results go straight to the client: 2401 and 2001 points unlock unbeatable and
		// overwhelming, a time of 199 unlocks crazy speed and two stars set perfectionist's steps
		// to 2.
		activity.checkForAchievements("rankpoint", 2401);
		activity.checkForAchievements("rankpoint", 2001);
		activity.checkForAchievements("time", 199);
		activity.checkForAchievements("star", 2);
		assertTrue(games.unlockedAchievements.contains("achievement_unbeatable"));
		assertTrue(games.unlockedAchievements.contains("achievement_overwhelming"));
		assertTrue(games.unlockedAchievements.contains("achievement_crazy_speed"));
		assertEquals(Integer.valueOf(2), games.achievementSteps.get("achievement_perfectionist"));

		relaunch(); // what was sent is not sent again
		activity.onSignInButtonClicked();
		idle();
		// Both lists are read from the relaunched activity's client, so nothing sent before the
		// relaunch may be queued again from the saved flags.
		assertTrue(activity.getApiClient().achievementSteps.isEmpty() && activity.getApiClient().unlockedAchievements.isEmpty());
	}

	@Test
	public void theScreensOpenBehindTheirGates() throws Exception {
		// The current network info is kept so it can be put back after the offline check.
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		click(R.id.btn_slidingmenu);
		click(R.id.btn_achievements);
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(network).setActiveNetworkInfo(online);
		// Online but signed out, the leaderboard button asks for sign-in, and the client is
		// connected afterwards, so the next clicks open the games screens.
		click(R.id.btn_leaderboards_single);
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getApiClient().isConnected());

		click(R.id.btn_achievements);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// With no stage chosen, the leaderboard button opens the list of every leaderboard,
		// without a leaderboard id extra.
		click(R.id.btn_leaderboards_single);
		Intent all = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.getAction());
		assertFalse(all.hasExtra("leaderboard_id"));

		// After a score is entered for stage 7, the score screen's button opens the leaderboard
		// whose id belongs to that stage.
		MainActivity.mStage = 7;
		activity.onEnterScoreRequested(1234, 0, 1);
		idle();
		click(R.id.show_leaderboard_button);
		assertEquals("YOUR_LEADERBOARD_ID_STAGE_7", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboard_id"));
	}
}
