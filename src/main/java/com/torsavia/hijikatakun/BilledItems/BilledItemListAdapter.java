/*
 * Renders each BilledItem as a row showing its title and a Japanese status label. Inflated rows
 * are reused through a ViewHolder kept in each row's tag.
 */
package com.torsavia.hijikatakun.BilledItems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavia.hijikatakun.R;

import java.util.List;

//課金アイテム一覧アダプタ

public class BilledItemListAdapter extends ArrayAdapter<BilledItem> {

    private LayoutInflater layoutInflater_;
    Context con;
    private ListView listView;

    public BilledItemListAdapter(Context context, int textViewResourceId, List<BilledItem> objects, ListView lv)
    {
        super(context, textViewResourceId, objects);
        this.con = context;
        layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView =lv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {

            convertView = layoutInflater_.inflate(R.layout.billed_item_list_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        }

        else {

            holder = (ViewHolder) convertView.getTag();
        }

        BilledItem item = getItem(position);

        //各項目の表示処理
        //タイトル
        holder.title.setText(item.title);

        //ステータス
        String strStatus = null;
        // Status 1 maps to unpaid, 2 to paid, and 3 to bought by an existing user. Any other value
        // leaves strStatus null, and the status label shows nothing.
        switch(item.status) {

            case 1: strStatus = "未課金"; break;
            case 2: strStatus = "課金済み"; break;
            case 3: strStatus = "既存ユーザー購入済み"; break;
        }
        holder.status.setText(strStatus);

        return convertView;
    }

    /**
     * Holds one row's two text views so that getView can refill them without searching the layout
     * again.
     */
    class ViewHolder {

        //タイトル
        TextView title;
        //ステータス
        TextView status;

    }
}
