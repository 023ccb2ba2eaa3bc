/* Stand-in for Google Play Games services (no registry serves play-services-games here): the listener that hears of invitations while the app runs. */
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
