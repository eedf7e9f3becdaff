package app.feed.list.adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of a feed list: a header row at 0 (null), placeholder rows (other nulls) and item rows.
 * An item row's view type is its layout: altLayout for an item with three or more images in its
 * content (when altLayout is not -1), itemLayout otherwise. The lists share one view pool, and the
 * layout as view type keeps rows of other layouts apart.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.RowHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_PLACEHOLDER = -1;
    /** How often the relative dates are rebound while updates are enabled. */
    private static final long DATE_UPDATE_MILLIS = 60000;
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext app;
    private List<FeedItem> items;
    private final int itemLayout;
    private final int altLayout;
    private final int spacingPx;
    private final int titleColor;
    private final int secondaryColor;
    private final int backgroundColor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dateUpdater = new Runnable() {
        @Override
        public void run() {
            notifyItemRangeChanged(0, getItemCount());
            handler.postDelayed(this, DATE_UPDATE_MILLIS);
        }
    };

    /**
     * The module, feedsById, modulesById, the two layout flags, the layout name, listConfig and the
     * cell count describe the list for the fragment; the rows need none of them (each item holds its feed).
     */
    public FeedItemAdapter(ApplicationContext app, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int altLayout, int spacingPx, boolean gridCell,
                           boolean listRow, String layoutName, ListConfig listConfig, int cellsPerRow) {
        this.app = app;
        this.items = items;
        this.itemLayout = itemLayout;
        this.altLayout = altLayout;
        this.spacingPx = spacingPx;
        boolean dark = app.themeManager.isDarkTheme();
        titleColor = ContextCompat.getColor(app, dark ? R.color.main_text_dark : R.color.main_text_light);
        secondaryColor = ContextCompat.getColor(app, dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        backgroundColor = ContextCompat.getColor(app, dark ? R.color.card_background_dark : R.color.card_background_light);
    }

    /** The item at position; null for the header, a placeholder or a position out of range. */
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The live list, header and placeholders included. */
    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** Starts or stops rebinding the rows every minute, so their relative dates stay true. */
    public void setUpdatesEnabled(boolean enabled) {
        handler.removeCallbacks(dateUpdater);
        if (enabled) {
            handler.postDelayed(dateUpdater, DATE_UPDATE_MILLIS);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? TYPE_HEADER : TYPE_PLACEHOLDER;
        }
        return altLayout != -1 && contentImages(item).size() >= 3 ? altLayout : itemLayout;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.feeditem_header : viewType == TYPE_PLACEHOLDER ? R.layout.feeditem_placeholder : viewType;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (viewType == TYPE_PLACEHOLDER && app.themeManager.isDarkTheme()) {
            view.setBackgroundResource(R.color.placeholder_dark);
        } else if (viewType != TYPE_HEADER && viewType != TYPE_PLACEHOLDER) {
            view.setPadding(spacingPx / 2, spacingPx / 2, spacingPx / 2, spacingPx / 2);
        }
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            return;
        }
        List<String> images = contentImages(item);
        View row = ((ViewGroup) holder.itemView).getChildAt(0);
        if (row instanceof CardView) {
            ((CardView) row).setCardBackgroundColor(backgroundColor);
        } else {
            row.setBackgroundColor(backgroundColor);
        }
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(item.getIsRead() ? secondaryColor : titleColor);
        holder.feedTitle.setText(item.getFeed() == null ? null : item.getFeed().getTitle());
        holder.feedTitle.setTextColor(secondaryColor);
        holder.date.setText(item.getPubDate() == null ? null : DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()));
        holder.date.setTextColor(secondaryColor);
        if (holder.thumbnail2 != null) {
            holder.thumbnail.setImageURI(images.get(0));
            holder.thumbnail2.setImageURI(images.get(1));
            holder.thumbnail3.setImageURI(images.get(2));
        } else {
            String thumbnail = item.getThumbnail() != null ? item.getThumbnail() : images.isEmpty() ? null : images.get(0);
            holder.thumbnail.setVisibility(thumbnail == null ? View.GONE : View.VISIBLE);
            holder.thumbnail.setImageURI(thumbnail);
        }
        if (holder.summary != null) {
            holder.summary.setText(item.getSummary());
            holder.summary.setTextColor(secondaryColor);
        }
        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(app.playingItemId);
        item.playState = app.playState;
        holder.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
        bindDownload(holder, item);
    }

    /** The state of the item's download, with its progress while it downloads. */
    private void bindDownload(RowHolder holder, FeedItem item) {
        int state = item.DownloadState;
        boolean known = state >= Download.STATE_QUEUED && state <= Download.STATE_FAILED;
        boolean downloading = state == Download.STATE_DOWNLOADING;
        holder.downloadStatus.setVisibility(known ? View.VISIBLE : View.GONE);
        if (known) {
            String text = app.getResources().getStringArray(R.array.download_states)[state];
            // The figure shows once the download's size is known.
            holder.downloadStatus.setText(downloading && item.PercentDownloaded >= 0 ? text + " " + (int) item.PercentDownloaded + "%" : text);
        }
        holder.downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.downloadProgress.setProgress((int) item.PercentDownloaded);
    }

    /** The addresses of the images in the item's content, in order. */
    private static List<String> contentImages(FeedItem item) {
        List<String> images = new ArrayList<>();
        if (item.getDescription() != null) {
            Matcher matcher = IMAGE.matcher(item.getDescription());
            while (matcher.find()) {
                images.add(matcher.group(1));
            }
        }
        return images;
    }

    /** The views of a row; all null for the header and placeholder rows. */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feedTitle;
        final TextView date;
        final TextView summary;
        final SimpleDraweeView thumbnail;
        final SimpleDraweeView thumbnail2;
        final SimpleDraweeView thumbnail3;
        final ImageView star;
        final ImageView playing;
        final TextView downloadStatus;
        final ProgressBar downloadProgress;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            feedTitle = view.findViewById(R.id.feed_title);
            date = view.findViewById(R.id.date);
            summary = view.findViewById(R.id.summary);
            thumbnail = view.findViewById(R.id.thumbnail);
            thumbnail2 = view.findViewById(R.id.thumbnail2);
            thumbnail3 = view.findViewById(R.id.thumbnail3);
            star = view.findViewById(R.id.star);
            playing = view.findViewById(R.id.playing);
            downloadStatus = view.findViewById(R.id.download_status);
            downloadProgress = view.findViewById(R.id.download_progress);
        }
    }
}
