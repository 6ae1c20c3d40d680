package com.sysazo.dangdutremix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as written in the Audio5913NN_track_types arrays:
	 * "stream" (a live stream), "asset" (bundled with the app), "file" (a remote file)
	 * and "playlist" (a remote playlist that is expanded into its tracks at run time).
	 */
	public enum TrackType {
		/**
		 * These names are parcelled and parsed by name. Renaming one breaks values written under
		 * the old name.
		 */
		STREAM, ASSET, FILE, PLAYLIST;

		static TrackType parse(String type) {
			// Null gives FILE. An unknown name throws IllegalArgumentException. For example, "
			// stream " gives STREAM. Locale.US keeps the upper-casing of "playlist" independent of
			// the device locale.
			return type == null ? FILE : valueOf(type.trim().toUpperCase(Locale.US));
		} // parse

		public boolean isLiveStream() {
			return this == STREAM;
		} // isLiveStream
	} // TrackType

	/**
	 * Its uri is null, so it matches no item but itself.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType source = TrackType.FILE;

	public AudioItem() {
	} // AudioItem

	AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	} // AudioItem

	/**
	 * Shared value for "no current item"
	 */
	public static AudioItem empty() {
		return EMPTY;
	} // empty

	/**
	 * Null-safe test for the same track
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls, or the same object, count as the same track. Otherwise the uri decides.
		return a == b || (a != null && a.matches(b));
	} // areSame

	public boolean matches(AudioItem other) {
		// Only the uri is compared. An item with a null uri matches nothing.
		return other != null && uri != null && uri.equals(other.uri);
	} // matches

	public boolean isRemote() {
		// The scheme test is case-sensitive.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	} // isRemote

	public boolean isDownloadable() {
		// Only remote FILE tracks are downloaded. Streams and playlists never are.
		return isRemote() && source == TrackType.FILE;
	} // isDownloadable

	public boolean isAsset() {
		return source == TrackType.ASSET;
	} // isAsset

	@Override
	public int describeContents() {
		return 0;
	} // describeContents

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order must match the read order in createFromParcel.
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(source.name());
	} // writeToParcel

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			// valueOf must find the name that writeToParcel wrote.
			item.source = TrackType.valueOf(in.readString());
			return item;
		} // createFromParcel

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		} // newArray
	};
} // AudioItem
