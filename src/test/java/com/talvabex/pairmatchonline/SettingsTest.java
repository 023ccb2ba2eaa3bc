/*
 * Works the sliding menu end to end. It toggles the music and sound-effect switches, reads their
 * flags back from the my_pref preferences and checks whether Share plays a sound. It then drags
 * the menu to reach Rate and More games, closes the menu and checks that the music setting
 * survives a relaunch. The sound pool is pulled out of the SoundManager singleton by reflection so
 * Robolectric's ShadowSoundPool can report which resources were played.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

public class SettingsTest extends GameHost {
	@Test
	public void theMenuSwitchesMusicAndEffectsSavesThemAndObeysThem() throws Exception {
		click(R.id.btn_slidingmenu);
		assertEquals(View.VISIBLE, view(R.id.sliding_menu_container).getVisibility());
		SharedPreferences prefs = activity.getSharedPreferences("my_pref", 0);
		Field pool = SoundManager.class.getDeclaredField("m_SoundPool");
		pool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(SoundManager.getInstance()));

		click(R.id.bgm_off);
		assertNull(activity.mp);
		assertTrue(prefs.getBoolean("isBgmMuted", false));

		click(R.id.fx_off);
		assertTrue(prefs.getBoolean("isFxMuted", false));
		// Played sounds are cleared first so the next check sees only what the Share click played;
		// with effects off it must play nothing.
		sounds.clearPlayed();
		click(R.id.btn_share);
		assertFalse(sounds.wasResourcePlayed(R.raw.bbok));

		click(R.id.fx_on);
		click(R.id.btn_share);
		assertTrue(sounds.wasResourcePlayed(R.raw.bbok));

		// on the 320x470 screen a finger pulls the menu up until Rate and More games show, and taps them
		View screen = activity.getWindow().getDecorView();
		// y runs 400, 340, 280, 220, 160, 100, 40: seven events, the first a press, the last a
		// release and the five between them moves.
		for (int y = 400; y >= 40; y -= 60) {
			screen.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 400 ? MotionEvent.ACTION_DOWN : y > 40 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 200, y, 0));
		}
		pass(1000);
		shadowOf(activity).clearNextStartedActivities();
		for (int id : new int[] {R.id.btn_rate, R.id.btn_moregames}) {
			int[] at = new int[2];
			view(id).getLocationInWindow(at);
			// Each button must have a height and lie wholly inside the window before it is tapped
			// at its centre, and each tap must start a view intent.
			assertTrue(view(id).getHeight() > 0 && at[1] >= 0 && at[1] + view(id).getHeight() <= screen.getHeight());
			tap(screen, at[0] + view(id).getWidth() / 2, at[1] + view(id).getHeight() / 2);
			assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		}

		click(R.id.btn_close);
		pass(400);
		assertEquals(View.GONE, view(R.id.sliding_menu_container).getVisibility());

		// After the relaunch the muted setting is read back, so the off button is checked and no
		// music player exists until music is switched on.
		relaunch();
		assertTrue(((android.widget.RadioButton) view(R.id.bgm_off)).isChecked());
		assertNull(activity.mp);

		click(R.id.bgm_on);
		assertTrue(activity.mp.isPlaying());
		assertFalse(prefs.getBoolean("isBgmMuted", true));
	}
}
