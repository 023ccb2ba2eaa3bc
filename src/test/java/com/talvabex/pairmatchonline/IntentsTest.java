/*
 * Checks the intents behind the sliding menu's share, rate and more-games buttons and the ads page
 * request. Share wraps a send intent in a chooser, its text a space followed by the store link;
 * the others carry a store or web address as data.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class IntentsTest extends GameHost {
	Intent next() {
		// Each call takes the next activity started, in the order they were started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void shareRateMoreGamesAndTheAdsPageOpenTheirIntents() throws Exception {
		click(R.id.btn_slidingmenu);
		click(R.id.btn_share);
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(" http://market.android.com/details?id=com.talvabex.pairmatchonline", share.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.btn_rate);
		assertEquals("http://market.android.com/details?id=com.talvabex.pairmatchonline", next().getDataString());
		click(R.id.btn_moregames);
		assertEquals("market://search?q=pub:Sample Publisher", next().getDataString());
		activity.onAdsWebPageRequested();
		Intent ads = next();
		assertEquals(Intent.ACTION_VIEW, ads.getAction());
		assertEquals("http://shop.example/store", ads.getDataString());
	}
}
