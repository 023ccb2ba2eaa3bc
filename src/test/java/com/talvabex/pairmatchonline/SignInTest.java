/*
 * Checks that the sign-in and signed-in bars, on the main screen and on the win screen, follow the
 * connection state of the in-memory GoogleApiClient. It also checks that a stage won while signed
 * out is pushed once the player signs in. Signing in from the win screen must fill the client's
 * maps with the stage score, the achievement steps and the unlocked achievement. Signing out from
 * the sliding menu switches both sets of bars back.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends GameHost {
	@Test
	public void signInAndOutSwitchTheBarsAndPushWorkSavedWhileSignedOut() throws Exception {
		GoogleApiClient games = activity.getApiClient();
		assertEquals(View.VISIBLE, view(R.id.sign_in_bar).getVisibility());
		assertEquals(View.GONE, view(R.id.sign_out_bar).getVisibility());

		SingleGameSurfaceView surface = openStage(1);
		startPreview(surface);
		matchAllPairs(surface);
		idle();
		assertEquals(View.VISIBLE, view(R.id.win_screen_sign_in_bar).getVisibility());
		assertEquals(View.GONE, view(R.id.win_screen_signed_in_bar).getVisibility());
		assertTrue(activity.getSharedPreferences("my_pref", 0).contains("mStage01Score"));
		// Signed out, the score is kept only in preferences and nothing reaches the client's
		// leaderboard map.
		assertTrue(games.leaderboardScores.isEmpty());

		click(R.id.win_screen_sign_in_button);
		assertTrue(games.isConnected());
		assertEquals(View.GONE, view(R.id.win_screen_sign_in_bar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.win_screen_signed_in_bar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.sign_out_bar).getVisibility());
		assertEquals(Long.valueOf(activity.mWinFragment.mScore), games.leaderboardScores.get("YOUR_LEADERBOARD_ID_STAGE_1"));
		assertEquals(Integer.valueOf(3), games.achievementSteps.get("achievement_perfectionist"));
		assertTrue(games.unlockedAchievements.contains("achievement_crazy_speed"));
		assertEquals("Your progress will be uploaded.", ShadowToast.getTextOfLatestToast());

		click(R.id.btn_slidingmenu);
		click(R.id.sign_out_button);
		assertFalse(games.isConnected());
		assertEquals(View.VISIBLE, view(R.id.sign_in_bar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.win_screen_sign_in_bar).getVisibility());
	}
}
