/*
 * Plays quick real-time games against a scripted second device through the games client, checking
 * each message the app sends and how it reacts to the opponent's. A pre-game exchange of drawn
 * numbers decides who plays first, and in these games the side that plays first deals the 25-card
 * board and sends it. Helpers map a card number, 1 to 25 row by row, to its board position and let
 * either side match a pair by its number. The tests cover the entry gates, turns and time-outs,
 * the player panels, a rematch, leaving, lost pings and a peer leaving, with the ranking records
 * that result.
 */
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
	/**
	 * Replaced by a new device on each startQuickGame.
	 */
	OtherDevice opponent;

	/** Signs in and starts a quick game; the host's waiting room lets it start once the room is connected. */
	void startQuickGame() throws Exception {
		activity.onSignInButtonClicked();
		idle();
		click(R.id.btn_multiplay);
		Intent waitingRoom = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", waitingRoom.getAction());
		// Waits until the app has loaded its own rank points from the server before letting the
		// room start.
		waitFor(() -> activity.mUser1RankPoint > 0);
		shadowOf(activity).receiveResult(waitingRoom, Activity.RESULT_OK, null);
		idle();
		// Created only after the room starts, under the participant id the client gives an
		// automatched player.
		opponent = new OtherDevice(activity.getApiClient(), "p_automatched");
	}

	void opponentSharesProfile() {
		// Profile messages are comma-separated text: account and name, then rank points, wins,
		// losses and draws, then the picture address.
		opponent.send(MainActivity.MESSAGE_TYPE_ACCOUNT_AND_NAME, "opp@example.com,Other_Player");
		opponent.send(MainActivity.MESSAGE_TYPE_RANK, "1700,40,2,0");
		opponent.send(MainActivity.MESSAGE_TYPE_PICTURE, "http://game-server.example/icon/automatched.png");
	}

	/** The opponent draws a number below the app's, so the app plays first. */
	void appPlaysFirst() {
		opponentSharesProfile();
		// The drawn number sits in byte 1 of the app's last decision message, after the type byte.
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, opponent.last(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME)[1] - 1);
	}

	MultiGameSurfaceView board() {
		return activity.mMultiGameFragment.surface;
	}

	/** The unmatched cards of this number, as the card numbers that a pick sends (5 * row + column + 1). */
	List<Integer> cardsOf(int number) {
		List<Integer> found = new ArrayList<>();
		// x is the column and y the row of m_Shuffle[x][y]; the card at row 2, column 3 becomes 5
		// * 2 + 3 + 1 = 14.
		for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++) {
			Card card = board().m_Shuffle[x][y];
			if (card.getNumber() == number && card.getState() != Card.CARD_MATCHED) found.add(5 * y + x + 1);
		}
		return found;
	}

	Card card(int cardNumber) {
		// Reverses cardsOf's numbering: card 14 gives column 13 % 5 = 3 and row 13 / 5 = 2.
		return board().m_Shuffle[(cardNumber - 1) % 5][(cardNumber - 1) / 5];
	}

	void appPicks(int cardNumber) {
		tapCard(board(), card(cardNumber));
	}

	void appMatches(int number) {
		// The list is read before any pick, so both numbers refer to the same unmatched pair.
		List<Integer> cards = cardsOf(number);
		appPicks(cards.get(0));
		appPicks(cards.get(1));
	}

	void opponentMatches(int number) {
		List<Integer> cards = cardsOf(number);
		// The opponent's picks go over the wire as card numbers, in the same numbering the app
		// sends.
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
		// Offline and then signed out, the multiplayer button only shows a toast and no game
		// starts.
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
		// Sending the app's own number back is a tie: the app draws again, so two decision
		// messages have gone out, and deals nothing until the opponent answers one lower.
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, opponent.last(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME)[1]);
		assertEquals(2, opponent.sent(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME).size());
		assertTrue(opponent.sent(MainActivity.MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME).isEmpty());
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, opponent.last(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME)[1] - 1);

		// The deal is a type byte followed by 25 card numbers in card order; 1 to 12 appear twice
		// and 13 once, and each equals the card at that position on the app's board.
		byte[] set = opponent.last(MainActivity.MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME);
		int[] count = new int[14];
		for (int i = 0; i < 25; i++) {
			count[set[i + 1]]++;
			assertEquals(set[i + 1], card(i + 1).getNumber());
		}
		assertEquals(1, count[13]);
		for (int n = 1; n <= 12; n++) assertEquals(2, count[n]);
		// The opponent's side is blinded during the app's turn.
		assertEquals(View.VISIBLE, view(R.id.blind_screen_user2).getVisibility());
		assertEquals("Your turn", text(R.id.Textview_multigame_center));

		List<Integer> one = cardsOf(1);
		// A match keeps the turn; each pick is sent with its card number in byte 1, and the score
		// shows with a trailing space.
		appMatches(1);
		List<byte[]> picks = opponent.sent(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME);
		assertEquals((int) one.get(0), picks.get(0)[1]);
		assertEquals((int) one.get(1), picks.get(1)[1]);
		assertEquals("1 ", text(R.id.score_user1));
		assertEquals(activity.USER1, activity.mTurn);
		// Two different numbers miss, passing the turn and blinding the app's side.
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
		// The opponent's miss hands the turn back to the app.
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cardsOf(3).get(0));
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cardsOf(4).get(0));
		assertEquals(activity.USER1, activity.mTurn);

		// After 10.1 s without a pick the app's turn times out: it sends N and the turn passes,
		// and the opponent's own N hands it back.
		opponent.pass(10100);
		assertEquals(activity.USER2, activity.mTurn);
		assertEquals('N', opponent.last(MainActivity.MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME)[1]);
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_NOT_CHOICE_IN_MAIN_GAME, 'N');
		assertEquals(activity.USER1, activity.mTurn);

		// The app matches 3 to 7 for six pairs in all with pair 1 and then misses; the opponent
		// matches 8 to 12 for six with pair 2, so the game ends level.
		for (int n = 3; n <= 7; n++) appMatches(n);
		appPicks(cardsOf(8).get(0));
		appPicks(cardsOf(9).get(0));
		for (int n = 8; n <= 12; n++) opponentMatches(n);
		opponent.pass(1000);
		assertEquals(View.VISIBLE, view(R.id.multigame_popup).getVisibility());
		assertEquals("Draw", text(R.id.textview_multigame_popup_title));
		// A draw moves a new account from its starting 1500 to 1510, with one draw and no wins or
		// losses.
		GameServerTest.assertRecord("me@example.com", "http://game-server.example/icon/me.png,1510,0,0,1");
	}

	@Test
	public void thePlayerPanelsShowBothPlayers() throws Exception {
		// The record is set before the game, so the app's panel and the rank message it sends show
		// these values.
		GameServerTest.setRecord("me@example.com", "Local_Player", 1600, 7, 3);
		startQuickGame();
		opponentSharesProfile();
		waitFor(() -> ((ImageView) view(R.id.pic_user2)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) view(R.id.pic_user1)).getDrawable() instanceof BitmapDrawable);
		// Both player panels and the first progress bar must lie above the top of the first card.
		int boardTop = board().m_Shuffle[0][0].getRect().top;
		assertTrue(view(R.id.players).getBottom() <= boardTop);
		assertTrue(view(R.id.progressbar_user1).getHeight() > 0 && view(R.id.progressbar_user1).getBottom() <= boardTop);
		assertEquals("Local Player", text(R.id.name_user1));
		assertEquals("1600", text(R.id.rankpoint_user1));
		assertEquals("7", text(R.id.win_user1));
		assertEquals("3", text(R.id.lose_user1));
		assertEquals("Other Player", text(R.id.name_user2));
		assertEquals("1700", text(R.id.rankpoint_user2));
		assertEquals("40", text(R.id.win_user2));
		assertEquals("2", text(R.id.lose_user2));
		// Bytes from 1 on skip the type byte; the app sends its own name with underscores kept.
		assertEquals("me@example.com,Local_Player", new String(opponent.last(MainActivity.MESSAGE_TYPE_ACCOUNT_AND_NAME), 1, 99).trim());
		assertEquals("1600,7,3,0", new String(opponent.last(MainActivity.MESSAGE_TYPE_RANK), 1, 99).trim());
		assertEquals("http://game-server.example/icon/me.png", new String(opponent.last(MainActivity.MESSAGE_TYPE_PICTURE), 1, 99).trim());
	}

	@Test
	public void aRematchDealsAgainAndTheOpponentCanWinIt() throws Exception {
		startQuickGame();
		appPlaysFirst();
		// The app matches all twelve pairs in its first turn, so the opponent never plays.
		for (int n = 1; n <= 12; n++) appMatches(n);
		opponent.pass(1000);
		assertEquals("You win!", text(R.id.textview_multigame_popup_title));
		Thread.sleep(1500); // the players look at the cards popping and the result

		// The request goes out as R; the opponent's R confirms it, and after 1.5 s the popup
		// closes, a new draw starts and the board is face down again.
		click(R.id.btn_multigame_popup_rematch);
		assertEquals("Rematch requested. Waiting for your opponent…", text(R.id.textview_multigame_popup_comment));
		assertEquals('R', opponent.last(MainActivity.MESSAGE_TYPE_REMATCH)[1]);
		opponent.send(MainActivity.MESSAGE_TYPE_REMATCH, 'R');
		assertEquals("Rematch confirmed!", text(R.id.textview_multigame_popup_comment));
		opponent.pass(1500);
		assertEquals(View.GONE, view(R.id.multigame_popup).getVisibility());
		assertEquals(2, opponent.sent(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME).size());
		assertEquals(Card.CARD_CLOSE, card(1).getState());

		// 125 beats the app's number here, so the opponent plays first and deals; the test builds
		// that deal itself.
		opponent.send(MainActivity.MESSAGE_TYPE_DECISION_IN_PRE_GAME, 125);
		assertEquals(View.VISIBLE, view(R.id.blind_screen_user1).getVisibility());
		byte[] set = new byte[26];
		set[0] = MainActivity.MESSAGE_TYPE_CARDS_SET_CREATED_IN_MAIN_GAME;
		// Card i + 1 gets 1 + (24 - i) / 2: card 1 is 13, cards 2 and 3 are 12, down to cards 24
		// and 25 as 1.
		for (int i = 0; i < 25; i++) set[i + 1] = (byte) (1 + (24 - i) / 2);
		opponent.games.deliver(opponent.participantId, set);
		idle();
		assertEquals(13, card(1).getNumber());
		assertEquals(1, card(25).getNumber());
		// The opponent takes 1 to 7, seven pairs, and misses; the app takes 8 to 12, five pairs,
		// so the scores are 5 to 7 and the app loses.
		for (int n = 1; n <= 7; n++) opponentMatches(n);
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cardsOf(8).get(0));
		opponent.send(MainActivity.MESSAGE_TYPE_CARD_CHOSEN_IN_MAIN_GAME, cardsOf(9).get(0));
		for (int n = 8; n <= 12; n++) appMatches(n);
		opponent.pass(1000);
		assertEquals("5 ", text(R.id.score_user1));
		assertEquals("7 ", text(R.id.score_user2));
		assertEquals(View.VISIBLE, view(R.id.multigame_popup).getVisibility());
		assertEquals("You lose", text(R.id.textview_multigame_popup_title));
		// The record counts both games of the room, the earlier win and this loss.
		GameServerTest.assertRecord("me@example.com", "http://game-server.example/icon/me.png,1520,1,1,0");
	}

	@Test
	public void leavingPingsAndAnOpponentWhoLeaves() throws Exception {
		GameServerTest.setRecord("opp@example.com", "Other_Player", 1700, 40, 2);
		startQuickGame();
		appPlaysFirst();
		// Back during a game opens the leave popup; resume closes it, while leave returns to the
		// menu and drops the room.
		back();
		assertEquals("Leave", text(R.id.textview_multigame_popup_title));
		assertEquals("Do you want to leave the game?", text(R.id.textview_multigame_popup_comment));
		click(R.id.btn_multigame_popup_resume);
		assertEquals(View.GONE, view(R.id.multigame_popup).getVisibility());
		back();
		click(R.id.btn_multigame_popup_leave);
		assertTrue(activity.mMainMenu);
		assertEquals(null, activity.getApiClient().getRoom());

		startQuickGame();
		appPlaysFirst();
		// With pings unanswered, 5.1 s is enough for the app to call the opponent disconnected and
		// award the win.
		opponent.answersPings = false;
		opponent.pass(5100);
		assertEquals("Your opponent was disconnected.", text(R.id.textview_multigame_popup_comment));
		assertEquals("You win!", text(R.id.textview_multigame_popup_title));
		// both records by the Elo rule: a new account starts from 1500, the opponent had 1700 over 42 games
		GameServerTest.assertRecord("me@example.com", "http://game-server.example/icon/me.png,1530,1,0,0");
		// The app gains 30 against the higher-rated opponent, while the opponent loses 15 and its
		// losses go from 2 to 3.
		GameServerTest.assertRecord("opp@example.com", "http://game-server.example/icon/automatched.png,1685,40,3,0");
		click(R.id.btn_multigame_popup_leave);

		startQuickGame();
		appPlaysFirst();
		// A peer leaving the room also counts as a win; records carry on from the previous game,
		// 1530 to 1559 for the app and 1685 to 1671 for the opponent.
		opponent.games.peerLeaves(opponent.participantId);
		idle();
		assertEquals("Your opponent left the game.", text(R.id.textview_multigame_popup_comment));
		assertEquals("You win!", text(R.id.textview_multigame_popup_title));
		GameServerTest.assertRecord("me@example.com", "http://game-server.example/icon/me.png,1559,2,0,0");
		GameServerTest.assertRecord("opp@example.com", "http://game-server.example/icon/automatched.png,1671,40,4,0");
	}
}
