/*
 * Holds one article's list-row data in public mutable fields, filled by the constructor.
 */
package de.gartavo.allaboutsamsung.object;

public class ListArticle {
	public String title,date,thumbUrl,guid,bigUrl,categories,tags;
	public boolean isFirstArticle;
    /**
     * The constructor takes bigUrl before guid, the reverse of the field order.
     */
    public ListArticle(String title, String date, String thumbUrl, String bigUrl, String guid, boolean isFirstArticle, String categories, String tags) {
        this.title = title;
        this.date = date;
        this.thumbUrl = thumbUrl;
        this.guid = guid;
        this.bigUrl = bigUrl;
        this.isFirstArticle = isFirstArticle;
        this.categories = categories;
        this.tags = tags;
    }
}
