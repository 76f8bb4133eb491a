package se.tellenia.exsurdo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the MP3 files of a folder: names ending in .mp3, in any case.
 */
class Mp3Filter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".mp3");
	}
}
