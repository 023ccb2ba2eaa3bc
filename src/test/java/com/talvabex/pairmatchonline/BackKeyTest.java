/*
 * Walks the back key through each screen: stage select back to the menu, the sliding menu closed,
 * a stage paused and resumed, the win screen back to stage select and then the menu. On the main
 * menu the first press only shows a toast and the second finishes the activity and exits with
 * status 0.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BackKeyTest extends GameHost {
	@Test
	public void theBackKeyStepsBackOnEveryScreenAndTwiceOnTheMenuExits() throws Exception {
		click(R.id.btn_singleplay);
		back();
		assertTrue(activity.mMainMenu);

		click(R.id.btn_slidingmenu);
		back();
		// The menu slides shut over time, so 400 ms pass before its state is read.
		pass(400);
		assertFalse(activity.mSlidingMenu);
		assertEquals(View.GONE, view(R.id.sliding_menu_container).getVisibility());

		SingleGameSurfaceView surface = openStage(1);
		startPreview(surface);
		back();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_pause"));
		activity.mPauseFragment.getDialog().onBackPressed();
		idle();

		matchAllPairs(surface);
		back();
		assertTrue(activity.mStageSelect);
		back();
		assertTrue(activity.mMainMenu);

		back();
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Throwing on exit turns System.exit into a catchable exception, so the test run survives
		// and the status can be checked; every other permission is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
	}
}
