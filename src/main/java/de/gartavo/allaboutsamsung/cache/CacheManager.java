/*
 * Holds article text in memory, gzip-compressed through Utils.Gzip, in one static SparseArray
 * keyed by article id and created on the first add. Before that first add, lookups return null or
 * false, and remove and clear do nothing.
 */
package de.gartavo.allaboutsamsung.cache;

import android.util.Log;
import android.util.SparseArray;

import de.gartavo.allaboutsamsung.util.Utils;

import java.io.IOException;

public class CacheManager {
	
	private static SparseArray<byte[]> cacheArray;
	
	public static void addArticle(Integer id, String content) throws IOException {
		if (cacheArray == null) {
			cacheArray = new SparseArray<byte[]>();
		}
		
		byte[] compressedContent;
		
		try {
			compressedContent = Utils.Gzip.compress(content);
		} catch (IOException e) {
			// A compression failure goes back to the caller, and nothing is stored for that id.
			throw e;
		}
		
		cacheArray.append(id, compressedContent);
	}
	
	public static String getArticle(Integer id) {
		if (cacheArray == null) {
			return null;
		} else {
			try {
				byte[] compressedContent = cacheArray.get(id);
				
				String decompressedContent = null;
				
				try {
					decompressedContent = Utils.Gzip.decompress(compressedContent);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return decompressedContent;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	public static boolean isExisting(Integer id) {
		if (cacheArray == null) {
			Log.d("PF", "CacheArray is unexisting");
			return false;
		} else {
			// SparseArray.get returns null for an absent key, so this is false for ids never added
			// or already removed.
			return cacheArray.get(id) != null;
		}
	}
	
	public static void removeArticle(Integer id) {
		if (cacheArray != null) {
			cacheArray.delete(id);
		}
	}
	
	public static void clearCache() {
		if (cacheArray != null) {
			cacheArray.clear();
		}
	}
}
