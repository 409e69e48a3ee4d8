/*
 * Keeps app settings in the application's default SharedPreferences and mirrors some of them with
 * fields on the current Parse user. Dates are stored as strings in the pattern yyyy/MM/dd HH:mm:ss
 * and read back by stringToDate or lastRefreshDate, which return null when a string does not
 * parse. Content types 1 to 4 map to two separate key families: the lastUpdate keys used by the
 * lastRefresh methods, and the lastrefresh_ keys used by setRefreshDate and isRefreshNeeded. The
 * unlock, existing-user and developer flags are each merged from local and server values by a
 * check method, which writes the merged result back.
 */
package com.torsavia.hijikatakun;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DbManagers.BookDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.DbManagers.WallpaperDbManager;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrefManager {


    public PrefManager ()
    {



     }
    /**
     * A missing key counts as a first run; in that case true is written back and returned,
     * otherwise the stored false is returned.
     */
    public Boolean isFirstRun () {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
        Boolean isFirst = pref.getBoolean("isFirstRun", true);
        if (isFirst) {
				setFirstRun(true);
				return true;
        }
        else
				//初回起動ではない
				return isFirst;

        }
    public void setFirstRun (boolean isActive) {
        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isFirstRun", isActive).commit(); }

    public void initPreference() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("appos", "android").commit();
				editor.putString("lastUpdate", "2015/01/01 00:00:00").commit();
				// An existing developer setting survives re-initialisation; only a missing one is
				// set to false.
				if (!pref.contains("developermode")) {
						editor.putBoolean("developermode", false).commit();
						}

				editor.putInt("version", 1).commit();
				editor.commit();
				}
    // 1:4コマ 2:キャラ 3:壁紙 4:マンガ
    public Date getLastPublishDate (int type, Context c)
			{
			// Types 1 to 4 ask the matching DB manager for its newest publish date; any other type
			// returns null.
			Date datelast = null;

			if(type == 1)
				{
				ComicDbManager comicDbManager = new ComicDbManager();
				datelast = comicDbManager.getLastPublishDate();
				}
			else if(type == 2)
				{
				CharacterDbManager characterDbManager = new CharacterDbManager();
				datelast = characterDbManager.getLastPublishDate();
				}
			else if(type == 3)
				{
				WallpaperDbManager wallpaperDbManager = new WallpaperDbManager();
				datelast = wallpaperDbManager.getLastPublishDate();
				}
			else if(type == 4)
				{
				BookDbManager bookDbManager = new BookDbManager();
				datelast = bookDbManager.getLastPublishDate();
				}

			return datelast;
			}
    /*-------------------------------------------------------------------------------------
		最終更新
    -------------------------------------------------------------------------------------*/
    //最終更新を文字列で取得
    public String lastRefreshDateString(int contenttype )
			{
			// Reads a lastUpdate key; a type that was never written reads as the default date
			// string.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			String strLastRefresh = null;
			String strDefaultDate = "2015/01/01 00:00:00";
			String keySet = null;

			switch(contenttype)
				{
				case 1:
					keySet = "lastUpdateComic";
					break;
				case 2:
					keySet = "lastUpdateCharacter";
					break;
				case 3:
					keySet = "lastUpdateWallpaper";
					break;
				case 4:
					keySet = "lastUpdateManga";
					break;
				default:
					break;
				}

			strLastRefresh = pref.getString(keySet, strDefaultDate);


			return strLastRefresh;
			}

    /*-------------------------------------------------------------------------------------
		最終更新 Nowに
    -------------------------------------------------------------------------------------*/
    public void setRefreshNowDate(int contenttype)
			{
			//現在時刻をセット
			Date when = new Date(System.currentTimeMillis());
			setRefreshWithDate(contenttype, when);

			}

    //最終更新をセット
    public void setRefreshWithDate(int contenttype,Date date)
			{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			String strLastRefresh = null;
			String keySet = null;

			switch(contenttype)
				{
				case 1:
					keySet = "lastUpdateComic";
					break;
				case 2:
					keySet = "lastUpdateCharacter";
					break;
				case 3:
					keySet = "lastUpdateWallpaper";
					break;
				case 4:
					keySet = "lastUpdateManga";
					break;
				default:
					break;
				}
			// The format uses the device's default time zone and has no milliseconds, so a value
			// read back by lastRefreshDate is the same local wall-clock time truncated to the
			// second.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			strLastRefresh = format.format(date);
			editor.putString(keySet, strLastRefresh).commit();
			}
    //最終更新を「取得」date型
    public Date lastRefreshDate(int contenttype)
			{
			// Type 4 yields the fixed default date whatever was stored.
			String strLastRefresh = lastRefreshDateString(contenttype);
			//  manga取得除外
			if(contenttype == 4)
				{
				strLastRefresh = "2015/01/01 00:00:00";
				}
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date dateRefresh = null;

			try
				{
				// A string that fails to parse leaves dateRefresh null, and that null is returned.
				dateRefresh = format.parse(strLastRefresh);
				}
			catch(ParseException e)
				{

				}

			return dateRefresh;
			}
    public Date restoreDate()
			{
			// Parses a fixed constant; null is possible only if that parse fails.
			String strDate = "2013/09/25 00:00:00";
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date dateDateRestore = null;

			try
				{
				dateDateRestore = format.parse(strDate);
				}
			catch(ParseException e)
				{

				}
			return dateDateRestore;
			}
    /*-------------現在時刻-----------------*/

    public static String getNowDateString(){
        Date when = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dateString = format.format(when);
        return dateString;
    }
    public Date getNowDate()
	    {
	    return new Date(System.currentTimeMillis());
	    }
    public String dateToString(Date date)
			{
			// Uses the same pattern as stringToDate, so the two round-trip apart from
			// milliseconds.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String strReturn = format.format(date);

			return strReturn;
			}

    public Date stringToDate(String  strDate)
			{
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date dateDateRestore = null;

			try
				{
				// Parse failures are swallowed and return null; for example, a string with dashes
				// instead of slashes yields null.
				dateDateRestore = format.parse(strDate);
				}
			catch(ParseException e)
				{

				}

			return dateDateRestore;
			}

    public boolean checkDefaultContentsUnlock(boolean now)
			{
			// Merges the local isUnlock flag with the server's is4ComaLock, where a server false
			// means unlocked. With a user, either side unlocked makes the result true and calls
			// set4ComaUnLock to record that locally and, if needed, on the server; with no user
			// only the local flag counts. Example: local false and server is4ComaLock false give
			// remote true, so the result is true and the local flag becomes true.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			ParseUser user = ParseUser.getCurrentUser();
			boolean local = pref.getBoolean("isUnlock", false);
			boolean isUnlock = false;

			if (user != null)
				{
				boolean remote = user.getBoolean("is4ComaLock");
				remote = !remote;
				//サーバーかローカルのどちらかが解除済みならセット
				if (true == remote || true == local)
					{
					isUnlock =  true;
					set4ComaUnLock(true,now);
					}

				}

			else if (true == local)
					{
					isUnlock = true;
					}
			return isUnlock;
			}
    //第二引数はnow = 即時発動
    public boolean set4ComaUnLock(boolean isUnlock, boolean now)
			{
			// The local flag is written first in every case. The server copy, stored inverted as
			// is4ComaLock, changes only when it differs, and only for an unlock or for a lock
			// while developer mode is on. With now true the save blocks and a failure is only
			// printed; otherwise it runs in the background. The argument is returned as given.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("isUnlock", isUnlock).commit();

			ParseUser user = ParseUser.getCurrentUser();
			if (user != null)
						{
						boolean remote =  user.getBoolean("is4ComaLock");
						remote=!remote;
						//serverに設定したいものと異なる場合
						if (isUnlock != remote )
								{
								if (true == isUnlock || (false == isUnlock && true == isDeveloperMode()))
										{
										if (user != null)
												{
												remote= !isUnlock;
												user.put("is4ComaLock", remote);
												if (true == now)
														{
														// サーバー側も保存する
														try {
																user.save();
																}
																catch(com.parse.ParseException e)
																{
																e.printStackTrace();
																}
														}
												else if(false == now)
														{user.saveInBackground();}
												}
										}
								}

						}

			return isUnlock;
			}

    public boolean setDefaultContentslock()
			{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			// Locks only the local flag; the server value is left alone, so the next
			// checkDefaultContentsUnlock with an unlocking server value turns it back on.
			editor.putBoolean("isUnlock", false).commit();

			return true;
			}
    public boolean checkExiteUser(boolean now)
    {
				// Same merge as the unlock check, without inversion: with a user, true on either
				// side returns true and is copied to both sides through setExiteUser; with no user
				// only the local flag counts.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
				ParseUser user = ParseUser.getCurrentUser();
				boolean local = pref.getBoolean("isExiteUser",false);
				boolean isExiteUser = false;
				if (user != null)
							{
							boolean remote =  user.getBoolean("isExiteUser");

							if (remote != false || local != false)
										{
										isExiteUser = true;
										setExiteUser(true, now);
										}

							}

				else if (true == local)
									{
									isExiteUser = true;
									}

				return isExiteUser;
    }
    public void setExiteUser(boolean isExiteUser, boolean now)
    {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isExiteUser", isExiteUser).commit();

				ParseUser user = ParseUser.getCurrentUser();
				// The server field is changed, and the user saved, only when it differs from the
				// new value.
				if (user != null && isExiteUser != user.getBoolean("isExiteUser"))
						{
						user.put("isExiteUser",isExiteUser);
						if (true == now)
								{
								// サーバー側も保存する
								try {user.save();}
										catch(com.parse.ParseException e){e.printStackTrace();}
								}
						else if(false == now){user.saveInBackground();}
						}
    }
    public boolean isDeveloperMode ()
    {
    	boolean remote = false,local = false;


			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			SharedPreferences.Editor editor = pref.edit();


			// When local and server disagree, the server value wins and is written locally.
			// Without a user the server value counts as false, so local true with no user returns
			// false and stores false.
			local = pref.getBoolean("developermode", false);
			ParseUser user = ParseUser.getCurrentUser();
			if (user != null)
			{
					remote = user.getBoolean("developermode");
			}
			if (local == true &&  remote == false)
			{
					editor.putBoolean("developermode", false).commit();
					return false;
			}
			else if (local == false && remote == true)
			{
					editor.putBoolean("developermode", true).commit();
					return true;

			}

    	return local;
    }
	public void setDeveloperMode (boolean isDeveloperMode)
	{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			// The local value is committed at once but the server copy is saved in the background,
			// so if that save fails, isDeveloperMode later overwrites the local value with the
			// server's.
			editor.putBoolean("developermode", isDeveloperMode).commit();


			ParseUser user = ParseUser.getCurrentUser();
			if (user != null)
			{
					user.put("developermode", isDeveloperMode);
					user.saveInBackground();
			}
	}
    /************************************************************
     * ユーザー情報（解除状態・既存ユーザー・プッシュ設定）をリモートと同期
     ************************************************************/
    public void syncUserPref (boolean now){

			// The two flag checks may save the user, then the push installation is updated, and
			// the screen name is put last.
			checkDefaultContentsUnlock(now);
			checkExiteUser(now);
			setPushNortification();
			ParseUser user = ParseUser.getCurrentUser();
			if (user != null && ParseTwitterUtils.isLinked(user))
					{
					// put only changes the local user object and nothing in this method saves it
					// afterwards, so it reaches the server with a later save of the same user.
					user.put("screenname",ParseTwitterUtils.getTwitter().getScreenName());
					}


    }

	public Date getFavUpdateDate() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
		// A missing key falls back to the default string; a malformed stored value makes this
		// return null.
		String str = pref.getString("favDate","2015/01/01 00:00:00");
		return stringToDate(str);

		}
	public void setFavUpdateNow(Date effective) {
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
		SharedPreferences.Editor editor = pref.edit();
		String content;
		// Both branches produce the same pattern, since getNowDateString and dateToString share
		// it.
		if (effective == null)
			content = getNowDateString();
		else
			content = dateToString(effective);
		editor.putString("favDate",content).commit();
		}
	public void setPushNortification() {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			if (installation != null)
					{

					// When no unique ID is available the user fields are not attached either, but
					// the installation is still saved.
					String uniqueID = HijikatakunApplication.getWifiMacAddress(HijikatakunApplication.getInstance());
					if(uniqueID != null)
					{
							installation.put("uniqueId",uniqueID);
							ParseUser user = ParseUser.getCurrentUser();
							if(user != null)
							{
								installation.put("user",user);
								installation.put("username",user.getUsername());
								installation.put("email", user.getEmail());
							}
					}
					installation.saveInBackground();

					}
       }

	public boolean isRefreshNeeded (int contentcode){

		// 5 days = 432,000,000 ms. For example, 6 days since the last refresh gives diff 1, so a
		// refresh is needed; 4 days gives 0.
		int refreshPeriodDays =5;
		String pref = getPrefRefreshKey(contentcode);
		SharedPreferences local =  PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());
		// A key that was never written means this type was never refreshed, so a refresh is
		// needed.
		String strdate = local.getString(pref,null);
		Date now = getNowDate();

		Date datelast;
		if (strdate == null)
		return true;
		// A stored string that fails to parse counts as no date.
		datelast = stringToDate(strdate);
		if (datelast == null)
		return true;
		// If the stored time is in the future, as after a clock change, diff is negative and the
		// result stays false until five days after the stored time.
		long diff = now.getTime() - datelast.getTime();
		diff = 	diff / (1000 * 60 * 60 * 24 * refreshPeriodDays);
		if (diff >= 1)
			{
			return true;
			}
			else
			{
			return false;
			}
		}

	public void setRefreshDate (int contentcode){
		String pref = getPrefRefreshKey(contentcode);
		SharedPreferences local =  PreferenceManager.getDefaultSharedPreferences(HijikatakunApplication.getInstance());

		// Writes the lastrefresh_ key that isRefreshNeeded reads; MainActivity calls this after
		// each successful content response, restarting the five-day period.
		local.edit().putString(pref, dateToString(getNowDate())).commit();

		}
	public static int getVersionCode(Context context)
			{
			PackageManager pm = context.getPackageManager();
			// Same lookup as MainActivity.getVersionCode: 0 when the package cannot be found.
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
	public String getUserAgent() {
		String userAgentTemplate = "Jinkun-android JinkunVer%s";
		String version = getVersionName(HijikatakunApplication.getInstance()
				.getApplicationContext());
		// The version name fills %s; a name of 1.2 makes the agent end in Ver1.2.
		String userAgent = String.format(userAgentTemplate, version);
		return userAgent;
	}
	public String getPrefRefreshKey(int contentcode){
	String strKey = null;

	// Codes other than 1 to 4 return null.
	switch(contentcode)
			{
			case 1:
					strKey = "lastrefresh_comic";
				break;
			case 2:
					strKey = "lastrefresh_character";
				break;
			case 3:
					strKey = "lastrefresh_wallpaper";
				break;
			case 4:
					strKey = "lastrefresh_book";
				break;
			default:
				break;
			}

	return strKey;
	}


}
