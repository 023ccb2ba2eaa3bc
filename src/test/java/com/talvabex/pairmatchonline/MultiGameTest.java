package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MultiGameTest extends GameHost {
	OtherDevice opponent;

	/** Signs in and starts a quick game; the host's waiting room lets it start once the room is connected. */
	void startQuickGame() throws Exception {
		activity.onSignInButtonClicked();
		idle();
		click(R.id.btn_multiplay);
		Intent waitingRoom = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", waitingRoom.getAction());
		waitFor(() -> activity.mUser1RankPoint > 0);
		shadowOf(activity).receiveResult(waitingRoom, Activity.RESULT_OK, null);
		idle();
		opponent = new OtherDevice(activity.getApiClient(), "p_automatched");
	}

	void opponentSharesProfile() {
		opponent.send(MainActivity.MESSAGE_TYPE_ACCOUNT_AND_NAME, "opp@example.com,Other_Player");
		opponent.send(MainActivity.MESSAGE_TYPE_RANK, "1700,40,2,0");
		opponent.send(MainActivity.MESSAGE_TYPE_PICTURE, "http://game-server.example/icon/automatched.png");
	}

	/** The opponent draws a number below the app's, so the app plays first. */
	void appPlaysFirst() {
		opponentSharesProfile();
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, opponent.last(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME)[1] - 1);
	}

	MultiGameSurfaceView board() {
		return activity.mMultiGameFragment.surface;
	}

	/** The unmatched cards of this number, as the card numbers that a pick sends (5 * row + column + 1). */
	List<Integer> cardsOf(int number) {
		List<Integer> found = new ArrayList<>();
		for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++) {
			Card card = board().m_Shuffle[x][y];
			if (card.getNumber() == number && card.getState() != Card.CARD_MATCHED) found.add(5 * y + x + 1);
		}
		return found;
	}

	Card card(int cardNumber) {
		return board().m_Shuffle[(cardNumber - 1) % 5][(cardNumber - 1) / 5];
	}

	void appPicks(int cardNumber) {
		tapCard(board(), card(cardNumber));
	}

	void appMatches(int number) {
		List<Integer> cards = cardsOf(number);
		appPicks(cards.get(0));
		appPicks(cards.get(1));
	}

	void opponentMatches(int number) {
		List<Integer> cards = cardsOf(number);
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cards.get(0));
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cards.get(1));
	}

	String text(int id) {
		return ((TextView) view(id).findViewById(id)).getText().toString();
	}

	@Test
	public void aQuickGamePassesItsGatesDrawsWhoStartsAndPlaysTurnsToADraw() throws Exception {
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		click(R.id.btn_multiplay);
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(online);
		click(R.id.btn_multiplay);
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.mMultiGame);

		startQuickGame();
		assertTrue(activity.mMultiGame);
		opponentSharesProfile();
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, opponent.last(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME)[1]);
		assertEquals(2, opponent.sent(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME).size());
		assertTrue(opponent.sent(MainActivity.MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME).isEmpty());
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, opponent.last(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME)[1] - 1);

		byte[] set = opponent.last(MainActivity.MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME);
		int[] count = new int[14];
		for (int i = 0; i < 25; i++) {
			count[set[i + 1]]++;
			assertEquals(set[i + 1], card(i + 1).getNumber());
		}
		assertEquals(1, count[13]);
		for (int n = 1; n <= 12; n++) assertEquals(2, count[n]);
		assertEquals(View.VISIBLE, view(R.id.blind_screen_user2).getVisibility());
		assertEquals("Your turn", text(R.id.Textview_multigame_center));

		List<Integer> one = cardsOf(1);
		appMatches(1);
		List<byte[]> picks = opponent.sent(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME);
		assertEquals((int) one.get(0), picks.get(0)[1]);
		assertEquals((int) one.get(1), picks.get(1)[1]);
		assertEquals("1 ", text(R.id.score_user1));
		assertEquals(activity.USER1, activity.mTurn);
		appPicks(cardsOf(2).get(0));
		appPicks(cardsOf(3).get(0));
		assertEquals(activity.USER2, activity.mTurn);
		assertEquals(View.VISIBLE, view(R.id.blind_screen_user1).getVisibility());

		List<Integer> two = cardsOf(2);
		opponentMatches(2);
		assertEquals(Card.CARD_MATCHED, card(two.get(0)).getState());
		assertEquals(Card.CARD_MATCHED, card(two.get(1)).getState());
		assertEquals("1 ", text(R.id.score_user2));
		assertEquals(activity.USER2, activity.mTurn);
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cardsOf(3).get(0));
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cardsOf(4).get(0));
		assertEquals(activity.USER1, activity.mTurn);

		opponent.pass(10100);
		assertEquals(activity.USER2, activity.mTurn);
		assertEquals('N', opponent.last(MainActivity.MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME)[1]);
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME, 'N');
		assertEquals(activity.USER1, activity.mTurn);

		for (int n = 3; n <= 7; n++) appMatches(n);
		appPicks(cardsOf(8).get(0));
		appPicks(cardsOf(9).get(0));
		for (int n = 8; n <= 12; n++) opponentMatches(n);
		opponent.pass(1000);
		assertEquals(View.VISIBLE, view(R.id.multigame_popup).getVisibility());
		assertEquals("Draw", text(R.id.textview_multigame_popup_title));
		waitFor(() -> {
			try {
				return GameServerTest.ask("action=get&account=me@example.com").equals("http://game-server.example/icon/me.png,1490,0,0,1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
