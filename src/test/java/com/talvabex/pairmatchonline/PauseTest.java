/*
 * Drives the pause dialog of a started single-player stage through each of its buttons in one run.
 * It resumes the stage by the Resume button and again by the back key, restarts it with Retry, and
 * leaves to the stage list. After opening stage one again, it goes home. Each step checks the
 * static timer and touch fields of SingleGameSurfaceView left by the step before, so the steps
 * must run in this order.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class PauseTest extends GameHost {
	boolean pauseShown() {
		return activity.getSupportFragmentManager().findFragmentByTag("dialog_pause") != null;
	}

	void clickInDialog(int id) throws InterruptedException {
		// The button is looked up in the pause fragment's own view, and pass(20) follows so the
		// click's effects land before the next assertion.
		activity.mPauseFragment.getView().findViewById(id).performClick();
		pass(20);
	}

	@Test
	public void thePauseDialogResumesRetriesGoesToStagesAndHome() throws Exception {
		SingleGameSurfaceView surface = openStage(1);
		startPreview(surface);
		click(R.id.btn_pause);
		assertTrue(pauseShown());
		assertEquals(SingleGameSurfaceView.TIMER_PAUSE, SingleGameSurfaceView.timerControl);
		assertEquals(SingleGameSurfaceView.STATE_UNTOUCHABLE, SingleGameSurfaceView.mState_touch);

		clickInDialog(R.id.btn_resume);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_pause"));
		assertEquals(SingleGameSurfaceView.TIMER_GO, SingleGameSurfaceView.timerControl);
		assertEquals(SingleGameSurfaceView.STATE_TOUCHABLE, SingleGameSurfaceView.mState_touch);

		// Back during play opens the pause dialog, and the dialog's own back press closes it with
		// the timer going again.
		back();
		assertTrue(pauseShown());
		activity.mPauseFragment.getDialog().onBackPressed();
		idle();
		assertEquals(SingleGameSurfaceView.TIMER_GO, SingleGameSurfaceView.timerControl);

		// assertNotEquals on arrays compares references, so this checks that Retry put a new board
		// array in place, not that the cards differ.
		Card[][] before = surface.m_Shuffle;
		click(R.id.btn_pause);
		clickInDialog(R.id.btn_retry);
		assertEquals("0.0", ((TextView) view(R.id.time)).getText().toString());
		assertNotEquals(before, surface.m_Shuffle);
		assertEquals(SingleGameSurfaceView.STATE_NOTGAME, SingleGameSurfaceView.mState);

		click(R.id.btn_pause);
		clickInDialog(R.id.btn_stage);
		assertTrue(activity.mStageSelect);

		// Stage one is opened again so that Home is tried from a running game.
		click(R.id.btn_stage01);
		pass(500);
		click(R.id.btn_pause);
		clickInDialog(R.id.btn_home);
		assertTrue(activity.mMainMenu);
	}
}
