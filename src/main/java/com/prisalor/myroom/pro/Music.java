package com.prisalor.myroom.pro;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Background music. stop runs on every 3D frame, so it is cheap and does nothing when no music
 * plays.
 */
public class Music
{
	private static MediaPlayer m_player;

	public static synchronized void stop(Context context)
	{
		if(m_player == null)
			return;
		m_player.stop();
		m_player.release();
		// Cleared so the next call returns at once and the released player is never used again.
		m_player = null;
	}
}
