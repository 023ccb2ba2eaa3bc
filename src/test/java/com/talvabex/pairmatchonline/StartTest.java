/*
 * Checks the state the app reaches after launch once isLatestVersion turns true. The play buttons
 * and second title are shown, card image 18 is loaded, and the music is playing. The stages table
 * is still empty, and the first broadcast is the launcher's install-shortcut intent.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class StartTest extends GameHost {
	@Test
	public void startRunsTheIntroLoadsEverythingAndStartsTheMusic() throws Exception {
		waitFor(() -> activity.isLatestVersion);
		assertEquals(View.VISIBLE, view(R.id.playbuttons).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.appname2).getVisibility());
		assertNotNull(MyImageManager.m_Card[18]);
		assertTrue(activity.mp.isPlaying());
		assertEquals(0, MainActivity.m_dbhelper_single.getReadableDatabase().query("stages", null, null, null, null, null, null).getCount());
		Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
	}
}
