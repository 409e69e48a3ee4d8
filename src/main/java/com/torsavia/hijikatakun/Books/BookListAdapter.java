/*
 * Shows each Book as a list row with its cover, title, volume number, price or status, and
 * outline. Rows are reused: the first inflation stores a ViewHolder in the row's tag, and later
 * binds for recycled views read the view references from it instead of calling findViewById again.
 */
package com.torsavia.hijikatakun.Books;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavia.hijikatakun.DataContainer.Book;
import com.torsavia.hijikatakun.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BookListAdapter extends ArrayAdapter<Book> {
    private LayoutInflater layoutInflater_;
	Context con=null;

	private ListView listView;
    
	public BookListAdapter(Context con,int textViewResourceId,List<Book> paramList,ListView listView) {
        super(con, textViewResourceId, paramList);
		this.con=con;

        layoutInflater_ = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView=listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and has its views looked up. A recycled row already carries
        // its holder in the tag.
        if (convertView == null) {
            convertView = layoutInflater_.inflate(R.layout.book_list_row, null);
            holder = new ViewHolder();
            holder.cover_image=(ImageView)convertView.findViewById(R.id.cover_image);
            holder.title=(TextView)convertView.findViewById(R.id.title);
            holder.content_number=(TextView)convertView.findViewById(R.id.content_number);
            holder.price=(TextView)convertView.findViewById(R.id.price);
            holder.outline=(TextView)convertView.findViewById(R.id.outline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
		
		//リストビューに表示するデータ取得
	    Book item = getItem(position);

		holder.title.setText(item.title);
		holder.content_number.setText("Vol."+String.valueOf(item.content_number));
		String price=null;
		// Matches the detail screen button: unpaid books show their price, status 1 and 2 show
		// fixed labels, and any other value sets null text.
		switch (item.local_status) {
			case 0:
				price = item.price;
				break;
			case 1:
				price = "ダウンロード可";
				break;
			case 2:
				price = "課金済み";
				break;
		}

		holder.price.setText(price);
		holder.outline.setText(item.outline);

		String url=item.cover_image_url;
		// Called on every bind, recycled rows included, so each view is given the cover URL of the
		// row it now shows.
		ImageLoader.getInstance().displayImage(url, holder.cover_image);

        // Viewを返す
        return convertView;
    }

    /**
     * Keeps one row's view references so a recycled row can be rebound without looking them up
     * again.
     */
    class ViewHolder {
        ImageView cover_image;
        TextView title;
        TextView content_number;
        TextView price;
        TextView outline;
    }
}
