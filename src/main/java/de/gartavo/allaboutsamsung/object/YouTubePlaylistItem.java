/*
 * Holds one video's title, thumbnail address and video id; all three are set once in the
 * constructor and never changed.
 */
package de.gartavo.allaboutsamsung.object;

public class YouTubePlaylistItem {
	private String title, thumbUrl, videoId;

	public YouTubePlaylistItem(String title, String thumbUrl, String videoId) {
		this.title = title;
		this.thumbUrl = thumbUrl;
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getVideoId() {
		return videoId;
	}
}
