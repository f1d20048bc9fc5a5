/*
 * Adapts a list of feed items that can hold null slots to a RecyclerView. getItemViewType picks
 * the kind of row. onCreateViewHolder builds the matching view: an empty View, an 8dp FrameLayout,
 * or an inflated layout padded by spacingPx. onBindViewHolder fills in an item's title, feed name
 * and date, star, download status, summary and up to three images. The caller owns the list, and
 * addItems and removeItem change it in place and send the matching change notices. The active flag
 * is read at bind time to decide whether images load.
 */
package app.feed.list.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.common.DisplayUtils;
import app.util.DateHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.SettingsManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import net.i_Favorites.TVnews.R;

import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds feed items into the item layout it is given (the second one, where given, for an item
 * with three or more images). Null entries are the list's slots: the header at 0 (view type -2)
 * and placeholders (-1), which are ad slots; ads are not rebuilt, so a placeholder is an empty
 * stand-in. Items are view type 1, or 3 with three images.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<FeedItem> items;
    public Module module;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    public int layoutId;
    /**
     * A value of -1 means there is no three-image layout, so every item uses layoutId.
     */
    public int layoutId3Thumb;
    public int spacingPx;
    public boolean isGrid;
    public boolean showSummary;
    public String layout;
    public SettingsManager listSettings;
    public int fullSpan;
    /**
     * Images load only while the list is active (resumed).
     */
    public boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int layoutId3Thumb, int spacingPx,
                           boolean isGrid, boolean showSummary, String layout, SettingsManager listSettings, int fullSpan) {
        this.context = context;
        this.items = items;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layoutId = layoutId;
        this.layoutId3Thumb = layoutId3Thumb;
        this.spacingPx = spacingPx;
        this.isGrid = isGrid;
        this.showSummary = showSummary;
        this.layout = layout;
        this.listSettings = listSettings;
        this.fullSpan = fullSpan;
    }

    public FeedItem getItem(int position) {
        // Positions out of range, such as -1 from a click on a view with no holder, give null, the
        // same as a slot entry.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> added) {
        // The start index is taken before appending: with 20 items and 5 added, the insert notice
        // covers positions 20 to 24.
        int start = items.size();
        items.addAll(added);
        notifyItemRangeInserted(start, added.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf matches by equals and finds the first occurrence; an item that is not in the
        // list is ignored.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void setActive(boolean active) {
        // Nothing is rebound here; the new value takes effect as views are next bound.
        this.active = active;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Only a null at position 0 is the header; a null anywhere else is a placeholder.
            return position == 0 ? -2 : -1;
        }
        // An item with 3 or more image links is type 3 only when a three-image layout was given.
        // With two links, or with layoutId3Thumb at -1, it is type 1.
        return layoutId3Thumb != -1 && item.getImageLinks().size() >= 3 ? 3 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == -2) {
            view = new View(context);
        } else if (viewType == -1) {
            view = new FrameLayout(context);
            // The placeholder keeps a minimum height of 8dp, converted to pixels.
            view.setMinimumHeight(DisplayUtils.dpToPx(context, 8));
        } else {
            view = LayoutInflater.from(context).inflate(viewType == 3 ? layoutId3Thumb : layoutId, parent, false);
            // The same padding on all four sides sets the gap around each item; it is applied
            // once, when the view is created.
            view.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Header and placeholder views have nothing to bind.
            return;
        }
        View view = holder.itemView;
        TextView title = view.findViewById(R.id.title);
        title.setText(item.getTitle());
        // In either theme, read items take the footer colour and unread items the title colour.
        if (((ApplicationContext) context).uiHelper.isDarkTheme()) {
            title.setTextColor(context.getColor(item.getIsRead() ? R.color.theme_dark_footer : R.color.theme_dark_title));
        } else {
            title.setTextColor(context.getColor(item.getIsRead() ? R.color.theme_light_footer : R.color.theme_light_title));
        }
        // A missing map or an unknown feed id leaves the feed title empty.
        Feed feed = feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        String info = feed != null && feed.getTitle() != null ? feed.getTitle() : "";
        if (item.getPubDate() != null) {
            // Trimming removes the leading space when there is no feed title, so info is just the
            // date; with neither, it is empty.
            info += " " + DateHelper.formatDate(context, item.getPubDate(), TimeZone.getDefault());
        }
        ((TextView) view.findViewById(R.id.info)).setText(info.trim());
        view.findViewById(R.id.star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        TextView status = view.findViewById(R.id.download_status);
        // A completed download shows a fixed label, any other non-negative state shows the rounded
        // percentage, and a negative state hides the view.
        if (item.DownloadState == Download.STATE_COMPLETED) {
            status.setText(R.string.downloaded);
        } else if (item.DownloadState >= 0) {
            status.setText(Math.round(item.PercentDownloaded) + "%");
        }
        status.setVisibility(item.DownloadState >= 0 ? View.VISIBLE : View.GONE);
        TextView summary = view.findViewById(R.id.summary);
        // The layout may have no summary view, in which case this step is skipped.
        if (summary != null) {
            summary.setVisibility(showSummary && item.getDescription() != null ? View.VISIBLE : View.GONE);
            if (item.getDescription() != null) {
                // Html.fromHtml leaves the object replacement character U+FFFC where images were;
                // it is removed before trimming.
                summary.setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_COMPACT).toString().replace("\uFFFC", "").trim());
            }
        }
        int[] imageIds = {R.id.image, R.id.image2, R.id.image3};
        // Image views the layout lacks are skipped. The i-th view shows the i-th link, so an item
        // with two links hides the third view.
        for (int i = 0; i < imageIds.length; i++) {
            SimpleDraweeView image = view.findViewById(imageIds[i]);
            if (image == null) {
                continue;
            }
            boolean hasImage = i < item.getImageLinks().size();
            image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            // While inactive, visible image views keep whatever controller they already had.
            // setOldController hands the view's current controller to the builder for reuse.
            if (hasImage && active) {
                image.setController(Fresco.newDraweeControllerBuilder().setUri(Uri.parse(item.getImageLinks().get(i)))
                        .setRetainImageOnFailure(false).setOldController(image.getController()).build());
            }
        }
    }
}
