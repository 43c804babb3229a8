/*
 * Shows playlist videos as rows of title and thumbnail, choosing a light or dark row layout from
 * the useDarkColors preference read once in the constructor. getView fills rows through a
 * ViewHolder and starts a cached image load. addList appends to the current list, putList replaces
 * it, and getVideoId maps a position back to its video.
 */
package de.gartavo.allaboutsamsung.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.cache.BitmapFileCacheManager;
import de.gartavo.allaboutsamsung.object.YouTubePlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseAdapter {

    private List<YouTubePlaylistItem> playlistItems;
    /**
     * Static, so every instance uses the inflater set by the latest constructor.
     */
    private static LayoutInflater inflater = null;
    private Drawable stub;
    private boolean useDarkColors = false;

    public VideoAdapter(Context c, List<YouTubePlaylistItem> playlistItems) {
        this.useDarkColors = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("useDarkColors", false);
        this.playlistItems = playlistItems;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.stub = c.getResources().getDrawable(R.drawable.loading);
    }

    @Override
    public int getCount() {
        return playlistItems != null ? playlistItems.size() : 0;
    }

    public void addList(List<YouTubePlaylistItem> l) {
        // Until putList is called, this appends to the list handed to the constructor, which must
        // not be null.
        playlistItems.addAll(l);
        notifyDataSetChanged();
    }

    public void putList(List<YouTubePlaylistItem> l) {
        // Copies into a new list, so later addList calls no longer change the caller's list.
        playlistItems = new ArrayList<>();
        playlistItems.addAll(l);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the playlist item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The theme is fixed per adapter; a recycled row keeps the layout it was inflated
            // with.
            if (useDarkColors) {
                view = inflater.inflate(R.layout.list_item_yt_black, null);
            } else {
                view = inflater.inflate(R.layout.list_item_yt, null);
            }
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.image = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.text.setText(playlistItems.get(position).getTitle());
        // Called on every bind so that a recycled row is repointed to this item's thumbnail.
        UrlImageViewHelper.setUrlDrawable(holder.image, playlistItems.get(position).getThumbUrl(), stub, BitmapFileCacheManager.THREE_DAYS);
        return view;
    }

    private static class ViewHolder {
        public TextView text;
        public ImageView image;
    }

    /**
     * Reads the id of the item at this position; a position outside the list throws.
     */
    public String getVideoId(int position) {
        return playlistItems.get(position).getVideoId();
    }

}
