/*
 * Runs one stage of a single-player card-pairing game on a SurfaceView. SetStage deals a shuffled
 * grid of Card objects, the first tap starts a timed preview, and taps then open cards two at a
 * time. Draw paints the board from the grid, and CheckMatch settles the current picks. Both read
 * static state that touch handling, the preview threads and the AsyncTask effects change while
 * they run. mState is the main gate: it holds STATE_GAME during play and an effect code while an
 * effect runs. A Handler counts stage time in 10 ms units, and on a clear CheckMatch writes the
 * result to the stages table and ends with a pop animation.
 */
package com.talvabex.pairmatchonline;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Most game state here is static, so it is shared by all instances; SetStage sets it up again for
 * each stage.
 */
public class SingleGameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Set to true at the end of init, once any instance has been built.
	 */
	public static boolean isViewCreatedFirst = false;
	
	/**
	 * Started in surfaceCreated and stopped in surfaceDestroyed, along with m_thread_match.
	 */
	private SingleGameSurfaceViewThread m_thread_view;
	private SingleGameCheckMatchThread m_thread_match;
	/**
	 * A new one is made by each StartGame call; it runs the card preview and countdown through
	 * ShowCardInnerThread.
	 */
	private ShowCardOuterThread m_thread_showcard;

	/**
	 * Touch input is handled only while mState_touch differs from STATE_UNTOUCHABLE; SetStage puts
	 * it back to untouchable.
	 */
	public static final int STATE_TOUCHABLE = 1;
	public static final int STATE_UNTOUCHABLE = 0;
	
	/**
	 * STATE_GAME and STATE_NOTGAME share the values 0 and 1 with EFFECT_NOTHING and EFFECT_CLOUD,
	 * because MakeEffect stores effect codes in mState. Any value other than STATE_GAME stops card
	 * picking and CheckMatch.
	 */
	public static final int STATE_GAME = 0;
	public static final int STATE_NOTGAME = 1;
	public static int mState = STATE_NOTGAME;
	public static int mState_touch = STATE_UNTOUCHABLE;	
	/**
	 * Keeps the get-ready tap from starting the preview twice; SetStage clears it.
	 */
	public static boolean isGameStarts = false;
	
	/**
	 * Seconds left in the preview countdown; Draw shows the number only while it is nonzero.
	 */
	public static int CountDown = 0;
	
	/**
	 * Grid size for the current stage, taken from mStageInfo by SetStage and grown by one each way
	 * by PlusEffect; both set m_num to m_row * m_col.
	 */
	private static int m_row;
	private static int m_col;
	private static int m_num;
	/**
	 * Indexed [x][y], column first, while the loops walk rows in the outer loop, so their visiting
	 * order is row-major.
	 */
	Card[][] m_Shuffle;
	/**
	 * Selection slots shared by the touch handler, which fills them, and CheckMatch, which settles
	 * and clears them; new picks are taken only while at least one slot is null.
	 */
	private static Card m_SelectCard_1 = null;
	private static Card m_SelectCard_2 = null;
	/**
	 * Number of effect cards dealt into the grid; CheckMatch subtracts it from m_num when it tests
	 * for a cleared board.
	 */
	private static int m_numOfEffect;
	
	/**
	 * Read by MyInnerHandler on each message: TIMER_GO counts, TIMER_PAUSE keeps polling without
	 * counting, and TIMER_STOP resets the time and ends the loop. The preview countdown also stops
	 * early once this leaves TIMER_GO.
	 */
	public static final int TIMER_GO = 0;
	public static final int TIMER_PAUSE = 1;
	public static final int TIMER_STOP = 2;
	public static int timerControl = 0;
	
	/**
	 * SetCardShuffle deals effect values 101 to 109, built with value minus 100 as their second
	 * argument, and those numbers 1 to 9 select EFFECT_CLOUD to EFFECT_CONFUSION in MakeEffect.
	 * EFFECT_FLIPALL and EFFECT_POPALL are not dealt; CheckMatch asks for EFFECT_POPALL when the
	 * board is cleared.
	 */
	public static final int EFFECT_NOTHING = 0; 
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
	 * The effect most recently started; each effect's finish resets it to EFFECT_NOTHING only if
	 * it still holds that effect's own code.
	 */
	public static int EFFECT_APPLIED = EFFECT_NOTHING;
	
	/**
	 * Top and bottom bar heights in dp, turned into pixels with DP_TO_PX_SCALE_Y in init; the card
	 * zone is the screen height left between them.
	 */
	int gameInfoTopHeightInDp = 60;
	
	int gameInfoHeight;
	int cardZoneHeight;
	int gameInfoBottomHeightInDp = 55;	
	/**
	 * Card layout in pixels, computed by SetCardsRect and replaced by PlusEffect; every effect
	 * places cell (x, y) at StartX + IntervalX * x, StartY + IntervalY * y.
	 */
	int Card_Width;
	int Card_Height;
	int StartX;
	int StartY;
	int IntervalX;
	int IntervalY;
	/**
	 * True while SetStage rebuilds the grid; Draw and CheckMatch skip the grid until
	 * SetCardShuffle clears it.
	 */
	boolean isCreatingCards = false;
	
	
	int alpha;
	/**
	 * Null until the first CloudEffect runs; from then on Draw paints both clouds with transP,
	 * whose alpha the effect animates.
	 */
	private Rect rect_cloud1, rect_cloud2;
	private Rect rect_countdown = new Rect();
	/**
	 * Sized from the device dimensions known when the view is built; the background bitmap is
	 * stretched to fill it.
	 */
	private Rect rect_fullscreen = new Rect(0, 0, MainActivity.deviceWidth, MainActivity.deviceHeight);
	private int m_stage;
	
	/**
	 * Elapsed stage time in handler ticks of 10 ms, so 100 units make one shown second; the star
	 * limits and the stored best time use the same unit.
	 */
	int time;
	/**
	 * Limits for three, two and one stars, set by SetStageInfo; a lower time earns more stars.
	 */
	int record_star1, record_star2, record_star3;
	Dialog dialog = null;
	final int DIALOG_STAGE_FAILED = 0;
	final int DIALOG_STAGE_CLEAR = 1;
	final int DIALOG_PAUSE = 2;
	
	ImageButton btn_pause;
	ProgressBar mProgressbar;
	/**
	 * Stored best time for this stage, 0 when none has been read; a new result replaces it only
	 * when it is 0 or beaten.
	 */
	int myBestTime;
	int worldRecord;
	/**
	 * Stars earned on clearing, worked out in CheckMatch and passed on with the score request
	 * after the pop animation.
	 */
	public int star = 0;
	
	/**
	 * Makes Draw use the alternate back image for effect cards for 4 seconds after an effect
	 * starts.
	 */
	boolean effectExecutedJustBefore = false;

	Context mContext;
	
	/**
	 * Alpha carrier for the cloud bitmaps; CloudEffect sets it on each frame and zeroes it at the
	 * end.
	 */
	Paint transP = new Paint();
	Paint pForCountDown = new Paint();
	Paint shadowPaint = new Paint();
	Rect rect_temp = new Rect(200, 100, 200 ,300);

	/**
	 * Carries the get-ready call, the effect-marker reset and the 10 ms timer messages on the
	 * thread that built the view.
	 */
	MyInnerHandler mHandler = new MyInnerHandler(this);
	
	/**
	 * Must be set through setListener within 50 ms of a SetStage call, before the runnable it
	 * posts calls onShowGetReadyImage; the touch handler, CheckMatch and PopCardsEffect call it
	 * too.
	 */
	SingleGameFragment.Listener mListener = null;
	
	public SingleGameSurfaceView(Context context) {
		super(context);
		
		mContext = context;
		getHolder().addCallback(this);
		init();
	}

	public SingleGameSurfaceView(Context context, AttributeSet attrs) {
		super(context , attrs);
		
		mContext = context;
		getHolder().addCallback(this);
		init();
	}
	
	public SingleGameSurfaceView(Context context , AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		getHolder().addCallback(this);
		init();
	}	
	
	/**
	 * Sets up the paints and the layout heights, builds the first stage, and creates the two
	 * surface threads without starting them. gameInfoHeight and cardZoneHeight must be set before
	 * SetStage, because SetCardsRect centres the grid inside the card zone.
	 */
	private void init() {
		// 초기화 //
		pForCountDown.setColor(Color.YELLOW);
		// Countdown digits are 200 dp tall, drawn in translucent yellow (alpha 100 of 255).
		pForCountDown.setTextSize(200 * getResources().getDisplayMetrics().density);
		pForCountDown.setAlpha(100);
		pForCountDown.setTypeface(Typeface.DEFAULT_BOLD);
		pForCountDown.setAntiAlias(true);
		// The bounds of the glyph "1" give the digit height that Draw uses to centre the countdown
		// vertically.
		pForCountDown.getTextBounds("1", 0, 1, rect_countdown);
		
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(Color.WHITE);
		shadowPaint.setTextSize(45);
		shadowPaint.setStrokeWidth(2);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setShadowLayer(5f, 10f, 10f, Color.BLACK);
		
		gameInfoHeight = (int)(gameInfoTopHeightInDp * MainActivity.DP_TO_PX_SCALE_Y);
		// Example: a 1920 px screen with DP_TO_PX_SCALE_Y 3 gives gameInfoHeight 180 and a bottom
		// bar of 165, leaving a card zone of 1575 px.
		cardZoneHeight = MainActivity.deviceHeight - gameInfoHeight - ((int)(gameInfoBottomHeightInDp * MainActivity.DP_TO_PX_SCALE_Y));
		
		SetStage();
		m_thread_view = new SingleGameSurfaceViewThread(getHolder(), this);
		m_thread_match = new SingleGameCheckMatchThread(this);

		isViewCreatedFirst = true;
	}
	
	/**
	 * Returns true for every event so the view keeps getting the gesture. During play a tap opens
	 * the card under it; otherwise the first tap after SetStage hides the get-ready image and
	 * starts the preview.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		super.onTouchEvent(event);
		
		if (mState_touch != STATE_UNTOUCHABLE) {
			if (mState == STATE_GAME) {
				// No new pick is taken while two cards wait for CheckMatch to settle them.
				if (m_SelectCard_1 == null || m_SelectCard_2 == null) {
					int touchedX = (int) event.getX();
					int touchedY = (int) event.getY();
					for (int y = 0; y < m_row ; y++) {
						for (int x = 0; x < m_col ; x++) {
							// Hit-testing uses each card's current rect, so a card that is moving
							// is found where it is drawn.
							if (m_Shuffle[x][y].getRect().contains(touchedX, touchedY)) {
								// Cards already matched cannot be picked.
								if (m_Shuffle[x][y].getState() != Card.CARD_MATCHED) {
									if (m_SelectCard_1 == null) {
										MainActivity.mVib.vibrate(10);
										m_SelectCard_1 = m_Shuffle[x][y];
										m_SelectCard_1.setStateWithFlip(Card.CARD_CLOSE, Card.CARD_PLAYEROPEN);
									} else if (m_SelectCard_1 != m_Shuffle[x][y]) {
										MainActivity.mVib.vibrate(10);
										// Turned up before it counts as picked, so the match check
										// never sets it matched ahead of the flip.
										m_Shuffle[x][y].setStateWithFlip(Card.CARD_CLOSE, Card.CARD_PLAYEROPEN);
										m_SelectCard_2 = m_Shuffle[x][y];
									}
								}
							}
						}
					}
				}
			} else {		
				// isGameStarts makes this run once per stage, even if more taps arrive before the
				// preview sets STATE_GAME.
				if (!isGameStarts) {
					isGameStarts = true;
					mListener.onHideGetReadyImage();
					StartGame();
				}
			}
		}	
		return true;
	}
	
	public void Update() {
	}
	
	/**
	 * Paints the background, the game-zone frame, the grid, the countdown and the clouds, in that
	 * order, so later items cover earlier ones. An exception is printed and ends only the current
	 * frame.
	 */
	public void Draw(Canvas canvas) {
		try {
			canvas.drawBitmap(MyImageManager.m_Background, null, rect_fullscreen, null);
			MyImageManager.m_Game_Zone.draw(canvas);
			// The grid is skipped while SetStage is rebuilding it.
			if (!isCreatingCards) {
				for (int y = 0 ; y < m_row ; y++) {
					for (int x = 0 ; x < m_col ; x++) {

						if (m_Shuffle[x][y] != null && m_Shuffle[x][y].getRect() != null) {
							// The back shows for a closed card unless its flip still shows the
							// front, and for an open or matched card while its flip still shows
							// the back, so the face changes partway through a flip.
							if ((m_Shuffle[x][y].getState() == Card.CARD_CLOSE && !m_Shuffle[x][y].isStillFrontside())
									||(m_Shuffle[x][y].getState() != Card.CARD_CLOSE && m_Shuffle[x][y].isStillBackside())) {
								// Values above 100 mark effect cards; their backs look different
								// only during the 4 seconds after an effect starts.
								if (effectExecutedJustBefore && m_Shuffle[x][y].getNumber() > 100) {
									canvas.drawBitmap(MyImageManager.m_Card_Backside_Effect, null, m_Shuffle[x][y].getRect(), null);
								} else {
									canvas.drawBitmap(MyImageManager.m_Card_Backside, null, m_Shuffle[x][y].getRect(), null);
								}
								
							} else {
								if (m_Shuffle[x][y].getNumber() > 100) {
									// Effect images are indexed by effect number minus 1, so
									// effect 1 uses slot 0; numbered cards use their number as the
									// index.
									canvas.drawBitmap(MyImageManager.m_EffectCardImage[m_Shuffle[x][y].getEffectNumber() - 1], null, m_Shuffle[x][y].getRect(), null);
								} else {
									canvas.drawBitmap(MyImageManager.m_Card[m_Shuffle[x][y].getNumber()], null, m_Shuffle[x][y].getRect(), null);
								}
								
							}
							
						}
					}
				}
			}
			if (CountDown != 0) {
				// Centred horizontally by subtracting half the measured text width; the baseline
				// sits half a digit height below the centre of the card zone, so the digit is
				// centred vertically.
				canvas.drawText("" + CountDown, MainActivity.deviceWidth/2 - pForCountDown.measureText("" + CountDown)/2, gameInfoHeight + cardZoneHeight/2 + rect_countdown.height()/2, pForCountDown);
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
	public void surfaceCreated(SurfaceHolder holder) {
		// A Java Thread cannot be started twice, so one that ended with an earlier surface is
		// replaced before start.
		if (m_thread_view.getState() == Thread.State.TERMINATED) {
			m_thread_view = new SingleGameSurfaceViewThread(getHolder(), this);
		}
		m_thread_view.setRunning(true);
		m_thread_view.start();
		
		if (m_thread_match.getState() == Thread.State.TERMINATED) {
			m_thread_match = new SingleGameCheckMatchThread(this);
			
		}
		m_thread_match.setRunning(true);
		m_thread_match.start();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops both surface threads and waits for each to end.
		StopThread(m_thread_view);
		StopThread(m_thread_match);
	}
	
	/**
	 * Clears the running flag, then joins until a join returns without exception; a null or
	 * finished thread is skipped. The result is true in every case.
	 */
	private boolean StopThread(MyThread thread) {		
		boolean retry = thread != null && thread.isAlive();

		if (retry) {
			thread.setRunning(false);
		}
		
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
	 * Resets the static play state and builds the grid for MainActivity.mStage, which is 1-based,
	 * while m_stage is the 0-based index into mStageInfo and the stage key in the database. The
	 * grid must be filled before SetCardsRect, which reads every card, and SetGameZoneRect needs
	 * the layout that SetCardsRect computes.
	 */
	public void SetStage() {
		mState_touch = STATE_UNTOUCHABLE;
		isCreatingCards = true;
		mState = STATE_NOTGAME;
		isGameStarts = false;
		m_stage = MainActivity.mStage - 1;
		m_row = MainActivity.mStageInfo[m_stage][0];
		m_col = MainActivity.mStageInfo[m_stage][1];
		m_numOfEffect = MainActivity.mStageInfo[m_stage][2];
		m_num = m_row * m_col;
		// Shaped [columns][rows] to fit the [x][y] indexing used throughout.
		m_Shuffle = new Card[m_col][m_row];
		SetCardShuffle();
		
		SetCardsRect();
		SetGameZoneRect();
		// Put off by 50 ms on the handler; mListener is read only when the runnable runs.
		mHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        		mListener.onShowGetReadyImage();
	        }
		}, 50);
	}
	
	/**
	 * Places the star markers and the best-time marker along the progress bar and loads the stored
	 * best time. Example: a column-4 value of 30 gives record_star1 3000 (30.00 s), record_star2
	 * 2250 and record_star3 1500, and the bar's maximum becomes 3100.
	 */
	public void SetStageInfo() {
		record_star1 = MainActivity.mStageInfo[MainActivity.mStage - 1][4] * 100;
		record_star2 = (int)(record_star1 * 0.75);
		record_star3 = (int)(record_star1 * 0.5);
		ImageView imageview_star1 = (ImageView) SingleGameFragment.gameTotalView.findViewById(R.id.star1_mini);
		ImageView imageview_star2 = (ImageView) SingleGameFragment.gameTotalView.findViewById(R.id.star2_mini);
		ImageView imageview_star3 = (ImageView) SingleGameFragment.gameTotalView.findViewById(R.id.star3_mini);
		int width_star1 = getResources().getDrawable(R.drawable.ministar_1).getIntrinsicWidth();
		int width_star2 = getResources().getDrawable(R.drawable.ministar_2).getIntrinsicWidth();
		int width_star3 = getResources().getDrawable(R.drawable.ministar_3).getIntrinsicWidth();
		// Each marker's centre sits at threshold / (record_star1 + 100) of the width deviceWidth
		// minus 85 dp. Example: with 900 px and record_star1 3000, the one-star centre lands at
		// 900 * 3000 / 3100 ≈ 870 px, and half the icon width is then subtracted.
		int left_star1 = (int)((MainActivity.deviceWidth - (85 * MainActivity.DP_TO_PX_SCALE_X)) * record_star1/(record_star1 + 100.0) - width_star1/2);
		int left_star2 = (int)((MainActivity.deviceWidth - (85 * MainActivity.DP_TO_PX_SCALE_X)) * record_star2/(record_star1 + 100.0) - width_star2/2);
		int left_star3 = (int)((MainActivity.deviceWidth - (85 * MainActivity.DP_TO_PX_SCALE_X)) * record_star3/(record_star1 + 100.0) - width_star3/2);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageview_star1.getLayoutParams();
		params.setMargins(left_star1, 0, 0, 0);
		imageview_star1.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imageview_star2.getLayoutParams();
		params1.setMargins(left_star2, 0, 0, 0);
		imageview_star2.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageview_star3.getLayoutParams();
		params2.setMargins(left_star3, 0, 0, 0);
		imageview_star3.setLayoutParams(params2);
		
		mProgressbar = (ProgressBar) SingleGameFragment.gameTotalView.findViewById(R.id.progressbar);
		// The secondary progress marks the one-star limit; the timer handler advances the primary
		// progress.
		mProgressbar.setMax(record_star1 + 100);
		mProgressbar.setSecondaryProgress(record_star1);
		mProgressbar.setProgress(0);

		SQLiteDatabase db = MainActivity.m_dbhelper_single.getReadableDatabase();
		// Looks up the row for m_stage, the same 0-based key that CheckMatch writes; myBestTime
		// keeps its earlier value when no row exists.
		Cursor cursor = db.query("stages", new String[] {"stage", "time"}, "stage = " + m_stage, null, null, null, "stage");
		
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			myBestTime = cursor.getInt(1);
		}
		cursor.close();
		db.close();
		
		ImageView imageview_best = (ImageView) SingleGameFragment.gameTotalView.findViewById(R.id.my_best_record);
		// The best-time marker shows only for a stored time within the one-star limit, which puts
		// it on the bar before the limit mark.
		if (myBestTime != 0 && myBestTime <= record_star1) {
			int left_best = (int) ((MainActivity.deviceWidth - (85 * MainActivity.DP_TO_PX_SCALE_X)) * myBestTime/(record_star1 + 100.0));
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imageview_best.getLayoutParams();
			params3.setMargins(left_best, 0, 0, 0);
			imageview_best.setLayoutParams(params3);
			imageview_best.setVisibility(View.VISIBLE);
		} else {
			imageview_best.setVisibility(View.INVISIBLE);
		}		
		// Resets the elapsed time that the handler counts up.
		time = 0;
	}
	
	/**
	 * Fits m_col cards, 5 dp gaps and 25 dp of margin across the screen, caps the width at a fifth
	 * of the screen, keeps an 80:115 width-to-height ratio, and centres the grid. Example: 1080 px
	 * wide, scale 3, 4 columns: (1080 - 75 - 60) / 4 = 236, capped at 216; height 216 * 115 / 80 =
	 * 310; StartX = (1080 - 864 - 45) / 2 = 85; IntervalX = 231.
	 */
	private void SetCardsRect() {
		int calculated_Card_Width = (int) ((MainActivity.deviceWidth - 25 * MainActivity.DP_TO_PX_SCALE_X - m_col * 5 * MainActivity.DP_TO_PX_SCALE_X) / m_col);
		int Max_Card_Width = (int) (MainActivity.deviceWidth * 0.2);
		Card_Width = Math.min(calculated_Card_Width, Max_Card_Width);
		Card_Height = Card_Width * 115 / 80;		
		
		StartX = (int) ((MainActivity.deviceWidth - m_col * Card_Width - (m_col - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)/2.0f);
		// Centred inside the card zone, then moved down past the top bar; the vertical gap also
		// uses the X scale.
		StartY = (int) ((cardZoneHeight - m_row * Card_Height - (m_row - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)/2.0f) + gameInfoHeight;
		IntervalX = (int) (Card_Width + 5 * MainActivity.DP_TO_PX_SCALE_X);
		IntervalY = (int) (Card_Height + 5 * MainActivity.DP_TO_PX_SCALE_X);
		
		for (int y = 0 ; y < m_row ; y++) {
			for (int x = 0 ; x < m_col ; x++) {
				m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY + IntervalY * y
						, StartX + IntervalX*x + Card_Width, StartY + IntervalY*y + Card_Height);
			}
		}
	}
	
	/**
	 * Frames the grid with a 10 dp border on each side, from the first card's corner to the far
	 * edge of the last card.
	 */
	void SetGameZoneRect() {
		int gap = (int)(10 * MainActivity.DP_TO_PX_SCALE_X);
		MyImageManager.m_Game_Zone.setBounds(new Rect(StartX - gap, StartY - gap, StartX + IntervalX*(m_col - 1) + Card_Width + gap, StartY + IntervalY*(m_row - 1) + Card_Height + gap));
	}
	
	/**
	 * Runs the preview off the calling thread, so its sleeps do not block input or drawing.
	 */
	public void StartGame() {
		m_thread_showcard = new ShowCardOuterThread();
		m_thread_showcard.start();		
	}
	
	/**
	 * Starts the inner preview thread and waits, polling its state, until it ends; if this thread
	 * is interrupted first, it passes the interrupt on to the inner thread.
	 */
	class ShowCardOuterThread extends Thread {
		public ShowCardOuterThread() {
		}
		public void run() {
			Thread singleThread = new ShowCardInnerThread();
			singleThread.start();
			
			while (!isInterrupted()) {
				if (singleThread.getState() == State.TERMINATED) {
					return;
				}
			}
			singleThread.interrupt();
		}
	}
	
	/**
	 * Shows all cards, counts down, closes them again, and then starts play by setting STATE_GAME
	 * and starting the timer. An exception while flipping or setting the countdown, or an
	 * interrupted sleep, ends the preview without starting play.
	 */
	class ShowCardInnerThread extends Thread {

		@Override
		public void run() {
			timerControl = TIMER_GO;

			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					try {
						// This flips every card from CARD_CLOSE to CARD_SHOW for the preview; the loop after
						// the countdown flips them back before play starts.
						m_Shuffle[x][y].setStateWithFlip(Card.CARD_CLOSE, Card.CARD_SHOW);
					} catch (Exception e) {
						// interrupted() is static; this clears the current thread's interrupt
						// status before returning.
						currentThread().interrupted();
						return;
					}
				}
			}
			
			// Column 3 of mStageInfo is the preview length in seconds.
			int TimeToCount = MainActivity.mStageInfo[MainActivity.mStage - 1][3];
			// Each second is two halves of 500 ms, each with a tick sound. Example: TimeToCount 3
			// shows 3, 2 and 1 for about a second each and plays six ticks.
			int frame = 2;
			
			countLoop:
			for (int i = 0 ; i < TimeToCount ; i++) {
				try {
					CountDown = TimeToCount - i;
				} catch(Exception e) {
					currentThread().interrupted();
					return;
				}

				for (int loop = 0; loop < frame ; loop++) {
					// Leaving TIMER_GO cuts the countdown short; the cards are still closed and
					// play still begins.
					if (timerControl != TIMER_GO) {
						break countLoop;
					} 

					SoundManager.getInstance().play(SoundManager.SOUND_TICKTOCK);

					try {
						Thread.sleep(500);
					} catch (Exception e) {
						currentThread().interrupted();
						return;
					}
				}
			}

			CountDown = 0;

			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					try {
						m_Shuffle[x][y].setStateWithFlip(Card.CARD_SHOW, Card.CARD_CLOSE);
					} catch (Exception e) {
						currentThread().interrupted();
						return;
					}
				}
			}
			
			// Play begins only after every card is closed, so touch picking and CheckMatch stay
			// idle during the preview.
			mState = STATE_GAME;
			
			// MyInnerHandler ignores the message value and switches on timerControl, which was set
			// to TIMER_GO when the preview started.
			mHandler.sendEmptyMessage(TIMER_GO);
		}
	}
	
	/**
	 * Deals the values for the grid: m_num - m_numOfEffect numbered cards in pairs 1, 1, 2, 2, and
	 * so on, plus m_numOfEffect effect cards of random value 101 to 109, mixed by m_num * 3 random
	 * swaps. Example: 16 cells with 2 effects give the pairs 1 to 7 and two effect values, which
	 * may be equal.
	 */
	public void SetCardShuffle() {
		int temp;
		int[] pairList = new int[m_num];
		int r1;
		int r2;
		int k = 0;		
		for (int i = 0 ; i < m_num ; i++) {
			if (i < m_num - m_numOfEffect) {
				pairList[i] = i/2 + 1;
			} else {
				// Math.random() * 9 lies in [0, 9), so the cast yields 101 to 109.
				pairList[i] = (int)(Math.random() * 9 + 101);
			}
		}
		
		// Swaps two random positions; a swap of a position with itself changes nothing.
		for (int t = 0 ; t < m_num * 3 ; t++) {
			r1 = (int) (Math.random() * m_num);
			r2 = (int) (Math.random() * m_num);

			temp = pairList[r2];
			pairList[r2] = pairList[r1];
			pairList[r1] = temp;
		}
		
		for (int y = 0 ; y < m_row ; y++) {
			for (int x = 0 ; x < m_col ; x++) {
				// Cells are filled row by row. For effect values, k has already moved on when the
				// second argument is evaluated, so pairList[k - 1] is the same value, and the card
				// gets that value minus 100, from 1 to 9.
				if (pairList[k] < 100) {
					m_Shuffle[x][y] = new Card(pairList[k++]);
				} else {
					m_Shuffle[x][y] = new Card(pairList[k++], pairList[k - 1] - 100);
				}
			}
		}
		// Lets Draw and CheckMatch read the grid now that every cell holds a card.
		isCreatingCards = false;
	}
	

	/**
	 * Settles the current picks during play only; synchronized, so calls on the same view run one
	 * at a time. Branch order matters: a cleared board comes first, then an effect card in the
	 * first slot, which fires without waiting for a second pick, then a pair.
	 */
	public synchronized void CheckMatch() {
		if (!isCreatingCards && mState == STATE_GAME) {
			int numOfMatched = 0;

			try {
				for (int y = 0 ; y < m_row ; y++) {
					for (int x = 0 ; x < m_col ; x++) {
						// A null cell is skipped, and an exception while scanning ends the count
						// where it stands.
						if (m_Shuffle[x][y] != null) {
							if (m_Shuffle[x][y].getState() == Card.CARD_MATCHED) {
								numOfMatched++;
							}
						}
					}
				}
			} catch (Exception e) {
			}

			// Matched cards are counted two at a time. With an even number of numbered cards, this
			// threshold is reached only when all of them are matched. When PlusEffect has added an
			// odd number of cards, one card has no partner, and the minus one lets the stage end
			// without it. CheckMatch never puts an effect card in CARD_MATCHED, so m_numOfEffect is
			// subtracted.
			if (numOfMatched >= m_num - m_numOfEffect - 1) {
				mState = STATE_NOTGAME;
				timerControl = TIMER_PAUSE;
				// The comparisons are strict: with limits 3000, 2250 and 1500, a time of 1400
				// earns 3 stars, 2000 earns 2, 2900 earns 1, and 3000 or more earns none.
				if (time < record_star3) {
					star = 3;
				} else if (time < record_star2) {
					star = 2;
				} else if (time < record_star1) {
					star = 1;
				} else {
					star = 0;
				}
				
				// The achievement check gets the stars gained from this result, read from the
				// listener before and after the database writes.
				int numOfStarAcquiredBefore = mListener.getAcquiredNumOfStars();
				SQLiteDatabase db = MainActivity.m_dbhelper_single.getWritableDatabase();
				String sql;
				// A first clear or a faster time rewrites this stage's row with the new stars and
				// time; otherwise the row is rewritten with its own stored stars and the earlier
				// best time.
				if (myBestTime == 0 || time < myBestTime) {
					sql = "INSERT OR REPLACE INTO stages (stage, open, star, time) VALUES (" 
							+ m_stage + ", 1, " + star + ", " + time + ");";
				} else {
					sql = "INSERT OR REPLACE INTO stages (stage, open, star, time) VALUES (" 
							+ m_stage + ", 1, (SELECT star FROM stages WHERE stage = " + m_stage + "), " + myBestTime + ");";
				}
				db.execSQL(sql);
				// Unless this was the last stage, the next stage's row is written with open set to
				// 1 and its stars and time copied from itself, which gives nulls if that row did
				// not exist.
				if (m_stage < MainActivity.MAX_SINGLE_STAGE - 1) {
					sql = "INSERT OR REPLACE INTO stages (stage, open, star, time) VALUES (" 
							+ (m_stage + 1) + ", 1, (SELECT star FROM stages WHERE stage = " + (m_stage + 1)
							+ "), (SELECT time FROM stages WHERE stage = " + (m_stage + 1) + "));";
					db.execSQL(sql);
				}
				db.close();
				int numOfStarAcquiredNow = mListener.getAcquiredNumOfStars();
				mListener.checkForAchievements("star", numOfStarAcquiredNow - numOfStarAcquiredBefore);
				// The pop animation ends the stage and passes the result to the listener.
				MakeEffect(EFFECT_POPALL);	
				m_SelectCard_1 = null;
				m_SelectCard_2 = null;
			} else if (m_SelectCard_1 != null && m_SelectCard_1.getNumber() > 100) {
				mState = STATE_NOTGAME;
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
				}
				m_SelectCard_1.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
				MakeEffect(m_SelectCard_1.getEffectNumber());
				m_SelectCard_1 = null;
				if (m_SelectCard_2 != null)
					m_SelectCard_2.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
				m_SelectCard_2 = null;
			} else if (m_SelectCard_1 != null && m_SelectCard_2 != null) {
				// The first card here is a numbered card, since an effect card in slot 1 is
				// handled above, so equal values always mean a numbered pair.
				if (m_SelectCard_1.getNumber() == m_SelectCard_2.getNumber()) {
					SoundManager.getInstance().play(SoundManager.SOUND_MATCH);
					m_SelectCard_1.setState(Card.CARD_MATCHED);
					m_SelectCard_2.setState(Card.CARD_MATCHED);
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					m_SelectCard_1.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
					m_SelectCard_2.setStateWithFlip(Card.CARD_PLAYEROPEN, Card.CARD_CLOSE);
					if (m_SelectCard_2.getNumber() > 100) {
						MakeEffect(m_SelectCard_2.getEffectNumber());
					}
				}
				m_SelectCard_1 = null;
				m_SelectCard_2 = null;
			}
		}
	}
	
	/**
	 * Stores the effect in EFFECT_APPLIED and in mState, which stops picking and CheckMatch until
	 * that effect's own finish puts mState back to STATE_GAME, provided mState still holds its
	 * code. EFFECT_FLIPALL runs at once on this thread; the others start an AsyncTask and return.
	 */
	public void MakeEffect(int effectApplied) {
		EFFECT_APPLIED = effectApplied;
		mState = EFFECT_APPLIED;
		switch (EFFECT_APPLIED) {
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
		case EFFECT_CHANGE:
			new ChangeCardsEffect().execute();
			break;
		case EFFECT_CONFUSION:
			new ConfusionEffect().execute();
			break;
		case EFFECT_FLIPALL:
			// Turns every card to its opposite state at once; which state that is comes from
			// Card.getOppositeState.
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y].setStateWithFlip(m_Shuffle[x][y].getState(), m_Shuffle[x][y].getOppositeState());
					SoundManager.getInstance().play(SoundManager.SOUND_SLIDE);
				}
			}
			if (EFFECT_APPLIED == EFFECT_FLIPALL) {
				EFFECT_APPLIED = EFFECT_NOTHING;
			}
			if (mState == EFFECT_FLIPALL) {
				mState = STATE_GAME;
			}
			break;
		case EFFECT_POPALL:
			new PopCardsEffect().execute();
			break;
		}
		// The pop at stage clear does not switch effect cards to the alternate back.
		if (EFFECT_APPLIED != EFFECT_POPALL) {
			effectExecutedJustBefore = true;
		}
		// Each call posts a reset for 4 s later, so when effects overlap, the first reset ends the
		// marker for both.
		mHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        		effectExecutedJustBefore = false;
	        }
		}, 4000);
	}

	/**
	 * Swaps two different cells: their cards glide to each other's places over 100 frames of 10
	 * ms, and the array entries are swapped only when the glide is done.
	 */
	private class ChangeCardsEffect extends AsyncTask<Void, Void, Void> {
		int Move[] = new int[4];
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Picks are 1-based cell numbers in 1..m_num, drawn again until they differ. Move
			// holds the column and row of each: with m_col 4, pick 6 is index 5, so column 1, row
			// 1.
			int pick_1 = (int) (Math.random() * m_num) + 1;
			int pick_2 = (int) (Math.random() * m_num) + 1;
			while (pick_1 == pick_2 || pick_1 == 0 || pick_2 == 0) {
				pick_1 = (int) (Math.random() * m_num) + 1;
				pick_2 = (int) (Math.random() * m_num) + 1;
			}
			Move[0] = (pick_1 - 1) % m_col;
			Move[1] = (pick_1 - 1) / m_col;
			Move[2] = (pick_2 - 1) % m_col;
			Move[3] = (pick_2 - 1) / m_col;
		}

		@Override
		protected Void doInBackground(Void... params) {
			MyMath myMath = new MyMath();
			int frame = 100;
			Point[][] orbit = new Point[2][frame];
			
			Point p1_start = new Point(StartX + Move[0] * IntervalX, StartY + Move[1] * IntervalY);
			Point p1_end = new Point(StartX + Move[2] * IntervalX, StartY + Move[3] * IntervalY);
			Point p2_start = new Point(StartX + Move[2] * IntervalX, StartY + Move[3] * IntervalY);
			Point p2_end = new Point(StartX + Move[0] * IntervalX, StartY + Move[1] * IntervalY);
			orbit[0] = myMath.getTransOrbit(p1_start, p1_end, frame);
			orbit[1] = myMath.getTransOrbit(p2_start, p2_end, frame);
			
			SoundManager.getInstance().play(SoundManager.SOUND_SLIDE_LONG);
			for (int i = 0 ; i < frame ; i++) {
				if (!isCancelled()) {
					m_Shuffle[Move[0]][Move[1]].setRect(orbit[0][i].x, orbit[0][i].y, 
							orbit[0][i].x + Card_Width, orbit[0][i].y + Card_Height);
					m_Shuffle[Move[2]][Move[3]].setRect(orbit[1][i].x, orbit[1][i].y,
							orbit[1][i].x + Card_Width, orbit[1][i].y + Card_Height);
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Swapping the entries makes each card's array cell match the place it slid to.
			Card temp_card = m_Shuffle[Move[0]][Move[1]];
			m_Shuffle[Move[0]][Move[1]] = m_Shuffle[Move[2]][Move[3]];
			m_Shuffle[Move[2]][Move[3]] = temp_card;
			if (EFFECT_APPLIED == EFFECT_CHANGE) {
				EFFECT_APPLIED = EFFECT_NOTHING;
			}
			if (mState == EFFECT_CHANGE) {
				mState = STATE_GAME;
			}
		}
		/**
		 * On cancel, every card snaps back to the rect of its current array cell.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY + IntervalY * y
							, StartX + IntervalX * x + Card_Width, StartY + IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Throws every card along a random parabola, then reports the result and stops the timer;
	 * CheckMatch starts it on a cleared board.
	 */
	private class PopCardsEffect extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			MyMath myMath = new MyMath();
			int frame = 100;
			Point[][][] orbit = new Point[m_col][m_row][frame];

			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					if (!isCancelled()) {
						Point p_start = new Point(StartX + IntervalX * x, StartY + IntervalY * y);
						int angle = (int) (Math.random() * 41 + 70);    // 70~110
						// H is random from 0 to 49; both it and the angle vary per card, so the
						// cards scatter in different ways.
						int H = (int) (Math.random() * 50);
						orbit[x][y] = myMath.getParabolicOrbit(p_start, angle, H, frame);
					}
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_POP);
			for (int i = 0 ; i < frame ; i++) {
				if (!isCancelled()) {
					for (int _y = 0 ; _y < m_row ; _y++) {
						for (int _x = 0 ; _x < m_col ; _x++) {
							m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x, orbit[_x][_y][i].y, 
									orbit[_x][_y][i].x + Card_Width, orbit[_x][_y][i].y + Card_Height);
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reports time, best time and stars, then sets TIMER_STOP, so the next handler message
			// resets time to 0 and ends the tick loop; time is read before that reset.
			SingleGameFragment.isGameplayFragmentEndedNow = true;
			mListener.onEnterScoreRequested(time, myBestTime, star);

			timerControl = TIMER_STOP;

			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Moves every card to a random cell at once: numSet is a permutation of the row-major cell
	 * indices, and the card in cell i slides to cell numSet[i].
	 */
	private class ConfusionEffect extends AsyncTask<Void, Void, Void> {
		int[] numSet;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			MyMath myMath = new MyMath();
			int frame = 100;
			
			numSet = new int[m_num];
			// Starting from the identity and only swapping keeps numSet a permutation, so each
			// target cell gets exactly one card.
			for (int i = 0 ; i < m_num ; i++) {
				numSet[i] = i;
			}
			int temp;
			int r1;
			int r2;
			for (int t = 0 ; t < m_num * 3 ; t++) {
				r1 = (int) (Math.random() * m_num);
				r2 = (int) (Math.random() * m_num);
				temp = numSet[r2];
				numSet[r2] = numSet[r1];
				numSet[r1] = temp;
			}
			
			Point[][][] orbit = new Point[m_col][m_row][frame];
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					if (!isCancelled()) {
						Point p_start = new Point(StartX + IntervalX * x, StartY + IntervalY * y);
						// Row-major index i = m_col * y + x maps back to column i % m_col and row
						// i / m_col. Example: with m_col 4, the card at (1, 0) has i = 1; if
						// numSet[1] = 6 it goes to column 2, row 1.
						Point p_end = new Point(StartX + (numSet[m_col*y+x]%m_col) * IntervalX
								, StartY + (numSet[m_col*y+x]/m_col) * IntervalY);
						orbit[x][y] = myMath.getTransOrbit(p_start, p_end, frame);
					}
				}
			}
			
			SoundManager.getInstance().play(SoundManager.SOUND_CHAOS);
			for (int i = 0 ; i < frame ; i++) {
				if (!isCancelled()) {
					for (int _y = 0 ; _y < m_row ; _y++) {
						for (int _x = 0 ; _x < m_col ; _x++) {
							m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x, orbit[_x][_y][i].y, 
									orbit[_x][_y][i].x + Card_Width, orbit[_x][_y][i].y + Card_Height);
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A separate array is needed because writing in place would overwrite cards that have
			// not moved yet.
			Card[][] m_Shuffle_temp;
			m_Shuffle_temp = new Card[m_col][m_row];
			
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle_temp[numSet[m_col*y+x]%m_col][numSet[m_col*y+x]/m_col] 
							= m_Shuffle[x][y];
				}
			}
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y] = m_Shuffle_temp[x][y];
				}
			}
			
			if (EFFECT_APPLIED == EFFECT_CONFUSION) {
				EFFECT_APPLIED = EFFECT_NOTHING;
			}
			if (mState == EFFECT_CONFUSION) {
				mState = STATE_GAME;
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY + IntervalY * y
							, StartX + IntervalX * x + Card_Width, StartY + IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Turns the grid 90 degrees either way, or 180 degrees, about the centre of the card zone,
	 * animating along circular orbits, then rebuilds the array with the same index mapping.
	 */
	private class RotateCardsEffect extends AsyncTask<Integer, Void, Void>{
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
			MyMath myMath = new MyMath();
			int frame = 100;
			Point[][][] orbit = new Point[m_col][m_row][frame];
			
			Point p_center = new Point(MainActivity.deviceWidth/2
					, gameInfoHeight + cardZoneHeight/2);
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					if (!isCancelled()) {
						Point p_start = new Point(StartX + IntervalX * x, StartY + IntervalY * y);
						Point p_end = new Point();
						// Targets: clockwise 90 sends (x, y) to (m_row - 1 - y, x), 180 sends it
						// to (m_col - 1 - x, m_row - 1 - y), and counterclockwise 90 to (y, m_col
						// - 1 - x). Example on 3×3 clockwise: the top-left card goes to the
						// top-right, and the top-right card to the bottom-right.
						switch (ROTATION_TYPE) {
						case ROTATION_CLOCKWISE_90_DEGREE:
							// Math.abs(y - (m_row - 1)) equals m_row - 1 - y for any y in range.
							p_end.x = StartX + Math.abs(y - (m_row - 1)) * IntervalX;
							p_end.y = StartY + IntervalY * x;
							orbit[x][y] = myMath.getRotationOrbit(p_start, p_end, p_center, frame, true);
							break;
						case ROTATION_CLOCKWISE_180_DEGREE:
							p_end.x = StartX + Math.abs(x - (m_col - 1)) * IntervalX;
							p_end.y = StartY + Math.abs(y - (m_row - 1)) * IntervalY;
							orbit[x][y] = myMath.getRotationOrbit(p_start, p_end, p_center, frame, true);
							break;
						case ROTATION_COUNTERCLOCKWISE_90_DEGREE:
							p_end.x = StartX + IntervalX * y;
							p_end.y = StartY + Math.abs(x - (m_col - 1)) * IntervalY;
							// The last argument is true for both clockwise turns and false for the
							// counterclockwise one.
							orbit[x][y] = myMath.getRotationOrbit(p_start, p_end, p_center, frame, false);
							break;
						}
					}
				}
			}
			
			SoundManager.getInstance().play(SoundManager.SOUND_ROTATE);
			for (int i = 0 ; i < frame ; i++) {
				if (!isCancelled()) {
					for (int _y = 0 ; _y < m_row ; _y++) {
						for (int _x = 0 ; _x < m_col ; _x++) {
							m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x, orbit[_x][_y][i].y, 
									orbit[_x][_y][i].x + Card_Width, orbit[_x][_y][i].y + Card_Height);
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Card[][] m_Shuffle_temp;
			m_Shuffle_temp = new Card[m_col][m_row];
			
			// Uses the same mappings as the orbit targets, so each card lands in the cell it moved
			// to.
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					switch (ROTATION_TYPE) {
					case ROTATION_CLOCKWISE_90_DEGREE:
						m_Shuffle_temp[Math.abs(y - (m_row-1))][x] 
								= m_Shuffle[x][y];
						break;
					case ROTATION_CLOCKWISE_180_DEGREE:
						m_Shuffle_temp[Math.abs(x - (m_col-1))][Math.abs(y - (m_row-1))] 
								= m_Shuffle[x][y];
						break;
					case ROTATION_COUNTERCLOCKWISE_90_DEGREE:
						m_Shuffle_temp[y][Math.abs(x - (m_col-1))] 
								= m_Shuffle[x][y];
						break;
					}					
				}
			}
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y] = m_Shuffle_temp[x][y];
				}
			}
			// Only the finish that matches this task's own rotation code brings play back.
			if (ROTATION_TYPE == ROTATION_CLOCKWISE_90_DEGREE) {
				if (EFFECT_APPLIED == EFFECT_ROTATION_CLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState == EFFECT_ROTATION_CLOCKWISE) {
					mState = STATE_GAME;
				}
			} else if (ROTATION_TYPE == ROTATION_CLOCKWISE_180_DEGREE) {
				if (EFFECT_APPLIED == EFFECT_ROTATION_180) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState == EFFECT_ROTATION_180) {
					mState = STATE_GAME;
				}
			} else if (ROTATION_TYPE == ROTATION_COUNTERCLOCKWISE_90_DEGREE) {
				if (EFFECT_APPLIED == EFFECT_ROTATION_COUNTERCLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}
				if (mState == EFFECT_ROTATION_COUNTERCLOCKWISE) {
					mState = STATE_GAME;
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY + IntervalY * y
							, StartX + IntervalX * x + Card_Width, StartY + IntervalY * y + Card_Height);
				}
			}
		}
	}

	/**
	 * Grows the grid by one column and one row, unless it already has 6 rows. New numbered cards
	 * fill the new right column and bottom row, then every card slides and resizes into the new
	 * layout.
	 */
	private class PlusEffect extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With 6 rows nothing changes, and onPostExecute only brings play back.
			if (m_row != 6) {
				MyMath myMath = new MyMath();
				int frame = 100;
				Point[][][] orbit = new Point[m_col+1][m_row+1][frame];
				Card[][] m_Shuffle_tobe = new Card[m_col+1][m_row+1];

				// added_num equals m_row + m_col + 1, and the values carry on the pair numbering
				// from the old cell count. Example: 4×4 grows to 5×5 and adds 9 cards valued 9, 9,
				// 10, 10, 11, 11, 12, 12, 13.
				int added_num = (m_row + 1) * (m_col + 1) - m_row * m_col;
				int[] pairList = new int[added_num];
				int temp;
				int r1;
				int r2;
				int k = 0;
				for (int i = m_row*m_col ; i < (m_row+1)*(m_col+1) ; i++) {
					pairList[i - m_row*m_col] = i/2 + 1;
				}
				for (int t = 0 ; t < added_num * 3 ; t++) {
					r1 = (int) (Math.random() * added_num);
					r2 = (int) (Math.random() * added_num);
					temp = pairList[r2];
					pairList[r2] = pairList[r1];
					pairList[r1] = temp;
				}
				for (int y = 0 ; y < m_row + 1 ; y++) {
					for (int x = 0 ; x < m_col + 1; x++) {
						// New cards go into the last column and last row; the old cards keep their
						// cells.
						if (y == m_row || x == m_col) {
							m_Shuffle_tobe[x][y] = new Card(pairList[k++]);
						} else {
							m_Shuffle_tobe[x][y] = m_Shuffle[x][y];
						}
					}
				}
				// Same sizing and centring as SetCardsRect, worked out for the larger grid.
				int calculated_Card_Width = (int) ((MainActivity.deviceWidth - 25 * MainActivity.DP_TO_PX_SCALE_X 
						- (m_col + 1) * 5 * MainActivity.DP_TO_PX_SCALE_X) / (m_col + 1));
				int Max_Card_Width = (int) (MainActivity.deviceWidth * 0.2);
				int Card_Width_tobe = Math.min(calculated_Card_Width, Max_Card_Width);
				int Card_Height_tobe = Card_Width_tobe * 115 / 80;		

				int StartX_tobe = (int) ((MainActivity.deviceWidth - (m_col + 1) * Card_Width_tobe - ((m_col+1) - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)/2.0f);
				int StartY_tobe = (int) ((cardZoneHeight - (m_row + 1) * Card_Height_tobe - ((m_row + 1) - 1) * 5 * MainActivity.DP_TO_PX_SCALE_X)/2.0f) + gameInfoHeight;
				int IntervalX_tobe = (int) (Card_Width_tobe + 5 * MainActivity.DP_TO_PX_SCALE_X);
				int IntervalY_tobe = (int) (Card_Height_tobe + 5 * MainActivity.DP_TO_PX_SCALE_X);

				// The shared size and grid change before the animation, so the loops below cover
				// the new cells. Card_Width, StartX and the other layout fields keep their old
				// values until the animation ends, because the orbit starts and the size steps are
				// measured from them.
				m_row += 1;
				m_col += 1;
				m_num = m_row * m_col;
				m_Shuffle = m_Shuffle_tobe;
				for (int y = 0 ; y < m_row; y++) {
					for (int x = 0 ; x < m_col ; x++) {
						if (!isCancelled()) {
							// New cells start where the old layout would place them, just past its
							// right and bottom edges.
							Point p_start = new Point(StartX + IntervalX * x, StartY + IntervalY * y);
							Point p_end = new Point(StartX_tobe + (x * IntervalX_tobe), StartY_tobe + (y * IntervalY_tobe));
							orbit[x][y] = myMath.getTransOrbit(p_start, p_end, frame);
						}
					}
				}

				SoundManager.getInstance().play(SoundManager.SOUND_PLUS);
				int gap = (int)(10 * MainActivity.DP_TO_PX_SCALE_X);
				// The game-zone frame jumps to its new bounds before the cards move.
				MyImageManager.m_Game_Zone.setBounds(new Rect(StartX_tobe - gap, StartY_tobe - gap, StartX_tobe + IntervalX_tobe*(m_col - 1) + Card_Width_tobe + gap, StartY_tobe + IntervalY_tobe*(m_row - 1) + Card_Height_tobe + gap));
				for (int i = 0 ; i < frame ; i++) {
					if (!isCancelled()) {
						for (int _y = 0 ; _y < m_row ; _y++) {
							for (int _x = 0 ; _x < m_col ; _x++) {
								// Size changes linearly with the frame: width = old + (new - old)
								// * i / 100. Example: from 216 to 180 px, frame 50 gives 216 - 18
								// = 198.
								m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x, orbit[_x][_y][i].y, 
										orbit[_x][_y][i].x + Card_Width + (int)(((double)((Card_Width_tobe - Card_Width)*i))/frame), orbit[_x][_y][i].y + Card_Height + (int)(((double)((Card_Height_tobe - Card_Height)*i))/frame));
							}
						}
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}	
						
					}
				}
				Card_Width = Card_Width_tobe;
				Card_Height = Card_Height_tobe;
				StartX = StartX_tobe;
				StartY = StartY_tobe;
				IntervalX = IntervalX_tobe;
				IntervalY = IntervalY_tobe;
				
				return null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (EFFECT_APPLIED == EFFECT_PLUS) {
				EFFECT_APPLIED = EFFECT_NOTHING;
			}			
			if (mState == EFFECT_PLUS) {
				mState = STATE_GAME;
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Moves every border card one cell around the edge of the grid, clockwise or counterclockwise,
	 * while inner cards stay put; the array is then turned the same way.
	 */
	private class CircleTransCardsEffect extends AsyncTask<Integer, Void, Void>{
		int CIRCLE_TYPE;
		public final int CIRCLE_CLOCKWISE = 0;
		public final int CIRCLE_COUNTERCLOCKWISE = 1;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			CIRCLE_TYPE = params[0];
			MyMath myMath = new MyMath();
			int frame = 100;
			Point[][][] orbit = new Point[m_col][m_row][frame];
			
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					if (!isCancelled()) {
						Point p_start = new Point(StartX + IntervalX * x, StartY + IntervalY * y);
						Point p_end = new Point();
						switch (CIRCLE_TYPE) {
						case CIRCLE_CLOCKWISE:
							// Clockwise: the top row moves right, the right column down, the
							// bottom row left and the left column up. A corner goes to the first
							// branch that fits; on 3×3 the top-right card (2, 0) fails the first
							// test and moves down to (2, 1).
							if (y == 0 && x < (m_col - 1)) {
								p_end.x = StartX + (x + 1) * IntervalX;
								p_end.y = StartY + IntervalY * y;
							} else if (x == (m_col - 1) && y < (m_row - 1)) {
								p_end.x = StartX + IntervalX * x;
								p_end.y = StartY + (y + 1) * IntervalY;
							} else if (y == (m_row - 1) && x > 0) {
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
							// Counterclockwise is the mirror: top row left, right column up,
							// bottom row right, left column down. On 3×3 the top-left card (0, 0)
							// moves down to (0, 1).
							if (y == 0 && x > 0) {
								p_end.x = StartX + (x - 1) * IntervalX;
								p_end.y = StartY + IntervalY * y;
							} else if (x == (m_col - 1) && y > 0) {
								p_end.x = StartX + IntervalX * x;
								p_end.y = StartY + (y - 1) * IntervalY;
							} else if (y == (m_row - 1) && x < (m_col - 1)) {
								p_end.x = StartX + (x + 1) * IntervalX;
								p_end.y = StartY + IntervalY * y;
							} else if (x == 0 && y < (m_row - 1)) {
								p_end.x = StartX + IntervalX * x;
								p_end.y = StartY + (y + 1) * IntervalY;
							} else {
								p_end.x = StartX + IntervalX * x;
								p_end.y = StartY + IntervalY * y;
							}							
							break;
						}
						orbit[x][y] = myMath.getTransOrbit(p_start, p_end, frame);
					}
				}
			}

			SoundManager.getInstance().play(SoundManager.SOUND_CIRCLE);
			for (int i = 0 ; i < frame ; i++) {
				if (!isCancelled()) {
					for (int _y = 0 ; _y < m_row ; _y++) {
						for (int _x = 0 ; _x < m_col ; _x++) {
							m_Shuffle[_x][_y].setRect(orbit[_x][_y][i].x, orbit[_x][_y][i].y, 
									orbit[_x][_y][i].x + Card_Width, orbit[_x][_y][i].y + Card_Height);
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			
			Card[][] m_Shuffle_temp;
			m_Shuffle_temp = new Card[m_col][m_row];
			
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					switch (CIRCLE_TYPE) {
					case CIRCLE_CLOCKWISE:
						// Uses the same branch tests as the orbit targets, so each card's array
						// cell matches where it slid.
						if (y == 0 && x < (m_col - 1)) {
							m_Shuffle_temp[x+1][y] = m_Shuffle[x][y];
						} else if (x == (m_col - 1) && y < (m_row - 1)) {
							m_Shuffle_temp[x][y+1] = m_Shuffle[x][y];
						} else if (y == (m_row - 1) && x > 0) {
							m_Shuffle_temp[x-1][y] = m_Shuffle[x][y];
						} else if (x == 0 && y > 0) {
							m_Shuffle_temp[x][y-1] = m_Shuffle[x][y];
						} else {
							m_Shuffle_temp[x][y] = m_Shuffle[x][y];
						}
						break;
					case CIRCLE_COUNTERCLOCKWISE:
						if (y == 0 && x > 0) {
							m_Shuffle_temp[x-1][y] = m_Shuffle[x][y];
						} else if (x == (m_col - 1) && y > 0) {
							m_Shuffle_temp[x][y-1] = m_Shuffle[x][y];
						} else if (y == (m_row - 1) && x < (m_col - 1)) {
							m_Shuffle_temp[x+1][y] = m_Shuffle[x][y];
						} else if (x == 0 && y < (m_row - 1)) {
							m_Shuffle_temp[x][y+1] = m_Shuffle[x][y];
						} else {
							m_Shuffle_temp[x][y] = m_Shuffle[x][y];
						}
						break;
					}
				}
			}
			for (int y = 0 ; y < m_row ; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y] = m_Shuffle_temp[x][y];
				}
			}
			if (CIRCLE_TYPE == CIRCLE_CLOCKWISE) {
				if (EFFECT_APPLIED == EFFECT_CIRCLE_CLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}			
				if (mState == EFFECT_CIRCLE_CLOCKWISE) {
					mState = STATE_GAME;
				}
			} else if (CIRCLE_TYPE == CIRCLE_COUNTERCLOCKWISE) {
				if (EFFECT_APPLIED == EFFECT_CIRCLE_COUNTERCLOCKWISE) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}			
				if (mState == EFFECT_CIRCLE_COUNTERCLOCKWISE) {
					mState = STATE_GAME;
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			for (int y = 0 ; y < m_row; y++) {
				for (int x = 0 ; x < m_col ; x++) {
					m_Shuffle[x][y].setRect(StartX + IntervalX * x, StartY + IntervalY * y
							, StartX + IntervalX * x + Card_Width, StartY + IntervalY * y + Card_Height);
				}
			}
		}
	}

		/**
		 * Drifts two cloud images over the card area for 100 frames of 30 ms, about 3 s, fading
		 * them in and back out; the cards do not move.
		 */
		private class CloudEffect extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// MakeEffect has just put EFFECT_CLOUD, which equals STATE_NOTGAME, into mState;
				// setting it back lets play go on under the clouds.
				if (mState == STATE_NOTGAME) mState = STATE_GAME;
			}

			@Override
			protected Void doInBackground(Void... params) {
				int frame = 100;
				int startY_cloud = StartY + 10;
				int width_cloud = (int)(500 * MainActivity.DP_TO_PX_SCALE_X);
				int height_cloud = width_cloud/2;
				int startX_cloud = -(width_cloud/4);
				rect_cloud1 = new Rect(0, 0, 0, 0);
				rect_cloud2 = new Rect(0, 0, 0, 0);

				SoundManager.getInstance().play(SoundManager.SOUND_WIND);
				for (int i = 0 ; i < frame ; i++) {
					if (!isCancelled()) {
						// Alpha follows sin(π i / 100): 0 at the start, 255 at frame 50, and back
						// near 0 at the end.
						transP.setAlpha((int)(255 * Math.sin(Math.PI * i / frame)));
						// Both clouds sway sideways by up to a quarter of their width, through
						// 1.25 sine periods over the run; cloud 2 is offset 150 and 250 dp-scaled
						// pixels right and down from cloud 1.
						rect_cloud1.set((int)(width_cloud/4 * (Math.sin(Math.PI * 2.5 * i / frame))) + startX_cloud,
								startY_cloud,
								(int)(width_cloud/4 * (Math.sin(Math.PI * 2.5 * i / frame))) + startX_cloud + width_cloud,
								startY_cloud + height_cloud);
						rect_cloud2.set((int)(150 * MainActivity.DP_TO_PX_SCALE_Y) + startX_cloud + (int)(width_cloud/4 * (Math.sin(Math.PI * 2.5 * i / frame))),
								(int)(250 * MainActivity.DP_TO_PX_SCALE_X) + startY_cloud,
								(int)(150 * MainActivity.DP_TO_PX_SCALE_Y) + startX_cloud + (int)(width_cloud/4 * (Math.sin(Math.PI * 2.5 * i / frame))) + width_cloud,
								(int)(250 * MainActivity.DP_TO_PX_SCALE_X) + startY_cloud + height_cloud);
						try {
							Thread.sleep(30);
						} catch (Exception e) {
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (EFFECT_APPLIED == EFFECT_CLOUD) {
					EFFECT_APPLIED = EFFECT_NOTHING;
				}			
				// Alpha 0 keeps the clouds hidden, since Draw keeps drawing them with transP once
				// the rects exist.
				transP.setAlpha(0);
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				transP.setAlpha(0);
			}
		}

	
	/**
	 * Supplies the fragment callbacks used for the get-ready image, stars, achievements and score
	 * entry.
	 */
	public void setListener(SingleGameFragment.Listener l) {
		this.mListener = l;
	}
	
	/**
	 * Drives the stage clock: each TIMER_GO message adds one 10 ms unit and posts the next. It
	 * holds the view through a WeakReference, so queued messages do not keep the view reachable,
	 * and it switches on the static timerControl rather than on the message.
	 */
	static class MyInnerHandler extends Handler {
		WeakReference<SingleGameSurfaceView> mView;
		
		MyInnerHandler(SingleGameSurfaceView aView) {
			mView = new WeakReference<>(aView);
		}
		@Override
		public void handleMessage(Message msg) {
			SingleGameSurfaceView theView = mView.get();
			switch(timerControl) {
			case TIMER_GO:
				theView.time++;
				TextView TimeTextView = (TextView) SingleGameFragment.gameTotalView.findViewById(R.id.time);
				// Shows hundredths as seconds: a time of 1234 displays as 12.34.
				TimeTextView.setText("" + (float)theView.time/100);
				theView.mProgressbar.setProgress(theView.time);
				theView.mHandler.sendEmptyMessageDelayed(TIMER_GO, 10);
				break;
			// While paused it keeps polling every 10 ms without counting, so setting TIMER_GO
			// again restarts the clock.
			case TIMER_PAUSE:
				theView.mHandler.sendEmptyMessageDelayed(TIMER_GO, 10);
				break;
			case TIMER_STOP:
				// Stopping resets time and posts nothing more, which ends the loop.
				theView.time = 0;
				break;
			}
		}
	}
	
}
