/*
 * Pairs a cached File with its expiry value in a mutable holder.
 */
package de.gartavo.allaboutsamsung.object;

import java.io.File;

public class CacheFileContainer {
	public File file;
	public long expiry;
	public CacheFileContainer(File file, long expiry) {
		this.file = file;
		this.expiry = expiry;
	}
}
