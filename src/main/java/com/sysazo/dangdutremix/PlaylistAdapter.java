/*
 * Shows one row per track of the current playlist, inflated from rowLayoutResId: the title, or a
 * placeholder when it is empty, the description, hidden when empty, and an indicator on the
 * current row only. Tap and context-menu listeners are attached once per holder and read its
 * adapter position when the event happens, so a recycled holder reports its present row.
 * setPlaylist swaps the list and rebinds every row; a null playlist gives no rows.
 */
package com.sysazo.dangdutremix;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row for each track of a playlist, with its title and description; the current track is
 * marked, with the player's state. A tap and a long press are handed to the screen with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	} // ItemClickListener

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	} // ContextMenuListener

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, giving zero rows and null from getItem.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	} // PlaylistAdapter

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, so a moved cursor or a changed playerState shows up after this or
		// another notify call.
		notifyDataSetChanged();
	} // setPlaylist

	/**
	 * The track at the position, or null
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	} // getItem

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	} // getItemCount

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// RecyclerView.ViewHolder is abstract, hence the empty subclass; the row's views are
		// looked up again on each bind.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false)) {
		};
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so a reused holder reports its present row;
				// during an update it can be RecyclerView.NO_POSITION (-1), which the listener
				// receives as is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				// Reads the position the same way as the click; the listener also makes the row
				// long-clickable.
				menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	} // onCreateViewHolder

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Bound positions are below getItemCount, so the item is there.
		AudioItem item = getItem(position);
		TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
		TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);
		ImageView indicator = (ImageView) holder.itemView.findViewById(R.id.row_indicator);
		title.setText(item.title != null && item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
		description.setText(item.description);
		description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// INVISIBLE rather than GONE keeps the indicator's space in the row's layout.
		indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// The play icon shows for Playing, the pause icon for any other state.
		indicator.setImageResource(playlist.playerState == AudioService.PlayerState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
	} // onBindViewHolder
} // PlaylistAdapter
