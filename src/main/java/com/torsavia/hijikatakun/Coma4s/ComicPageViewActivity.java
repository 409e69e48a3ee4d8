/*
 * Shows one comic episode, identified by the Long "POSTID" extra. The first window-focus gain
 * sizes the image view from the measured scroll view and then calls setComicContent. That method
 * loads the comic from ComicDbManager, enables Next/Prev from the neighbouring ids, loads the
 * first image through ImageLoader, marks the comic read once the image arrives, and records an
 * analytics screen view. Next runs nextCheck, which stops at episodes above 10 unless content is
 * unlocked and offers a "bill" result. Leaving normally returns an empty string under the same
 * key. Tweeting requires a Parse login and a linked Twitter account before TweetDialog and
 * PostTask run.
 */
package com.torsavia.hijikatakun.Coma4s;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.DataContainer.Comic;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.Logger;
import com.torsavia.hijikatakun.MiscActivities.SettingsActivity;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.Users.UserLoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ComicPageViewActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These fields are static, so they are shared by every instance; onCreate resets isFirst so
	 * each new screen measures again.
	 */
	static float scrollviewWidth;
	static float scrollviewHeight;
	Comic currentComic;
	ScrollView scrollView;
	ImageView iv;
	ImageButton btFav;
	Button btNext;
	Button btPrev;
	TextView title;
	TextView navBarTitle;

	/**
	 * Both ids are refreshed by every setComicContent call; a negative value leaves the matching
	 * button disabled.
	 */
	long prevId;
	long nextId;
	static boolean isFirst;
	float density;
	private long postid;

	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comic_page_view);

		isFirst = true;

		density = getResources().getDisplayMetrics().density;

		navBarTitle = (TextView) findViewById(R.id.navBarTitle);

		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("key.fromComa4PageBillSelect", "");
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Analytics
		// Get tracker.
		HijikatakunApplication application = (HijikatakunApplication) getApplication();
		application.getTracker();

		this.scrollView = (ScrollView) findViewById(R.id.scrollView);

		this.iv = (ImageView) findViewById(R.id.imageView);

		btFav = (ImageButton) this.findViewById(R.id.buttonFav);
		btFav.setOnClickListener(this);

		btPrev = (Button) this.findViewById(R.id.buttonPrev);
		btPrev.setOnClickListener(this);

		btNext = (Button) this.findViewById(R.id.buttonNext);
		btNext.setOnClickListener(this);

		ImageButton tweetButton = (ImageButton) this
				.findViewById(R.id.bt_tweet);
		tweetButton.setOnClickListener(this);

		title = (TextView) this.findViewById(R.id.title);

		Intent intent = getIntent();
		// The caller must put the id as a Long, because the extra is cast and then unboxed.
		postid = (Long) intent.getSerializableExtra("POSTID");

	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // The empty result is set before super handles the key and finishes the activity, so the
       // caller sees a plain return, the same as with the on-screen back button.
       if ((keyCode == KeyEvent.KEYCODE_BACK)) {
    	   Intent data = new Intent();
		   data.putExtra("key.fromComa4PageBillSelect", "");
		   setResult(RESULT_OK, data);


            return (super.onKeyDown(keyCode, event));
        }


        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing currentComic lets a late onLoadingComplete see that the screen is gone and
		// return early.
		dismissProgress();
		this.currentComic = null;
		this.iv = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Focus changes repeatedly, for example when dialogs close, but views only have real
			// sizes after layout, so isFirst limits sizing and the first load to a single run.
			if (isFirst) {
				scrollviewWidth = this.scrollView.getWidth();
				scrollviewHeight = this.scrollView.getHeight();

				float baseW = 640.0F;

				float imgW = iv.getWidth();
				float imgH = 2.89375F * imgW;

				// Example: a 1080 px wide scroll view gives magh 1.6875, so a 400 px wide image
				// view becomes 675 px wide and (int)(1157.5 × 1.6875) = 1953 px tall.
				float magh = scrollviewWidth / baseW;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						(int) (imgW * magh), (int) (imgH * magh));

				iv.setLayoutParams(lp);

				Matrix matrix = iv.getImageMatrix();
				matrix.reset();

				matrix.postScale(magh, magh);

				iv.setImageMatrix(matrix);

				isFirst = false;

				setComicContent(postid);

			}
		}
	}

	private void setComicContent(long newPostId) {
		// The image stays hidden while loading and fades in from onLoadingComplete.
		this.iv.setVisibility(View.GONE);

		ComicDbManager manager = new ComicDbManager();

		this.currentComic = manager.getComicData(newPostId);

		applyFav();

		// A negative id means there is no next/previous comic
		this.nextId = manager.getNavPostId("next",
				this.currentComic.content_number);
		boolean enabled = true;
		if(nextId < 0){
			enabled = false;
		}
		this.btNext.setEnabled(enabled);

		this.prevId = manager.getNavPostId("prev",
				this.currentComic.content_number);
		enabled = true;
		if(prevId < 0){
			enabled = false;
		}
		this.btPrev.setEnabled(enabled);

			// The header shows 第N話 and the title in 『』; only the first entry of the comic's images
			// list is loaded below, so the comic needs at least one image.
			this.navBarTitle.setText("第" + currentComic.content_number + "話");
			String t = "『" + currentComic.title + "』";
			this.title.setText(t);

			// URL
			final String url = this.currentComic.images.get(0).content;
			Logger.d("URL=" + url);

			// ダウンロードリスナーを登録します。
			ImageLoader.getInstance().loadImage(url,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The progress dialog opens here, and each of the three finishing
							// callbacks dismisses it.
							startProgress("読み込み中", ComicPageViewActivity.this);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							dismissProgress();

							// When isReacheable returns false, the handler returns without a
							// toast.
							if (!isReacheable(ComicPageViewActivity.this, true)) {
								return;
							}

							String message = null;
							// A failure type with no case here leaves message null, and that null
							// is concatenated into the toast text.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "キャッシュ保存I/Oエラー";
								break;
							case DECODING_ERROR:
								message = "画像デコード失敗";
								break;
							case NETWORK_DENIED:
								message = "ネットワークエラー";
								break;
							case OUT_OF_MEMORY:
								message = "メモリが足りません";
								break;
							case UNKNOWN:
								message = "不明なエラー";
								break;
							}

							showToast("エラー：" + message, Toast.LENGTH_LONG,
									ComicPageViewActivity.this);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							dismissProgress();
							showToast("キャンセルされました", Toast.LENGTH_LONG,
									ComicPageViewActivity.this);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedBitmap) {
							dismissProgress();
							// The screen was closed while the image loaded.
							if (currentComic == null) return;

							// The view keeps the bitmap's aspect ratio at 95% of the scroll view's
							// width: a 600×1200 bitmap in a 1080 px view gives imgH 2160, so the
							// view becomes 1026×2052.
							int w = loadedBitmap.getWidth();
							int h = loadedBitmap.getHeight();

							float scaleH = ((float) h) / w;

							float imgW = scrollView.getWidth();
							float imgH = imgW * scaleH;

							// This local variable shadows the field but finds the same view by id.
							ImageView iv = (ImageView) findViewById(R.id.imageView);
							iv.getLayoutParams().width = (int) (imgW * 0.95F);
							iv.getLayoutParams().height = (int) ((int) imgH * 0.95F);

							iv.setImageBitmap(loadedBitmap);

							// The scroll is posted so that it runs after the layout pass applies
							// the new size; this brings each newly loaded episode to its top.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.fullScroll(View.FOCUS_UP);
								}
							});

							// Update DB
							ComicDbManager manager = new ComicDbManager();
							// Setting unread to false means a ComicListData built from this comic
							// afterwards no longer keeps its thumbnail.
							manager.setUnreadStatus(
									ComicPageViewActivity.this.currentComic.postid,
									false);

							// Animation
							AlphaAnimation alphaAnimation = new AlphaAnimation(
									0.0f, 1.0f);
							alphaAnimation.setDuration(1000);
							ComicPageViewActivity.this.iv.startAnimation(alphaAnimation);

							ComicPageViewActivity.this.iv.setVisibility(View.VISIBLE);
						}
					});

		// Analytics
	    Tracker tracker = ((HijikatakunApplication) getApplication()).getTracker();

	    // A screen view is sent on every setComicContent call, including Next/Prev navigation,
	    // named after the current title.
	    tracker.setScreenName("4コマ-" + currentComic.title);

	    tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonFav:
			this.toggleFav();
			break;
		case R.id.buttonNext:
			// Only Next is gated; Prev loads prevId directly.
			boolean isUnlock = this.nextCheck(this.nextId);
			if(isUnlock){
				this.setComicContent(this.nextId);
			}

			break;
		case R.id.buttonPrev:
			this.setComicContent(this.prevId);
			break;
		case R.id.bt_tweet:
			this.tweetPost();
		}
	}

	public void toggleFav() {

		// The database is updated first, then the in-memory copy, and applyFav redraws the icon
		// from that copy.
		boolean fav = !currentComic.fav;

		ComicDbManager manager = new ComicDbManager();
		manager.updateLocalFav(currentComic.postid, fav);

		//UI更新
		currentComic.fav = fav;
		applyFav();
	}

	public void applyFav() {

		if (currentComic.fav) {
			btFav.setImageResource(R.drawable.fav_on);
		} else {
			btFav.setImageResource(R.drawable.fav_off);
		}
	}

	public boolean nextCheck(long nextId) {
		PrefManager manager = new PrefManager();
		boolean unlocked = manager.checkDefaultContentsUnlock(false);

		ComicDbManager cdm = new ComicDbManager();
		Comic nextComic = cdm.getComicData(nextId);

		// Example: next episode 11 while locked shows the dialog, whereas episode 10 returns true.
		if (unlocked || nextComic.content_number <= 10) {
			return true;
		}else{
				new AlertDialog.Builder(this)
	        .setTitle("未課金です")
	        .setMessage("この先は課金が必要です\n課金しますか？")
	        .setPositiveButton("課金する",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	Intent data = new Intent();
	                    	// The caller receives "bill" under the same key that a plain back
	                    	// returns empty.
	                    	data.putExtra("key.fromComa4PageBillSelect", "bill");
	                    	setResult(RESULT_OK, data);
	                    	finish();
	                    }
	                })
	        .setNegativeButton("キャンセル", null)
	        .show();

		}

		// Reached only on the locked path; the dialog is non-blocking, so false returns
		// immediately and any choice is handled later by its listener.
		return false;
	}

	public void showTweetDialog() {

		final TweetDialog dialogFragment = TweetDialog.newInstance(
				"ツイート！", " | #ヒジカタ君");
		dialogFragment.setOnOkClickListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Each OK press starts a new task, since an AsyncTask can execute only once.
				PostTask task = new PostTask();
				task.setTweet(dialogFragment.getTweet());
				task.execute();

			}
		});

		dialogFragment.setOnCancelClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialogFragment.show(this.getFragmentManager(), "dialog_fragment");
	}

	/**
	 * Posts the tweet text off the UI thread and returns the HTTP status code, or -1 when no
	 * response arrived; onPostExecute shows the success toast only for 200.
	 */
	class PostTask extends AsyncTask<String, Integer, Integer> {

		String tweet;

		public void setTweet(String tweet) {
			this.tweet = tweet;
		}


		@Override
		protected Integer doInBackground(String... params) {

			HttpClient client = new DefaultHttpClient();

			String url = "https://api.twitter.com/1.1/statuses/update.json";

			HttpResponse res = null;
			HttpPost httppost = new HttpPost(url);

			List<NameValuePair> params2 = new ArrayList<NameValuePair>();

			try {
				params2.add(new BasicNameValuePair("status", tweet));
				httppost.setEntity(new UrlEncodedFormEntity(params2, "UTF-8"));

				// Signing uses the Twitter account linked to the Parse user, which tweetPost
				// checks before the dialog can open.
				ParseTwitterUtils.getTwitter().signRequest(httppost);

				res = client.execute(httppost);

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}
			// The status line is already read; this releases the connection.
			client.getConnectionManager().shutdown();
			// A caught exception leaves res null, which becomes -1 and the failure toast.
			if (res == null) {
				return -1;
			}
			return res.getStatusLine().getStatusCode();
		}

		@Override
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);

			if (response == 200) {
				Toast.makeText(getApplicationContext(), "ツイート完了！",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "ツイート失敗..",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	public void tweetPost() {
		// The checks run in order, login first and then the Twitter link, and each failure shows a
		// dialog that opens the screen where it can be resolved, then returns.
		ParseUser user = ParseUser.getCurrentUser();

		if(user == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(ComicPageViewActivity.this);
			builder.setTitle("ログインが必要です");
			builder.setMessage("「設定」でログインもしくはアカウント登録してください");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(getApplicationContext(),
							SettingsActivity.class);
					ComicPageViewActivity.this.startActivity( i );
				}
			});
			builder.show();
			return;
		}

		if (!ParseTwitterUtils.isLinked(user)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ComicPageViewActivity.this);
			builder.setTitle("Twitter連携が必要です");
			builder.setMessage("Twitter連携する");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(getApplicationContext(),
							UserLoginActivity.class);
					i.putExtra("NAV", true);
					ComicPageViewActivity.this.startActivity( i );
				};
			});
			builder.show();

			return;
		}

		showTweetDialog();
	}
}
