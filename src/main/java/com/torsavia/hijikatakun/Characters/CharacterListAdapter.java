/*
 * ArrayAdapter that shows each Character as a row with title, info and a first-image thumbnail in
 * a CharaImageView. It uses the view-holder pattern: a row view is inflated only when none is
 * recycled, and its child views are cached in the tag. One shared click listener makes a tapped
 * thumbnail blink.
 */
package com.torsavia.hijikatakun.Characters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavia.hijikatakun.DataContainer.Character;
import com.torsavia.hijikatakun.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CharacterListAdapter extends ArrayAdapter<Character> {


	private ListView listView;
	Context con;
	private LayoutInflater layoutInflater_;

	public CharacterListAdapter(Context context, int textViewResourceId,
			List<Character> objects, ListView listView) {
		super(context, textViewResourceId, objects);
		con = context;
		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the row's root layout parameters are not applied
			// against the ListView.
			convertView = layoutInflater_.inflate(R.layout.character_list_row, null);
	        holder = new ViewHolder();
	        holder.image1 = (CharaImageView)convertView.findViewById(R.id.image1);
	        holder.title = (TextView) convertView.findViewById(R.id.status);
	        holder.info = (TextView) convertView.findViewById(R.id.info);
	        holder.image1.setOnClickListener(imageClickListener);
	        convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Character character = getItem(position);
		holder.title.setText(character.getTitle());
		holder.info.setText(character.getInfo());
		// titleString stores the title as well, but nothing in this adapter reads it back.
		holder.titleString = character.getTitle();
		// The first image is used as the row thumbnail; a character with no image shows none.
		String url = character.getImages().isEmpty() ? null : character.getImages().get(0).content;
		ImageLoader.getInstance().displayImage(url, holder.image1);
		return convertView;
	}

	/**
	 * Caches the row's child views so a recycled row skips findViewById calls.
	 */
	class ViewHolder {
	    CharaImageView image1;
	    TextView title;
	    TextView info;
		String titleString;
	}

	/**
	 * A tap makes the tapped thumbnail blink.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((CharaImageView) v).startTimer();
		}
	};

}
