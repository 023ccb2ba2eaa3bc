/*
 * A two-player pair-matching board drawn on a SurfaceView: a grid of Card objects, stored
 * column-first in m_Shuffle, is laid out on screen, and taps open cards two at a time, then check
 * them for a match. Local taps are reported through mListener as 1-based row-major card numbers,
 * and FakeTouchEvent replays the opponent's numbers through the same touch path. Effects start
 * from MakeEffect as AsyncTasks: doInBackground moves card rects frame by frame, and onPostExecute
 * rearranges m_Shuffle to match the final positions. MakeEffect also sets mState_touch, and
 * onPostExecute restores it. A separate MultiGameSurfaceViewThread created in init and started in
 * surfaceCreated calls Draw.
 */
package com.talvabex.pairmatchonline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

public class MultiGameSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Render thread that calls Draw. It is started in surfaceCreated and stopped and joined in
	 * surfaceDestroyed.
	 */
	private MultiGameSurfaceViewThread m_thread_view;

	/**
	 * Grid size is static, so it is shared by every instance and survives between views;
	 * PlusEffect raises it from 5x5 to 6x6. The grid is always square, which RotateCardsEffect's
	 * index mapping relies on.
	 */
	private static int m_num = 25;
	private static int m_row = (int) Math.sqrt(m_num); // 행 개수
	private static int m_col = m_row; // 열 개수

	/**
	 * Layout in pixels, set by SetCardsRect and replaced by PlusEffect. The cell at column x and
	 * row y has its top-left at (StartX + IntervalX * x, StartY + IntervalY * y).
	 */
	int Card_Width;
	int Card_Height;
	int StartX;
	int StartY;
	int IntervalX;
	int IntervalY;
	int gameInfoHeight;
	int gameInfoHeightInDp = 150;
	int cardZoneHeight;

	/**
	 * Indexed [column][row]. It is sized from the static grid size at the moment the view is
	 * built.
	 */
	Card m_Shuffle[][] = new Card[m_col][m_row];

	/**
	 * mState_touch also holds effect numbers while an effect runs, because MakeEffect stores the
	 * effect number in it. Only STATE_TOUCHABLE lets local taps through onTouchEvent.
	 */
	final int STATE_UNTOUCHABLE = 0; // 처음 상태
	final int STATE_UNTOUCHABLE_WAITING = 1;
	final int STATE_TOUCHABLE = 2;
	int mState_touch = STATE_UNTOUCHABLE;

	private MotionEvent motionEvent;

	/**
	 * The two cards opened in the current turn. Both are null between turns, and CheckMatch clears
	 * them after comparing.
	 */
	public static Card m_SelectCard_1 = null;
	public static Card m_SelectCard_2 = null;

	/* BACKGROUND */
	private Rect rect_fullscreen = new Rect(0, 0, MainActivity.deviceWidth,
			MainActivity.deviceHeight); // fullscreen

	/* CLOUD EFFECT */
	private Rect rect_cloud1, rect_cloud2;
	int alpha;

	/* EFFECT */
	public static final int EFFECT_NOTHING = 0;
	/**
	 * Effect codes passed to MakeEffect. EFFECT_CLOUD (1) and EFFECT_PLUS (2) have the same values
	 * as STATE_UNTOUCHABLE_WAITING and STATE_TOUCHABLE, so storing them in mState_touch also reads
	 * as those states.
	 */
	public static final int EFFECT_CLOUD = 1;
	public static final int EFFECT_PLUS = 2;
	public static final int EFFECT_CIRCLE_CLOCKWISE = 3;
	public static final int EFFECT_CIRCLE_COUNTERCLOCKWISE = 4;
	public static final int EFFECT_ROTATION_CLOCKWISE = 5;
	public static final int EFFECT_ROTATION_COUNTERCLOCKWISE = 6;
	public static final int EFFECT_ROTATION_180 = 7;
	public static final int EFFECT_CHANGE = 8;
	public static final int EFFECT_CONFUSION = 9;
	public static final int EFFECT_FLIPALL = 10;
	public static final int EFFECT_POPALL = 11;

	/**
	 * The effect most recently started. Each task's onPostExecute resets it to EFFECT_NOTHING only
	 * if it still names that task's own effect.
	 */
	public static int EFFECT_APPLIED = EFFECT_NOTHING;

	/**
	 * Set for 4 seconds after any effect except POPALL. While it is set, Draw shows a separate
	 * back image for closed effect cards, those with number above 100.
	 */
	boolean effectExecutedJustBefore = false;

	/**
	 * Paint whose alpha fades the cloud images. CloudEffect animates it and resets it to 0 when it
	 * ends.
	 */
	Paint transP = new Paint();

	Context mContext;

	Rect rect_temp = new Rect(200, 100, 200, 300);

	/**
	 * Throws every card along its own parabola for the end-of-game animation. It leaves the cards
	 * where they land and restores no state.
	 */
	private class PopCardsEffect extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Precomputes all 120 positions for each card before the sound plays, so the frame
			// loop only copies points.
			MyMath myMath = new MyMath();
			Point[][][] orbit = new Point[m_col][m_row][120];

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					if (isCancelled())
						break;
					Point p_start = new Point(StartX + IntervalX * x,
							StartY + IntervalY * y);
					// Launch angle is a random whole number from 70 to 110 degrees. Peak height is
					// a random value up to 15% of the screen height.
					int launch_angle = (int) (Math.random() * 41 + 70);
					int max_H = (int) (Math.random()
							* MainActivity.deviceHeight * 0.15);
					orbit[x][y] = myMath.getParabolicOrbit(p_start,
							launch_angle, max_H, 120);
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_POP);

			// 120 frames with an 8 ms sleep each give roughly one second of motion. The card size
			// stays fixed while the cards move.
			for (int i = 0; i < 120; i++) {

				if (isCancelled()) {
					break;
				}

				for (int _y = 0; _y < m_row; _y++) {
					for (int _x = 0; _x < m_col; _x++) {
						m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x,
								orbit[_x][_y][i].y, orbit[_x][_y][i].x
										+ Card_Width, orbit[_x][_y][i].y
										+ Card_Height);
					}
				}
				try {
					Thread.sleep(8);
				} catch (Exception e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			Log.d("WinFragment", "MySurfaceView onCancelled");
		}

	}

	/**
	 * Grows the grid by one row and one column, fills the new cells with fresh cards, and animates
	 * every card into the larger, smaller-celled layout.
	 */
	private class PlusEffect extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Once the grid is 6x6, the effect does nothing, so the grid never grows past that.
			if (m_row == 6)
				return null;

			int frame_rate = 100;

			MyMath myMath = new MyMath();
			Card[][] m_Shuffle_tobe = new Card[m_col + 1][m_row + 1];
			// Number of new cells: for 5x5 to 6x6, 36 - 25 = 11.
			int added_num = (m_row + 1) * (m_col + 1) - m_row * m_col;
			int[] pairList = new int[added_num];
			// Card numbers come from i/2 + 1 over the new cell indexes. For i from 25 to 35 this
			// gives 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18.
			for (int i = m_row * m_col; i < (m_row + 1) * (m_col + 1); i++) {
				pairList[i - m_row * m_col] = i / 2 + 1;
			}
			// SHUFFLING
			for (int i = 0; i < added_num * 3; i++) {
				int r1 = (int) (Math.random() * added_num);
				int r2 = (int) (Math.random() * added_num);
				int temp = pairList[r2];
				pairList[r2] = pairList[r1];
				pairList[r1] = temp;
			}
			// Existing cards keep their cells. Cells in the new last row or last column take the
			// shuffled numbers in row-major order.
			int k = 0;
			for (int y = 0; y < m_row + 1; y++) {
				for (int x = 0; x < m_col + 1; x++) {
					if (y == m_row || x == m_col)
						m_Shuffle_tobe[x][y] = new Card(pairList[k++]);
					else
						m_Shuffle_tobe[x][y] = m_Shuffle[x][y];
				}
			}

			int Card_Width_tobe;
			int Card_Height_tobe = 0;

			int StartX_tobe;
			int StartY_tobe;
			int IntervalX_tobe;
			int IntervalY_tobe;

			// Same sizing formula as SetCardsRect, but for m_col + 1 columns, so the cards shrink
			// to fit the extra column.
			int calculated_Card_Width = (int) ((MainActivity.deviceWidth
					- (25 * MainActivity.DP_TO_PX_SCALE_X) - (m_col + 1) * 5 * MainActivity.DP_TO_PX_SCALE_X) / (m_col + 1));
			int Max_Card_Width = (int) (MainActivity.deviceWidth * 0.2);
			Card_Width_tobe = Math.min(calculated_Card_Width, Max_Card_Width);
			Card_Height_tobe = Card_Width_tobe * 115 / 80;

			StartX_tobe = (int) (((double) (MainActivity.deviceWidth
					- (m_col + 1) * Card_Width_tobe - (m_col + 1 - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)) / 2);
			// This target StartY adds the full gameInfoHeight, while SetCardsRect adds half of it,
			// so the grid's vertical position changes after growing.
			StartY_tobe = (int) (((double) (cardZoneHeight
					- (m_row + 1) * Card_Height_tobe - (m_row + 1 - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)) / 2)
					+ gameInfoHeight;
			IntervalX_tobe = (int) (Card_Width_tobe + 5 * MainActivity.DP_TO_PX_SCALE_X);
			IntervalY_tobe = (int) (Card_Height_tobe + 5 * MainActivity.DP_TO_PX_SCALE_X);

			// 좌표값 구할 m_row, m_col의 값을 바꿔줌.
			m_Shuffle = m_Shuffle_tobe;
			// The grid size must grow before the orbit loops so they cover the new row and column.
			// The old StartX and Interval values still hold here, so a new cell at x = 5 starts
			// one interval to the right of the old grid.
			m_row++;
			m_col++;
			m_num = m_row * m_col;

			Point[][][] orbit = new Point[m_col][m_row][frame_rate];

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					if (isCancelled())
						break;
					Point p_start = new Point(StartX + IntervalX * x,
							StartY + IntervalY * y);
					Point p_end = new Point(StartX_tobe + x * IntervalX_tobe,
							StartY_tobe + y * IntervalY_tobe);
					orbit[x][y] = myMath.getTransOrbit(p_start, p_end,
							frame_rate);
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_PLUS);

			for (int i = 0; i < frame_rate; i++) {

				if (isCancelled()) {
					break;
				}

				for (int _y = 0; _y < m_row; _y++) {
					for (int _x = 0; _x < m_col; _x++) {
						// The card size is interpolated along with the position. At frame i the
						// width is the old width plus (new - old) * i / 100, so by frame 99 it has
						// covered 99% of the change.
						m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x,
								orbit[_x][_y][i].y, orbit[_x][_y][i].x
										+ Card_Width
										+ (int) (((Card_Width_tobe - Card_Width)
												* i / (double) frame_rate)),
								orbit[_x][_y][i].y
										+ Card_Height
										+ (int) (((Card_Height_tobe - Card_Height)
												* i / (double) frame_rate)));
					}
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}

			// The layout fields are committed only after the animation, because each frame above
			// reads the old Card_Width and Card_Height as its base.
			Card_Width = Card_Width_tobe;
			Card_Height = Card_Height_tobe;
			StartX = StartX_tobe;
			StartY = StartY_tobe;
			IntervalX = IntervalX_tobe;
			IntervalY = IntervalY_tobe;
			SetGameZoneRect();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The touch state is restored only if mState_touch still holds this effect's number.
			// Because EFFECT_PLUS equals STATE_TOUCHABLE, this check never changes anything.
			if (EFFECT_APPLIED == EFFECT_PLUS)
				EFFECT_APPLIED = EFFECT_NOTHING;
			if (mState_touch == EFFECT_PLUS)
				mState_touch = STATE_TOUCHABLE;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Drifts two translucent cloud images over the board for about 3 seconds (100 frames of 30 ms)
	 * without moving any card.
	 */
	private class CloudEffect extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// MakeEffect stored EFFECT_CLOUD, whose value is 1 (STATE_UNTOUCHABLE_WAITING), so
			// this step makes the board touchable again and play continues under the clouds.
			if (mState_touch == STATE_UNTOUCHABLE_WAITING)
				mState_touch = STATE_TOUCHABLE;
		}

		@Override
		protected Void doInBackground(Void... params) {

			int frame_rate = 100;

			int Y_cloud = StartY + 10;
			int cloud_width = (int) (500 * MainActivity.DP_TO_PX_SCALE_X);
			int cloud_height = cloud_width / 2;
			int X_Start = -(cloud_width / 4);
			rect_cloud1 = new Rect(0, 0, 0, 0);
			rect_cloud2 = new Rect(0, 0, 0, 0);

			SoundManager.getInstance().play(SoundManager.SOUND_WIND);

			for (int i = 0; i < frame_rate; i++) {

				if (isCancelled()) {
					break;
				}

				// Alpha follows a half sine wave: 0 at frame 0, 255 at frame 50, and back to 0 at
				// frame 100.
				transP.setAlpha((int) (255 * Math.sin(Math.PI * i / frame_rate)));
				// Horizontal sway with an amplitude of a quarter of the cloud width. The angle
				// runs to about 2.5 pi, so each cloud swings back and forth about one and a
				// quarter times.
				rect_cloud1
						.set((int) ((cloud_width / 4) * Math.sin(Math.PI * 2.5
								* i / frame_rate))
								+ X_Start, Y_cloud,
								(int) ((cloud_width / 4) * Math.sin(Math.PI * 2.5
										* i / frame_rate))
										+ X_Start + cloud_width, Y_cloud
										+ cloud_height);
				// The second cloud is the first one shifted 150 dp to the right and 250 dp down.
				rect_cloud2
						.set((int) (150 * MainActivity.DP_TO_PX_SCALE_Y)
								+ X_Start
								+ (int) ((cloud_width / 4) * Math.sin(Math.PI
										* 2.5 * i / frame_rate)),
								(int) (250 * MainActivity.DP_TO_PX_SCALE_X)
										+ Y_cloud,
								(int) (150 * MainActivity.DP_TO_PX_SCALE_Y)
										+ X_Start
										+ (int) ((cloud_width / 4) * Math.sin(Math.PI
												* 2.5 * i / frame_rate))
										+ cloud_width,
								(int) (250 * MainActivity.DP_TO_PX_SCALE_X)
										+ Y_cloud + cloud_height);

				try {
					Thread.sleep(30);
				} catch (Exception e) {
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (EFFECT_APPLIED == EFFECT_CLOUD)
				EFFECT_APPLIED = EFFECT_NOTHING;

			// rect_cloud1 stays non-null after the effect, so Draw keeps drawing the clouds, but
			// at alpha 0 they are invisible.
			transP.setAlpha(0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			transP.setAlpha(0);
		}
	}

	/**
	 * Moves every card to a random distinct cell at once, then reorders m_Shuffle to match.
	 */
	private class ConfusionEffect extends AsyncTask<Void, Void, Void> {

		int[] numSet;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			int frame_rate = 100;
			MyMath myMath = new MyMath();
			Point[][][] orbit = new Point[m_col][m_row][frame_rate];

			// numSet becomes a random permutation of 0 to m_num - 1, made by 3 * m_num random
			// swaps of the identity. Each value appears exactly once, so no two cards get the same
			// cell.
			numSet = new int[m_num];
			for (int i = 0; i < m_num; i++) {
				numSet[i] = i;
			}
			// SHUFFLING
			for (int i = 0; i < m_num * 3; i++) {
				int r1 = (int) (Math.random() * m_num);
				int r2 = (int) (Math.random() * m_num);
				int temp = numSet[r2];
				numSet[r2] = numSet[r1];
				numSet[r1] = temp;
			}

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					if (isCancelled())
						break;
					Point p_start = new Point(StartX + IntervalX * x,
							StartY + IntervalY * y);
					// The card at row-major index m_col * y + x goes to the cell numSet[index]:
					// column is value % m_col, row is value / m_col. For example, with 5 columns,
					// a value of 12 gives column 2, row 2.
					Point p_end = new Point(
							StartX + (numSet[m_col * y + x] % m_col)
									* IntervalX,
							StartY + (numSet[m_col * y + x] / m_col)
									* IntervalY);
					orbit[x][y] = myMath.getTransOrbit(p_start, p_end,
							frame_rate);
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_CHAOS);

			for (int i = 0; i < frame_rate; i++) {

				if (isCancelled()) {
					break;
				}

				for (int _y = 0; _y < m_row; _y++) {
					for (int _x = 0; _x < m_col; _x++) {
						m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x,
								orbit[_x][_y][i].y, orbit[_x][_y][i].x
										+ Card_Width, orbit[_x][_y][i].y
										+ Card_Height);
					}
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Writing through a separate array keeps the permutation from overwriting cards that
			// have not been moved yet.
			Card[][] m_Shuffle_temp = new Card[m_col][m_row];

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle_temp[numSet[m_col * y + x] % m_col][numSet[m_col
							* y + x]
							/ m_col] = m_Shuffle[x][y];
				}
			}
			// replacing
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y] = m_Shuffle_temp[x][y];
				}
			}

			if (EFFECT_APPLIED == EFFECT_CONFUSION)
				EFFECT_APPLIED = EFFECT_NOTHING;
			if (mState_touch == EFFECT_CONFUSION) {
				mState_touch = STATE_TOUCHABLE;
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// If cancelled, the cards snap back to their original grid cells, because m_Shuffle
			// was never reordered.
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY
							+ IntervalY * y,
							StartX + IntervalX * x + Card_Width, StartY
									+ IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Rotates only the outer ring of cards one cell clockwise or counter-clockwise. Inner cards
	 * keep their places.
	 */
	private class CircleTransCardsEffect extends AsyncTask<Integer, Void, Void> {

		// 카드를 끝에서부터 섞어주는 효과 - CircleTransCardsEffect
		public final int CIRCLE_CLOCKWISE = 0;
		public final int CIRCLE_COUNTERCLOCKWISE = 1;

		int CIRCLE_TYPE;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// The direction is saved in a field so that onPostExecute applies the same array shift
			// that was animated.
			CIRCLE_TYPE = params[0];

			int frame_rate = 100;

			MyMath myMath = new MyMath();
			Point[][][] orbit = new Point[m_col][m_row][frame_rate];

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					if (isCancelled())
						break;

					Point p_start = new Point(StartX + IntervalX * x,
							StartY + IntervalY * y);
					Point p_end = new Point();

					switch (CIRCLE_TYPE) {
					case CIRCLE_CLOCKWISE:
						// The branch order settles the corners. Clockwise, the top-right card
						// meets the right-column test and moves down, and the bottom-left card
						// meets the left-column test and moves up, so each ring card has exactly
						// one target.
						if (y == 0 && x < m_col - 1) {
							p_end.x = StartX + (x + 1) * IntervalX;
							p_end.y = StartY + IntervalY * y;
						} else if (x == m_col - 1 && y < m_row - 1) {
							p_end.x = StartX + IntervalX * x;
							p_end.y = StartY + (y + 1) * IntervalY;
						} else if (y == m_row - 1 && x > 0) {
							p_end.x = StartX + (x - 1) * IntervalX;
							p_end.y = StartY + IntervalY * y;
						} else if (x == 0 && y > 0) {
							p_end.x = StartX + IntervalX * x;
							p_end.y = StartY + (y - 1) * IntervalY;
						} else {
							p_end.x = StartX + IntervalX * x;
							p_end.y = StartY + IntervalY * y;
						}
						break;
					case CIRCLE_COUNTERCLOCKWISE:
						if (y == 0 && x > 0) {
							p_end.x = StartX + (x - 1) * IntervalX;
							p_end.y = StartY + IntervalY * y;
						} else if (x == m_col - 1 && y > 0) {
							p_end.x = StartX + IntervalX * x;
							p_end.y = StartY + (y - 1) * IntervalY;
						} else if (y == m_row - 1 && x < m_col - 1) {
							p_end.x = StartX + (x + 1) * IntervalX;
							p_end.y = StartY + IntervalY * y;
						} else if (x == 0 && y < m_row - 1) {
							p_end.x = StartX + IntervalX * x;
							p_end.y = StartY + (y + 1) * IntervalY;
						} else {
							p_end.x = StartX + IntervalX * x;
							p_end.y = StartY + IntervalY * y;
						}
						break;
					}
					orbit[x][y] = myMath.getTransOrbit(p_start, p_end,
							frame_rate);
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_CIRCLE);

			for (int i = 0; i < frame_rate; i++) {

				if (isCancelled()) {
					break;
				}

				for (int _y = 0; _y < m_row; _y++) {
					for (int _x = 0; _x < m_col; _x++) {
						m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x,
								orbit[_x][_y][i].y, orbit[_x][_y][i].x
										+ Card_Width, orbit[_x][_y][i].y
										+ Card_Height);
					}
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// This repeats the same branch order as the orbit targets, so the array ends in the
			// same order the cards were drawn moving.
			Card[][] m_Shuffle_temp = new Card[m_col][m_row];

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					switch (CIRCLE_TYPE) {
					case CIRCLE_CLOCKWISE:
						if (y == 0 && x < m_col - 1)
							m_Shuffle_temp[x + 1][y] = m_Shuffle[x][y];
						else if (x == m_col - 1 && y < m_row - 1)
							m_Shuffle_temp[x][y + 1] = m_Shuffle[x][y];
						else if (y == m_row - 1 && x > 0)
							m_Shuffle_temp[x - 1][y] = m_Shuffle[x][y];
						else if (x == 0 && y > 0)
							m_Shuffle_temp[x][y - 1] = m_Shuffle[x][y];
						else
							m_Shuffle_temp[x][y] = m_Shuffle[x][y];
						break;
					case CIRCLE_COUNTERCLOCKWISE:
						if (y == 0 && x > 0)
							m_Shuffle_temp[x - 1][y] = m_Shuffle[x][y];
						else if (x == m_col - 1 && y > 0)
							m_Shuffle_temp[x][y - 1] = m_Shuffle[x][y];
						else if (y == m_row - 1 && x < m_col - 1)
							m_Shuffle_temp[x + 1][y] = m_Shuffle[x][y];
						else if (x == 0 && y < m_row - 1)
							m_Shuffle_temp[x][y + 1] = m_Shuffle[x][y];
						else
							m_Shuffle_temp[x][y] = m_Shuffle[x][y];
						break;
					}
				}
			}
			// replacing
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y] = m_Shuffle_temp[x][y];
				}
			}

			if (CIRCLE_TYPE == CIRCLE_CLOCKWISE) {
				if (EFFECT_APPLIED == EFFECT_CIRCLE_CLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState_touch == EFFECT_CIRCLE_CLOCKWISE) {
					mState_touch = STATE_TOUCHABLE;
				}
			} else if (CIRCLE_TYPE == CIRCLE_COUNTERCLOCKWISE) {
				if (EFFECT_APPLIED == EFFECT_CIRCLE_COUNTERCLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState_touch == EFFECT_CIRCLE_COUNTERCLOCKWISE) {
					mState_touch = STATE_TOUCHABLE;
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY
							+ IntervalY * y,
							StartX + IntervalX * x + Card_Width, StartY
									+ IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Rotates the whole grid 90 degrees either way or 180 degrees around the centre of the card
	 * zone. Each card moves along an arc, then m_Shuffle is remapped.
	 */
	private class RotateCardsEffect extends AsyncTask<Integer, Void, Void> {

		public final int ROTATION_CLOCKWISE_90_DEGREE = 0;
		public final int ROTATION_CLOCKWISE_180_DEGREE = 1;
		public final int ROTATION_COUNTERCLOCKWISE_90_DEGREE = 2;

		int ROTATION_TYPE;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			ROTATION_TYPE = params[0];

			int frame_rate = 100;
			MyMath myMath = new MyMath();
			Point[][][] orbit = new Point[m_col][m_row][frame_rate];
			// Pivot point: the horizontal centre of the screen and the vertical centre of the area
			// below the info bar.
			Point p_center = new Point(MainActivity.deviceWidth / 2,
					gameInfoHeight + cardZoneHeight / 2);

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					if (isCancelled())
						break;
					Point p_start = new Point(StartX + IntervalX * x,
							StartY + IntervalY * y);
					Point p_end = new Point();
					switch (ROTATION_TYPE) {
					// Clockwise 90 degrees sends column x, row y to column m_row - 1 - y, row x.
					// On 5x5, the top-left card (0,0) ends top-right at (4,0).
					case ROTATION_CLOCKWISE_90_DEGREE:
						p_end.x = StartX + Math.abs(y - (m_row - 1))
								* IntervalX;
						p_end.y = StartY + IntervalY * x;
						orbit[x][y] = myMath.getRotationOrbit(p_start, p_end,
								p_center, frame_rate, true);
						break;
					case ROTATION_CLOCKWISE_180_DEGREE:
						p_end.x = StartX + Math.abs(x - (m_col - 1))
								* IntervalX;
						p_end.y = StartY + Math.abs(y - (m_row - 1))
								* IntervalY;
						orbit[x][y] = myMath.getRotationOrbit(p_start, p_end,
								p_center, frame_rate, true);
						break;
					// Counter-clockwise sends (x, y) to (y, m_col - 1 - x). The top-left card
					// (0,0) ends bottom-left at (0,4).
					case ROTATION_COUNTERCLOCKWISE_90_DEGREE:
						p_end.x = StartX + IntervalX * y;
						p_end.y = StartY + Math.abs(x - (m_col - 1))
								* IntervalY;
						orbit[x][y] = myMath.getRotationOrbit(p_start, p_end,
								p_center, frame_rate, false);
						break;
					}
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_ROTATE);

			for (int i = 0; i < frame_rate; i++) {

				if (isCancelled()) {
					break;
				}

				for (int _y = 0; _y < m_row; _y++) {
					for (int _x = 0; _x < m_col; _x++) {
						m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x,
								orbit[_x][_y][i].y, orbit[_x][_y][i].x
										+ Card_Width, orbit[_x][_y][i].y
										+ Card_Height);
					}
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Card[][] m_Shuffle_temp = new Card[m_col][m_row];

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					switch (ROTATION_TYPE) {
					case ROTATION_CLOCKWISE_90_DEGREE:
						// Writing [m_row-1-y] into the first index, which has m_col slots, only
						// stays in bounds because the grid is square.
						m_Shuffle_temp[Math.abs(y - (m_row - 1))][x] = m_Shuffle[x][y];
						break;
					case ROTATION_CLOCKWISE_180_DEGREE:
						m_Shuffle_temp[Math.abs(x - (m_col - 1))][Math.abs(y
								- (m_row - 1))] = m_Shuffle[x][y];
						break;
					case ROTATION_COUNTERCLOCKWISE_90_DEGREE:
						m_Shuffle_temp[y][Math.abs(x - (m_col - 1))] = m_Shuffle[x][y];
						break;
					}
				}
			}
			// replacing
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y] = m_Shuffle_temp[x][y];
				}
			}

			if (ROTATION_TYPE == ROTATION_CLOCKWISE_90_DEGREE) {
				if (EFFECT_APPLIED == EFFECT_ROTATION_CLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState_touch == EFFECT_ROTATION_CLOCKWISE) {
					mState_touch = STATE_TOUCHABLE;
				}
			} else if (ROTATION_TYPE == ROTATION_CLOCKWISE_180_DEGREE) {
				if (EFFECT_APPLIED == EFFECT_ROTATION_180) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState_touch == EFFECT_ROTATION_180) {
					mState_touch = STATE_TOUCHABLE;
				}
			} else if (ROTATION_TYPE == ROTATION_COUNTERCLOCKWISE_90_DEGREE) {
				if (EFFECT_APPLIED == EFFECT_ROTATION_COUNTERCLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState_touch == EFFECT_ROTATION_COUNTERCLOCKWISE) {
					mState_touch = STATE_TOUCHABLE;
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY
							+ IntervalY * y,
							StartX + IntervalX * x + Card_Width, StartY
									+ IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Swaps two randomly chosen cards by sliding each to the other's cell.
	 */
	private class ChangeCardsEffect extends AsyncTask<Void, Void, Void> {

		// 카드를 바꾸는 효과
		int[] Move = new int[4];

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			int random1;
			int random2;
			// Picks two distinct 1-based card numbers from 1 to m_num. The loop repeats until they
			// differ.
			do {
				random1 = (int) (Math.random() * m_num) + 1;
				random2 = (int) (Math.random() * m_num) + 1;
			} while (random1 == random2 || random1 == 0 || random2 == 0);

			// Converts each number to a column and row, row-major. For example, number 7 with 5
			// columns gives column 1, row 1.
			Move[0] = (random1 - 1) % m_col;
			Move[1] = (random1 - 1) / m_col;
			Move[2] = (random2 - 1) % m_col;
			Move[3] = (random2 - 1) / m_col;
		}

		@Override
		protected Void doInBackground(Void... params) {

			int frame_rate = 100;

			MyMath myMath = new MyMath();
			Point[][] orbit = new Point[2][frame_rate];
			Point p1_start = new Point(StartX + Move[0] * IntervalX, StartY
					+ Move[1] * IntervalY);
			Point p1_end = new Point(StartX + Move[2] * IntervalX, StartY
					+ Move[3] * IntervalY);
			Point p2_start = new Point(StartX + Move[2] * IntervalX, StartY
					+ Move[3] * IntervalY);
			Point p2_end = new Point(StartX + Move[0] * IntervalX, StartY
					+ Move[1] * IntervalY);
			orbit[0] = myMath.getTransOrbit(p1_start, p1_end, frame_rate);
			orbit[1] = myMath.getTransOrbit(p2_start, p2_end, frame_rate);

			SoundManager.getInstance().play(SoundManager.SOUND_SLIDE_LONG);

			for (int i = 0; i < frame_rate; i++) {

				if (isCancelled()) {
					break;
				}

				m_Shuffle[Move[0]][Move[1]].setRect(orbit[0][i].x,
						orbit[0][i].y, orbit[0][i].x + Card_Width,
						orbit[0][i].y + Card_Height);
				m_Shuffle[Move[2]][Move[3]].setRect(orbit[1][i].x,
						orbit[1][i].y, orbit[1][i].x + Card_Width,
						orbit[1][i].y + Card_Height);
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The array swap happens only after the slide finishes, so the frames above move the
			// cards at their original indexes.
			Card temp_card = m_Shuffle[Move[0]][Move[1]];
			m_Shuffle[Move[0]][Move[1]] = m_Shuffle[Move[2]][Move[3]];
			m_Shuffle[Move[2]][Move[3]] = temp_card;

			if (EFFECT_APPLIED == EFFECT_CHANGE)
				EFFECT_APPLIED = EFFECT_NOTHING;
			if (mState_touch == EFFECT_CHANGE) {
				mState_touch = STATE_TOUCHABLE;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY
							+ IntervalY * y,
							StartX + IntervalX * x + Card_Width, StartY
									+ IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Each constructor registers this view for surface callbacks, then calls init.
	 */
	public MultiGameSurfaceView(Context context) {
		super(context);
		mContext = context;
		getHolder().addCallback(this);
		init();
	}

	public MultiGameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		getHolder().addCallback(this);

		init();
	}

	public MultiGameSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		getHolder().addCallback(this);
		init();
	}

	private void init() {

		// The info bar height is 150 dp converted to pixels, and the card zone is the rest of the
		// screen height.
		gameInfoHeight = (int) (gameInfoHeightInDp * MainActivity.DP_TO_PX_SCALE_Y);
		cardZoneHeight = MainActivity.deviceHeight - gameInfoHeight;

		// The thread is created here but started only in surfaceCreated, once there is a surface
		// to draw on.
		m_thread_view = new MultiGameSurfaceViewThread(getHolder(), this);

		SetStage();
	}

	/**
	 * Holds the view only through a WeakReference. It is built with no Looper argument, so it
	 * posts to the thread that creates the view.
	 */
	static class MyInnerHandler extends Handler {

		WeakReference<MultiGameSurfaceView> mView;

		MyInnerHandler(MultiGameSurfaceView aView) {
			mView = new WeakReference<MultiGameSurfaceView>(aView);
		}
	}

	MyInnerHandler mHandler = new MyInnerHandler(this);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {

			// A non-zero meta state marks a replay from FakeTouchEvent. Replays are accepted
			// whatever mState_touch is, so the opponent's moves still apply while the board is
			// locked.
			if (mState_touch == STATE_TOUCHABLE || event.getMetaState() != 0) {

				int touched_x = (int) event.getX();
				int touched_y = (int) event.getY();

				for (int y = 0; y < m_row; y++) {
					for (int x = 0; x < m_col; x++) {
						// Cards already matched are ignored, and a second tap on the first card is
						// ignored by the next branch.
						if (m_Shuffle[x][y].getRect().contains(touched_x,
								touched_y)
								&& m_Shuffle[x][y].getState() != Card.CARD_MATCHED) {

							if (m_SelectCard_1 == null
									&& m_SelectCard_2 == null) {

								// First card of the turn: it is flipped face up and, for a local
								// tap, its 1-based row-major number is sent out.
								m_SelectCard_1 = m_Shuffle[x][y];
								m_Shuffle[x][y].setStateWithFlip(Card.CARD_CLOSE, Card.CARD_PLAYEROPEN);
								if (event.getMetaState() == 0)
									mListener.onMainGameChoiceRecord(m_col * y
											+ x + 1);

							} else if (m_SelectCard_1 != null
									&& m_SelectCard_2 == null
									&& m_SelectCard_1 != m_Shuffle[x][y]) {

								// A local second pick locks the board until the turn changes. A
								// replayed pick leaves the state as it was.
								if (event.getMetaState() == 0)
									mState_touch = STATE_UNTOUCHABLE_WAITING;

								m_SelectCard_2 = m_Shuffle[x][y];
								m_Shuffle[x][y].setStateWithFlip(Card.CARD_CLOSE, Card.CARD_PLAYEROPEN);
								if (event.getMetaState() == 0)
									mListener.onMainGameChoiceRecord(m_col * y
											+ x + 1);

								// Called at once on the same thread, after both cards have been
								// flipped open.
								CheckMatch();
							}
						}
					}
				}
			}
		}

		return true;
	}

	void FakeTouchEvent(int card_number) {

		Log.d("multiplay", "FakeTouchEvent() - card number: " + card_number);

		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;

		// Inverse of the m_col * y + x + 1 numbering used in onTouchEvent. For example, card 12
		// with 5 columns gives column 1, row 2.
		int cardIdx_col = (card_number - 1) % m_col;
		int cardIdx_row = (card_number - 1) / m_col;

		float x = 0.0f;
		float y = 0.0f;

		// a non-zero meta state marks a replayed touch, which is not recorded again
		int metaState = 1;

		x = m_Shuffle[cardIdx_col][cardIdx_row].getRect().centerX();
		y = m_Shuffle[cardIdx_col][cardIdx_row].getRect().centerY();

		// The previous synthetic event is recycled before another is obtained. Only the latest one
		// is kept.
		if (motionEvent != null)
			motionEvent.recycle();
		// Builds an ACTION_UP at the card's centre and dispatches it on the calling thread, so it
		// runs through onTouchEvent and hits that card's rect.
		motionEvent = MotionEvent.obtain(downTime, eventTime,
				MotionEvent.ACTION_UP, x, y, metaState);

		dispatchTouchEvent(motionEvent);

	}

	/**
	 * Draws back to front: background, zone frame, cards, then clouds. Any exception is caught and
	 * printed, so a bad frame is skipped and the render loop keeps going.
	 */
	public void Draw(Canvas canvas) {

		try {

			canvas.drawBitmap(MyImageManager.m_Background, null, rect_fullscreen, null);

			MyImageManager.m_Game_Zone.draw(canvas);

			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					// Cells or rects that are still null are skipped.
					if (m_Shuffle[x][y] == null
							|| m_Shuffle[x][y].getRect() == null)
						continue;

					// The back is shown for a card in CARD_CLOSE that has not yet turned to its
					// front, or for a card in any other state whose flip still shows its back.
					if (m_Shuffle[x][y].getState() == Card.CARD_CLOSE
							&& !m_Shuffle[x][y].isStillFrontside()
							|| m_Shuffle[x][y].getState() != Card.CARD_CLOSE
							&& m_Shuffle[x][y].isStillBackside())

						if (effectExecutedJustBefore
								&& m_Shuffle[x][y].getNumber() > 100) {
							canvas.drawBitmap(MyImageManager.m_Card_Backside_Effect, null,
									m_Shuffle[x][y].getRect(), null);
						} else if (mState_touch == STATE_TOUCHABLE
								|| mState_touch == STATE_UNTOUCHABLE_WAITING) {
							canvas.drawBitmap(MyImageManager.m_Card_Backside, null,
									m_Shuffle[x][y].getRect(), null);
						} else {
							canvas.drawBitmap(MyImageManager.m_Card_Backside_Disable, null,
									m_Shuffle[x][y].getRect(), null);
						}

					else {
						// Numbers above 100 mark effect cards, whose face comes from
						// getEffectNumber() - 1. Other numbers index m_Card directly.
						if (m_Shuffle[x][y].getNumber() > 100) {
							canvas.drawBitmap(MyImageManager.m_EffectCardImage[m_Shuffle[x][y]
									.getEffectNumber() - 1], null,
									m_Shuffle[x][y].getRect(), null);
						} else {
							canvas.drawBitmap(MyImageManager.m_Card[m_Shuffle[x][y]
									.getNumber()], null,
									m_Shuffle[x][y].getRect(), null);
						}
					}
				}
			}

			if (rect_cloud1 != null) {
				canvas.drawBitmap(MyImageManager.m_CloudImage, null, rect_cloud1, transP);
				canvas.drawBitmap(MyImageManager.m_CloudImage, null, rect_cloud2, transP);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Log.d("msg", "surfaceChanged()");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Log.d("msg", "surfaceCreated()");

		// A Java Thread cannot be started twice, so when the surface comes back after a previous
		// thread has ended, a fresh thread is created before start.
		if (m_thread_view.getState() == Thread.State.TERMINATED) {
			m_thread_view = new MultiGameSurfaceViewThread(
					this.getHolder(), this);
		}
		m_thread_view.setRunning(true);
		m_thread_view.start();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		Log.d("msg", "surfaceDestroyed()");

		StopThread(m_thread_view);
	}

	/**
	 * Clears the running flag and blocks until the thread ends. A null thread or one no longer
	 * alive skips both steps. Always returns true.
	 */
	private boolean StopThread(MyThread thread) {

		boolean retry = true;

		// thread 종료
		if (thread == null) {
			retry = false;
		}
		if (thread != null && !thread.isAlive()) {
			retry = false;
		}

		if (retry) {
			thread.setRunning(false);
		}

		// join is retried after any exception until it returns normally.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * Deals a new board and resets selection and touch state. Touch stays locked until some other
	 * code sets STATE_TOUCHABLE.
	 */
	public void SetStage() {

		int idx = 0;
		for (int y = 0; y < m_row; y++) {
			for (int x = 0; x < m_col; x++) {
				// Takes the first m_num values of MainActivity.mCardsSet in row-major order, so
				// that array must hold at least m_num entries.
				m_Shuffle[x][y] = new Card(MainActivity.mCardsSet[idx++]);
			}
		}
		SetCardsRect();
		SetGameZoneRect();

		mState_touch = STATE_UNTOUCHABLE;

		m_SelectCard_1 = null;
		m_SelectCard_2 = null;
	}

	private void SetCardsRect() {

		// Width is whatever remains after 25 dp of margin and 5 dp per column, split by the number
		// of columns, capped at 20% of the screen width. For example, at 1080 px with a scale of
		// 3: (1080 - 75 - 75) / 5 = 186, under the cap of 216. Height is 186 * 115 / 80 = 267.
		int calculated_Card_Width = (int) ((MainActivity.deviceWidth
				- (25 * MainActivity.DP_TO_PX_SCALE_X) - m_col * 5 * MainActivity.DP_TO_PX_SCALE_X) / m_col);
		int Max_Card_Width = (int) (MainActivity.deviceWidth * 0.2);
		Card_Width = Math.min(calculated_Card_Width, Max_Card_Width);
		Card_Height = (Card_Width * 115) / 80;

		// Centres the grid horizontally. In the example: (1080 - 5*186 - 4*15) / 2 = 45, with
		// IntervalX = 186 + 15 = 201.
		StartX = (int) (((double) (MainActivity.deviceWidth - m_col
				* Card_Width - (m_col - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)) / 2);
		// Centres the grid within the card zone, then shifts it down by half the info bar height.
		StartY = (int) (((double) (cardZoneHeight - m_row * Card_Height - (m_row - 1)
				* 5 * MainActivity.DP_TO_PX_SCALE_X)) / 2)
				+ gameInfoHeight / 2;

		IntervalX = (int) (Card_Width + 5 * MainActivity.DP_TO_PX_SCALE_X);
		IntervalY = (int) (Card_Height + 5 * MainActivity.DP_TO_PX_SCALE_X);

		for (int y = 0; y < m_row; y++) {
			for (int x = 0; x < m_col; x++) {
				m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY
						+ IntervalY * y,
						StartX + IntervalX * x + Card_Width, StartY
								+ IntervalY * y + Card_Height);
			}
		}
	}

	/**
	 * Sizes the zone frame to surround the whole grid with a 10 dp margin for its shadow. It must
	 * run again whenever the layout fields change, as in PlusEffect.
	 */
	void SetGameZoneRect() {

		int shadowSizeByZone = (int) (10 * MainActivity.DP_TO_PX_SCALE_X);

		MyImageManager.m_Game_Zone.setBounds(new Rect(StartX - shadowSizeByZone, StartY
				- shadowSizeByZone,
				StartX + IntervalX * (m_col - 1) + Card_Width
						+ shadowSizeByZone, StartY + IntervalY * (m_row - 1)
						+ Card_Height + shadowSizeByZone));
	}

	/**
	 * Counts matched cards. Reaching m_num - 1 ends the game, so an odd count works: on 25 cards,
	 * 24 matched is enough.
	 */
	void CheckMatchAll() {

		int matched = 0;

		for (int y = 0; y < m_row; y++) {
			for (int x = 0; x < m_col; x++) {
				if (m_Shuffle[x][y] != null && m_Shuffle[x][y].getState() == Card.CARD_MATCHED) {
					matched++;
				}
			}
		}
		if (matched >= m_num - 1) {
			mState_touch = STATE_UNTOUCHABLE;

			Log.d("multiplay", "CheckMatchAll() - UNTOUCHABLE로 변경");
			MakeEffect(EFFECT_POPALL);

			// The end callback comes one second later, letting the pop animation play first.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListener.onMatchEndRequested();
				}
			}, 1000);
		} else {
			m_SelectCard_1 = null;
			m_SelectCard_2 = null;
		}
	}

	/**
	 * Compares the two selected cards by number. Both selections must be non-null when this is
	 * called.
	 */
	void CheckMatch() {
		// CARD_MATCHED marks a matched card. onTouchEvent skips such cards and CheckMatchAll counts
		// them.
		if (m_SelectCard_1.getNumber() == m_SelectCard_2.getNumber()) {

			SoundManager.getInstance().play(SoundManager.SOUND_MATCH);

			m_SelectCard_1.setState(Card.CARD_MATCHED);
			m_SelectCard_2.setState(Card.CARD_MATCHED);

			mListener.onMatchedRequested();

			CheckMatchAll();
		} else {
			// Sleeps 300 ms on the calling thread so the opened pair stays visible before both
			// flip back and the turn passes.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			m_SelectCard_1.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
			m_SelectCard_2.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);

			mListener.ChangeTurn();
		}

		m_SelectCard_1 = null;
		m_SelectCard_2 = null;
	}

	/**
	 * Entry point for all effects. It records the effect, locks touch by storing the effect
	 * number, and starts the matching task. Each task later restores both only if they still hold
	 * its number.
	 */
	public void MakeEffect(int effectNumber) {

		EFFECT_APPLIED = effectNumber;
		mState_touch = EFFECT_APPLIED; // - EFFECT NUMBER

		switch (EFFECT_APPLIED) {
		case EFFECT_POPALL:
			new PopCardsEffect().execute();
			break;
		case EFFECT_CHANGE:
			new ChangeCardsEffect().execute();
			break;
		case EFFECT_CLOUD:
			new CloudEffect().execute();
			break;
		case EFFECT_PLUS:
			new PlusEffect().execute();
			break;
		case EFFECT_CIRCLE_CLOCKWISE:
			CircleTransCardsEffect effect_circle1 = new CircleTransCardsEffect();
			effect_circle1.execute(effect_circle1.CIRCLE_CLOCKWISE);
			break;
		case EFFECT_CIRCLE_COUNTERCLOCKWISE:
			CircleTransCardsEffect effect_circle2 = new CircleTransCardsEffect();
			effect_circle2.execute(effect_circle2.CIRCLE_COUNTERCLOCKWISE);
			break;
		case EFFECT_ROTATION_CLOCKWISE:
			RotateCardsEffect effect_rotate1 = new RotateCardsEffect();
			effect_rotate1.execute(effect_rotate1.ROTATION_CLOCKWISE_90_DEGREE);
			break;
		case EFFECT_ROTATION_COUNTERCLOCKWISE:
			RotateCardsEffect effect_rotate2 = new RotateCardsEffect();
			effect_rotate2.execute(effect_rotate2.ROTATION_COUNTERCLOCKWISE_90_DEGREE);
			break;
		case EFFECT_ROTATION_180:
			RotateCardsEffect effect_rotate3 = new RotateCardsEffect();
			effect_rotate3.execute(effect_rotate3.ROTATION_CLOCKWISE_180_DEGREE);
			break;
		case EFFECT_CONFUSION:
			new ConfusionEffect().execute();
			break;
		// FLIPALL runs right away on the calling thread with no task. Each card flips to
		// getOppositeState, and the sound plays once per card.
		case EFFECT_FLIPALL:
			for (int y = 0; y < m_row; y++) {
				for (int x = 0; x < m_col; x++) {
					m_Shuffle[x][y].setStateWithFlip(
							m_Shuffle[x][y].getState(), m_Shuffle[x][y]
									.getOppositeState());
					SoundManager.getInstance().play(SoundManager.SOUND_SLIDE);
				}
			}
			if (EFFECT_APPLIED == EFFECT_FLIPALL)
				EFFECT_APPLIED = EFFECT_NOTHING;
			if (mState_touch == EFFECT_FLIPALL) {
				mState_touch = STATE_TOUCHABLE;
			}
			break;
		}

		// POPALL leaves the effect-card highlight off. Every call still posts the 4-second reset,
		// so an earlier pending reset can end a later effect's highlight early.
		if (EFFECT_APPLIED != EFFECT_POPALL)
			effectExecutedJustBefore = true;

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				effectExecutedJustBefore = false;
			}
		}, 4000);
	}

	/**
	 * Receives choice records, match events, turn changes and the end-of-game request. It must be
	 * set before the first tap, because onTouchEvent and CheckMatch call it without a null check.
	 */
	MultiGameFragment.Listener mListener = null;

	public void setListener(MultiGameFragment.Listener listener) {
		mListener = listener;
	}
}
