/*
 * Exercises the ways a real-time room is opened with invited players: choosing opponents, the
 * invitation inbox, the incoming invitation popup and an invitation that arrives with sign-in.
 * Each path ends in the waiting room; playersOfTheRoom reads the room's participants before
 * letting it start, and leave exits through the game's popup so the next path starts from the
 * menu.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class InvitationTest extends GameHost {
	static Invitation from(String playerId, String name) {
		// Ids derive from the player id, so the participant expected in the room is "p_" plus that
		// id.
		return new Invitation("invitation_" + playerId, new Participant("p_" + playerId, new Player(playerId, name)));
	}

	/** The room that the game opened: its players, after the host's waiting room lets it start. */
	ArrayList<String> playersOfTheRoom() {
		idle();
		Intent waitingRoom = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", waitingRoom.getAction());
		ArrayList<String> players = new ArrayList<>();
		// Participants are read before the waiting room returns, in the order the room lists them.
		for (Participant p : activity.getApiClient().getRoom().getParticipants()) players.add(p.getParticipantId());
		// A RESULT_OK from the waiting room is what starts the game, so mMultiGame must be true
		// after it.
		shadowOf(activity).receiveResult(waitingRoom, Activity.RESULT_OK, null);
		idle();
		assertTrue(activity.mMultiGame);
		return players;
	}

	void leave() {
		// During a game back opens the leave popup, whose leave button takes the player out of the
		// room.
		back();
		click(R.id.btn_multigame_popup_leave);
	}

	@Test
	public void invitingPlayersAndTheInboxOpenRoomsWithThem() throws Exception {
		activity.onSignInButtonClicked();
		idle();
		GoogleApiClient games = activity.getApiClient();
		click(R.id.btn_slidingmenu);
		click(R.id.btn_invite);
		Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", select.getAction());
		// The selection returns one chosen player id; the room then lists this player first and
		// the invitee second.
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList("friend"))));
		assertEquals(Arrays.asList("p_me", "p_friend"), playersOfTheRoom());
		assertEquals(MainActivity.MultiGameType.INVITATION, activity.multi_type);
		leave();

		Invitation invitation = from("pal", "Pal");
		// While signed in, an incoming invitation shows the popup at once.
		games.receiveInvitation(invitation);
		idle();
		assertEquals(View.VISIBLE, view(R.id.invitation_popup).getVisibility());
		click(R.id.btn_slidingmenu);
		click(R.id.btn_seeinvitation);
		// Opening the inbox from the sliding menu also closes the menu, which the second of
		// passing time lets finish.
		pass(1000);
		assertFalse(activity.mSlidingMenu);
		assertEquals(View.GONE, view(R.id.sliding_menu_container).getVisibility());
		Intent inbox = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_INVITATIONS", inbox.getAction());
		// Accepting from the inbox puts the inviter first in the room and removes the invitation
		// from the client; the popup is gone a second later.
		shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
		assertEquals(Arrays.asList("p_pal", "p_me"), playersOfTheRoom());
		assertTrue(games.invitations.isEmpty());
		pass(1000);
		assertEquals(View.GONE, view(R.id.invitation_popup).getVisibility());
	}

	@Test
	public void anIncomingInvitationIsDeclinedOrAcceptedAndOneComesWithSignIn() throws Exception {
		activity.onSignInButtonClicked();
		idle();
		GoogleApiClient games = activity.getApiClient();
		games.receiveInvitation(from("pal", "Pal"));
		idle();
		assertEquals(View.VISIBLE, view(R.id.invitation_popup).getVisibility());
		assertEquals("Pal is inviting you to a game.", ((TextView) view(R.id.incoming_invitation_text)).getText().toString());
		// Declining hides the popup and removes the invitation from the client.
		click(R.id.btn_decline_popup_invitation);
		pass(300);
		assertEquals(View.GONE, view(R.id.invitation_popup).getVisibility());
		assertTrue(games.invitations.isEmpty());

		games.receiveInvitation(from("buddy", "Buddy"));
		idle();
		click(R.id.btn_accept_popup_invitation);
		assertEquals(Arrays.asList("p_buddy", "p_me"), playersOfTheRoom());
		leave();

		relaunch();
		games = activity.getApiClient();
		// An invitation handed over with sign-in is accepted straight away, opening its room
		// without the popup, and no invitation id is left pending.
		games.invitationWithSignIn = from("mate", "Mate");
		assertFalse(games.isConnected());
		activity.onSignInButtonClicked();
		idle();
		assertEquals(Arrays.asList("p_mate", "p_me"), playersOfTheRoom());
		assertNull(activity.mIncomingInvitationId);
	}
}
