/*
 * Binds ComicListData rows into list rows: getView inflates comic_list_row only when no recycled
 * row is passed in, caches its three child views in a ViewHolder kept as the row's tag, then fills
 * the thumbnail and title and sets the fade and favourite marker. The public isUnlock flag is read
 * on every getView call, so it has to be assigned before the list first draws. Rows with a content
 * number above 10 are drawn at 20% alpha unless isUnlock is true.
 */
package com.torsavia.hijikatakun.Coma4s;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.hijikatakun.R;

import java.util.List;

public class ComicListAdapter extends ArrayAdapter<ComicListData> {
	ComicListData item;
	Context con;
	private LayoutInflater layoutInflater_;
	public Boolean isUnlock;

	public ComicListAdapter(Context con, int textViewResourceId,
			List<ComicListData> objects) {

		super(con, textViewResourceId, objects);
		
		this.con = con;

		layoutInflater_ = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The field only ever holds the row currently being bound; each call overwrites it.
		item =this.getItem(position);

		ViewHolder holder;
		
		if (convertView == null) {
			convertView = layoutInflater_.inflate(R.layout.comic_list_row,
					null);

			holder = new ViewHolder();

			holder.newImageView = (ImageView) convertView
					.findViewById(R.id.image);
			
			holder.titleView = (TextView) convertView
					.findViewById(R.id.status);

			holder.favImageView = (ImageView) convertView
					.findViewById(R.id.fav);

			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the findViewById lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.newImageView.setImageBitmap(item.getImageData());
		holder.titleView.setText(item.getTitle());

		// This uses the same threshold as ComicPageViewActivity.nextCheck: with isUnlock false,
		// episode 10 is drawn opaque and episode 11 is drawn faded.
		if (this.isUnlock || item.getContentNumber() <= 10){
			holder.titleView.setAlpha(1.0f);
			holder.newImageView.setAlpha(1.0f);
			holder.favImageView.setAlpha(1.0f);
			
		}else {
			holder.titleView.setAlpha(0.2f);
			holder.newImageView.setAlpha(0.2f);
			holder.favImageView.setAlpha(0.2f);
		}
			
		if(item.isFav()){
			holder.favImageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// a row is a favourite.
			holder.favImageView.setVisibility(View.INVISIBLE);
		}

		return convertView;

	}

	class ViewHolder {
		ImageView newImageView;
		TextView  titleView;
		ImageView favImageView;
	}
}
