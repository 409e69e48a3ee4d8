/*
 * Holds one list row's values, filled from a Comic and a thumbnail by setComicData. The title is
 * prefixed with the episode number, and the thumbnail is kept only while the comic is unread.
 */
package com.torsavia.hijikatakun.Coma4s;

import android.graphics.Bitmap;

import com.torsavia.hijikatakun.DataContainer.Comic;

public class ComicListData {

	private long postid_;
	private long contentNumber_;
	private String title_;
	private boolean fav_;

	private Bitmap imageData_;

	public void setComicData(Comic c, Bitmap imageData) {
		this.postid_ = c.postid;
		this.contentNumber_ = c.content_number;
		this.fav_ = c.fav;

		// For example, content_number 3 and title "X" give "3話 X".
		this.title_ = c.content_number + "話 " + c.title;

		// For a read comic, imageData_ keeps its previous value, which is null on a fresh object,
		// so the row shows no thumbnail.
		if(c.unread){
			this.imageData_ = imageData;
		}
	}

	public long getPostId() {
		return postid_;
	}

	public boolean isFav() {
		return fav_;
	}

	public void setImageData(Bitmap imageData) {
		this.imageData_ = imageData;
	}

	public Bitmap getImageData() {
		return imageData_;
	}

	public long getContentNumber() {
		return contentNumber_;
	}

	public void setTitle(String t) {
		this.title_ = t;
	}

	public String getTitle() {
		return title_;
	}

}
