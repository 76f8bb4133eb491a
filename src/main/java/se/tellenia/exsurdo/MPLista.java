/*
 * Plain holder of playlist state with public fields and no behaviour: a song list, media folder
 * paths, current song index, playback flags, two MediaPlayer instances and an audio focus
 * listener.
 */
package se.tellenia.exsurdo;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.util.List;

class MPLista {
	
	public List<String> songs;
	public String MediaPath;
	public File CurrMediaPath;
	public File FMediaPath1;
	public File FMediaPath2;
	public int CurrentSong;
	public boolean PlayingInitiated = false;
	public boolean MpIsPrepared = false;
	public String PlayingSong;
	public boolean wasPlaying = false;
	public MediaPlayer Mp1;
	public MediaPlayer Mp2;
	public AudioManager.OnAudioFocusChangeListener mListener;
		
}
