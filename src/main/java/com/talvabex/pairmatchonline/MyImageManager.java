/*
 * Keeps the game's images in static fields and loads, reloads or recycles them as one group. Init
 * must supply the Context before ImageManaging is called. LOAD_ALL decodes every image from
 * resources. RELOAD_ALL decodes only the bitmaps that have been recycled, or the game-zone
 * drawable when it is null. RECYCLE_ALL recycles every bitmap, drops the drawable and requests a
 * garbage collection. RELOAD_ALL and RECYCLE_ALL read each field, so they need an earlier
 * LOAD_ALL.
 */
package com.talvabex.pairmatchonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public class MyImageManager{
	/**
	 * Card face numbers index this array directly, so only slots 1 to 18 are filled and slots 19
	 * and 20 stay empty.
	 */
	public static Bitmap[] m_Card = new Bitmap[21];	//0번은 비워두고 1번부터 사용
	public static Bitmap[] m_CoinImage = new Bitmap[8];
	/**
	 * Filled from index 0 to 8, in the order of the effect image list below.
	 */
	public static Bitmap[] m_EffectCardImage = new Bitmap[10];
	
	public static Bitmap m_Background;
	public static NinePatchDrawable m_Game_Zone;
	public static Bitmap m_Card_Backside;
	public static Bitmap m_Card_Backside_Effect;
	public static Bitmap m_Card_Backside_Disable;
	public static Bitmap m_CloudImage;
	public static Bitmap m_DefaultProfile;
	
	public static Bitmap m_GetReady;
	
	/**
	 * Order codes for ImageManaging; any other value makes the call do nothing.
	 */
	public static int LOAD_ALL = 0;
	public static int RELOAD_ALL = 1;
	public static int RECYCLE_ALL = 2;
	
	private Context m_Context;
	Drawable[] num_mCard = new Drawable[18];
	private static MyImageManager s_instance = null;
	/**
	 * Creates the single shared instance on the first call and returns it afterwards.
	 */
	public static MyImageManager getInstance() {
		if(s_instance==null) {
			s_instance = new MyImageManager();
		}
		return s_instance;
	}
	public void Init(Context _context){
		m_Context = _context;
		m_Card[0] = null;	//0번은 비워둔다.
	}
	
	public void ImageManaging(int order){
		if(order == LOAD_ALL || order == RELOAD_ALL || order == RECYCLE_ALL){
			//배경화면
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_Background.isRecycled())){
				m_Background = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.wood);
			}else if(order == RECYCLE_ALL){
				m_Background.recycle();
			}
			//게임판 영역
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_Game_Zone == null)){
				// The panel is a Drawable, not a Bitmap, so it is checked for null instead of
				// isRecycled, and RECYCLE_ALL releases it by dropping the reference.
				m_Game_Zone = (NinePatchDrawable)m_Context.getResources().getDrawable(R.drawable.pannel_black);
			}else if(order == RECYCLE_ALL){
				m_Game_Zone = null;
			}
			//카드 뒤 면
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_Card_Backside.isRecycled())){
				m_Card_Backside = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.backside);
			}else if(order == RECYCLE_ALL){
				m_Card_Backside.recycle();
			}
			//카드 뒤 면 Effect
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_Card_Backside_Effect.isRecycled())){
				m_Card_Backside_Effect = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.backside_effect);
			}else if(order == RECYCLE_ALL){
				m_Card_Backside_Effect.recycle();
			}
			//카드 뒤 면 Disable
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_Card_Backside_Disable.isRecycled())){
				m_Card_Backside_Disable = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.backside_lightgray);
			}else if(order == RECYCLE_ALL){
				m_Card_Backside_Disable.recycle();
			}
			//카드앞 면
			int m_Card_Seq[] = {
					R.drawable.front_01, R.drawable.front_02, R.drawable.front_03,
					R.drawable.front_04, R.drawable.front_05, R.drawable.front_06,
					R.drawable.front_07, R.drawable.front_08, R.drawable.front_09,
					R.drawable.front_10, R.drawable.front_11, R.drawable.front_12,
					R.drawable.front_13, R.drawable.front_14, R.drawable.front_15,
					R.drawable.front_16, R.drawable.front_17, R.drawable.front_18,
			};
			// front_01 goes to m_Card[1], so slot i+1 holds card number i+1 for i from 0 to 17.
			if(order == LOAD_ALL){
				for(int i=0; i<m_Card_Seq.length; i++){
					m_Card[i+1] = BitmapFactory.decodeResource(m_Context.getResources(), m_Card_Seq[i]);
				}
			}else if(order == RELOAD_ALL){
				for(int i=0; i<m_Card_Seq.length; i++){
					if(m_Card[i+1].isRecycled()){
						m_Card[i+1] = BitmapFactory.decodeResource(m_Context.getResources(), m_Card_Seq[i]);
					}
				}
			}else if(order == RECYCLE_ALL){
				for(int i=0; i<m_Card_Seq.length; i++){
					m_Card[i+1].recycle();
				}
			}
			//이펙트 카드앞 면
			int m_EffectCard_Seq[] = {
				R.drawable.front_cloud, R.drawable.front_plus,
				R.drawable.front_circle_clock, R.drawable.front_circle_counterclock,
				R.drawable.front_rotation_clock, R.drawable.front_rotation_counterclock, R.drawable.front_rotation_180,
				R.drawable.front_change, R.drawable.front_chaos
			};
			// Effect images start at index 0, unlike the card faces.
			if(order == LOAD_ALL){
				for(int i=0; i<m_EffectCard_Seq.length; i++){
					m_EffectCardImage[i] = BitmapFactory.decodeResource(m_Context.getResources(), m_EffectCard_Seq[i]);
				}
			}else if(order == RELOAD_ALL){
				for(int i=0; i<m_EffectCard_Seq.length; i++){
					if(m_EffectCardImage[i].isRecycled()){
						m_EffectCardImage[i] = BitmapFactory.decodeResource(m_Context.getResources(), m_EffectCard_Seq[i]);
					}
				}
			}else if(order == RECYCLE_ALL){
				for(int i=0; i<m_EffectCard_Seq.length; i++){
					m_EffectCardImage[i].recycle();
				}
			}
			//구름
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_CloudImage.isRecycled())){
				m_CloudImage = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.cloud);
			}else if(order == RECYCLE_ALL){
				m_CloudImage.recycle();
			}
			
			//Default 프로필 사진
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_DefaultProfile.isRecycled())){
				m_DefaultProfile = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.profile_default);
			}else if(order == RECYCLE_ALL){
				m_DefaultProfile.recycle();
			}
			
			//겟레디이미지
			if(order == LOAD_ALL || (order == RELOAD_ALL && m_GetReady.isRecycled())){
				m_GetReady = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.getready);
			}else if(order == RECYCLE_ALL){
				m_GetReady.recycle();
			}
			
			// Requested only after every image above has been recycled or dropped.
			if(order == RECYCLE_ALL){
				System.gc();
			}
		}
	}
}
