/*
 * Talks to the game server's rank page over HTTP and checks what the game reads from and writes to
 * it. ask and setRecord query and write records directly; assertRecord polls, since the game
 * writes its results on its own schedule. The tests cover the version check in front of
 * multiplayer and the ranking screen with the player's own row and the top list.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import example.gameserver.GameServer;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameServerTest extends GameHost {
	/** What the game server answers to the rank page's query. */
	static String ask(String query) throws Exception {
		try (InputStream in = new URL("http://game-server.example/rank_extremematch.php?" + query).openStream()) {
			// The reply is trimmed so surrounding whitespace takes no part in comparisons.
			return new String(in.readAllBytes()).trim();
		}
	}

	/** Waits for the record that the game sends for this account. */
	static void assertRecord(String account, String expected) throws Exception {
		String query = "action=get&account=" + account;
		// Up to 100 tries, 50 ms apart (about 5 s); the final assert then fails with both values
		// shown if the record never arrived.
		for (int i = 0; i < 100 && !ask(query).equals(expected); i++) Thread.sleep(50);
		assertEquals(expected, ask(query));
	}

	static void setRecord(String account, String name, int points, int win, int lose) throws Exception {
		// Draws are fixed at 0 and the picture address is built from the account.
		ask("action=set&account=" + account + "&name=" + name + "&url=http://game-server.example/icon/" + account
				+ ".png&rankpoint=" + points + "&win=" + win + "&lose=" + lose + "&draw=0");
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void theVersionCheckLetsTheSameVersionOnAndAsksForAnUpdateOtherwise() throws Exception {
		// The server runs the version the game was started against, so multiplayer opens normally
		// and the invite button reaches the opponent selection screen.
		activity.onSignInButtonClicked();
		click(R.id.btn_slidingmenu);
		click(R.id.btn_invite);
		assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// Restarting the server at 1.1 makes the versions differ; after a relaunch the multiplayer
		// button shows an update dialog instead of starting a game, and its positive button opens
		// the store page for the package.
		GameServer.start("pair_match_online", "1.1");
		relaunch();
		activity.onSignInButtonClicked();
		click(R.id.btn_multiplay);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("A newer version of the game is out. Please update it.", shadowOf(alert).getMessage().toString());
		assertFalse(activity.mMultiGame);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.talvabex.pairmatchonline", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theRankingShowsMyPlaceAndTheTopListAndBackClosesIt() throws Exception {
		click(R.id.btn_slidingmenu);
		click(R.id.btn_leaderboards_multi);
		assertTrue(activity.mRank);
		// the ranking is drawn above the menu that stays open under it
		ViewGroup screen = (ViewGroup) view(R.id.sliding_menu_container).getParent();
		assertEquals(View.VISIBLE, view(R.id.sliding_menu_container).getVisibility());
		assertTrue(screen.indexOfChild(view(R.id.fragment_container_for_leaderboards_multi)) > screen.indexOfChild(view(R.id.sliding_menu_container)));
		// Signed out and with no records yet, the list still gets an adapter, with no rows.
		ListView empty = (ListView) activity.mRankFragment.view.findViewById(R.id.listview_rank);
		waitFor(() -> empty.getAdapter() != null);
		assertEquals(0, empty.getAdapter().getCount());
		back();
		assertFalse(activity.mRank);

		// Player i gets 1000 + 2i points, so 102 players run from 1002 to 1204; the local 1201
		// falls between player 101 (1202) and player 100 (1200), third place, and the list must
		// stop at 100 rows.
		for (int i = 1; i <= 102; i++) setRecord("player" + i, "Player_" + i, 1000 + 2 * i, i, 1);
		setRecord("me@example.com", "Local_Player", 1201, 7, 3);
		activity.onSignInButtonClicked();
		idle();
		click(R.id.btn_leaderboards_multi);
		View rank = activity.mRankFragment.view;
		ListView list = (ListView) rank.findViewById(R.id.listview_rank);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 100 && text(rank, R.id.my_ranknum).length() > 0);
		// The place is written as an ordinal, underscores in the name become spaces, and both keep
		// a trailing space.
		assertEquals("3rd ", text(rank, R.id.my_ranknum));
		assertEquals("Local Player ", text(rank, R.id.my_name));
		assertEquals("1201", text(rank, R.id.my_rankpoint));
		assertEquals("7", text(rank, R.id.my_win_rank));
		assertEquals("3", text(rank, R.id.my_lose_rank));
		assertTrue(((ImageView) rank.findViewById(R.id.my_img)).getDrawable() instanceof BitmapDrawable);

		// Row 0 is the top player at 1204; row 2 is the local player and row 99 is player 4, since
		// the local row pushes players 3, 2 and 1 out of the top 100.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1", text(first, R.id.rank_num));
		assertEquals("Player 102", text(first, R.id.rank_name));
		assertEquals("1204", text(first, R.id.rank_point));
		assertEquals("102", text(first, R.id.rank_win));
		assertEquals("1", text(first, R.id.rank_lose));
		assertEquals("0", text(first, R.id.rank_draw));
		ImageView picture = (ImageView) first.findViewById(R.id.rank_img);
		// The picture loads asynchronously, so the test waits until a bitmap replaces the default.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals("Local Player", text(list.getAdapter().getView(2, null, list), R.id.rank_name));
		assertEquals("Player 4", text(list.getAdapter().getView(99, null, list), R.id.rank_name));

		back();
		assertFalse(activity.mRank);
	}
}
