/*
 * Feeds a list view with articles in three row kinds: a normal row, a row with a large picture,
 * and a hidden row for articles in a category the user hid. The constructor reads the preferences
 * for image loading, dark colors, the large-picture mode and the comma-separated hidden slugs.
 * getItemViewType uses them to pick the kind for each position, and getView inflates or reuses the
 * matching layout, fills title and date and starts the image download. Most of these settings are
 * static, so each new adapter overwrites them for every instance.
 */
package de.gartavo.allaboutsamsung.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.cache.BitmapFileCacheManager;
import de.gartavo.allaboutsamsung.object.ListArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for all kinds of news-feeds
 *
 */
public class NewsAdapter extends BaseAdapter {
    private List<ListArticle> data;
    private static final int titleFieldId = R.id.news_entry_title;
    private static final int dateFieldId = R.id.date;
    private static final int imageFieldId = R.id.articleThumb;
    private static LayoutInflater sInflater = null;
    private int layout;
    private int layoutBig;
    /**
     * Static like the flags below: read by the static showBig and rewritten by each constructor.
     */
    private static boolean loadImages = true;
    private static boolean none = false;
    private static boolean breaking = false;
    private static boolean mostrecent = false;
    private static boolean both = true;
    private static boolean all = false;
    private static boolean useDark = false;
    private Drawable stub;
    private List<String> hiddenSlugs;

    /**
     * Copies the guids of the first amount articles, but the array has one slot per article, so
     * slots past amount stay null; example: 5 articles and amount 3 give guids at indices 0 to 2
     * and null at 3 and 4.
     */
    public String[] getGuids(int amount) {
        if (amount > data.size()) amount = data.size(); // Return all guids if the param is bigger, than the item-count
        String[] guids = new String[data.size()];
        for (int i = 0; i < amount; i++) {
            guids[i] = getGuid(i);
        }
        return guids;
    }

    public NewsAdapter(final Context ctx, List<ListArticle> data, int layout, int layoutBig) {
        this.layout = layout;
        this.layoutBig = layoutBig;
        sInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;

        // Load placeholder drawable
        SharedPreferences pfMan = PreferenceManager.getDefaultSharedPreferences(ctx);
        loadImages = pfMan.getBoolean("loadImages", true);
        if (loadImages) {
            stub = ctx.getResources().getDrawable(R.drawable.loading);
        }
        // Load preference
        String pref = pfMan.getString("showBigPictures", "mostrecent");
        useDark = pfMan.getBoolean("useDarkColors", false);
        // At most one of these flags is true; an unrecognized value leaves all five false, and
        // showBig then follows its last branch, which matches mostrecent.
        none = pref.equals("none");
        breaking = pref.equals("breaking");
        mostrecent = pref.equals("mostrecent");
        both = pref.equals("both");
        all = pref.equals("all");

        // Hidden categories
        String storedSlugs = pfMan.getString("hiddenslugs", "");
        hiddenSlugs = new ArrayList<String>();
        // Empty pieces are skipped, so an empty preference leaves hiddenSlugs empty and no
        // article is hidden by an empty category.
        String splitArrays[] = storedSlugs.split(",");
        for (String tempS : splitArrays) {
            String catName = tempS.replace(",", "");
            if (!catName.equals(""))
                hiddenSlugs.add(catName);
        }
    }

    /**
     * Appends to the constructor's list, so the caller's list grows too.
     */
    public void addItems(List<ListArticle> newArticles) {
        data.addAll(newArticles);
        notifyDataSetChanged();
    }

    // Holds the views of a list item together with the guid of the article shown in it.
    public static class ViewHolder {
        public TextView title;
        public TextView date;
        public ImageView image;
        public String guid;
    }

    public String getGuid(int position) {
        return data.get(position).guid;
    }

    public String getTitle(int position) {
        return data.get(position).title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListArticle object = data.get(position);
        // Type 1 also selects the big picture URL and the crop applied once it loads.
        boolean bigImage = getItemViewType(position) == 1;
        View view = convertView;
        ViewHolder holder;
        // The list view recycles rows per view type, so a convertView always has this position's
        // type and its holder fits the layout.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case 0:
                    view = sInflater.inflate(layout, null);
                    break;
                case 1:
                    view = sInflater.inflate(layoutBig, null);
                    break;
                case 2:
                    view = sInflater.inflate(R.layout.list_item_hidden, null);
                    break;
            }
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(imageFieldId);
            holder.title = (TextView) view.findViewById(titleFieldId);
            if (useDark) {
                // Semi-transparent black behind the title; set only when a row is inflated, and
                // recycled rows keep it.
                holder.title.setBackgroundColor(0xaa000000);
            }
            holder.date = (TextView) view.findViewById(dateFieldId);
            holder.guid = getGuid(position);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String titleString = object.title;
        String dateString = object.date;
        holder.title.setText(titleString);
        holder.date.setText(dateString);
        // Refreshed on every bind because a recycled row still holds the guid of the article it
        // showed before.
        holder.guid = getGuid(position);

        //Thumbnail
        if (loadImages) {
            // The placeholder is shown centered without scaling; large rows switch to cropping
            // once their bitmap arrives.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            String imgURL;
            if (!bigImage) {
                imgURL = object.thumbUrl;
            } else {
                imgURL = object.bigUrl;
            }
            Log.d("Thumbnail", "ImageUrl is " + imgURL);
            // "nothumb" marks an article without an image; imgURL must not be null here, since
            // equals is called on it.
            if (!imgURL.equals("nothumb")) {
                // The fourth argument is the library's cache duration in milliseconds.
                UrlImageViewHelper.setUrlDrawable(holder.image, imgURL, stub, BitmapFileCacheManager.THREE_DAYS, new UrlImageViewCallback() {

                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        if (bigImage) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }

                });
            } else {
                holder.image.setImageResource(R.drawable.error); //Because the source doesn't offer a thumbnail for this article
            }
        } else {
            // With images off, the image view is collapsed to zero width instead of being removed.
            ViewGroup.LayoutParams lParams = holder.image.getLayoutParams();
            lParams.width = 0;
            holder.image.setLayoutParams(lParams);
        }
        return view;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Picks the big picture from the static mode flags, and gives false whenever images are off.
     * Example: in mode both, an article that is not first but has categories "news,breaking" gives
     * true, because contains matches the text breaking anywhere in the string.
     */
    private static boolean showBig(ListArticle object) {
        boolean bigImage = false;
        if (all) {
            bigImage = loadImages;
        } else {
            boolean isBreaking = false;
            if (object.categories != null) {
                isBreaking = object.categories.contains("breaking");
            }
            if (both) {
                if (loadImages && (object.isFirstArticle || isBreaking)) {
                    bigImage = true;
                }
            } else {
                if (!none) {
                    if (breaking) {
                        if (loadImages && isBreaking) {
                            bigImage = true;
                        }
                    } else {
                        if (mostrecent) {
                            if (loadImages && object.isFirstArticle) {
                                bigImage = true;
                            }
                        } else {
                            if (loadImages && object.isFirstArticle) {
                                bigImage = true;
                            }
                        }
                    }
                }
            }

        }
        return bigImage;
    }

    @Override
    public int getItemViewType(int position) {
        // Hiding wins over the big picture: with hidden slugs [apps] and categories "news,apps",
        // the split gives news and apps, apps matches, and 2 is returned before showBig is asked.
        if (!hiddenSlugs.isEmpty()) {
            ListArticle object = data.get(position);
            if (object.categories != null) {
                String catArray[] = object.categories.split(",");
                List<String> artCats = new ArrayList<String>();
                for (String tempS : catArray) {
                    String catName = tempS.replace(",", "");
                    artCats.add(catName);
                }
                for (int it = 0; it < artCats.size(); it++) {
                    if (hiddenSlugs.contains(artCats.get(it))) return 2;
                }
            }
        }
        return (showBig(data.get(position))) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values getItemViewType returns: 0, 1 and 2.
        return 3;
    }

}
