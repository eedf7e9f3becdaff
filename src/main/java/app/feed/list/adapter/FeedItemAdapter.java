package app.feed.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.petro.gas.reading.R;

import java.util.Hashtable;
import java.util.List;

/**
 * The rows of a feed list: a header row at 0 (null), placeholder rows (other nulls) and item rows
 * in the layout given. View types -2 (header) and -1 (placeholder) span the whole row.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_PLACEHOLDER = -1;
    public static final int TYPE_ITEM = 1;

    private final ApplicationContext app;
    private List<FeedItem> items;
    private final Module module;
    private final Hashtable<Long, Feed> feedsById;
    private final Hashtable<Long, Module> modulesById;
    private final int itemLayout;
    private final int altLayout;
    private final int spacingPx;
    private final boolean gridCell;
    private final boolean listRow;
    private final String layoutName;
    private final ListConfig listConfig;
    private final int cellsPerRow;

    public FeedItemAdapter(ApplicationContext app, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int altLayout, int spacingPx, boolean gridCell,
                           boolean listRow, String layoutName, ListConfig listConfig, int cellsPerRow) {
        this.app = app;
        this.items = items;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.itemLayout = itemLayout;
        this.altLayout = altLayout;
        this.spacingPx = spacingPx;
        this.gridCell = gridCell;
        this.listRow = listRow;
        this.layoutName = layoutName;
        this.listConfig = listConfig;
        this.cellsPerRow = cellsPerRow;
    }

    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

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

    public void setUpdatesEnabled(boolean enabled) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return items.get(position) == null ? TYPE_PLACEHOLDER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout = viewType == TYPE_HEADER ? R.layout.feeditem_header : viewType == TYPE_PLACEHOLDER ? R.layout.feeditem_placeholder : itemLayout;
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            return;
        }
        TextView title = holder.itemView.findViewById(R.id.title);
        if (title != null) {
            title.setText(item.getTitle());
        }
    }
}
