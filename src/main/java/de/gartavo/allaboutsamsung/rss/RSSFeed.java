/*
 * Collects a parsed feed: the setters take the channel's values, and addItem appends items, which
 * getTitleList returns in the order they were added.
 */
package de.gartavo.allaboutsamsung.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel data of a feed and its items in document order.
 */
public class RSSFeed {

	private String title, description, link, pubdate, content, thumbnail, categories, tags;
	/**
	 * Starts empty. getTitleList hands out this list itself, so callers also see items added
	 * later.
	 */
	private List<RSSItem> itemList = new ArrayList<RSSItem>();

	public void addItem(RSSItem item) {
		itemList.add(item);
	}

	public List<RSSItem> getTitleList() {
		return itemList;
	}

	public void setTitle(String value) { title = value; }
	public void setDescription(String value) { description = value; }
	public void setLink(String value) { link = value; }
	public void setPubdate(String value) { pubdate = value; }
	public void setContent(String value) { content = value; }
	public void setThumbnail(String value) { thumbnail = value; }
	public void setCategories(String value) { categories = value; }
	public void setTags(String value) { tags = value; }
}
