/*
 * Plays single-player stages on the SingleGameSurfaceView board. The tests cover stage selection
 * with locked stages and stars taken from the stages table, a stage played by real taps to the win
 * screen, and an effect card checked against the moves it must make. The last test covers scoring:
 * stars given by time, the best time kept and the next stage unlocked. The tests read and set the
 * game's static fields and the shared database helper directly, and use waitFor wherever the game
 * changes state over time.
 */
package com.talvabex.pairmatchonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SingleGameTest extends GameHost {
	@Test
	public void stageSelectOpensStageOneKeepsLockedStagesAndShowsStars() throws Exception {
		// Stage indexes here count from 0, so row 1 gives star_stage02 two stars and row 3 gives
		// star_stage04 three; with no row for index 2, btn_stage03 stays locked.
		MainActivity.m_dbhelper_single.getWritableDatabase().execSQL("INSERT INTO stages VALUES (0, 1, 1, 800), (1, 1, 2, 900), (3, 1, 3, 700)");
		click(R.id.btn_singleplay);
		assertTrue(activity.mStageSelect);
		assertEquals(R.drawable.star2, shadowOf(view(R.id.star_stage02).getBackground()).getCreatedFromResId());
		// one, two and three stars fill the same box, so each shows a colour of its own
		Set<Integer> colours = new HashSet<>();
		for (int star : new int[] {R.id.star_stage01, R.id.star_stage02, R.id.star_stage04}) {
			BufferedImage image = ImageIO.read(activity.getResources().openRawResource(shadowOf(view(star).getBackground()).getCreatedFromResId()));
			colours.add(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		}
		assertEquals(3, colours.size());
		assertEquals(R.drawable.selector_btn_stage02, shadowOf(view(R.id.btn_stage02).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.stage_locked, shadowOf(view(R.id.btn_stage03).getBackground()).getCreatedFromResId());

		// A locked stage ignores the click and the stage list stays up.
		click(R.id.btn_stage03);
		assertTrue(activity.mStageSelect);
		click(R.id.btn_stage01);
		assertTrue(activity.mSingleGame);
		assertEquals(1, MainActivity.mStage);
	}

	@Test
	public void aStagePlayedByTouchesEndsOnTheWinScreen() throws Exception {
		SingleGameSurfaceView surface = openStage(1);
		assertEquals(View.VISIBLE, view(R.id.getready).getVisibility());
		assertEquals(R.drawable.stagenum_01, shadowOf(((ImageView) view(R.id.stagenum)).getDrawable()).getCreatedFromResId());

		// The first tap starts the countdown; card (2,2) is face up while it runs and closed again
		// once the state reaches STATE_GAME.
		tap(surface, 1, 1);
		waitFor(() -> SingleGameSurfaceView.CountDown == 3);
		assertEquals(Card.CARD_SHOW, surface.m_Shuffle[2][2].getState());
		waitFor(() -> SingleGameSurfaceView.mState == SingleGameSurfaceView.STATE_GAME);
		waitFor(() -> surface.m_Shuffle[2][2].getState() == Card.CARD_CLOSE);
		Thread.sleep(300);

		// first is the first card numbered 1 and other the last card numbered 2, so the two tapped
		// cards never match and both must turn back closed.
		Card first = null, other = null;
		for (Card[] column : surface.m_Shuffle) for (Card card : column) {
			if (card.getNumber() == 1 && first == null) first = card;
			else if (card.getNumber() == 2) other = card;
		}
		tapCard(surface, first);
		tapCard(surface, other);
		// other is assigned in the loop, so it is copied to a final variable for the lambda.
		Card turned = other;
		waitFor(() -> turned.getState() == Card.CARD_CLOSE && !turned.isStillFrontside());
		assertEquals(Card.CARD_CLOSE, first.getState());

		matchAllPairs(surface);
		assertTrue(activity.mWin);
	}

	@Test
	public void anEffectCardMovesTheCardsAsItsEffectSays() throws Exception {
		SingleGameSurfaceView surface = openStage(1);
		startPreview(surface);
		// The board is copied cell by cell before the effect so each card can be followed to its
		// new cell; a card numbered above 100 is the effect card, the last one found if there are
		// several.
		Card[][] before = new Card[3][3];
		Card effectCard = null;
		for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
			before[x][y] = surface.m_Shuffle[x][y];
			if (before[x][y].getNumber() > 100) effectCard = before[x][y];
		}
		tapCard(surface, effectCard);
		// The effect number is read between the wait for the effect to start and the wait for it
		// to end.
		waitFor(() -> SingleGameSurfaceView.EFFECT_APPLIED != SingleGameSurfaceView.EFFECT_NOTHING);
		int effect = effectCard.getEffectNumber();
		waitFor(() -> SingleGameSurfaceView.EFFECT_APPLIED == SingleGameSurfaceView.EFFECT_NOTHING);
		Card[][] after = surface.m_Shuffle;
		assertEquals(Card.CARD_CLOSE, effectCard.getState());

		// Cells placed at random are not matched, but every cell counts toward moved:
		// EFFECT_CHANGE must move exactly two cards, and EFFECT_PLUS must grow the board to four
		// columns.
		int moved = 0;
		for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
			int[] to = destination(effect, x, y);
			if (to != null) assertEquals("effect " + effect, before[x][y], after[to[0]][to[1]]);
			if (after[x][y] != before[x][y]) moved++;
		}
		if (effect == SingleGameSurfaceView.EFFECT_CHANGE) assertEquals(2, moved);
		if (effect == SingleGameSurfaceView.EFFECT_PLUS) assertEquals(4, after.length);
		// Each card must end in its grid slot, column x at StartX + IntervalX * x and row y at
		// StartY + IntervalY * y.
		for (int x = 0; x < after.length; x++) for (int y = 0; y < after.length; y++) {
			// a turn's path ends through sin and cos, a pixel off at most
			assertEquals(surface.StartX + surface.IntervalX * x, after[x][y].getRect().left, 1);
			assertEquals(surface.StartY + surface.IntervalY * y, after[x][y].getRect().top, 1);
		}
	}

	/** Where a card at (x, y) of a 3x3 board goes, or null where the effect draws it at random. */
	static int[] destination(int effect, int x, int y) {
		switch (effect) {
		// Clockwise ring: the top row moves right, the right column down, the bottom row left and
		// the left column up, and the centre stays; for example (2,0) goes to (2,1).
		case SingleGameSurfaceView.EFFECT_CIRCLE_CLOCKWISE:
			if (y == 0 && x < 2) return new int[]{x + 1, y};
			if (x == 2 && y < 2) return new int[]{x, y + 1};
			if (y == 2 && x > 0) return new int[]{x - 1, y};
			if (x == 0 && y > 0) return new int[]{x, y - 1};
			return new int[]{x, y};
		case SingleGameSurfaceView.EFFECT_CIRCLE_COUNTERCLOCKWISE:
			// The clockwise map is inverted by searching for the cell whose clockwise move lands
			// on (x, y); for (2,1) that is (2,0), so the card moves up.
			int[] back = null;
			for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
				int[] to = destination(SingleGameSurfaceView.EFFECT_CIRCLE_CLOCKWISE, i, j);
				if (to[0] == x && to[1] == y) back = new int[]{i, j};
			}
			return back;
		// For a quarter turn clockwise, (0,0) goes to (2,0) and (2,0) goes to (2,2).
		case SingleGameSurfaceView.EFFECT_ROTATION_CLOCKWISE: return new int[]{2 - y, x};
		case SingleGameSurfaceView.EFFECT_ROTATION_COUNTERCLOCKWISE: return new int[]{y, 2 - x};
		case SingleGameSurfaceView.EFFECT_ROTATION_180: return new int[]{2 - x, 2 - y};
		case SingleGameSurfaceView.EFFECT_CHANGE:
		// These effects place cards at random, so no destination is checked.
		case SingleGameSurfaceView.EFFECT_CONFUSION: return null;
		default: return new int[]{x, y};
		}
	}

	@Test
	public void theResultGivesStarsByTimeKeepsTheBestAndOpensTheNextStage() throws Exception {
		SingleGameSurfaceView surface = openStage(1);
		startPreview(surface);
		matchAllPairs(surface);
		int best = activity.mWinFragment.mScore;
		// A quick first run earns three stars; the time text is mScore divided by 100, so 734
		// shows as "7.34 seconds".
		assertEquals(3, activity.mWinFragment.mStar);
		assertEquals(best / (double) 100 + " seconds", ((TextView) view(R.id.scored_time)).getText().toString());
		pass(1300);
		assertEquals(R.drawable.star, shadowOf(((ImageView) view(R.id.star_right)).getDrawable()).getCreatedFromResId());
		// Stage 1 is row 0, open with three stars and the best time; winning it opened row 1 with
		// no stars and no time yet.
		assertStage(0, 1, 3, best);
		assertStage(1, 1, 0, 0);

		click(R.id.btn_retry);
		surface = SingleGameFragment.surface;
		pass(500);
		startPreview(surface);
		// Waiting 4100 ms before matching makes the run slow enough for no stars and a score of at
		// least 400, and the stored best from the first run must stay.
		pass(4100);
		matchAllPairs(surface);
		assertEquals(0, activity.mWinFragment.mStar);
		assertTrue(activity.mWinFragment.mScore >= 400);
		assertStage(0, 1, 3, best);

		// With mStage at 12 the Next button leaves the win screen up; from stage 1 it opens stage
		// 2.
		MainActivity.mStage = 12;
		click(R.id.btn_next);
		assertTrue(activity.mWin);
		MainActivity.mStage = 1;
		click(R.id.btn_next);
		assertTrue(activity.mSingleGame);
		assertEquals(2, MainActivity.mStage);
	}

	/**
	 * Fails if the stage index, counted from 0, has no row; otherwise checks the open, star and
	 * time columns and closes the cursor.
	 */
	static void assertStage(int stage, int open, int star, int time) {
		Cursor row = MainActivity.m_dbhelper_single.getReadableDatabase().rawQuery(
				"SELECT open, star, time FROM stages WHERE stage = ?", new String[]{"" + stage});
		assertTrue(row.moveToNext());
		assertEquals(open, row.getInt(0));
		assertEquals(star, row.getInt(1));
		assertEquals(time, row.getInt(2));
		row.close();
	}
}
