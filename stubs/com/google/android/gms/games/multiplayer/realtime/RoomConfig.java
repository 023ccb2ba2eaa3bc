/*
 * Stand-in for Google Play Games services (no registry serves play-services-games here): what a room is
 * made or joined with: its listeners, the auto-match criteria, the invitees or the invitation.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public final class RoomConfig {
    public final RoomUpdateListener updateListener;
    public final RealTimeMessageReceivedListener messageListener;
    public final RoomStatusUpdateListener statusListener;
    public final Bundle autoMatchCriteria;
    public final ArrayList<String> invitees;
    public final String invitationId;

    private RoomConfig(Builder b) {
        updateListener = b.mUpdateListener;
        messageListener = b.mMessageListener;
        statusListener = b.mStatusListener;
        autoMatchCriteria = b.mAutoMatchCriteria;
        invitees = b.mInvitees;
        invitationId = b.mInvitationId;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    /**
     * exclusiveBitMask is dropped in this stub; Play Games also stores it in the criteria.
     */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        return criteria;
    }

    public static final class Builder {
        private final RoomUpdateListener mUpdateListener;
        private RealTimeMessageReceivedListener mMessageListener;
        private RoomStatusUpdateListener mStatusListener;
        private Bundle mAutoMatchCriteria;
        private final ArrayList<String> mInvitees = new ArrayList<>();
        private String mInvitationId;

        private Builder(RoomUpdateListener listener) {
            mUpdateListener = listener;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mMessageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mStatusListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            mAutoMatchCriteria = criteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mInvitees.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mInvitationId = invitationId;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
