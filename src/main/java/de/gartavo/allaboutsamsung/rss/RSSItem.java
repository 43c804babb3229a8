/*
 * Holds one feed item's text fields; each stays null until its setter is called.
 */
package de.gartavo.allaboutsamsung.rss;

/**
 * One item of a feed as RSSHandler fills it.
 */
public class RSSItem {

	private String title, description, link, pubdate, guid, thumbnail, bigThumb, categories, tags;

	public void setTitle(String value) { title = value; }
	public void setDescription(String value) { description = value; }
	public void setLink(String value) { link = value; }
	public void setPubdate(String value) { pubdate = value; }
	public void setGuid(String value) { guid = value; }
	public void setThumbnail(String value) { thumbnail = value; }
	public void setBigThumb(String value) { bigThumb = value; }
	public void setCategories(String value) { categories = value; }
	public void setTags(String value) { tags = value; }

	public String getPubdate() { return pubdate; }
	public String getGuid() { return guid; }
	public String getThumbnail() { return thumbnail; }
	public String getBigThumb() { return bigThumb; }
	public String getCategories() { return categories; }
	public String getTags() { return tags; }

	/**
	 * The title is the text a widget row shows; it is null when setTitle was never called.
	 */
	@Override
	public String toString() {
		return title;
	}
}
