/*
 * Plays short sound effects through one shared instance returned by getInstance. Init creates a
 * SoundPool with up to five simultaneous streams and gets the AudioManager. addAllSound then loads
 * each raw resource and maps the SOUND_ constants to the pool's sample IDs, which play and
 * playLooped look up. Calls must follow that order, because the pool, map and context stay null
 * until Init runs.
 */
package com.talvabex.pairmatchonline;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager
{
    private SoundPool      		m_SoundPool;
    private HashMap<Integer,Integer> 	m_SoundPoolMap;
    private AudioManager       		m_AudioManager;
    private Context				m_Context;
    
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static  SoundManager s_instance;

    /**
     * These constants are keys into m_SoundPoolMap, not SoundPool sample IDs; addSound links each
     * key to the ID that load returns.
     */
    public static final int SOUND_LOGO = 1;
    public static final int SOUND_TICKTOCK = 2;
    public static final int SOUND_MATCH = 3;
    public static final int SOUND_BBOK = 4;
    public static final int SOUND_WOO = 5;
    public static final int SOUND_POP = 6;
    public static final int SOUND_SLIDE = 7;
    public static final int SOUND_SLIDE_LONG = 8;
    public static final int SOUND_ROTATE = 9;
    public static final int SOUND_WIND = 10;
    public static final int SOUND_PLUS = 11;
    public static final int SOUND_CIRCLE = 12;
    public static final int SOUND_CHAOS = 13;
    public static final int SOUND_DDAK = 14;
    public static final int SOUND_KOONG = 15;
    public static final int SOUND_REMINDER = 16;
    public static final int SOUND_DOORBELL = 17;
    public static final int SOUND_QUESTION =18;
    public static final int SOUND_HURRYUP = 19;
    public static final int SOUND_BIRD = 20;
    
	public void Init(Context _context)
	{
		m_SoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		m_SoundPoolMap = new HashMap<Integer,Integer>();
	    m_AudioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	    m_Context = _context;
	}

	public void addSound(int _index, int _soundID)
	{
		// SoundPool.load returns a sample ID at once while decoding goes on in the background, and
		// the context from Init is used to open the resource.
		int id = m_SoundPool.load(m_Context, _soundID, 1);
		// Adding the same index again replaces the earlier sample ID.
		m_SoundPoolMap.put(_index, id);
	}
	
	public void addAllSound()
	{
		addSound(SOUND_LOGO,R.raw.logo);
		addSound(SOUND_TICKTOCK,R.raw.ticktock);
		addSound(SOUND_MATCH,R.raw.match);
		addSound(SOUND_BBOK,R.raw.bbok);
		addSound(SOUND_WOO,R.raw.woo);
		addSound(SOUND_POP,R.raw.pop);
		addSound(SOUND_SLIDE,R.raw.slide);
		addSound(SOUND_SLIDE_LONG,R.raw.slide_long);
		addSound(SOUND_ROTATE, R.raw.rotate);
		addSound(SOUND_WIND, R.raw.wind);
		addSound(SOUND_PLUS, R.raw.plus);
		addSound(SOUND_CIRCLE, R.raw.circle);
		addSound(SOUND_CHAOS, R.raw.chaos);
		addSound(SOUND_DDAK, R.raw.ddak);
		addSound(SOUND_KOONG, R.raw.koong);
		addSound(SOUND_REMINDER, R.raw.reminder);
		addSound(SOUND_DOORBELL, R.raw.doorbell);
		addSound(SOUND_QUESTION, R.raw.question);
		addSound(SOUND_HURRYUP, R.raw.hurryup);
		addSound(SOUND_BIRD, R.raw.bird);
	}
	
	public void play(int _index)
	{
		if(MainActivity.isFxMuted == false){
			// The effect volume is the music stream's current level as a fraction of its maximum;
			// for example, level 9 of 15 gives 0.6 on both channels.
			float streamVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    // Loop count 0 plays the sound once at normal rate 1f with priority 1; an index that
		    // was never added gives a null from the map, and unboxing it throws
		    // NullPointerException.
		    m_SoundPool.play(m_SoundPoolMap.get(_index), streamVolume, streamVolume, 1, 0, 1f);
		}
	}
	
	/**
	 * A loop count of -1 repeats the sound until it is stopped; the returned stream ID is the
	 * handle that stop, pause and resume take.
	 */
	public int playLooped(int _index)
	{
		float streamVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume / m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    return m_SoundPool.play(m_SoundPoolMap.get(_index), streamVolume, streamVolume, 1, -1, 1f);
	}
	
	public void stop(int streamid)
	{
		m_SoundPool.stop(streamid);
	}
	public void pause(int streamid)
	{
		m_SoundPool.pause(streamid);
	}
	public void resume(int streamid)
	{
		m_SoundPool.resume(streamid);
	}
	
	public static SoundManager getInstance()
    {
	if(s_instance == null)
	    s_instance = new SoundManager();
	
    	return s_instance;
    }
}
