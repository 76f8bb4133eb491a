/*
 * Turns media button broadcasts into playback calls on the static Exsurdo instance, acting on a
 * key only when it is released and only while Exsurdo reports itself created and running. If it is
 * not running, any released key launches the Exsurdo activity instead. The receiver keeps no state
 * of its own; it reads the player, flags, song list and position from Exsurdo's static fields.
 */
package se.tellenia.exsurdo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcasts are ignored; only this action carries the KeyEvent extra read below.
		if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			int keycode = event.getKeyCode();
			int action = event.getAction();
			//only act when the key is released
			if(action == KeyEvent.ACTION_UP) {
				switch(keycode) {
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						if(Exsurdo.ExsurdoCreatedAndRunning == true) {
							// Checked in this order: pause if playing, resume a prepared player,
							// replay the current song from the saved folder and position while
							// the list holds songs, otherwise advance.
							if(Exsurdo.ex.AktivMp.isPlaying()) Exsurdo.ex.PauseSong();
							else if(Exsurdo.MpIsPrepared) Exsurdo.ex.PlaySong();
							else if(Exsurdo.PlayingInitiated && Exsurdo.songs.size()>0) Exsurdo.ex.playSong(Exsurdo.Curr_Media_Path.getPath(), Exsurdo.songs.get(Exsurdo.currentPosition));
							else Exsurdo.ex.nextSong();
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						if(Exsurdo.ExsurdoCreatedAndRunning == true) {
							if(Exsurdo.ex.AktivMp.isPlaying()) Exsurdo.ex.StopSong();	
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						if(Exsurdo.ExsurdoCreatedAndRunning == true) Exsurdo.ex.nextSong();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						if(Exsurdo.ExsurdoCreatedAndRunning == true) Exsurdo.ex.prevSong();
						break;
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						// Seeks the active player 5000 ms ahead, for example from 12000 to 17000,
						// and only while it is playing.
						if(Exsurdo.ExsurdoCreatedAndRunning == true)
							if(Exsurdo.ex.AktivMp.isPlaying()) Exsurdo.ex.AktivMp.seekTo(Exsurdo.ex.AktivMp.getCurrentPosition() + 5000);
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						// Seeks back 5000 ms, for example from 12000 to 7000, and only while
						// playing.
						if(Exsurdo.ExsurdoCreatedAndRunning == true)
							if(Exsurdo.ex.AktivMp.isPlaying()) Exsurdo.ex.AktivMp.seekTo(Exsurdo.ex.AktivMp.getCurrentPosition() - 5000);
						break;
					default:
						break;
				}
				// Runs after the switch for every released key, so a press while Exsurdo is not
				// running starts it, but the key itself does nothing.
				if(Exsurdo.ExsurdoCreatedAndRunning == false) CreateExsurdo(context);
			}
		}
	}
	private void CreateExsurdo(Context context) {
		Intent MyIntent = new Intent(context.getApplicationContext(), Exsurdo.class);
	    // A broadcast receiver's context is not an activity, so starting an activity from it
	    // requires a new task.
	    MyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(MyIntent);
	}
}
