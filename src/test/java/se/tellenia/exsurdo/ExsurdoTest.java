/*
 * Robolectric tests that drive the Exsurdo activity through its widgets and fields and check what
 * it shows and plays. Each test writes small MP3 files with Device.mp3 into the emulated music
 * folder, launches the activity, lets simulated time pass on the main looper with play, then
 * asserts on labels, list items and MediaPlayer state. Before each test, Device.boot resets
 * Exsurdo's statics and installs the duration decoder, and a create listener records every
 * MediaPlayer the activity makes. Files must exist before launch unless the test asks the activity
 * to rescan with ShowSettings.
 */
package se.tellenia.exsurdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ExsurdoTest {

	/**
	 * The folder the activity lists at start, as the first test confirms through the text of
	 * BtnMediaPath.
	 */
	private final File music = Device.storage("media/Music");
	/**
	 * JUnit makes a new test instance per test method, so this list only counts players created in
	 * the current test.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	/**
	 * Runs before every test so that statics set by an earlier test, such as a running player or a
	 * saved list position, cannot leak into the next one.
	 */
	@Before
	public void boot() {
		Device.boot();
		// The listener is registered again on each run because it captures this instance's players
		// list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * setup() takes the activity through create, start and resume, so playback can already begin
	 * before the test's first assertion.
	 */
	private static ActivityController<Exsurdo> start() {
		return Robolectric.buildActivity(Exsurdo.class).setup();
	}

	private static Exsurdo launch() {
		return start().get();
	}

	/** Tracks of 30 s, long enough that Live's cross-fade does not start during a test. */
	private void album(File dir, String album, String... titles) throws Exception {
		for (String title : titles) Device.mp3(dir, title + ".mp3", 30, title.substring(3), "Artist", album, "2001", 17);
	}

	/**
	 * Advances the looper clock by the given seconds, for example 2.5 becomes 2500 ms, which also
	 * advances the shadow players' positions.
	 */
	private static void play(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	/**
	 * Reads the adapter's items in display order, so assertions also check the sort order of the
	 * file names.
	 */
	private static List<Object> list(Exsurdo ex) {
		List<Object> items = new ArrayList<>();
		ListView view = ex.getListView();
		for (int i = 0; i < view.getCount(); i++) items.add(view.getItemAtPosition(i));
		return items;
	}

	private static int position(Exsurdo ex) {
		return ex.AktivMp.getCurrentPosition();
	}

	@Test
	public void startPlaysTheFirstTrackWithItsTagInLiveMode() throws Exception {
		Device.mp3(music, "01 Alpha.mp3", 20, "Alpha", "The Band", "First Light", "1999", 17);
		Device.mp3(music, "02 Beta.mp3", 20, "Beta", "The Band", "First Light", "1999", 17);
		Exsurdo ex = launch();
		play(2);
		assertEquals(List.of("01 Alpha.mp3", "02 Beta.mp3"), list(ex));
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals("Alpha", text(ex.LblTrackName));
		assertEquals("The Band", text(ex.LblArtistName));
		assertEquals("First Light", text(ex.LblAlbumName));
		assertEquals("Rock", text(ex.LblCategory));
		assertEquals("1999", text(ex.LblYear));
		// After 2 s of a 20 s track the status reads elapsed, then total, each as hh:mm:ss.
		assertEquals("00:00:02  /  00:00:20", text(ex.LblStatus));
		assertTrue(ex.BtnPlay.isEnabled());
		assertTrue(ex.RBLive.isChecked());
		assertEquals(music.getPath(), text(ex.BtnMediaPath));
	}

	@Test
	public void emptyTitleShowsTheFileName() throws Exception {
		// An empty tag title makes the file name the shown track name, while the other tag fields
		// still show.
		Device.mp3(music, "Untitled.mp3", 30, "", "Nobody", "Nowhere", "2000", 0);
		Exsurdo ex = launch();
		assertEquals("Untitled.mp3", text(ex.LblTrackName));
		assertEquals("Nobody", text(ex.LblArtistName));
		assertEquals("Nowhere", text(ex.LblAlbumName));
	}

	@Test
	public void emptyFolderShowsNoMp3FilesAndDisablesTheTransportAlsoAfterRotation() {
		music.mkdirs();
		ActivityController<Exsurdo> controller = start();
		// Two passes check the same empty state, first on the launched screen and then on the
		// screen rebuilt by recreate.
		for (int turn = 0; turn < 2; turn++) {
			Exsurdo ex = controller.get();
			assertEquals("No MP3 files", text(ex.LblStatus));
			assertEquals("\nonCallStateChanged: Idle", text(ex.LblStatus2));
			assertFalse(ex.BtnPlay.isEnabled());
			assertFalse(ex.BtnNextSong.isEnabled());
			assertEquals(0, ex.getListView().getCount());
			controller.recreate();
		}
	}

	@Test
	public void playBeforeAnythingPlayedStartsFromTheListShownAgain() throws Exception {
		music.mkdirs();
		Exsurdo ex = launch();
		// The files are written after launch, so the list only holds them once ShowSettings
		// rescans the folder.
		album(music, "A", "01 Alpha", "02 Beta");
		ex.ShowSettings();
		assertEquals(List.of("01 Alpha.mp3", "02 Beta.mp3"), list(ex));
		ex.BtnPlay.performClick();
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals("Alpha", text(ex.LblTrackName));
	}

	@Test
	public void pauseKeepsThePositionAndPlayAfterStopReloadsTheTrack() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta");
		Exsurdo ex = launch();
		play(2);
		ex.BtnPause.performClick();
		assertFalse(ex.AktivMp.isPlaying());
		assertEquals("Paused", text(ex.LblStatus));
		int paused = position(ex);
		play(3);
		ex.BtnPlay.performClick();
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals(paused, position(ex));

		ex.BtnStop.performClick();
		assertFalse(ex.AktivMp.isPlaying());
		assertEquals("Stopped", text(ex.LblStatus));
		ex.BtnPlay.performClick();
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals(0, position(ex));
		assertEquals("Alpha", text(ex.LblTrackName));

		// 1000 zero bytes sort third as "03 Broken.mp3"; addException makes preparing that data
		// source throw, and the status shows its message after "Error: ".
		File broken = new File(music, "03 Broken.mp3");
		Files.write(broken.toPath(), new byte[1000]);
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("Prepare failed."));
		ex.ShowSettings();
		shadowOf(ex.getListView()).performItemClick(2);
		ex.BtnPlay.performClick();
		assertFalse(ex.AktivMp.isPlaying());
		assertEquals("Error: Prepare failed.", text(ex.LblStatus));
	}

	@Test
	public void songsWrapAtBothEndsAndRepeatReplays() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta", "03 Gamma");
		Exsurdo ex = launch();
		// Previous from the first track wraps to the last one, and Next from the last wraps back
		// to the first.
		ex.BtnPrevSong.performClick();
		assertEquals("Gamma", text(ex.LblTrackName));
		ex.BtnNextSong.performClick();
		assertEquals("Alpha", text(ex.LblTrackName));
		ex.BtnNextSong.performClick();
		assertEquals("Beta", text(ex.LblTrackName));

		// With repeat ticked, Next replays the current track from position 0 instead of moving on.
		ex.CBRepeat.performClick();
		play(2);
		ex.BtnNextSong.performClick();
		assertEquals("Beta", text(ex.LblTrackName));
		assertEquals(0, position(ex));
	}

	@Test
	public void discsFollowFileNameOrder() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta", "03 Gamma");
		album(music, "B", "11 Delta", "12 Eps");
		Exsurdo ex = launch();
		assertEquals(List.of("01 Alpha.mp3", "02 Beta.mp3", "03 Gamma.mp3", "11 Delta.mp3", "12 Eps.mp3"), list(ex));
		assertEquals("Alpha", text(ex.LblTrackName));
		// Disc jumps go to the first track whose album tag differs, in file-name order.
		ex.BtnNextDisc.performClick();
		assertEquals("Delta", text(ex.LblTrackName));
		ex.BtnPrevDisc.performClick();
		assertEquals("Alpha", text(ex.LblTrackName));
	}

	@Test
	public void pickedSongPlaysAndPreviousDiscPassesOverAnUntaggedTrack() throws Exception {
		// A file with no ID3 tag, so its name is shown and it belongs to no tagged album.
		Device.mp3(music, "00 Intro.mp3", 30, null, null, null, null, 0);
		album(music, "First Light", "01 Morning", "02 Noon", "03 Evening");
		album(music, "Weather", "04 Rain");
		Exsurdo ex = launch();
		assertEquals("00 Intro.mp3", text(ex.LblTrackName));
		// Item 4 is "04 Rain", after the untagged intro and the three "First Light" tracks.
		shadowOf(ex.getListView()).performItemClick(4);
		assertEquals("Rain", text(ex.LblTrackName));
		assertTrue(ex.AktivMp.isPlaying());
		// Previous disc lands on "Morning", the first "First Light" track, not on the untagged
		// intro.
		ex.BtnPrevDisc.performClick();
		assertEquals("Morning", text(ex.LblTrackName));
	}

	@Test
	public void mediaFolderButtonSwitchesToAkutMusicCreatingItAndBack() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta");
		File akut = Device.storage("media/AkutMusic");
		Exsurdo ex = launch();
		// The first click creates the empty AkutMusic folder and switches to it, the second
		// switches back to Music, and the third shows the two tracks written in between.
		ex.BtnMediaPath.performClick();
		assertEquals(akut.getPath(), text(ex.BtnMediaPath));
		assertTrue(akut.isDirectory());
		assertEquals("No MP3 files", text(ex.LblStatus));
		assertEquals(List.of(), list(ex));
		assertFalse(ex.BtnPlay.isEnabled());

		album(akut, "Akut", "01 Siren", "02 Bell");
		ex.BtnMediaPath.performClick();
		assertEquals(music.getPath(), text(ex.BtnMediaPath));
		assertEquals("Alpha", text(ex.LblTrackName));
		ex.BtnMediaPath.performClick();
		assertEquals(List.of("01 Siren.mp3", "02 Bell.mp3"), list(ex));
		assertEquals("Siren", text(ex.LblTrackName));
		assertTrue(ex.AktivMp.isPlaying());
	}

	@Test
	public void tickingShuffleJumpsToANewStart() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta", "03 Gamma");
		Exsurdo ex = launch();
		play(2);
		// Ticking shuffle starts a new track from position 0 even though the old one was 2 s in.
		ex.CBShuffle.performClick();
		assertTrue(ex.CBShuffle.isChecked());
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals(0, position(ex));
	}

	@Test
	public void normalMovesOnAtTheEndAndStudioCrossFadesBeforeIt() throws Exception {
		album(music, "A", "01 Intro", "04 Last");
		Device.mp3(music, "02 Short.mp3", 2, "Short", "A", "A", "2001", 0);
		Device.mp3(music, "03 Long.mp3", 10, "Long", "A", "A", "2001", 0);
		Exsurdo ex = launch();
		ex.RBNormal.performClick();
		// Item 1 is the 2 s "02 Short"; after 2.5 s it has ended and Normal mode has moved on to
		// the 10 s "03 Long".
		shadowOf(ex.getListView()).performItemClick(1);
		play(2.5);
		assertEquals("Long", text(ex.LblTrackName));
		assertTrue(ex.AktivMp.isPlaying());

		// Timeline: "Long" starts near 2 s, so at 5 s it is about 3 s in and still shown, and at 6
		// s, about 4 s in, "Last" is shown while both players play, which is the cross-fade.
		ex.RBStudio.performClick();
		assertFalse(ex.RBNormal.isChecked());
		play(2.5);
		assertEquals("Long", text(ex.LblTrackName));
		play(1);
		assertEquals("Last", text(ex.LblTrackName));
		// Exactly two players are created in the whole test, so moving on in Normal mode did not
		// leave an extra one behind.
		assertEquals(2, players.size());
		for (MediaPlayer player : players) assertTrue(player.isPlaying());
	}

	@Test
	public void shuffleAndPlayModeAreKeptForTheNextLaunch() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta");
		ActivityController<Exsurdo> first = start();
		first.get().RBStudio.performClick();
		first.get().CBShuffle.performClick();
		// Destroying the activity and booting a fresh process shows that Studio and shuffle come
		// back from stored settings, not from statics.
		first.pause().stop().destroy();
		Device.boot();
		Exsurdo ex = launch();
		assertTrue(ex.RBStudio.isChecked());
		assertFalse(ex.RBLive.isChecked());
		assertTrue(ex.CBShuffle.isChecked());
	}

	@Test
	public void rotationKeepsPlaybackAndLabels() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta", "03 Gamma");
		ActivityController<Exsurdo> controller = start();
		controller.get().BtnNextSong.performClick();
		play(1);
		MediaPlayer playing = controller.get().AktivMp;
		controller.recreate();
		Exsurdo ex = controller.get();
		// The same MediaPlayer object survives recreation, so playback is not restarted by
		// rotation.
		assertSame(playing, ex.AktivMp);
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals("Beta", text(ex.LblTrackName));
		assertEquals("A", text(ex.LblAlbumName));
		assertEquals(List.of("01 Alpha.mp3", "02 Beta.mp3", "03 Gamma.mp3"), list(ex));
		play(1);
		// The seconds digit may be any single figure because timing around recreation varies; the
		// total shows the 30 s track length.
		assertTrue(text(ex.LblStatus), text(ex.LblStatus).matches("00:00:0\\d  /  00:00:30"));
		// About 22 s after "Beta" started, playback has moved to "Gamma", whose list index 2 is
		// kept in the static currentPosition.
		play(20);
		assertEquals("Gamma", text(ex.LblTrackName));
		assertEquals(2, Exsurdo.currentPosition);
	}

	@Test
	public void focusLossPausesGainResumesAndDuckingKeepsPlaying() throws Exception {
		album(music, "A", "01 Alpha");
		Exsurdo ex = launch();
		AudioManager audio = (AudioManager) ex.getSystemService(Context.AUDIO_SERVICE);
		// The listener from the activity's last focus request is called directly to simulate other
		// apps taking and returning focus.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(ex.AktivMp.isPlaying());
		assertEquals("AUDIOFOCUS_LOSS!", text(ex.LblStatus));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(ex.AktivMp.isPlaying());
		// A duckable transient loss only updates the status, while playback goes on.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(ex.AktivMp.isPlaying());
		assertEquals("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK!", text(ex.LblStatus));
	}

	@Test
	public void ringingPausesAndIdleResumesOnTheScreenShownAfterRotation() throws Exception {
		album(music, "A", "01 Alpha");
		ActivityController<Exsurdo> controller = start();
		Exsurdo old = controller.get();
		// After recreation the phone state listener must update the new screen; the old screen's
		// label stays at Idle.
		controller.recreate();
		Exsurdo ex = controller.get();
		TelephonyManager phone = (TelephonyManager) ex.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(ex.AktivMp.isPlaying());
		play(1);
		assertEquals("\nonCallStateChanged: Ringing", text(ex.LblStatus2));
		assertEquals("\nonCallStateChanged: Idle", text(old.LblStatus2));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(ex.AktivMp.isPlaying());
	}

	/**
	 * Sends a media-button broadcast with a key-up event and idles the looper so the receiver has
	 * run before the caller asserts.
	 */
	private static void press(int key) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mediaButtonsDriveThePlayer() throws Exception {
		album(music, "A", "01 Alpha", "02 Beta");
		Exsurdo ex = launch();
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Beta", text(ex.LblTrackName));
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Alpha", text(ex.LblTrackName));
		// Fast forward moves 5000 ms ahead, and rewind brings the position back to 0.
		press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals(5000, position(ex));
		press(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(0, position(ex));
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(ex.AktivMp.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(ex.AktivMp.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals("Stopped", text(ex.LblStatus));
		// After switching to the empty AkutMusic folder, play/pause starts nothing and the status
		// reports no MP3 files.
		ex.BtnMediaPath.performClick();
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(ex.AktivMp.isPlaying());
		assertEquals("No MP3 files", text(ex.LblStatus));
	}

	@Test
	public void mediaButtonLaunchesExsurdoWhenNotRunning() {
		// No activity was launched in this test, so the broadcast's receiver must start Exsurdo
		// itself.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Exsurdo.class.getName(), started.getComponent().getClassName());
	}
}
