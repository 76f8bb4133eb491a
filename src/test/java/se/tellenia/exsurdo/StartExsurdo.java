package se.tellenia.exsurdo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric stands in for the phone and launches Exsurdo on the MP3 files of the
 * folder named by -Dmusic (its AkutMusic subfolder, if any, becomes the second folder), lets it
 * play a few seconds and prints what the screen shows. Run by README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExsurdo {

	@Test
	public void start() throws Exception {
		Device.boot();
		copy(new File(System.getProperty("music", ".")), Device.storage("media/Music"));
		copy(new File(System.getProperty("music", "."), "AkutMusic"), Device.storage("media/AkutMusic"));
		Exsurdo ex = Robolectric.buildActivity(Exsurdo.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		System.out.println("Track:   " + text(ex, R.id.Track_Name));
		System.out.println("Artist:  " + text(ex, R.id.Artist_Name));
		System.out.println("Album:   " + text(ex, R.id.Album_Name));
		System.out.println("Genre:   " + text(ex, R.id.Category_Name));
		System.out.println("Year:    " + text(ex, R.id.Year_Name));
		System.out.println("Status:  " + text(ex, R.id.LblStatus));
		System.out.println("Status2: " + text(ex, R.id.LblStatus2).trim());
		System.out.println("Folder:  " + text(ex, R.id.btn_media_path));
		ListView list = ex.getListView();
		for (int i = 0; i < list.getCount(); i++) System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
	}

	private static void copy(File from, File to) throws Exception {
		File[] files = from.listFiles(new Mp3Filter());
		if (files == null) return;
		to.mkdirs();
		for (File file : files) Files.copy(file.toPath(), new File(to, file.getName()).toPath());
	}

	private static String text(Exsurdo ex, int id) {
		return ((TextView) ex.findViewById(id)).getText().toString();
	}
}
