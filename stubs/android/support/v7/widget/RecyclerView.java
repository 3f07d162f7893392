package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the Android support library's RecyclerView: a framework ListView whose adapter
 * creates and binds view holders the way a RecyclerView adapter does. Rows are laid out
 * vertically, as a LinearLayoutManager does.
 */
public class RecyclerView extends ListView {
    private static final int NO_POSITION = -1;
    private Adapter adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A size hint; a ListView measures its rows the same way either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** The manager then scrolls this list and reads its visible rows. */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.list = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.list = this;
        }
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * A list adapter in the RecyclerView form: getView reuses the holder kept in a recycled row's
     * tag or creates one, then binds it to the position.
     */
    public abstract static class Adapter extends BaseAdapter {

        public abstract int getItemCount();

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        @Override
        public int getCount() {
            return getItemCount();
        }

        /** The adapter's data is reached through the holders only, so there is no item object. */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Any recycled row holding a ViewHolder is rebound whatever its view type, whereas
            // RecyclerView keeps holders apart by view type.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /** A row view and the position it was last bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position last bound, or -1 before binding. */
        public int getAdapterPosition() {
            // This is always the last bound position; unlike RecyclerView, it is not changed by
            // pending data changes or set to -1 when the item is removed.
            return position;
        }
    }
}
