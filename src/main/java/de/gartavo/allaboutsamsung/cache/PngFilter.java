/*
 * Accepts files whose names end in ".png", as used when listing cached bitmaps.
 */
package de.gartavo.allaboutsamsung.cache;

import java.io.File;
import java.io.FilenameFilter;

class PngFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		return filename.endsWith(".png");
	}

}
