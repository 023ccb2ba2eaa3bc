/*
 * Stand-in for Google Play Games services (no registry serves play-services-games here): the APIs
 * that the app calls. Their state lives in the GoogleApiClient; the Play Games screens are Intents
 * that the app starts for a result, and the host answers them.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    public static String getCurrentAccountName(GoogleApiClient client) {
        // Fixed local name in this stub; Play Games returns the signed-in account's name.
        client.requireConnected();
        return GoogleApiClient.LOCAL_ACCOUNT;
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return getCurrentPlayer(client).getPlayerId();
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            client.requireConnected();
            return GoogleApiClient.LOCAL_PLAYER;
        }
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            client.requireConnected();
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            client.requireConnected();
            client.unlockedAchievements.add(id);
        }

        public static void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
            client.requireConnected();
            Integer steps = client.achievementSteps.get(id);
            client.achievementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
        }
    }

    public static final class Leaderboards {
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            client.requireConnected();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return getAllLeaderboardsIntent(client).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            client.requireConnected();
            // Overwrites any earlier score, whereas Play Games keeps only a score that beats the
            // player's best.
            client.leaderboardScores.put(leaderboardId, score);
        }
    }

    public static final class Invitations {
        public static Intent getInvitationInboxIntent(GoogleApiClient client) {
            client.requireConnected();
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
        }

        public static void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            client.requireConnected();
            client.setInvitationListener(listener);
        }
    }

    public static final class RealTimeMultiplayer {
        public interface ReliableMessageSentCallback {
        }

        public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
            client.requireConnected();
            // Both player counts are ignored here; Play Games puts them in the picker's Intent.
            return new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
        }

        public static Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
            client.requireConnected();
            return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");
        }

        public static void create(GoogleApiClient client, RoomConfig config) {
            client.openRoom(config);
        }

        public static void join(GoogleApiClient client, RoomConfig config) {
            client.openRoom(config);
        }

        public static void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
            client.leaveRoom(listener, roomId);
        }

        public static void declineInvitation(GoogleApiClient client, String invitationId) {
            client.requireConnected();
            client.removeInvitation(invitationId);
        }

        /**
         * Never calls the callback and returns the count of sent messages; Play Games returns a
         * message token and reports delivery through the callback.
         */
        public static int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
                byte[] messageData, String roomId, String recipientParticipantId) {
            client.send(messageData, roomId, recipientParticipantId);
            return client.sentMessages.size();
        }
    }
}
