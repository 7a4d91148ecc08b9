/*
 * Each row's ViewHolder forwards taps and context-menu creation to the two listeners, passing the
 * row's adapter position. setPlaylist swaps the list and redraws every row, and onBindViewHolder
 * reads the playlist's current index and playbackState, so a change to either shows only after the
 * rows are rebound.
 */
package com.ixdaren.taylorswiftsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked by its playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ItemMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		final TextView description;

		final TextView state;

		ViewHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.item_title);
			description = row.findViewById(R.id.item_description);
			state = row.findViewById(R.id.item_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read when the tap happens rather than kept from binding, so it names
			// the row as it stands now.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;

	private final ItemClickListener clickListener;

	private final ItemMenuListener menuListener;

	/**
	 * Binding reads this directly; setPlaylist swaps it and redraws the rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the new list can differ in length and in its current track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives zero rows, so onBindViewHolder is never called while playlist is
		// null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		// The current row is highlighted; its state shows while it plays, pauses or prepares.
		boolean current = playlist.isCurrent(position);
		// Rows are recycled, so each bind sets the typeface and background for both the current
		// and the other rows.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Colour 0 is fully transparent and clears a highlight left from the row's earlier use.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
		// For example, the current row in Stopped hides the state label.
		boolean active = current && playlist.playbackState != null && playlist.playbackState != AudioService.PlaybackState.Stopped;
		holder.state.setText(active ? playlist.playbackState.name() : "");
		holder.state.setVisibility(active ? View.VISIBLE : View.GONE);
	}
}
