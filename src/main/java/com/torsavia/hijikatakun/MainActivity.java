/*
 * Runs the startup splash: onCreate records version info, checks the local database and
 * preferences and, when the network is reachable, starts a chain of server requests that loads
 * four-panel comics, characters, wallpapers and then favourites, one after another.
 * requestSequence starts each step, and the matching onEventMainThread handler calls it again with
 * the next type once the previous response arrives. The chain ends in firstRunView, which opens
 * MainMenuActivity and finishes this activity; a failed request, no network or the favourites
 * event all end there too. progressText is shared by the steps, so it must be bound in onCreate
 * before any request starts.
 */
package com.torsavia.hijikatakun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.DbManagers.DBManager;
import com.torsavia.hijikatakun.DbManagers.WallpaperDbManager;
import com.torsavia.hijikatakun.Libraries.Coma4FavManager;
import com.torsavia.hijikatakun.Libraries.Logger;
import com.torsavia.hijikatakun.Libraries.ParseUtil;
import com.torsavia.hijikatakun.Libraries.RequestFavEvent;
import com.torsavia.hijikatakun.Libraries.RequestManager;
import com.torsavia.hijikatakun.Libraries.RequestResponseEvent;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.rampo.updatechecker.UpdateChecker;

import java.util.Date;

public class MainActivity extends BaseActivity
	{

	boolean isStartViewSkip;
	/**
	 * Bound in onCreate and rewritten by requestSequence at each stage; calling requestSequence
	 * before it is assigned would throw on setText.
	 */
	TextView progressText;
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_main);
		// Both are called only for what their getters log.
		getScreenSize();
		getScreenDensity();
		TextView version = (TextView) findViewById(R.id.version);
		String strVersionName = getVersionName(MainActivity.this);
		int intVersionCode = getVersionCode(MainActivity.this);
		// Shows the version as name(code), for example 1.4(12); each helper keeps its initial
		// value if the package lookup fails.
		version.setText(strVersionName + "(" + String.valueOf(intVersionCode) + ")");

		progressText = (TextView) findViewById(R.id.progressText);
		DBManager dbManager = new DBManager();
		dbManager.checkdb();
		PrefManager prefManager = new PrefManager();
		// On the first launch, default preference values are written before syncUserPref and the
		// requests below read them.
		if(prefManager.isFirstRun())
			{
			prefManager.initPreference();
			}
		// checkReachableWithToast is inherited; when it returns false no request is made and the
		// app goes straight to the menu through firstRunView.
		if (checkReachableWithToast())
			{
			//ネットワークに接続できている
			UpdateChecker checker = new UpdateChecker(this);
			checker.start();
			// Starts the chain with type 1; the later steps run asynchronously through
			// onEventMainThread.
			requestSequence(1);
			ParseUser user = ParseUser.getCurrentUser();
			if (user != null)
				{
				// With now set to true, any server write made by the unlock and existing-user
				// checks uses a blocking save on this thread.
				prefManager.syncUserPref(true);

				// fetch runs in the background, so the splash does not wait for it; a failure only
				// shows a toast and startup carries on.
				user.fetchInBackground(new GetCallback<ParseUser>()
					{
					@Override
					public void done(ParseUser fetched, ParseException e)
						{
						if (e == null) return;
						e.printStackTrace();
						String strError = ParseUtil.getErrorMessage(e);
						showToast(strError,	Toast.LENGTH_LONG,	MainActivity.this);
						}
					});
				}

			}
			else
			{
			firstRunView();
			}

		}

	@Override
	protected void onStart()
		{
		super.onStart();

		// Sends one screen view for the start screen each time onStart runs.
		Tracker t = ((HijikatakunApplication) getApplication()).getTracker();
		t.setScreenName("スタート画面");
		t.send(new HitBuilders.AppViewBuilder().build());
		}

	// 1:4コマ 2:キャラ 3:壁紙 9999:Fav の順に取得する
	public void requestSequence(int type)
		{
		// Types 1 to 3 read the newest publish date already stored by the matching DB manager and
		// pass it with the type to buildUri; any other type leaves dateLast null. Type 9999 sends
		// no server request and syncs favourites for the current Parse user instead.
		RequestManager manager = new RequestManager();
		Date dateLast = null;
		Logger.d("起動時リクエストシーケンス開始");
		if (type == 1)
			{
			ComicDbManager comicDbManager = new ComicDbManager();
			dateLast = comicDbManager.getLastPublishDate();
			progressText.setText("4コマ取得中..");
			Logger.d("4コマ取得中.."+"LastPubDate:"+dateLast);
			}
			else if (type == 2)
			{
			CharacterDbManager characterDbManager = new CharacterDbManager();
			dateLast = characterDbManager.getLastPublishDate();
			progressText.setText("キャラ取得中..");
			Logger.d("キャラ取得中.."+"LastPubDate:"+dateLast);
			}
			else if (type == 3)
			{
			WallpaperDbManager wallpaperDbManager = new WallpaperDbManager();
			dateLast = wallpaperDbManager.getLastPublishDate();
			progressText.setText("壁紙取得中..");
			Logger.d("壁紙取得中.."+"LastPubDate:"+dateLast);
			}
		// This is a separate if, not part of the chain above, so every type except 9999, unknown
		// ones included, reaches requestServer with whatever dateLast holds.
		if(type == 9999)
			{
			progressText.setText("Fav取得中..");
			Coma4FavManager favManager = new Coma4FavManager();
			// This tag must match the one checked in the RequestFavEvent handler, or that handler
			// will not move on to the menu.
			favManager.syncFav("MainActivity.syncFav", ParseUser.getCurrentUser());
			Logger.d("Fav取得中");
			}
		else
			{
			//リクエスト
			//コールバック関数用のタグ
			manager.requestServer("MainActivity.requestAll", type, manager.buildUri(type, dateLast));
			}
		}

	/**
	 * Advances the startup chain: each successful response tagged requestAll stores the refresh
	 * time for its content type, then requests the next type, 1 to 2 to 3 to 9999. Events with
	 * other tags are ignored, and any error ends the chain by opening the menu.
	 */
	public void onEventMainThread(RequestResponseEvent event)
		{
		if (event.tag.equals("MainActivity.requestAll"))
			{
			if (event.error == null)
				{
				PrefManager prefManager = new PrefManager();
				// PrefManager.isRefreshNeeded later compares this timestamp against its five-day
				// period.
				prefManager.setRefreshDate(event.contentType); //最新を取得したときの日付

				if (event.contentType == 1)
					{
					requestSequence(2);
					}
					else if (event.contentType == 2)
					{
					requestSequence(3);
					}
				else if (event.contentType == 3)
					{
					requestSequence(9999);
					}
				}
			else
				{
				showToast("コンテンツ取得エラー", Toast.LENGTH_SHORT, getApplicationContext());
					firstRunView();
				}
			}
		}
	/**
	 * Favourites are the last step, so their event moves on to the menu without checking any
	 * result field.
	 */
	public void onEventMainThread (RequestFavEvent event)
		{


		if(event.tag.equals("MainActivity.syncFav"))
			{
			firstRunView();
			}
		}
	public void firstRunView()
		{
    gotoMenu();
		}
	public void gotoMenu()
		{

		Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);

		startActivity(intent);
		// finish removes the splash from the back stack, so Back from the menu does not return
		// here.
		finish();
		}
	//--------------------------------------------------------------------------------------------------------------------
	public void networkerrorDialog()
		{
		// Offers a single OK button that goes to the menu, so startup can still continue without a
		// connection.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("ネットワークエラー");
		builder.setMessage("ネットに繋がっていません。\n最新情報が読みこめません");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
				{
    gotoMenu();
				}
			});
		builder.show();
		}


	// Manifest の versionCode を取得
	public static int getVersionCode(Context context)
		{
		PackageManager pm = context.getPackageManager();
		// Stays 0 if the package lookup fails; the exception is only printed.
		int versionCode = 0;
		try
			{
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			}
		catch(PackageManager.NameNotFoundException e)
			{
			e.printStackTrace();
			}
		return versionCode;
		}

	// Manifest の versionName を取得
	public static String getVersionName(Context context)
		{
		PackageManager pm = context.getPackageManager();
		String versionName = "";
		try
			{
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			}
		catch(PackageManager.NameNotFoundException e)
			{
			e.printStackTrace();
			}
		return versionName;
		}


	public String getScreenSize()
		{
		String screenSize = null;
		// The mask keeps only the size bits of screenLayout and discards the other layout flags
		// packed into the same int.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// A size value not listed below leaves the result null.
		switch(size)
			{
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "xlarge";
				break;

			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "large";
				break;

			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSize = "normal";
				break;

			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "small";
				break;

			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				screenSize = "undefined";
				break;
			}

		Logger.d("SCREEN", "ScreenLayout : " + screenSize);
		return screenSize;
		}
	public String getScreenDensity()
		{
		String screenDensity = null;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Logger.d("TAG", "Density : " + dm.density);
		Logger.d("TAG", "ScaledDensity : " + dm.scaledDensity);
		Logger.d("TAG", "DensityDpi : " + dm.densityDpi);
		Logger.d("TAG", "XDpi : " + dm.xdpi);
		Logger.d("TAG", "YDpi : " + dm.ydpi);
		Logger.d("TAG", "WidthPixels : " + dm.widthPixels);
		Logger.d("TAG", "HeightPixels : " + dm.heightPixels);

		// Only exact matches are named: a densityDpi outside these buckets, such as 400, returns
		// null.
		switch(dm.densityDpi)
			{
			case DisplayMetrics.DENSITY_LOW:
				screenDensity = "ldpi"; //120
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				screenDensity = "mdpi"; //160
				break;
			case DisplayMetrics.DENSITY_TV:
				screenDensity = "tvdpi"; //213
				break;
			case DisplayMetrics.DENSITY_HIGH:
				screenDensity = "hdpi"; //240
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				screenDensity = "xhdpi"; //320
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				screenDensity = "xxhdpi"; //480
				break;
			}

		Logger.d("TAG", "DensityName : " + screenDensity);
		return screenDensity;
		}   public void recieveErrorDialog(VolleyError error)
	{
	// Shows the Volley error text above the move-on notice, or only the notice when error is null;
	// OK then proceeds to the menu through firstRunView.
	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	builder.setTitle("受信エラー");
	if(error == null)
		builder.setMessage("次の画面へ移動します");
	else
		builder.setMessage(volleyRequestErrorMessage(error) + "\n次の画面へ移動します" );
	builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialogInterface, int i)
			{
			firstRunView();
			}
		});
	builder.show();
	}
}
