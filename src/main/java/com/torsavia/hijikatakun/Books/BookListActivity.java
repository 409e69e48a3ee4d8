/*
 * Lists the books stored in the local database and opens BookDetailActivity for the tapped one,
 * passing its postid. The list is rebuilt from the database in findData on every onResume, so
 * status changes made on the detail screen appear when the user comes back. Swipe-to-refresh calls
 * requestData, which has RequestManager fetch server data under key 4 starting from the last
 * stored refresh date. On completion it reloads the list, saves the new refresh date and posts a
 * toast message through EventBus.
 */
package com.torsavia.hijikatakun.Books;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.DataContainer.Book;
import com.torsavia.hijikatakun.DbManagers.BookDbManager;
import com.torsavia.hijikatakun.EventBusMessage;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.RequestManager;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class BookListActivity extends BaseActivity {

	ListView listview = null;
	ArrayList<Book> listData =  null;
	BookListAdapter listAdapter = null;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The pull gesture passes true, which is the only case in which completion reloads the list
     * and saves the refresh date.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            requestData(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_list);

        TextView navBarTitle = (TextView)findViewById(R.id.navBarTitle);
        navBarTitle.setText("漫画");

        Button backButton = (Button)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });


		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_red_light);

		// リストビューのイベント設定
        listview=(ListView)findViewById(R.id.listView);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// listviewをタップ時に呼ばれる処理
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
				// タップされたアイテムを取得
				Book item = (Book)listview.getItemAtPosition(position);
				
				Intent intent=new Intent(getApplicationContext(), BookDetailActivity.class);
				// BookDetailActivity reads this extra back and casts it to Integer.
				intent.putExtra("POSTID",item.postid);
				startActivity(intent);
			}
		});
    }
	
    protected void onStart() {
        super.onStart();
        HijikatakunApplication application = (HijikatakunApplication)getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName("漫画画面");
        // A screen-view hit is sent on every start, including each return from the detail screen.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		
		// Detaches the adapter from the list view when the activity is destroyed.
		listview.setAdapter(null);
	    listAdapter=null;
    }

    @Override
    public void onResume() {
        super.onResume();
        findData();
    }

	/**
	 * Webサーバーからデータを取得する
	 * 取得後メソッドonStateComplete使用、DBから表示処理するようにして下さい
	 * @param isPull プルダウンによるリクエストか否か
	 */
	public void requestData(final boolean isPull) {
		
		// A pull gesture already shows the spinner itself, so it is turned on here only for calls
		// made from code.
		if(!isPull)
	        mSwipeRefreshLayout.setRefreshing(true);
	            // より下位の項目の前回取得時点を取得
		final PrefManager pref=new PrefManager();
		RequestManager m=new RequestManager();
		m.setContext(this);
		// The same key 4 is used for the refresh date read here and for the one written in
		// onStateComplete.
		m.requestServerData(4, pref.lastRefreshDate(4), new RequestManager.RequestManagerListener() {
			@Override
			public void onStateComplete(int resultCount) {
		        mSwipeRefreshLayout.setRefreshing(false);
				// A request not started by a pull neither reloads the list nor moves the refresh
				// date, so the next request starts from the same date.
				if(isPull) {
					findData();
					pref.setRefreshDate(4);
				}
				HashMap<String, String> data=new HashMap<String, String>();
				// For example, a result count of 3 posts "3 コ更新キター！！", while 0 or less posts
				// "完了！".
				if(resultCount>0)
					data.put("title", resultCount + " コ更新キター！！");
				else
					data.put("title", "完了！");
				// The toast is shown by whatever subscribes to "toast.message" on the default
				// EventBus, not by this activity.
				EventBus.getDefault().post(new EventBusMessage("toast.message", data));
			}
			
			@Override
			public void onRequestErrorResponse(VolleyError error) {
				mSwipeRefreshLayout.setRefreshing(false);
		        String errorMessage=volleyRequestErrorMessage(error);
		        
		        new AlertDialog.Builder(BookListActivity.this)
		        	.setTitle("受信エラー")
		        	.setMessage(errorMessage+"\nしばらく待ってから試してください")
		        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {}
			        })
			        .show();
			}

			@Override
			public void onDbError(String message,JSONException e) {
				mSwipeRefreshLayout.setRefreshing(false);
				// Only the message is shown; the JSONException is not logged here.
				showToast("DBエラー:"+message, Toast.LENGTH_SHORT, BookListActivity.this);
			}
		});
    }
    
	public void findData()
	{
		final Context con=this;
		// The progress indicator is shown and dismissed around a database read on the UI thread,
		// within the same call.
		startProgress("読み込み中..", con);

		BookDbManager db=new BookDbManager();
		listData=db.getAllContents();
		
		// A new adapter is made on every reload. Resource id 0 is fine because getView inflates
		// its own row layout.
		listAdapter=new BookListAdapter(con,0,listData,listview);
	    listview.setAdapter(listAdapter);
	    dismissProgress();
	}

	/**
	 * データの削除
	 */
	public void deleteItem(long ParseId) {
		// Removes the row, then rebuilds the whole list from the database so the deleted book
		// disappears.
		BookDbManager db=new BookDbManager();
		db.deleteItem(ParseId);
		findData();
	}
}
