/*
 * Stand-in for Google Play Games services (no registry serves play-services-games here): a player
 * that the stand-in knows, with the icon picture that the game-server stand-in answers for it.
 */
package com.google.android.gms.games;

public final class Player {
    public static final String ICON_URL = "http://game-server.example/icon/";
    private final String mPlayerId;
    private final String mDisplayName;

    public Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIconImageUrl() {
        return ICON_URL + mPlayerId + ".png";
    }
}
