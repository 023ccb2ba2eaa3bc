package com.talvabex.pairmatchonline;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The other player's device: it reads what the app sent through the Play Games stand-in and sends
 * its own messages through it, answering each ping as a connected device does.
 */
class OtherDevice {
	final GoogleApiClient games;
	final String participantId;
	boolean answersPings = true;
	private int pingsAnswered;

	OtherDevice(GoogleApiClient games, String participantId) {
		this.games = games;
		this.participantId = participantId;
	}

	/** The messages of this type that the app has sent so far. */
	List<byte[]> sent(int type) {
		List<byte[]> found = new ArrayList<>();
		synchronized (games.sentMessages) {
			for (int i = 0; i < games.sentMessages.size(); i++) {
				byte[] data = games.sentMessages.get(i).getMessageData();
				if (data[0] == type) found.add(data);
			}
		}
		return found;
	}

	byte[] last(int type) {
		List<byte[]> found = sent(type);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	void send(int type, int value) {
		games.deliver(participantId, new byte[] {(byte) type, (byte) value});
		GameHost.idle();
	}

	void send(int type, String text) {
		byte[] body = text.getBytes();
		byte[] data = new byte[body.length + 1];
		data[0] = (byte) type;
		System.arraycopy(body, 0, data, 1, body.length);
		games.deliver(participantId, data);
		GameHost.idle();
	}

	/** Lets time pass on both devices, 100 ms at a time. */
	void pass(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			GameHost.pass(100);
			int pings = sent(MainActivity.MESSAGE_TYPE_MY_PING).size();
			for (; answersPings && pingsAnswered < pings; pingsAnswered++) send(MainActivity.MESSAGE_TYPE_YOUR_PING, 'P');
		}
	}
}
