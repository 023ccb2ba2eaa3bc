/*
 * Stand-in for Google Play Games services (no registry serves play-services-games here): the
 * connection that BaseGameActivity hands the app. It keeps in memory what the service would keep:
 * the signed-in local player, achievements, leaderboard scores, invitations and the current room.
 * The messages that the app sends stay in sentMessages for the other device; the methods under
 * "The other device and the host" are how the other player's device (a test) reaches the app.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
    public static final Player LOCAL_PLAYER = new Player("me", "Local Player");
    public static final String LOCAL_ACCOUNT = "me@example.com";
    public static final Player AUTO_MATCHED_PLAYER = new Player("automatched", "Auto Matched");

    public final Set<String> unlockedAchievements = new HashSet<>();
    public final Map<String, Integer> achievementSteps = new HashMap<>();
    public final Map<String, Long> leaderboardScores = new HashMap<>();
    public final List<RealTimeMessage> sentMessages = Collections.synchronizedList(new ArrayList<RealTimeMessage>());
    public final Map<String, Invitation> invitations = new HashMap<>();
    /** The invitation that comes with the next sign-in, as when the app is opened from one. */
    public Invitation invitationWithSignIn;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private String mConnectionInvitationId;
    private OnInvitationReceivedListener mInvitationListener;
    private Room mRoom;
    private RoomConfig mRoomConfig;
    private int mRoomCount;

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        mConnected = true;
        mConnectionInvitationId = null;
        if (invitationWithSignIn != null) {
            invitations.put(invitationWithSignIn.getInvitationId(), invitationWithSignIn);
            mConnectionInvitationId = invitationWithSignIn.getInvitationId();
            invitationWithSignIn = null;
        }
    }

    public void disconnect() {
        mConnected = false;
        mInvitationListener = null;
    }

    public void requireConnected() {
        if (!mConnected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** The invitation that the current connection came with, while it can still be accepted. */
    public String getConnectionInvitationId() {
        return invitations.containsKey(mConnectionInvitationId) ? mConnectionInvitationId : null;
    }

    public void setInvitationListener(OnInvitationReceivedListener listener) {
        mInvitationListener = listener;
    }

    /** An invitation leaves this device (joined or declined); the service tells the registered listener. */
    public Invitation removeInvitation(final String invitationId) {
        Invitation invitation = invitations.remove(invitationId);
        final OnInvitationReceivedListener listener = mInvitationListener;
        if (invitation != null && listener != null) {
            mMainHandler.post(() -> listener.onInvitationRemoved(invitationId));
        }
        return invitation;
    }

    public Room getRoom() {
        return mRoom;
    }

    /** Makes a room (or joins one through config.invitationId) and reports it in the service's order. */
    public void openRoom(final RoomConfig config) {
        requireConnected();
        final boolean joining = config.invitationId != null;
        final RoomUpdateListener listener = config.updateListener;
        ArrayList<Participant> participants = new ArrayList<>();
        if (joining) {
            Invitation invitation = removeInvitation(config.invitationId);
            if (invitation == null) {
                mMainHandler.post(() -> listener.onJoinedRoom(GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID, null));
                return;
            }
            participants.add(invitation.getInviter());
        }
        participants.add(participant(LOCAL_PLAYER));
        for (String playerId : config.invitees) {
            participants.add(participant(new Player(playerId, playerId)));
        }
        if (config.autoMatchCriteria != null) {
            int opponents = config.autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
            for (int i = 0; i < opponents; i++) {
                participants.add(participant(AUTO_MATCHED_PLAYER));
            }
        }
        final Room room = new Room("room_" + (++mRoomCount), participants);
        mRoom = room;
        mRoomConfig = config;
        mMainHandler.post(() -> {
            if (joining) {
                listener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
            } else {
                listener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
            }
            if (config.statusListener != null) {
                config.statusListener.onConnectedToRoom(room);
            }
            listener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
        });
    }

    public void leaveRoom(final RoomUpdateListener listener, final String roomId) {
        if (mRoom != null && mRoom.getRoomId().equals(roomId)) {
            mRoom = null;
            mRoomConfig = null;
        }
        mMainHandler.post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
    }

    public void send(byte[] data, String roomId, String recipientParticipantId) {
        requireConnected();
        if (mRoom != null && mRoom.getRoomId().equals(roomId)) {
            sentMessages.add(new RealTimeMessage(mRoom.getParticipantId(LOCAL_PLAYER.getPlayerId()), data));
        }
    }

    private static Participant participant(Player player) {
        return new Participant("p_" + player.getPlayerId(), player);
    }

    // The other device and the host

    /** The other device sends a message to this one. */
    public void deliver(final String senderParticipantId, byte[] data) {
        final RealTimeMessage message = new RealTimeMessage(senderParticipantId, data);
        final RoomConfig config = mRoomConfig;
        if (config != null && config.messageListener != null) {
            mMainHandler.post(() -> config.messageListener.onRealTimeMessageReceived(message));
        }
    }

    /** Another player invites the local one while the app runs. */
    public void receiveInvitation(final Invitation invitation) {
        invitations.put(invitation.getInvitationId(), invitation);
        final OnInvitationReceivedListener listener = mInvitationListener;
        if (mConnected && listener != null) {
            mMainHandler.post(() -> listener.onInvitationReceived(invitation));
        }
    }

    /** A participant leaves the room; alone in it, the local player is disconnected from it. */
    public void peerLeaves(String participantId) {
        final Room room = mRoom;
        final RoomConfig config = mRoomConfig;
        boolean othersLeft = true;
        for (Participant p : room.getParticipants()) {
            if (p.getParticipantId().equals(participantId)) {
                p.setStatus(Participant.STATUS_LEFT);
            } else if (p.getPlayer() != LOCAL_PLAYER && p.getStatus() == Participant.STATUS_JOINED) {
                othersLeft = false;
            }
        }
        final List<String> left = Collections.singletonList(participantId);
        final boolean disconnected = othersLeft;
        mMainHandler.post(() -> {
            config.statusListener.onPeerLeft(room, left);
            if (disconnected) {
                config.statusListener.onDisconnectedFromRoom(room);
            }
        });
    }
}
