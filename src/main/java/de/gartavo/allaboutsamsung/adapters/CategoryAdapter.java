/*
 * Binds a list of categories to rows of a given layout, each with a title and, in configuration
 * mode, a toggle image showing whether the category's slug is hidden. The constructor fixes the
 * layout, the mode, the hidden slugs and the localized all-articles title. getView reuses rows
 * through a ViewHolder kept in the row's tag, and addItems appends to the list and asks the list
 * view to redraw.
 */
package de.gartavo.allaboutsamsung.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.object.ListCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private List<ListCategory> data = null;
    /**
     * Static, so every instance shares the inflater set by the latest constructor.
     */
    private static LayoutInflater sInflater = null;
    private boolean hideConfig = false;
    private int layout;
    private List<String> hiddenSlugs;
    private static final int titleFieldId = R.id.catName;
    private String allArticlesStr;

    public CategoryAdapter(final Context ctx, List<ListCategory> data, int layout, boolean hideConfig, List<String> hiddenSlugs) {
        this.layout = layout;
        sInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.hideConfig = hideConfig;
        // A null list becomes an empty one, so contains() in getView needs no null check.
        if (hiddenSlugs != null) this.hiddenSlugs = hiddenSlugs;
        else this.hiddenSlugs = new ArrayList<String>();
        allArticlesStr = ctx.getString(R.string.allArticles);
    }

    public void addItems(List<ListCategory> newCategories) {
        // Appends to the list passed to the constructor, so the caller's list grows too; that list
        // must not be null.
        data.addAll(newCategories);
        notifyDataSetChanged();
    }

    public String getTitle(int position) {
        return data.get(position).title;
    }

    public String getSlug(int position) {
        return data.get(position).slug;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Only a new row is inflated and has its views looked up; a recycled row brings its
        // ViewHolder in its tag.
        if (convertView == null) {
            view = sInflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(titleFieldId);
            holder.btn = (ImageView) view.findViewById(R.id.btnView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (position < data.size()) {
            ListCategory cat = data.get(position);
            String titleString = cat.title;
            holder.title.setText(titleString);
            // The toggle is hidden for the all-articles row and for a null title, and shows
            // checked only when the slug is hidden; outside this mode the button keeps whatever
            // the layout or a recycled row left.
            if (hideConfig) {
                if (cat.title != null && !cat.title.equals(this.allArticlesStr)) {
                    holder.btn.setVisibility(View.VISIBLE);
                } else {
                    holder.btn.setVisibility(View.GONE);
                }
                if (hiddenSlugs.contains(cat.slug) && cat.title != null && !cat.title.equals(this.allArticlesStr)) {
                    holder.btn.setImageResource(R.drawable.btn_check_buttonless_on);
                } else {
                    holder.btn.setImageResource(R.drawable.btn_check_buttonless_off);
                }
            }

        }
        return view;

    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public TextView title;
        public ImageView btn;
    }

}
