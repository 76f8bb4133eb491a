package se.tellenia.exsurdo;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for what a phone gives Exsurdo: a fresh process, its music folders on the emulated
 * storage, and a decoder that learns each file's duration from the file itself. Used by the tests
 * and the start command.
 */
class Device {

	static File storage(String folder) {
		return new File(Environment.getExternalStorageDirectory(), folder);
	}

	/** A new process: Exsurdo's statics as the class loader leaves them, and the decoder. */
	static void boot() {
		Exsurdo.ExsurdoCreatedAndRunning = false;
		Exsurdo.PlayingInitiated = false;
		Exsurdo.MpIsPrepared = false;
		Exsurdo.ex = null;
		Exsurdo.currentPosition = 0;
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			try {
				return new MediaInfo((int) (AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000), 0);
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot decode " + file, e);
			}
		});
	}

	/**
	 * Writes an MP3 of about the given seconds: MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz,
	 * then an ID3v1.1 tag unless title is null.
	 */
	static void mp3(File dir, String name, double seconds, String title, String artist, String album, String year, int genre) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
			for (int i = 0; i < seconds * 44100 / 1152; i++) out.write(frame);
			if (title != null) {
				byte[] tag = new byte[128];
				put(tag, 0, 3, "TAG");
				put(tag, 3, 30, title);
				put(tag, 33, 30, artist);
				put(tag, 63, 30, album);
				put(tag, 93, 4, year);
				tag[126] = 1;
				tag[127] = (byte) genre;
				out.write(tag);
			}
		}
	}

	private static void put(byte[] tag, int at, int length, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, tag, at, Math.min(length, bytes.length));
	}
}
