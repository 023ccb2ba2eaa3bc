/* Stand-in for Google Play Games services (no registry serves play-services-games here): the result code of the waiting-room screen when the player leaves the room. */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_LEFT_ROOM = 10005;
}
