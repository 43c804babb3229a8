/*
 * Holds a category's display title and slug as public fields.
 */
package de.gartavo.allaboutsamsung.object;

public class ListCategory {
	public String title, slug;
    public ListCategory(String title, String slug) {
        this.title = title;
        this.slug = slug;
    }
}
