/*
 * Screen that lists characters from the local database and refreshes them from the server. Each
 * onResume reloads the list through CharacterDbManager. A swipe-to-refresh calls requestData,
 * which asks RequestManager for type-2 content newer than the last stored publish date and reports
 * the result through EventBus toasts or dialogs. In developer mode a long press offers to delete
 * one character and then reloads the list.
 */
package com.torsavia.hijikatakun.Characters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.DataContainer.Character;
import com.torsavia.hijikatakun.EventBusMessage;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.NetworkManager;
import com.torsavia.hijikatakun.Libraries.RequestManager;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class CharacterListActivity extends BaseActivity {

	ListView listview = null;
	ArrayList<Character> listData = null;
	CharacterListAdapter listAdapter = null;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_character_list);
		((TextView)findViewById(R.id.navBarTitle)).setText("キャラ");
		((Button)findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
		// Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
		        android.R.color.holo_green_light,
		        android.R.color.holo_red_light);
	    listview = (ListView) findViewById(R.id.listView);
	    final PrefManager prefManager = new PrefManager();
	    if(prefManager.isDeveloperMode()) listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) { 
	       		// The item is fetched by position from the ListView, so it is the Character
	       		// currently shown in that row.
	       		final Character item = (Character)listview.getItemAtPosition(pos);
	    		Log.d("DBG", "Long click : " + item.getTitle());
	    		 AlertDialog.Builder builder = new AlertDialog.Builder(CharacterListActivity.this);
	    		   builder.setTitle("削除");
	    		   builder.setMessage("No." + item.getContentNumber() + "を削除しますか？");
	    		   builder.setPositiveButton("削除する", new DialogInterface.OnClickListener() {
	    		     public void onClick(DialogInterface dialog, int which) {
	    		    	 	deleteItem(item.getPostId());
	    		     }
	    		   });
	    		   builder.setNegativeButton("しない", new DialogInterface.OnClickListener() {
	    		     public void onClick(DialogInterface dialog, int which) {
	    		     }
	    		   });
	    		   builder.show();
	    		   // Returning true consumes the long press, so it isn't also handled as a normal
	    		   // click.
	    		   return true;
			} 
	    });
	    if(!NetworkManager.check(this, true)) return;
	}

	@Override
	protected void onStart() {
	    super.onStart();
        // [START get_tracker]
        // Obtain the shared Tracker instance.
        HijikatakunApplication application = (HijikatakunApplication) getApplication();
        Tracker mTracker = application.getTracker();
        // [END get_tracker]

        // [START set_screen_name]
        mTracker.setScreenName("キャラ画面");
        // [END set_screen_name]

        // [START send_screen_view_hit]
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        // [END send_screen_view_hit]

	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
		// Detaching the adapter frees the list rows and their blinking image views when the
		// activity ends.
		listview.setAdapter(null);
		listAdapter = null;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		findData();
	}
	
	/**
	 * A swipe starts its own spinner, so it passes true and requestData does not turn the spinner
	 * on again.
	 */
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() { requestData(true);}
	};
	
	/**
	 * isPull decides two things: a call that isn't a pull turns the spinner on itself, and only a
	 * pull reloads the list and records the refresh date when the request completes.
	 */
	public void requestData(final boolean isPull) {
		if(!isPull)mSwipeRefreshLayout.setRefreshing(true);
		CharacterDbManager db = new CharacterDbManager();
		final PrefManager pref = new PrefManager();
		RequestManager request = new RequestManager();
		request.setContext(this);
		request.requestServerData(2, db.getLastPublishDate(), new RequestManager.RequestManagerListener(){

			@Override
			public void onStateComplete(int num_of_updates) {
				mSwipeRefreshLayout.setRefreshing(false);
				if(isPull) {
					findData();
					pref.setRefreshDate(2);
				}
				HashMap<String,String> map = new HashMap<String,String>();
				// For example 3 updates give "3 コ更新キター！！", and 0 gives "完了！".
				if(num_of_updates > 0) map.put("title", num_of_updates + " コ更新キター！！");
				else map.put("title", "完了！");
	    		EventBus.getDefault().post(new EventBusMessage("toast.message",map));
			}

			@Override
			public void onRequestErrorResponse(VolleyError error) {
				mSwipeRefreshLayout.setRefreshing(false);
				String msg = volleyRequestErrorMessage(error);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", "受信エラー");
				map.put("message", msg + "\nしばらく待ってから試してください");
				EventBus.getDefault().post(new EventBusMessage("dialog.GenericDialogButton1",map));
			}

			@Override
			public void onDbError(String msg, JSONException e) {
				mSwipeRefreshLayout.setRefreshing(false);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", "DB登録エラー");
				EventBus.getDefault().post(new EventBusMessage("toast.message",map));
			}
		});
	}
	
	/**
	 * Builds a new adapter on each load rather than changing the old one, so the ListView always
	 * shows a fresh snapshot of the table.
	 */
	public void findData() {
		CharacterDbManager db = new CharacterDbManager();
		listData = db.getCharacters();
		listAdapter = new CharacterListAdapter(this, 0, listData, listview);
		listview.setAdapter(listAdapter);
	}
	
	/**
	 * Deletes the character's images and row, then reloads so the removed row leaves the list.
	 */
	public void deleteItem(long postId) {
		CharacterDbManager db = new CharacterDbManager();
		db.deleteItem(postId);
		findData();
	}
}
