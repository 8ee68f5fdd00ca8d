package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class AudioFileP extends Node {

	private boolean hasAlbumCover = false;
	private String albumTitle = "";
	private String artist = "";

	public AudioFileP(String path) {
		super(path);
		setMimeType("audio/*");
		setIcon(R.drawable.icon_audio_file);
	}

	public String getAlbumTitle() {
		// The setters accept null, so both getters turn null into an empty string for callers.
		return albumTitle != null ? albumTitle : "";
	}

	public String getArtist() {
		return artist != null ? artist : "";
	}

	public boolean isHasAlbumCover() {
		return hasAlbumCover;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setHasAlbumCover(boolean hasAlbumCover) {
		this.hasAlbumCover = hasAlbumCover;
	}
}
