/*
 * Holds an article's data for a notification in public fields. Neither constructor sets the
 * thumbnail Bitmap; it is attached afterwards through setThumbnail.
 */
package de.gartavo.allaboutsamsung.object;

import android.graphics.Bitmap;

import java.util.Date;

public class NotificationArticle {
	public Bitmap thumbnail;
	public Date date;
	public String id,articleTitle,articleContent,articleGuid,categories,tags;
	
	/**
	 * This constructor leaves tags null; the seven-argument one below also sets it.
	 */
	public NotificationArticle(String articleId, String articleTitle, String articleContent, String articleGuid, Date date, String categories) {
		this.id = articleId;
		this.articleTitle = articleTitle;
		this.articleContent = articleContent;
		this.articleGuid = articleGuid;
		this.date = date;
		this.categories = categories;
	}
	public NotificationArticle(String articleId, String articleTitle,
			String articleContent, String articleGuid, Date date,
			String categories, String tags) {
		this.id = articleId;
		this.articleTitle = articleTitle;
		this.articleContent = articleContent;
		this.articleGuid = articleGuid;
		this.date = date;
		this.categories = categories;
		this.tags = tags;
	}
	/**
	 * Replaces any earlier thumbnail, and a null argument clears it.
	 */
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
