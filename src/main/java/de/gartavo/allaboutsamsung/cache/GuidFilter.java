/*
 * Accepts only file names that start with the given guid and end in ".webarchive".
 */
package de.gartavo.allaboutsamsung.cache;

import java.io.File;
import java.io.FilenameFilter;

class GuidFilter implements FilenameFilter {
	
	private String guid;
	
	public GuidFilter(String guid) {
		this.guid = guid;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith(guid) && filename.endsWith(".webarchive");
	}

}
