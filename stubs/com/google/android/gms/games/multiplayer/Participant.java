/* Stand-in for Google Play Games services (no registry serves play-services-games here): a player in a room, joined until it leaves. */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * Unlike the Play Games interface, a constructible class whose status starts joined and changes
 * only through setStatus.
 */
public final class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;
    private final String mParticipantId;
    private final Player mPlayer;
    private int mStatus = STATUS_JOINED;

    public Participant(String participantId, Player player) {
        mParticipantId = participantId;
        mPlayer = player;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public String getDisplayName() {
        return mPlayer.getDisplayName();
    }

    public String getIconImageUrl() {
        return mPlayer.getIconImageUrl();
    }

    public Uri getIconImageUri() {
        return Uri.parse(getIconImageUrl());
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
