/*
 * Parses an RSS document with SAX into an RSSFeed. startElement turns each known element name into
 * a state code and starts a fresh text buffer, characters gathers that element's text, and
 * endElement passes the text to the matching setter. Elements before the first item fill the feed;
 * from then on they fill the current RSSItem, which joins the feed at its closing tag. Read the
 * result with getFeed once parsing ends.
 */
package de.gartavo.allaboutsamsung.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the channel and item data of an RSS document
 * into an RSSFeed object.
 */

public class RSSHandler extends DefaultHandler {
	
	/**
	 * Both are replaced in startDocument, and item is replaced again at every item start.
	 */
	RSSFeed feed;
	RSSItem item;
	
	/**
	 * startElement maps each recognized local name, ignoring case, to one of these codes;
	 * endElement switches on currentState to pick the setter.
	 */
	final int state_unknown = 0;
	final int state_title = 1;
	final int state_description = 2;
	final int state_link = 3;
	final int state_pubdate = 4;
	final int state_content = 5;
	final int state_guid = 6;
	final int state_thumbnail = 7;
	final int state_bigthumb = 8;
	final int state_categories = 9;
	final int state_tags = 10;
	int currentState = state_unknown;
	
	/**
	 * This text is emptied at every element start, so an element with no text stores an empty
	 * string.
	 */
	String strCharacters = "Fehler";
	/**
	 * Set at the first item start and never cleared, so every later element, channel ones
	 * included, goes to the current item.
	 */
	boolean itemFound = false;
	
	/**
	 * Holds the open element's text across characters calls; it is null until the first element
	 * starts, so text before that is dropped.
	 */
	StringBuffer sb;
	
	public RSSFeed getFeed() { return feed; }
	
	
	@Override
	// called on document start
	public void startDocument() throws SAXException {
        strCharacters = "error";
		
		feed = new RSSFeed(); 				// create RSSFeed object
		// This item gets no data: itemFound stays false until an item element opens, and that
		// start replaces it.
		item = new RSSItem(); 				// create RSSItem object
	}
	
	@Override
	// called on document end
	public void endDocument() throws SAXException {
		// Nothing to do
	}
	
	@Override
	// called on element start
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A new buffer per element means a parent's text written before a nested child is lost
		// when the child starts.
		sb = new StringBuffer();
		strCharacters = "";
		if (localName.equalsIgnoreCase("item"))
		{
			itemFound = true;
			item = new RSSItem();
			currentState = state_unknown;
		}
		else if ( localName.equalsIgnoreCase("name") )
		{
			currentState = state_title;
		} 
		else if ( localName.equalsIgnoreCase("description") )
		{	
			currentState = state_description;
		} 
		else if ( localName.equalsIgnoreCase("guid") )
		{			
			currentState = state_guid;
		}
		else if ( localName.equalsIgnoreCase("link") )
		{
			currentState = state_link;
		}
		else if ( localName.equalsIgnoreCase("pubDate") )
		{
			currentState = state_pubdate;
		}
		else if ( localName.equalsIgnoreCase("thumbnail") )
		{
			currentState = state_thumbnail;
		}
		else if ( localName.equalsIgnoreCase("bigthumb") )
		{
			currentState = state_bigthumb;
		}
		else if ( localName.equalsIgnoreCase("categories") )
		{
			currentState = state_categories;
		}
		else if ( localName.equalsIgnoreCase("tags") )
		{
			currentState = state_tags;
		}
		else
		{
			// Any other name stores nothing at its end tag.
			currentState = state_unknown;
		}
	}
	@Override
	// called on element end
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		if ( localName.equalsIgnoreCase("item") )
		{
			// The item joins the feed at its closing tag, and the switch below still runs with the
			// state left by its last child.
			feed.addItem(item);
		}
		
		if ( itemFound )
		{
			switch (currentState) {
			case state_title:
				item.setTitle(strCharacters);
				break;
				
			case state_description:
				item.setDescription(strCharacters);
				break;
				
			case state_link:
				item.setLink(strCharacters);
				break;
				
			case state_pubdate:
				item.setPubdate(strCharacters);
				break;
				
			case state_content:
                break;

            case state_guid:
                item.setGuid(strCharacters);
                break;

			case state_thumbnail:
				item.setThumbnail(strCharacters);
				break;


            case state_bigthumb:
                item.setBigThumb(strCharacters);
                break;

            case state_categories:
				item.setCategories(strCharacters);
				break;
				
			case state_tags:
				item.setTags(strCharacters);
				break;

            default:
                break;
			}
		} 
		else 
		{
			switch (currentState) {
			case state_title:
				feed.setTitle(strCharacters);
				break;
				
			case state_description:
				feed.setDescription(strCharacters);
				break;
				
			case state_link:
				feed.setLink(strCharacters);
				break;
				
			case state_pubdate:
				feed.setPubdate(strCharacters);
				break;
				
			case state_content:
                break;

            // At feed level, guid goes to setContent and bigthumb to setThumbnail.
            case state_guid:
                feed.setContent(strCharacters);
                break;

			case state_thumbnail:
				feed.setThumbnail(strCharacters);
				break;

            case state_bigthumb:
                feed.setThumbnail(strCharacters);
                break;

            case state_categories:
				feed.setCategories(strCharacters);
				break;
				
			case state_tags:
				feed.setTags(strCharacters);
				break;
				
			default:
				break;
			}
		}
	}
	
	@Override
	// called on text found
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (sb != null)
		{
			// Text can arrive in several calls; appending to sb joins them, so "ab" then "cd"
			// gives "abcd".
			for (int i = start; i < start + length; i++)
			{
				sb.append(ch[i]);
				strCharacters = sb.toString();
			}
		}
	}
}
