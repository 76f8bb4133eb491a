/*
 * Plays the MP3 files found in one of two music folders, showing ID3 tag details for the current
 * track and a running time. Two MediaPlayer objects take turns as the active player: in the Studio
 * and Live play modes, the progress timer starts the next track on the other player a few seconds
 * before the end and cross-fades between them, while Normal mode advances only when a track
 * completes. Playback pauses and resumes around phone calls and audio-focus changes, using the
 * shared wasPlaying and isDucked flags. Across a configuration change the players, song list,
 * folders and flags are handed to the next instance in an MPLista object, and the shuffle flag and
 * play mode are kept in preferences. Most state lives in fields shared by the click handler, the
 * timers and the listeners, and several of them are static.
 */
package se.tellenia.exsurdo;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.ID3v1Tag;

/**
 * Acts as the click listener for every button and checkbox; onClick tells them apart by comparing
 * the view reference.
 */
public class Exsurdo extends ListActivity implements View.OnClickListener {

    
	/**
	 * Toggles between the two music folders, and its label shows the folder currently listed.
	 */
	protected Button BtnMediaPath;

    /**
     * Registered for call-state changes at the end of onCreate and removed in onDestroy.
     */
    private PhoneStateListener listener;
	private TelephonyManager telephonyManager;

    protected RadioButton RBNormal, RBStudio, RBLive;
    protected ImageButton BtnPlay,BtnPause,BtnStop; 
    protected ImageButton BtnPrevDisc,BtnPrevSong,BtnNextDisc,BtnNextSong;
    protected CheckBox CBShuffle, CBRepeat;
    protected TextView LblTrackName,LblArtistName,LblAlbumName,LblCategory,LblYear,LblStatus,LblStatus2;
    /**
     * Picks random indexes when shuffle is checked, in both nextSong and prevSong.
     */
    private Random r = new Random();

    /**
     * Holds bare file names, not full paths, sorted by name; each play joins one to
     * Curr_Media_Path.
     */
    public static List<String> songs;
    /**
     * Always set to either Media_Path1 or Media_Path2, so the folder button can switch by
     * reference comparison.
     */
    public static File Curr_Media_Path = null;
    /**
     * Index into songs. updateSongList sets it to the last index, so the first sequential nextSong
     * wraps to 0: with 5 songs it goes 4 → 5, which is ≥ 5, so it becomes 0.
     */
    public static int currentPosition = 0;
    
	/**
	 * Used to request audio focus in PlaySong and to register the media-button receiver.
	 */
	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mListener;
	/**
	 * Names the RemoteControlReceiver class as the component that gets media-button events while
	 * the activity is resumed.
	 */
	private ComponentName mRemoteControlResponder;

    /**
     * Both paths are chosen once in onCreate and then passed to later instances through MPLista.
     */
    private File Media_Path1 = null;
    private File Media_Path2 = null;
    
    /**
     * Timer1 updates the progress text and starts the cross-fade, Timer2 runs the cross-fade
     * volume ramp, and Timer3 raises the volume again after ducking.
     */
    protected CountDownTimer Timer1;
    protected CountDownTimer Timer2;
    protected CountDownTimer Timer3;
    /**
     * Set while PlaySong builds and starts Timer1; the tick handler skips the cross-fade check
     * while it is true.
     */
    private boolean Timer1JustCreated = true;
    /**
     * Guards the cross-fade so a tick near the end of a track starts only one Timer2.
     */
    private boolean Timer2isCounting = false;
    /**
     * Set only when a call or a focus loss pauses a playing track, so the matching resume restarts
     * only interrupted playback.
     */
    private boolean wasPlaying = false;
    private boolean isDucked = false;
    /**
     * Milliseconds before the end of a track at which the cross-fade begins; it is also the length
     * of Timer2: 7000 in Studio mode and 11000 in Live mode.
     */
    private int startDelay = 0;
    /**
     * Volume from 0 to 1 shared by the duck fade-up and the cross-fade; both ramps clamp it at 1.
     */
    private float currentVolume = 1.0f;
    /**
     * Once true, the Play button reloads songs[currentPosition] instead of choosing a track
     * through nextSong.
     */
    public static boolean PlayingInitiated = false;
    /**
     * False from reset until prepare succeeds in playSong, and again after StopSong; Play resumes
     * directly only while it is true.
     */
    public static boolean MpIsPrepared;
    public static boolean ExsurdoCreatedAndRunning = false;
	/**
	 * Points at the newest instance; the focus listener writes its status through it, so a
	 * listener carried over from an earlier instance updates the current screen.
	 */
	public static Exsurdo ex;

    private MediaPlayer Mp1 = null;
    private MediaPlayer Mp2 = null;
    /**
     * AktivMp is the player that the controls act on. InAktivMp is the other one, which fades out
     * during a cross-fade. The two swap roles each time a cross-fade starts.
     */
    public MediaPlayer AktivMp = null;
    private MediaPlayer InAktivMp = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.main);
        
        ex = this;

        RBNormal 	= (RadioButton) 	findViewById(R.id.RBNormal);
        RBStudio 	= (RadioButton) 	findViewById(R.id.RBStudio);
        RBLive 		= (RadioButton) 	findViewById(R.id.RBLive);
        BtnPlay  	= (ImageButton) 	findViewById(R.id.btn_play);
        BtnPause 	= (ImageButton) 	findViewById(R.id.btn_pause);
        BtnStop 	= (ImageButton) 	findViewById(R.id.btn_stop);
        BtnMediaPath= (Button) 			findViewById(R.id.btn_media_path);
        BtnPrevDisc = (ImageButton) 	findViewById(R.id.btn_prevdisc);
        BtnPrevSong = (ImageButton) 	findViewById(R.id.btn_prevsong);
        BtnNextDisc = (ImageButton) 	findViewById(R.id.btn_nextdisc);
        BtnNextSong = (ImageButton) 	findViewById(R.id.btn_nextsong);
        LblTrackName= (TextView) 		findViewById(R.id.Track_Name);
        LblArtistName = (TextView) 		findViewById(R.id.Artist_Name);
        LblAlbumName = (TextView) 		findViewById(R.id.Album_Name);
        LblCategory = (TextView) 		findViewById(R.id.Category_Name);
        LblYear 	= (TextView) 		findViewById(R.id.Year_Name);
        CBShuffle 	= (CheckBox) 		findViewById(R.id.CB_Shuffle);
        CBRepeat 	= (CheckBox) 		findViewById(R.id.CB_Repeat);
        LblStatus  	= (TextView) 		findViewById(R.id.LblStatus);
        LblStatus2 	= (TextView) 		findViewById(R.id.LblStatus2);

        // Get the device's default telephone manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Get the device's default Audio Service
     	mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Component that receives the media button events
        mRemoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        
		// Set Listeners
        BtnPlay.setOnClickListener(this);
        BtnPause.setOnClickListener(this);
        BtnStop.setOnClickListener(this);
        BtnPrevDisc.setOnClickListener(this);
        BtnPrevSong.setOnClickListener(this);
        BtnNextDisc.setOnClickListener(this);
        BtnNextSong.setOnClickListener(this);
        CBShuffle.setOnClickListener(this);
        CBRepeat.setOnClickListener(this);
        BtnMediaPath.setOnClickListener(this);
        
        // Makes the hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        
        // Returns the MPLista built by the previous instance's onRetainNonConfigurationInstance,
        // or null on a fresh start; null selects full initialisation.
        MPLista mplist = (MPLista) getLastNonConfigurationInstance();
        
        if (mplist==null){
        	mListener = new AudioManager.OnAudioFocusChangeListener() {
        		public void onAudioFocusChange(int focusChange) {
        			switch (focusChange) {
        			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        				// Only a player that is actually playing is marked as interrupted, so a
        				// later focus gain does not start a paused or stopped track.
        				if (AktivMp.isPlaying()) {
        					AktivMp.pause();
        					wasPlaying = true;
        					ex.LblStatus.setText("AUDIOFOCUS_LOSS_TRANSIENT!");
        				}

        			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        				if (AktivMp.isPlaying()) {
        					// Ducks to one eighth of full volume instead of pausing, and records
        					// it so that focus gain fades back up instead of simply restarting.
        					AktivMp.setVolume(0.125f, 0.125f);
        					wasPlaying = true;
        					isDucked = true;
        					ex.LblStatus.setText("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK!");
        				}
        				break;

        			// Permanent loss pauses playback but still sets wasPlaying, so a later
        			// AUDIOFOCUS_GAIN resumes it.
        			case AudioManager.AUDIOFOCUS_LOSS:
        				if (AktivMp.isPlaying()) {
        					AktivMp.pause();
        					wasPlaying = true;
        					ex.LblStatus.setText("AUDIOFOCUS_LOSS!");
        				}
        				break;

        			case AudioManager.AUDIOFOCUS_GAIN:
        				if (isDucked) {
        					ex.LblStatus.setText("AUDIOFOCUS_GAIN! isDucked");
        					isDucked = false;
                            // Restarts at 0.20 and lets Timer3 add 0.1 every 200 ms over 2 s: 0.20
                            // reaches 1.0 after 8 ticks and is clamped there, and onFinish sets it
                            // to 1 in any case.
                            currentVolume = 0.20f;
                            AktivMp.setVolume(currentVolume, currentVolume);
        					AktivMp.start();
        					// Fade the volume back up after ducking
        					Timer3 = new CountDownTimer(2000, 200) {

        				        @Override
        						public void onTick(long millisUntilFinished) {
                                   currentVolume = (float) (currentVolume + 0.1);
                                   if (currentVolume > 1) currentVolume = 1.0f;
                                   AktivMp.setVolume(currentVolume, currentVolume);
                               }

        				        @Override
        						public void onFinish() {
                                    Timer3.cancel();
                                    currentVolume = 1.0f;
                                    AktivMp.setVolume(currentVolume, currentVolume);
                                    // Also silences the other player, which may still be sounding
                                    // from a cross-fade.
                                    InAktivMp.setVolume(0, 0);
                               }
                            };
                            Timer3.start();
                   			wasPlaying = false;
        				} else if (wasPlaying) {
        					AktivMp.start();
                            ex.LblStatus.setText("AUDIOFOCUS_GAIN! wasPlaying");
           					wasPlaying = false;
        				}
        				break;

        			default:
        				break;
        			}
        		}
        	};

        	songs = new ArrayList<String>();
        	
            // A fresh start makes Mp1 the active player; both players play each track once, and
            // the next track is handled through the completion listener or the cross-fade.
            Mp1 = new MediaPlayer();
            Mp2 = new MediaPlayer();
            AktivMp = Mp1;
            InAktivMp = Mp2;
            Mp1.setLooping(false);
            Mp2.setLooping(false);
            MpIsPrepared = false;
            
            // Only Media_Path1's existence decides which pair is used: first external_sd/media,
            // then media, and finally the storage root for both paths.
            Media_Path1 = new File(Environment.getExternalStorageDirectory() + "/external_sd/media/Music/");
            Media_Path2 = new File(Environment.getExternalStorageDirectory() + "/external_sd/media/AkutMusic/");
            if (!Media_Path1.exists()) 
            {
            	Media_Path1 = new File(Environment.getExternalStorageDirectory() + "/media/Music/");
            	Media_Path2 = new File(Environment.getExternalStorageDirectory() + "/media/AkutMusic/");
            	if (!Media_Path1.exists()) 
            	{
            		Media_Path1 = new File(Environment.getExternalStorageDirectory() + "/");
            		Media_Path2 = new File(Environment.getExternalStorageDirectory() + "/");
            	}
            }
            Curr_Media_Path = Media_Path1;
        	// Fills songs, sets the list adapter and enables the buttons only when MP3 files
        	// exist, leaving currentPosition at the last index.
        	updateSongList();

            // Get import saved variables
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            boolean shuffle = settings.getBoolean("ShuffleOn", false);
            // Play mode 0 is Normal, 1 is Studio and 2 is Live, the same mapping onStop writes;
            // Live is the default, and any other stored value leaves no mode checked.
            int playmode = settings.getInt("PlayMode", 2);
            if (playmode==0) {
                RBNormal.setChecked(true);
            } else if (playmode==1) {
                RBStudio.setChecked(true);
            } else if (playmode==2) {
                RBLive.setChecked(true);
            }
            
            // setChecked does not fire the click listener, so restoring shuffle does not call
            // CBClick and start a track.
            CBShuffle.setChecked(shuffle);
            if (songs.size()>0){            
            	// Starts playback straight away: sequentially this wraps from the last index to
            	// the first song, or picks a random one when shuffle is checked.
            	nextSong();
            }
        } else {
        	mListener = mplist.mListener;
        	songs = mplist.songs;
        	Mp1 = mplist.Mp1;
        	Mp2 = mplist.Mp2;
            // onRetainNonConfigurationInstance stored the active player as Mp1, so the player that
            // was sounding becomes active again here.
            AktivMp = Mp1;
            InAktivMp = Mp2;
            Mp1.setLooping(false);
            Mp2.setLooping(false);
        	Media_Path1 = mplist.FMediaPath1;
        	Media_Path2 = mplist.FMediaPath2;
        	Curr_Media_Path = mplist.CurrMediaPath;
        	wasPlaying = mplist.wasPlaying;
        	PlayingInitiated = mplist.PlayingInitiated;
        	MpIsPrepared = mplist.MpIsPrepared;

        	// Rescanning also resets currentPosition, which is why the saved index is restored
        	// only afterwards.
        	updateSongList();

            // Get import saved variables
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            boolean shuffle = settings.getBoolean("ShuffleOn", false);
            int playmode = settings.getInt("PlayMode", 2);
            if (playmode==0) {
                RBNormal.setChecked(true);
            } else if (playmode==1) {
                RBStudio.setChecked(true);
            } else if (playmode==2) {
                RBLive.setChecked(true);
            }
            
            CBShuffle.setChecked(shuffle);
            currentPosition = mplist.CurrentSong;            
        	// Labels come from the saved file name and folder path, not from the index, so they
        	// show the track that was actually playing.
        	if (mplist.PlayingSong != null) UpdateMp3Info(mplist.MediaPath, mplist.PlayingSong);
            Timer2isCounting = false;
            if (Timer1 != null) Timer1.cancel();
            if (Timer2 != null) Timer2.cancel();
            if (Timer3 != null) Timer3.cancel();
            // PlaySong gives the carried-over player a new progress timer and requests focus
            // again; calling start on a player that is already playing keeps it playing.
            if (AktivMp.isPlaying()){
            	PlaySong();
            }

        }
        
        listener = new PhoneStateListener() {

        	public void onCallStateChanged(int state, String incomingNumber) {
            	String stateString = "N/A";
            	switch (state) {
            	// Returning to idle restarts only a track that a ringing or off-hook state paused.
            	case TelephonyManager.CALL_STATE_IDLE:
            		stateString = "Idle";
            		if (wasPlaying) {
            			AktivMp.start();
            			wasPlaying = false;
            		}
            		break;
            	case TelephonyManager.CALL_STATE_OFFHOOK:
            		stateString = "Off Hook";
            		if (AktivMp.isPlaying()) {
            			AktivMp.pause();
            			wasPlaying = true;
            		}
            		break;
            	case TelephonyManager.CALL_STATE_RINGING:
            		stateString = "Ringing";
            		if (AktivMp.isPlaying()) {
            			AktivMp.pause();
            			wasPlaying = true;
            		}
            		break;
            	}
            	// Shows the latest call state on the second status line, separate from playback
            	// messages.
            	LblStatus2.setText(String.format(
            			"\nonCallStateChanged: %s",stateString));
            }
        };
        // After the listener is registered, the telephony service reports call-state changes to
        // onCallStateChanged until onDestroy stops it with LISTEN_NONE.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        ExsurdoCreatedAndRunning = true;
    }//onCreate
    
 // onResume is always called, be it at the beginning or
 // in the middle of the activity life time.
   @Override
 public void onResume() {
 	super.onResume();
 	// Registered again on every resume; it is unregistered only in onDestroy.
 	mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
 }

@Override
public void onDestroy() {
 	super.onDestroy();
 	mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
 	telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
}

 
    /**
     * Packs playback state for the next instance; the MediaPlayer objects are handed over as they
     * are, so playback continues through rotation.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        //create new object with all data you want to persist.
        MPLista mplist = new MPLista();
        // Stops this instance's progress timer: the new instance takes over the players and
        // starts its own for them.
        if (Timer1 != null) Timer1.cancel();

        //put your current data in the object so their values are preserved.
        mplist.Mp1 = AktivMp;
        // Storing the active player as Mp1 lets onCreate rebuild the roles by always treating Mp1
        // as active.
        mplist.Mp2 = InAktivMp;
        mplist.CurrentSong = currentPosition;
        // Guarded because get on an empty list would throw; PlayingSong then stays unset and
        // onCreate skips the label update.
        if (songs.size()>0) mplist.PlayingSong = songs.get(currentPosition);
        mplist.MediaPath = Curr_Media_Path.getPath();
        mplist.CurrMediaPath = Curr_Media_Path;
        mplist.FMediaPath1 = Media_Path1;
        mplist.FMediaPath2 = Media_Path2;
        mplist.wasPlaying = wasPlaying;
        mplist.songs = songs;
        // Passing on the same focus listener keeps focus requests tied to one listener object
        // across instances.
        mplist.mListener = mListener;
        mplist.PlayingInitiated = PlayingInitiated;
        mplist.MpIsPrepared = MpIsPrepared;

        
        //return the object.
        return mplist;
    }    
    
    @Override
    protected void onStop() {
        super.onStop();

        // Store values between instances here
        SharedPreferences settings = getPreferences(MODE_PRIVATE);  // Get from the activity

        // Create an object for editing the saved values.
        // Note: It's critical to call apply() or commit() at the end of your update,
        // otherwise your values will not be persisted.
        SharedPreferences.Editor editor = settings.edit();
        
        // Here, I set the shuffle flag and the play mode
        editor.putBoolean("ShuffleOn", CBShuffle.isChecked());
        // Writes the same 0/1/2 mapping that onCreate reads back, and writes no play mode when
        // none is checked.
        if (RBNormal.isChecked()) {
            editor.putInt("PlayMode", 0);
        } else if (RBStudio.isChecked()) {
            editor.putInt("PlayMode", 1);
        } else if (RBLive.isChecked()) {
            editor.putInt("PlayMode", 2);
        } 

        // Save the values you edited.
        editor.commit();
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        //play selected song
        currentPosition=position;
        // The adapter is built directly on songs, so the clicked row position is also the songs
        // index.
        playSong(Curr_Media_Path.getPath(), songs.get(position));
    }


    /**
     * Adds a slash only when one is missing: "Music" becomes "Music/", and "Music/" is unchanged.
     */
    private String includeTrailingSlash(String path){
        String suffix="/";
        return path.endsWith(suffix) ? path : path+suffix;
    }

    
    /**
     * Clears every label first and shows the file name as the title, so a file that cannot be read
     * still shows its name. Artist, album, title and year come from the file's generic tag, and
     * genre comes from its ID3v1 tag; the tag fields are filled only when an ID3v1 tag is present.
     * A read error is reported on the status line.
     */
    private void UpdateMp3Info(String songPath, String Mp3Name){
        LblTrackName.setText(Mp3Name);
        LblArtistName.setText("");
        LblAlbumName.setText("");
        LblCategory.setText("");
        LblYear.setText("");
        
        AudioFile audioFile; 
        Tag tag;
        try {
          	File testFile = new File(includeTrailingSlash(songPath) + Mp3Name);
        	audioFile = AudioFileIO.read(testFile);
        	tag = audioFile.getTag();

        	MP3File mp3File = (MP3File)AudioFileIO.read(testFile); 

            if (mp3File.hasID3v1Tag()){
                ID3v1Tag v1Tag = mp3File.getID3v1Tag();
                LblArtistName.setText(tag.getFirst(FieldKey.ARTIST));
                LblAlbumName.setText(tag.getFirst(FieldKey.ALBUM));
                LblTrackName.setText(tag.getFirst(FieldKey.TITLE));
                LblCategory.setText(v1Tag.getFirstGenre());
                LblYear.setText(tag.getFirst(FieldKey.YEAR));
            }
            // Falls back to the file name when the tag gave an empty title.
            if (LblTrackName.getText().length() <= 0) {
                LblTrackName.setText(Mp3Name);
            }
          } catch (CannotReadException e) {
        	  LblStatus.setText("Error: " + e.getMessage());
          } catch (IOException e) {
        	  LblStatus.setText("Error: " + e.getMessage());
          } catch (TagException e) {
        	  LblStatus.setText("Error: " + e.getMessage());
          } catch (ReadOnlyFileException e) {
        	  LblStatus.setText("Error: " + e.getMessage());
          } catch (InvalidAudioFrameException e) {
        	  LblStatus.setText("Error: " + e.getMessage());
          }
    }
    
    /**
     * Loads a track into the active player: reset, set the path, then a blocking prepare, and then
     * PlaySong starts it with its timer. When an IOException occurs, MpIsPrepared stays false, so
     * the next Play press tries playSong again.
     */
    public void playSong(String songPath, String Mp3Name){
        UpdateMp3Info(songPath, Mp3Name);
        PlayingInitiated = true;
        try{
            AktivMp.reset();
            MpIsPrepared = false;
            AktivMp.setDataSource(includeTrailingSlash(songPath) + Mp3Name);
            AktivMp.prepare();
            MpIsPrepared = true;
            PlaySong();
            AktivMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer mp){
                    SongEnded();
                }
            });
        }catch(IOException e){
        	LblStatus.setText("Error: " + e.getMessage());
        	Log.v(getString(R.string.app_name), e.getMessage());
        }
    }
 
 /**
  * Play resumes a prepared track, reloads the current one after Stop or a failed load, or with
  * nothing played yet chooses a track through nextSong. Play does nothing while the active player
  * is already playing.
  */
 public void onClick(View v) {
        if(v == BtnPlay) {
            //start song
            if (!AktivMp.isPlaying()){
                 //play song
                if (MpIsPrepared) {
                    PlaySong();
                } else {
                	if (PlayingInitiated) {
                		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
                	} else nextSong();
                }
            }
        }else if(v == BtnPause){
            PauseSong();
        }else if(v == BtnMediaPath){
            // Switching folders rescans, which moves currentPosition to the last index, so the
            // nextSong below starts that folder's first song when playing in order.
            if (Curr_Media_Path == Media_Path1) {
            	Curr_Media_Path = Media_Path2;
            } else {
            	Curr_Media_Path = Media_Path1;
            }
        	updateSongList();
        	if (songs.size()>0){            
        		nextSong();
        	}
        }else if(v == BtnStop){
            StopSong();
        }else if(v == BtnNextSong){
            //skip to next
            nextSong();
        }else if(v == CBShuffle){
            //shuffle is on - play a random song
            CBClick(v);
        }else if(v == CBRepeat){
            // Both checkboxes go through CBClick; only the shuffle box starts a new track, each
            // time it is toggled.
            CBClick(v);
        }else if(v == BtnPrevSong){
            //skip to previous
            prevSong();
        }else if(v == BtnPrevDisc){
            //skip to DISC previous
            ChangeDisc(-1);
        }else if(v == BtnNextDisc){
            //skip to DISC next
            ChangeDisc(1);
        }
    }
    
   
    /**
     * Finds album boundaries by comparing each file's album tag with the album label now shown, so
     * the songs must stay sorted with each album's tracks together. Forward playback takes the
     * first later file whose album differs: with A1, A2, B1 and index 0 it checks A2, then plays
     * B1. Backward playback finds the nearest earlier file with a different album, then steps back
     * to that album's first track: with A1, A2, B1, B2 at index 3 it finds A2 at 1, walks back to
     * 0, and plays A1. If no other album is found, nothing changes. Files without an ID3v1 tag are
     * passed over.
     */
    public void ChangeDisc(int direction){  //direction = -1 =prev, =1 = next
        if (direction==-1){
        	if (currentPosition>0) {
        		for (int i=currentPosition; i >= 0; i--) {
	                AudioFile audioFile; 
	                Tag tag;
	                try {
	                  	File testFile = new File(includeTrailingSlash(Curr_Media_Path.getPath()) + songs.get(i));
	                	audioFile = AudioFileIO.read(testFile);
	                	tag = audioFile.getTag();

	                	MP3File mp3File = (MP3File)AudioFileIO.read(testFile); 

	                    if (mp3File.hasID3v1Tag()){
		        			// When the current track had no tag the album label is empty, so any
		        			// track with a non-empty album counts as a new album.
		        			Boolean foundNewAlbum = (LblAlbumName.getText().toString().compareTo(tag.getFirst(FieldKey.ALBUM)) != 0) ;
	        	    		if (foundNewAlbum) {
	        	    			// Walk back to the first song of the found album
	        	    			String newalbum = tag.getFirst(FieldKey.ALBUM);
	        	    			for (int j=i; j >= 0; j--) {
	        	    				File testFile2;
	        	    				AudioFile audioFile2; 
	        	    				Tag tag2;
	        	    				if (j >= 0) {
	        	    					testFile2 = new File(includeTrailingSlash(Curr_Media_Path.getPath()) + songs.get(j));
	        	    					audioFile2 = AudioFileIO.read(testFile2);
	        	    					tag2 = audioFile2.getTag();
	        	    					// Files without a tag are skipped instead of ending the
	        	    					// walk back through the album.
	        	    					if (tag2 == null) continue;
	        	    					if (newalbum.compareTo(tag2.getFirst(FieldKey.ALBUM)) != 0){
	        	    						break;
	        	    					}
	        	    					currentPosition = j;
	        	    				}
	        	    			}
	        	    			playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
	        	    			return;
	        	    		}
	                    }
	            } catch (CannotReadException e) {
	            	  LblStatus.setText("Error: " + e.getMessage());
	              } catch (IOException e) {
	            	  LblStatus.setText("Error: " + e.getMessage());
	              } catch (TagException e) {
	            	  LblStatus.setText("Error: " + e.getMessage());
	              } catch (ReadOnlyFileException e) {
	            	  LblStatus.setText("Error: " + e.getMessage());
	              } catch (InvalidAudioFrameException e) {
	            	  LblStatus.setText("Error: " + e.getMessage());
	              }
        		}
        	}
        }else if (direction==1){
        	if (currentPosition+1 < songs.size()) {
	        	for (int i=currentPosition+1; i < songs.size(); i++) {
	                AudioFile audioFile; 
	                Tag tag;
	                try {
	                  	File testFile = new File(includeTrailingSlash(Curr_Media_Path.getPath()) + songs.get(i));
	                	audioFile = AudioFileIO.read(testFile);
	                	tag = audioFile.getTag();
	                	MP3File mp3File = (MP3File)AudioFileIO.read(testFile); 
	                	if (mp3File.hasID3v1Tag()){
	
	                		Boolean foundNewAlbum = (LblAlbumName.getText().toString().compareTo(tag.getFirst(FieldKey.ALBUM)) != 0) ; 
			        		if (foundNewAlbum) {
	                			currentPosition = i;
			        			playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
			        			return;
	                		}
	                		
		        		}
	                } catch (CannotReadException e) {
	                	  LblStatus.setText("Error: " + e.getMessage());
	                  } catch (IOException e) {
	                	  LblStatus.setText("Error: " + e.getMessage());
	                  } catch (TagException e) {
	                	  LblStatus.setText("Error: " + e.getMessage());
	                  } catch (ReadOnlyFileException e) {
	                	  LblStatus.setText("Error: " + e.getMessage());
	                  } catch (InvalidAudioFrameException e) {
	                	  LblStatus.setText("Error: " + e.getMessage());
	                  }
	        		
	        	}
        		
        	}
        }
    }

    /**
     * Toggling shuffle on or off skips to a new track right away.
     */
    public void CBClick(View v) {
    	if (v == CBShuffle){
    		nextSong();
        }else{
          CBRepeat.isChecked();
    	}
    }
    /**
     * Just rescans the current folder.
     */
    public void ShowSettings() {
    	updateSongList();
    }
    
    /**
     * Stops both players, including one still fading out, and clears MpIsPrepared, because a
     * stopped MediaPlayer must be prepared again before it can start.
     */
    public void StopSong() {
        LblStatus.setText("Stopped");
    	AktivMp.stop();
        wasPlaying = false;
        MpIsPrepared = false;
    	InAktivMp.stop();
        if (Timer1 != null) Timer1.cancel();
    }
    
    /**
     * Unlike Stop, this leaves MpIsPrepared true so Play resumes from the same position.
     * Cancelling Timer1 keeps a paused track from setting off the cross-fade, and the inactive
     * player is stopped so no fading tail keeps sounding.
     */
    public void PauseSong() {
        LblStatus.setText("Paused");
    	AktivMp.pause();
        wasPlaying = false;
    	InAktivMp.stop();
        if (Timer1 != null) Timer1.cancel();
    }
    
    /**
     * Disables the transport buttons up front and enables them again only when MP3 files are
     * found, so an empty or missing folder leaves only list selection and the folder button
     * working.
     */
    public void updateSongList() {
              
    //read Mp3 songs into a song list
			final File home = Curr_Media_Path;
	
			songs.clear();
			BtnMediaPath.setText(Curr_Media_Path.getPath());
	        BtnPlay.setEnabled(false);
	        BtnPause.setEnabled(false);
	        BtnStop.setEnabled(false);
	        BtnNextSong.setEnabled(false);
	        BtnNextDisc.setEnabled(false);
	        BtnPrevDisc.setEnabled(false);
	        BtnPrevSong.setEnabled(false);
	        currentPosition = 0;
	
			LblStatus.setText(includeTrailingSlash(home.getPath()));
			
			try {
				  // Creates the folder if it is missing; on a SecurityException it reports the
				  // problem and carries on, and the exists check below decides what is shown.
				  home.mkdirs();
				} catch (SecurityException se) {
					LblStatus.setText("Unable to write on "+home.getPath()+": "+se.toString());
					 Log.v(getString(R.string.app_name), "unable to write on "+home.getPath()+": "+se.toString());
				}
						
			if (home.exists()){
				if (home.listFiles(new Mp3Filter()).length > 0) {
					LblStatus.setText(home.listFiles(new Mp3Filter()).length+" MP3 files found");
				  // Disc skipping assumes tracks of one album sit next to each other in this list,
				  // so it is sorted by file name: File.listFiles gives no ordering guarantee.
				  for (File file : home.listFiles(new Mp3Filter())) {
					  songs.add(file.getName());
				  }
				  Collections.sort(songs);
				  
				    // Set to the last index so that sequential nextSong wraps to the first song.
				    currentPosition = songs.size()-1;
			        BtnPlay.setEnabled(true);
			        BtnPause.setEnabled(true);
			        BtnStop.setEnabled(true);
			        BtnNextSong.setEnabled(true);
			        BtnNextDisc.setEnabled(true);
			        BtnPrevDisc.setEnabled(true);
			        BtnPrevSong.setEnabled(true);
				}  else {
					LblStatus.setText("No MP3 files");
				}
			}else{
				LblStatus.setText("Dir not found: "+home.getPath());
			}
			// The adapter wraps songs itself, so each rescan needs a new adapter to show the
			// refreshed list.
			ArrayAdapter<String> songList = new ArrayAdapter<String>(this,R.layout.song_item, songs);
			setListAdapter(songList);

  }

   /**
    * Repeat takes priority over shuffle, which takes priority over playing in order. With an empty
    * list nothing happens.
    */
   public void nextSong() {
	   if (songs.size()!=0){
	        if(CBRepeat.isChecked()){
	           //repeat is on - play same song again
	      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
	        }else if(CBShuffle.isChecked()){
	           //shuffle is on - play a random song
	      		currentPosition = r.nextInt(songs.size());
	      		// Shuffle can choose the track that is already playing.
	      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
	        }else{
	           //no repeat or shuffle ON - play next song
	           if(++currentPosition>=songs.size()){
	              //if we are at the end of set, begin from start
	              currentPosition=0;
	      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
	           }else{ 
	      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
	           }
	        }
       }
    }
    
   /**
    * Repeat has no effect here; in order, stepping back from index 0 wraps to the last song.
    */
   public void prevSong() {
	   if (songs.size()!=0){
	   if(CBShuffle.isChecked()){
           	//shuffle is on - play a random song
         	currentPosition = r.nextInt(songs.size());
      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
         }else{
          --currentPosition;
          if(currentPosition<0){
             currentPosition=songs.size()-1;
      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
          }else{ //play previous song
      		playSong(Curr_Media_Path.getPath(), songs.get(currentPosition));
          }
         }
	   }
	}
 
   /**
    * Called from the completion listener. Only Normal mode advances here, because in Studio and
    * Live the next track was already started by the cross-fade before this one ended. Volume is
    * reset in case a fade left it lower.
    */
   public void SongEnded() {
	   if (RBNormal.isChecked()) {
		   currentVolume = 1.0f;
		   AktivMp.setVolume(currentVolume, currentVolume);
		   nextSong();
	   }
	}
 
   /**
    * Splits milliseconds into zero-padded hours, minutes and seconds: 3725000 gives 3725 s, so 1
    * hour, (3725 − 3600)/60 = 2 minutes and 5 seconds, which is "01:02:05". Hours are not capped,
    * so 100 hours shows three digits.
    */
   public String DecodeTime(int MSecs) {
	   int Sekunder,Minuter=0,Timmar=0;
	   int Secs = MSecs / 1000;
	   if (Secs>=3600) {Timmar = Secs / 3600;};
	   if (Secs>=60) {Minuter = (Secs - Timmar*3600) / 60;};
	   Sekunder = Secs - Timmar*3600 - Minuter*60;
	   String sMin, sHour, sSec;
	   if (Minuter<10) {sMin = "0"+String.valueOf(Minuter);} else {sMin = String.valueOf(Minuter);};
	   if (Timmar<10) {sHour = "0"+String.valueOf(Timmar);} else {sHour = String.valueOf(Timmar);};
	   if (Sekunder<10) {sSec = "0"+String.valueOf(Sekunder);} else {sSec = String.valueOf(Sekunder);};
	   String Ftext = sHour+":"+sMin+":"+sSec;
	   return(Ftext);
   }

   /**
    * Replaces any earlier progress timer with one that lasts the track's duration and ticks every
    * 500 ms, requests audio focus, and starts the active player.
    */
   public void PlaySong() {
       LblStatus.setText("Playing");
	   if (Timer1 != null) Timer1.cancel();
       Timer1JustCreated = true;

       // getDuration requires a prepared player, which is why PlaySong is called only after
       // prepare or for a player already playing.
       Timer1 = new CountDownTimer(AktivMp.getDuration(), 500) {

           @Override
			public void onTick(long millisUntilFinished) {
              LblStatus.setText(DecodeTime(AktivMp.getCurrentPosition())+"  /  "+DecodeTime(AktivMp.getDuration()));

       		// Normal mode never cross-fades and relies on the completion listener instead.
       		if (!RBNormal.isChecked()){
       			if (!Timer1JustCreated) {
           			if (RBStudio.isChecked()) startDelay = 7000;
           			else if (RBLive.isChecked()) startDelay = 11000;
           			// Near the end of the song: cross-fade into the next one on the other player
           			if ((AktivMp.getCurrentPosition() + startDelay) >= AktivMp.getDuration()) {
               		   if (Timer2isCounting==false) {
                   			// Stops this timer so later ticks cannot start the fade again.
                   			if (Timer1 != null) Timer1.cancel();
                   		    currentVolume = 0.05f;
                   		    // The player that was sounding becomes the one fading out, and the
                   		    // other becomes active at 0.05 volume, ready for nextSong to load the
                   		    // next track into it.
                   		    InAktivMp = AktivMp;
                   		    if (AktivMp == Mp1) {
                   		       AktivMp = Mp2;
                   		    }  else {
                      		       AktivMp = Mp1;
                   		    }
                            AktivMp.setVolume(currentVolume, currentVolume);
                      		    Timer2isCounting = false;
                        	    // Ticks every startDelay/50 ms, which is 220 ms in Live mode. Each
                        	    // tick adds 0.02 to the new player and sets the old one to the
                        	    // remainder, so 0.05 reaches 1.0 after about 48 ticks.
                        	    Timer2 = new CountDownTimer(startDelay, startDelay/50) {

                        	        @Override
									public void onTick(long millisUntilFinished) {
                        	           currentVolume = (float) (currentVolume + 0.02);
                        	           if (currentVolume > 1) currentVolume = 1.0f;
                        	           AktivMp.setVolume(currentVolume, currentVolume);
                        	           InAktivMp.setVolume(1.0f-currentVolume, 1.0f-currentVolume);
                        	       }

                        	        @Override
									public void onFinish() {
                        	                    // Ends the fade exactly at full volume and silence,
                        	                    // whatever the tick count reached.
                        	                    Timer2.cancel();
                        	                    Timer2isCounting = false;
                        	        		   currentVolume = 1.0f;
                        	        		   AktivMp.setVolume(currentVolume, currentVolume);
                        	        		   InAktivMp.setVolume(0, 0);
                        	        	       }
                        	        };
                        	           // Loads and starts the next track on the newly active
                        	           // player while the old player keeps playing underneath;
                        	           // PlaySong inside it builds a new Timer1 for that track.
                        	           nextSong();
                        	           Timer2isCounting=true;
                        	           Timer2.start();
                      		    }
           			}
       		    }
        	}
			}

           @Override
			public void onFinish() {
           }
       };

       Timer1.start();
       // Focus is requested every time playback starts, always with the same mListener.
       mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
       AktivMp.start();
       // Cleared only after start, so the tick handler takes the cross-fade path only once this
       // setup has finished.
       Timer1JustCreated = false;
    }
}
