/*
 * Supplies RecyclerView rows for a Playlist, all inflated from one layout. Each row shows a title
 * (or a numbered or default fallback), a description that collapses when empty, and, on the
 * current item only, an icon for the playlist's playback state. Each TrackViewHolder listens to
 * its own row's clicks and context-menu requests and forwards the adapter position to the
 * listeners given at construction. setPlaylist swaps the data and rebinds every row.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A class that knows how to provide views for the items in a playlist.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {

	/**
	 * Called with the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		public void onItemClick(int position);
	}

	public interface ContextMenuListener {
		public void onContextMenu(ContextMenu menu, int position);
	}

	/**
	 * May be null, in which case the item count is zero and binding does nothing.
	 */
	Playlist playlist;
	private LayoutInflater inflater;
	private final int layoutId;
	private ItemClickListener clickListener;
	private ContextMenuListener menuListener;
	/**
	 * When true, descriptions are parsed as HTML and only their text is shown.
	 */
	private boolean useHtml;
	private String trackFormat;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		layoutId = R.layout.audio_list_row_radio53422;
		// Read once here, then formatted with the one-based position for untitled tracks.
		trackFormat = context.getResources().getString(R.string.track_n);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ everywhere, so a full data-set change is signalled instead
		// of per-item updates.
		notifyDataSetChanged();
	}

	// Returns the number of items to display.
	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item that moves to another position gets a
		// different id.
		return position;
	}

	// Binds the item at the given position to the view holder.
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast relies on every holder being created by onCreateViewHolder below.
		final TrackViewHolder vh = (TrackViewHolder)holder;
		if (playlist != null && vh != null) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {

				if (vh.title != null) {
					String title = item.title;
					// If the title is missing or empty, a multi-item playlist shows the format
					// with position + 1 (with the fallback format, position 0 reads "Track 1"),
					// and a single-item playlist uses the single-track default title.
					if (title != null && title.length() > 0) {
						vh.title.setText(title);
					}
					else if (getItemCount() > 1) {
						vh.title.setText(String.format(trackFormat != null ? trackFormat : "Track %d", position + 1));
					}
					else {
						vh.title.setText(R.string.single_track_default_title);
					}
				}

				if (vh.description != null) {
					if (useHtml) {
						if (item.description != null && item.description.length() > 0) {
							// Html.fromHtml parses the markup, and toString keeps only its text.
							vh.description.setText(Html.fromHtml(item.description).toString());
							vh.description.setVisibility(View.VISIBLE);
						}
						else {
							// Clearing the text and hiding the view stops a recycled row from
							// showing the previous item's description and frees its space.
							vh.description.setText("");
							vh.description.setVisibility(View.GONE);
						}
					}
					else {
						if (item.description != null && item.description.length() > 0) {
							vh.description.setText(item.description);
							vh.description.setVisibility(View.VISIBLE);
						}
						else {
							vh.description.setText("");
							vh.description.setVisibility(View.GONE);
						}
					}
				}

				if (vh.playMarker != null) {
					// The current item shows a stop, pause or play icon for Stopped, Paused or any
					// other state.
					if (playlist.isCurrent(position)) {
						if (playlist.state == AudioService.PlaybackState.Stopped) {
							vh.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
						}
						else if (playlist.state == AudioService.PlaybackState.Paused) {
							vh.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
						}
						else {
							vh.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
						}
						vh.playMarker.setVisibility(View.VISIBLE);
					}
					else {
						// INVISIBLE rather than GONE keeps the marker's space, so rows line up
						// whether or not they hold the current item.
						vh.playMarker.setVisibility(View.INVISIBLE);
					}
				}
			}
			else {
				// Handle the case where the item is null.
				if (vh.title != null) {
					vh.title.setText("Error: item "+position+" is null");
				}
				if (vh.description != null) {
					vh.description.setText("");
				}
			}
		}
	}

	// Creates new views (invoked by the layout manager).
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		return new TrackViewHolder(v);
	}

	/**
	 * Provide a reference to the type of views you're using
	 */
	public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		TextView title = null;
		TextView description = null;
		ImageView playMarker = null;

		public TrackViewHolder(View itemView) {
			super(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);

			// findViewById gives null for any id the layout lacks, which is why onBindViewHolder
			// checks each view before use.
			title = (TextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
			playMarker = (ImageView) itemView.findViewById(R.id.play_marker);
		}

	    @Override
	    public void onClick(View v) {
	    	// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
	    	// removed; that value is passed on unchanged.
	    	int position = getAdapterPosition();
	    	clickListener.onItemClick(position);
	    }

	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
	    	int position = getAdapterPosition();
	    	// Uses the same position lookup as onClick, so the menu listener can likewise receive
	    	// NO_POSITION.
	    	menuListener.onContextMenu(menu, position);
	    }

	}
	
}
