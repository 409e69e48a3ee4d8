/*
 * Shows one book's details, loaded from the local database by the POSTID intent extra, and runs
 * the flow for buying and downloading it. The book's local_status sets both the action button's
 * look and what a tap does: 0 starts an IabHelper purchase, 1 downloads the book file with
 * ThinDownloadManager, and 2 leaves the button disabled. Billing setup runs only for unpaid books.
 * When setup succeeds, the store inventory for the book's SKU is queried, and purchases found
 * there or completed in the purchase flow are written back through setItemBillStatus. A random
 * payload made per activity instance goes out with each purchase and is checked when the result
 * comes back.
 */
package com.torsavia.hijikatakun.Books;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.DataContainer.Book;
import com.torsavia.hijikatakun.DbManagers.BookDbManager;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.FileManager;
import com.torsavia.hijikatakun.Libraries.Logger;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.util.IabHelper;
import com.torsavia.hijikatakun.util.IabResult;
import com.torsavia.hijikatakun.util.Inventory;
import com.torsavia.hijikatakun.util.Purchase;
import com.torsavia.hijikatakun.util.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookDetailActivity extends BaseActivity {
	/**
	 * Thread count for ThinDownloadManager, used only when startDownload first creates the
	 * manager.
	 */
	private static final int DOWNLOAD_THREAD_POOL_SIZE = 2;

	Button bt_status;
	
	ImageView cover_image;
	ImageView sample1;
	ImageView sample2;
	ImageView sample3;

	/**
	 * Set by setContent in onCreate before any listener can run; the click, billing and download
	 * code all read the postid, SKU, file path and URLs from it.
	 */
	Book item=null;
	ProgressDialog progressDialog;

	TextView title;
	TextView content_number;
	TextView outline;

	// 課金
	IabHelper mIabHelper;
	/**
	 * Holds the store details for the SKU after a successful inventory query, and is null after a
	 * failed one.
	 */
	SkuDetails itemDetail;
	
	/**
	 * A new UUID is made for each activity instance, so a purchase result passes
	 * verifyDeveloperPayload only if it carries the value made by this same instance.
	 */
	String payload;// ペイロードオブジェクト
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        
		TextView navBarTitle = (TextView)findViewById(R.id.navBarTitle);
		navBarTitle.setText("漫画詳細");
		
		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
        
        
		title = (TextView)findViewById(R.id.title);
		content_number = (TextView)findViewById(R.id.content_number);

		bt_status = (Button)findViewById(R.id.bt_status);
		bt_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Status 0 is unpaid and 1 is paid but not on disk. A tap with status 2 does
				// nothing, and setContent disables the button in that case anyway.
				if(item.local_status==0) {
					//　ログイン処理
					startPurchase();
				} else if(item.local_status==1) {
					startDownload();
				}
			}
		});

		outline=(TextView)findViewById(R.id.outline);
		cover_image=(ImageView)findViewById(R.id.cover_image);
		sample1=(ImageView)findViewById(R.id.sample1);
		sample2=(ImageView)findViewById(R.id.sample2);
		sample3=(ImageView)findViewById(R.id.sample3);
		
		//課金初期化

		mIabHelper = new IabHelper(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
		mIabHelper.enableDebugLogging(false);
		// Made before any purchase can be launched, since billingItem sends it with the purchase
		// request.
		payload = UUID.randomUUID().toString();

		// The intent must carry POSTID as an Integer; it is unboxed into setContent's int
		// parameter.
		setContent((Integer)getIntent().getSerializableExtra("POSTID"));
		// さいしょに、基本情報を読んで表示する
		if(item.local_status==0) {
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Logger.d("課金処理セットアップが失敗しました: " + result);

						AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
						builder.setTitle("課金処理エラー");
						builder.setMessage("セットアップに失敗しました。\n" + result);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.show();
					} else {
						// Looks up the SKU so that a purchase already made on this account is
						// found and recorded.
						getGooglePlayItemData(item.sku_googleplay);
					}
				}
			});
		}
    }
    
    @Override
    protected void onPause() {
	    super.onPause();
	    // downloadManager stays null until the first startDownload, so the null checks here and in
	    // onStop and onDestroy cover a screen where nothing was downloaded.
	    if(downloadManager != null) {
		    downloadManager.cancelAll();
	    }
    }
    
    protected void onStop() {
	    super.onStop();
		if(downloadManager != null) {
			downloadManager.cancelAll();
		}
    }
    
    @Override
    protected void onDestroy() {
	    super.onDestroy();
	    if(downloadManager != null) {
		    downloadManager.release();
	    }
    }
    
    /**
     * Reads the book row into item and fills the views. The switch styles the button by status:
     * green with the price for 0, blue for download for 1, grey and disabled for 2, and layout
     * defaults for any other value. ImageLoader fills the cover and three sample images.
     */
    private void setContent(int postId) {
		
		BookDbManager db=new BookDbManager();
		item=db.getItem(postId);
		title.setText(item.title);
		content_number.setText("Vol."+String.valueOf(item.content_number));


		outline.setText(item.outline);
		switch (item.local_status) {
			case 0:
				bt_status.setText( "購入する "+item.price);
				bt_status.setBackgroundColor(Color.rgb(43,166,95));
				bt_status.setTextColor(Color.WHITE);
				bt_status.setEnabled(true);
				break;
			case 1:
				bt_status.setText( "ダウンロード可");
				bt_status.setBackgroundColor(Color.rgb(90,130,170));
				bt_status.setTextColor(Color.WHITE);
				bt_status.setEnabled(true);
				break;
			case 2:
				bt_status.setText("課金済み");
				bt_status.setBackgroundColor(Color.rgb(219,219,219));
				bt_status.setTextColor(Color.BLACK);
				bt_status.setEnabled(false);
				break;
		}
		
		String url=item.cover_image_url;
		ImageLoader.getInstance().displayImage(url, cover_image);

		url=item.sample_image_url_1;
		ImageLoader.getInstance().displayImage(url, sample1);

		url=item.sample_image_url_2;
		ImageLoader.getInstance().displayImage(url, sample2);

		url=item.sample_image_url_3;
		ImageLoader.getInstance().displayImage(url, sample3);
	}

	/**
	 * 課金処理
	 */
	private void startPurchase() {
		// ログインチェック
		ParseUser currentUser=ParseUser.getCurrentUser();
	    // A purchase needs a Parse login. Without one, an alert points the user to settings and no
	    // store call is made.
	    if(currentUser==null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("要ログイン");
			builder.setMessage( "課金の前にログインしてください\n「設定」からログインできます。" );
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			builder.show();
			return;
		} else {
			billingItem();
		}
	}

	public void billingItem() {
		// The result arrives in mPurchaseFinishedListener. The analytics event is sent right after
		// the launch, so it counts attempts rather than completed purchases.
		mIabHelper.launchPurchaseFlow(
				this,
				item.sku_googleplay,
				10002, mPurchaseFinishedListener, this.payload);

		HijikatakunApplication application = (HijikatakunApplication) getApplication();
		Tracker tracker = application.getTracker();
		tracker.setScreenName("4コマリスト画面");
		tracker.send(new HitBuilders.EventBuilder()
						.setCategory("4コマロック")
						.setAction("解除開始")
						.build());
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult purchaseResult, Purchase purchase) {
			String message="";
			
			if (purchaseResult.isSuccess()) {
				// A successful result still counts only if its payload matches the one made by
				// this instance; otherwise an alert is shown and nothing is recorded.
				if(!verifyDeveloperPayload(purchase)) {
					//  購入したアイテムのペイロードが不正な場合
					message = "購入した課金アイテムのペイロードが不正です:" + String.valueOf(purchaseResult)+"\n"+String.valueOf(purchase);

					Logger.d(message);

					AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
					builder.setTitle("課金検証エラー");
					builder.setMessage(message);
					builder.setPositiveButton("ラジャ！", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.show();
				} else {
					// 購入に成功した場合
					String sku=purchase.getSku();
					// A result for a different SKU is dropped with no message.
					if(sku.equals(item.sku_googleplay)==false)
						return;
					setItemBillStatus(item.postid,item.filepath,true);
				}
			} else {
				// 課金に失敗した場合(既に課金済みの場合を除き)
				message = "課金処理検証に失敗しました:" + String.valueOf(purchaseResult);

				// Any other response code keeps the generic message holding the result text. Code
				// 7 is still recorded as paid, so the book moves to downloadable or bought
				// depending on whether its file exists.
				switch(purchaseResult.getResponse()) {
					case 7: // 既に課金済み
						message = "既に課金済みです";
						setItemBillStatus(item.postid, item.filepath, true);
						break;
					case -1005: //ユーザーキャンセル
						message = "処理がキャンセルされました";
						break;
				}

				Logger.d(message);

				AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
				builder.setTitle("課金検証結果");
				builder.setMessage(message);
				builder.setPositiveButton("ラジャ！", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.show();
			}
		}
	};
	
    private void startDownload() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("読み込み中..");
		progressDialog.setMessage("少々おまちを..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.incrementProgressBy(0);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d("test", "BUTTON_CANCEL clicked");
				downloadManager.cancelAll();
			}
		});
		// Created once and reused by later downloads on this screen.
		if (downloadManager == null) downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
		Uri downloadUri = Uri.parse(item.book_url);

		// Uses the same filepath that setItemBillStatus passes to FileManager.bookFileExists, so a
		// finished download is what turns a paid book into status 2 on the next check.
		final String savePath = FileManager.getBooksDir()+item.filepath;

		Uri destinationUri = Uri.parse(savePath);
		DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setDestinationURI(destinationUri).setDownloadListener(
				new DownloadStatusListener() {
					@Override
					public void onDownloadComplete(int id) {
						Log.d("DBG", "complete!" + id);
						progressDialog.dismiss();
					}

					@Override
					public void onDownloadFailed(int id, int errorCode, String errorMessage) {
						Log.d("DBG", "error!" + id + " errorcode:" + errorCode + " mes:" + errorMessage);
						File file = new File(savePath);
						// Deletes a partial file so a failed download is not later taken for a
						// complete book by bookFileExists.
						if (file.exists()) file.delete();
						progressDialog.dismiss();
					}

					@Override
					public void onProgress(int id, long totalBytes, int progress) {
						// The dialog max is 100, so the listener's progress value is shown
						// unchanged.
						progressDialog.setProgress(progress);
					}
				});
		downloadManager.add(downloadRequest);
		progressDialog.show();
	}

	/**
	 * 課金処理のアイテムデータ処理
	 * @param skuKey アイテムIDをセットする
	 */
	public void getGooglePlayItemData(String skuKey) {
		// アイテム情報を取得します
		List<String> skuList=new ArrayList<String>();
		skuList.add(skuKey);
		
		 // The first argument asks IabHelper for SKU details as well as owned purchases, which the
		 // getSkuDetails call below relies on.
		 mIabHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult queryResult,
					Inventory inventory) {
				if (queryResult.isFailure()) {
					itemDetail=null;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
					builder.setTitle("課金情報取得エラー");
					builder.setMessage( "課金情報取得できませんでした\n"+String.valueOf(queryResult) );
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.show();
					
					Logger.d( "課金アイテム情報取得エラー:" + String.valueOf(queryResult) );
					return;
				}
					
				itemDetail = inventory.getSkuDetails(skuKey);
				// A SKU the store does not return ends the query without any message or status
				// change.
				if(itemDetail==null)
					return;
					
				Logger.d( "課金アイテム情報取得成功:"+itemDetail.toString() );

				// 購入済みなら
				if (inventory.hasPurchase(skuKey)) {
					Purchase localPurchase = inventory.getPurchase(skuKey);
					PrefManager pref=new PrefManager();

					// In developer mode a completed purchase is not written, so the book keeps its
					// stored status. A cancelled purchase (state 2) is always reset to unpaid.
					switch(localPurchase.getPurchaseState()) {
						case 0: // 課金成功
							if(!pref.isDeveloperMode())
								setItemBillStatus(item.postid,item.filepath,true);
							break;
						case 2: // 解約済み
							setItemBillStatus(item.postid,item.filepath,false);
							break;
					}
				}
			}
		});
	}
	
	/**
	 * 与えられたPurchaseに関連する開発者ペイロード文字列を検証
	 */
	public boolean verifyDeveloperPayload(Purchase purchase) {
		String payloadCompare = purchase.getDeveloperPayload();
		// this.payload is never null, so a purchase with no payload just returns false here.
		if (this.payload.equals(payloadCompare)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a billing outcome into a stored status: paid with the file on disk gives 2, paid
	 * without the file gives 1, not paid gives 0. For example, a purchase found in state 0 for a
	 * book not yet downloaded is stored as 1.
	 */
	public void setItemBillStatus(long postId, String filePath, boolean isBill) {

		BookDbManager db=new BookDbManager();
		if(isBill) {
			if(FileManager.bookFileExists(filePath)) {
				db.setBillStatus(postId, 2);
			} else {
				db.setBillStatus(postId, 1);
			}
		} else {
			db.setBillStatus(postId, 0);
		}

		// ユーザーを取得
		ParseUser currentUser=ParseUser.getCurrentUser();
		if(currentUser==null)
			return;
	}

	private ThinDownloadManager downloadManager;
}
