/* Stand-in for Google Play Games services (no registry serves play-services-games here): the listener that the room config registers for the other devices' messages. */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
