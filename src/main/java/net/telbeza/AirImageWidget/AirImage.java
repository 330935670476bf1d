/*
 * Supplies the per-kind settings for images fetched from remote servers: which of the kinds
 * handled by the if-chains (index 0 to 5) offer selectable areas, the area codes and labels, the
 * origin and cache URLs, and the update schedule. Update checks, temp-file cleanup and the stored
 * update time all rely on getUpdateTimeServer, which turns a clock time into the latest expected
 * publish boundary for a kind. Downloaded files are tracked in default SharedPreferences as a
 * count plus four indexed key families; addFileCheck appends to them and deleteTmpImageFile prunes
 * and rewrites them. Pan and zoom values live in instance fields, and convertLocToPos maps
 * latitude and longitude to pixel positions on area images.
 */
package net.telbeza.AirImageWidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AirImage 
{
	/**
	 * Shared log tag for every Log call in this class.
	 */
	static String	TAG			= "AirImageWidget";
	/**
	 * Gates only the verbose logs in the two delete methods; error logging in saveBitmapToData
	 * ignores it.
	 */
	boolean bLogMode = true;
	
	AirImage()
	{
	}
	
	/**
	 * True for kinds 1 to 4, the kinds whose rows in sAreaList and sAreaNmaeList hold more than
	 * one area (13 for kind 1, 5 for kinds 2 to 4); kinds 0 and 5 have a single entry.
	 */
	public boolean isUseAreaImage( int iIndex )
	{
		switch ( iIndex )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			return true;
		}
		return false;
		
	}
	// 台風が存在しない場合にGIF画像を表示するか
	public boolean isTaihu( int iIndex )
	{
		switch ( iIndex )
		{
		}
		return false;
	}
	// 過去の画像を使用するか
	public boolean isUsePastImage( int iIndex )
	{
		// Only kind 5 reports true; every other index, including out-of-range ones, falls through
		// to false.
		switch ( iIndex )
		{
			case 5:
			return true;
		}
		return false;
		
	}	
	// 地域画像取得
	 String[][] sAreaList =
	{
		{
			 "noarea"
		},
		{
			 "latest_Small",	//=all
			"alaska", 		//alaska
			"hawaii", 		//hawaii
			"pacnorthwest", 	//PAC_NW
			"pacsouthwest", 	//Pac_SW	
			"northrockies", 	//N_Rockies	
			"southrockies", 	//S_Rockies	
			"uppermissvly",   //Upper_MV	
			"southplains", 	//S_Plains	
			"centgrtlakes", 	//Great_Lakes	
			"southmissvly",   //Lower_MV	
			"northeast", 	//Northeast	
			"southeast" 		//South East
		},
		{
			"ECIR",	//ECONUS	
			"WCIR",	//WCONUS	
			"PRIR",	//Puerto Rico	
			"ALIR",	//Alaska	
			"HAIR"	//Hawaii	
		},
		{
			"ECVS",	//ECONUS	
			"WCVS",	//WCONUS	
			"PRVS",	//Puerto Rico	
			"ALVS",	//Alaska	
			"HAVS"	//Hawaii	
		},
		{
			"ECWV",	//ECONUS	
			"WCWV", 	//WCONUS	
			"PRWV",	//Puerto Rico	
			"ALWV",	//Alaska	
			"HAWV"	//Hawaii	
		},
		{
			"noarea"
		}
	};
	/**
	 * Clamps both indexes instead of throwing: negatives become 0 and too-large values become the
	 * last entry, so getArea(2, 7) returns row 2's fifth code and getArea(9, 0) returns row 5's
	 * only code. Row i here must keep the same length and order as row i of sAreaNmaeList, because
	 * one area index picks both the code and its label.
	 */
	public String getArea(int iImageIndex, int iImageAreaIndex)
	{
		if( iImageIndex < 0 )
			iImageIndex = 0;
		if( sAreaList.length <= iImageIndex )
			iImageIndex = sAreaList.length -1 ;
		if( iImageAreaIndex < 0 )
			iImageAreaIndex = 0;
		if( sAreaList[iImageIndex].length <= iImageAreaIndex )
			iImageAreaIndex = sAreaList[iImageIndex].length - 1; 

		return sAreaList[iImageIndex][iImageAreaIndex];
	}
	// 地域名取得
	String[][]		sAreaNmaeList			=
	{
		{ "Whole" },
		{ "Whole", "Alaska", "Hawaii", "Pac. NW", "Pac. SW", "N. Rockies", "S. Rockies", "Upr. Miss.", "S. Plains", "Grt. Lakes",
				"Lwr. Miss.", "Northeast", "Southeast" },
		{ "East CONUS", "West CONUS", "Puerto Rico", "Alaska", "Hawaii" },
		{ "East CONUS", "West CONUS", "Puerto Rico", "Alaska", "Hawaii" },
		{ "East CONUS", "West CONUS", "Puerto Rico", "Alaska", "Hawaii" },
		{"Whole"}
	};
	/**
	 * Unlike the getters around it, this indexes without clamping, so iImageIndex must be 0 to 5
	 * or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public int getAreaNum(int iImageIndex)
	{
		return sAreaNmaeList[iImageIndex].length;
	}
	/**
	 * Uses the same clamping as getArea, so an out-of-range area index shows the last label of the
	 * row rather than failing.
	 */
	public String getAreaName(int iImageIndex, int iImageAreaIndex)
	{
		if( iImageIndex < 0 )
			iImageIndex = 0;
		if( sAreaNmaeList.length <= iImageIndex )
			iImageIndex = sAreaNmaeList.length -1 ;
		if( iImageAreaIndex < 0 )
			iImageAreaIndex = 0;
		if( sAreaNmaeList[iImageIndex].length <= iImageAreaIndex )
			iImageAreaIndex = sAreaNmaeList[iImageIndex].length - 1; 

		return sAreaNmaeList[iImageIndex][iImageAreaIndex];
	}
	// 地域指定画像許可
	public boolean isClipImage( int iImageIndex )
	{
		switch ( iImageIndex )
		{
			
		}
		
		
			return true;
	}
	

	public String getLastUpdateDate(Context c, int iImageIndex)
	{
		// Returns the text saved by setLastUpdateTimes, or an empty string if that kind has never
		// been saved.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getString("LastUpdateTimeText" + iImageIndex, "");
	}

	public boolean isNeedUpdate(Context c, int iImageIndex)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// A kind that was never saved reads as 0, so it needs an update as soon as its boundary is
		// positive. For an index outside 0 to 5 the boundary is 0, so a non-negative stored time
		// never counts as stale.
		return sp.getLong("LastUpdateTime" + iImageIndex, 0) < getUpdateTimeServer(iImageIndex, System.currentTimeMillis(), 0 );
	}

	public void setLastUpdateTimes(Context c, long lTime, int iImageIndex)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ce = sp.edit();
		// Raw millis and display text are written in one commit so the two keys for an index stay
		// in step; commit blocks until the write finishes.
		ce.putLong("LastUpdateTime" + iImageIndex, lTime);
		ce.putString("LastUpdateTimeText" + iImageIndex, getTimeText(iImageIndex, lTime));
		ce.commit();

	}
	
	// 画像を一時ファイルに保存
	public void saveBitmapToData(String sFileNmae, Bitmap mBitmap, Context c)
	{
		try
		{
			// The name is relative to the app's files directory. Any failure is logged and
			// swallowed, so callers get no signal that the file is missing.
			FileOutputStream fos = c.openFileOutput(sFileNmae, Context.MODE_WORLD_READABLE);
			// bitmapをstreamとして渡す
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error" + e.toString());
		}
	}

	/**
	 * Steps the time back by the kind's lag plus iPrevCount periods, then floors to a whole period
	 * counted from the epoch, so boundaries fall on UTC hours or midnights. For kind 1 at 12:34:56
	 * with iPrevCount 0, subtracting 10 minutes gives 12:24:56, which floors to 12:20:00. Any
	 * index outside 0 to 5 returns 0.
	 */
	public long getUpdateTimeServer(int iImageIndex, long lCurrentTime, int iPrevCount )
	{
		long lTimelag = getTimaLag(iImageIndex);

		int iKind = 0;
		if (iImageIndex == iKind++)
		{
			// The period times iPrevCount is computed in int before being added to the long lag,
			// so it stays exact only while iPrevCount is at most 24 (86,400,000 × 24 fits; × 25
			// does not).
			lCurrentTime -= lTimelag + 3600 * 24 * 1000 * iPrevCount;
			return lCurrentTime - lCurrentTime % (3600 * 24 * 1000);
		}
		else if (iImageIndex == iKind++)
		{
			lCurrentTime -= lTimelag + 60 * 10 * 1000 * iPrevCount;
			return lCurrentTime - lCurrentTime % (60 * 10 * 1000);
		}
		else if (iImageIndex == iKind++)
		{
			lCurrentTime -= lTimelag + 60 * 60 * 1000 * iPrevCount;
			return lCurrentTime - lCurrentTime % (60 * 60 * 1000);
		}
		else if (iImageIndex == iKind++)
		{
			lCurrentTime -= lTimelag + 60 * 60 * 1000 * iPrevCount;
			return lCurrentTime - lCurrentTime % (60 * 60 * 1000);
		}
		else if (iImageIndex == iKind++)
		{
			lCurrentTime -= lTimelag + 60 * 60 * 1000 * iPrevCount;
			return lCurrentTime - lCurrentTime % (60 * 60 * 1000);
		}
		else if (iImageIndex == iKind++)
		{
			// Kind 5 floors to a day like kind 0, but its 48-hour lag puts the boundary two days
			// back instead of one.
			lCurrentTime -= lTimelag + 3600 * 24 * 1000 * iPrevCount;
			return lCurrentTime - lCurrentTime % (3600 * 24 * 1000);
		}
		return 0;
	}

	/**
	 * Formats with SimpleDateFormat in the device's default time zone, whereas getUpdateTimeServer
	 * floors in UTC, so the shown hour can differ from the boundary's UTC hour. Unknown indexes
	 * give an empty string.
	 */
	public String getTimeText(int iImageIndex, long lTime)
	{
		int iKind = 0;
		if (iImageIndex == iKind++)
		{
			SimpleDateFormat sdfUpdate = new SimpleDateFormat("HH MM/dd");
			return sdfUpdate.format(new Date(lTime));
		}
		else if (iImageIndex == iKind++)
		{
			// Kind 1 is the only kind whose boundaries fall every ten minutes, so only its pattern
			// includes minutes.
			SimpleDateFormat sdfUpdate = new SimpleDateFormat("HH:mm MM/dd");
			return sdfUpdate.format(new Date(lTime));
		}
		else if (iImageIndex == iKind++)
		{
			SimpleDateFormat sdfUpdate = new SimpleDateFormat("HH MM/dd");
			return sdfUpdate.format(new Date(lTime));
		}
		else if (iImageIndex == iKind++)
		{
			SimpleDateFormat sdfUpdate = new SimpleDateFormat("HH MM/dd");
			return sdfUpdate.format(new Date(lTime));
		}
		else if (iImageIndex == iKind++)
		{
			SimpleDateFormat sdfUpdate = new SimpleDateFormat("HH MM/dd");
			return sdfUpdate.format(new Date(lTime));
		}
		else if (iImageIndex == iKind++)
		{
			// Kind 5 shows only the date, matching its daily boundary.
			SimpleDateFormat sdfUpdate = new SimpleDateFormat("MM/dd");
			return sdfUpdate.format(new Date(lTime));
		}
		return "";
	}

	/**
	 * Gives how far a kind's boundary trails the clock: 24 hours, 10 minutes, three times one
	 * hour, then 48 hours for kinds 0 to 5; other indexes get no lag.
	 */
	private long getTimaLag(int iImageIndex)
	{
		int iKind = 0;
		if (iImageIndex == iKind++)
			return 1000 * 60 * 60 * 24;
		if (iImageIndex == iKind++)
			return 1000 * 60 * 10;
		if (iImageIndex == iKind++)
			return 1000 * 60 * 60;
		if (iImageIndex == iKind++)
			return 1000 * 60 * 60;
		if (iImageIndex == iKind++)
			return 1000 * 60 * 60;
		if (iImageIndex == iKind++)
			return 1000 * 60 * 60 * 48;
		return 0;
	}

	/**
	 * Kinds 1 to 4 add the clamped area code from getArea. Only kind 5 uses lTime; the other kinds
	 * ignore it. Unknown indexes give an empty string.
	 */
	public String getOrgServerURL( int iImageIndex, int iImageAreaIndex, long lTime )
	{
		int iKind = 0;
		if (iImageIndex == iKind++)
			return "http://www.hpc.ncep.noaa.gov/noaa/national_forecast.jpg";
		else if (iImageIndex == iKind++)
			return "http://radar.weather.gov/Conus/RadarImg/" + getArea(iImageIndex, iImageAreaIndex)+ ".gif";
		else if (iImageIndex == iKind++)
			return "http://www.goes.noaa.gov/GIFS/" + getArea(iImageIndex, iImageAreaIndex)+ ".JPG";
		else if (iImageIndex == iKind++)
			return "http://www.goes.noaa.gov/GIFS/" + getArea(iImageIndex, iImageAreaIndex)+ ".JPG";
		else if (iImageIndex == iKind++)
			return "http://www.goes.noaa.gov/GIFS/" + getArea(iImageIndex, iImageAreaIndex)+ ".JPG";
		else if (iImageIndex == iKind++)
		{
			// The date is formatted in the default time zone, so a boundary near midnight UTC may
			// name a different day locally.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			return "http://www.nws.noaa.gov/climate/images/national_maps/maxmin_"
					+ simpleDateFormat.format(new Date(lTime)) + ".gif";
		}
		else
			return "";
	}

	/**
	 * Builds a query with a fixed name per kind, the area code for kinds 1 to 4, the optional
	 * clip, sOption appended verbatim, and the origin URL from getOrgServerURL placed last after
	 * "&url=".
	 */
	public String getCacheServerURL(int iImageIndex, int iImageAreaIndex, long lTime, boolean bUseJpg,
			boolean bConvertColor, int x, int y, int w, int h, String sOption)
	{
		String sClip = "";
		// The clip is added when any of the four values is nonzero: x=0, y=0, w=100, h=50 gives
		// "&x=0&y=0&w=100&h=50", while all zeros leave it out.
		if (x != 0 || y != 0 || w != 0 || h != 0)
		{
			sClip = "&x=" + x + "&y=" + y + "&w=" + w + "&h=" + h;
		}
		String sConvColor = "&color=";
		if (bConvertColor)
		{
			sConvColor += "1";
		}
		else
		{
			sConvColor += "0";
		}
		int iKind = 0;
		if (iImageIndex == iKind++)
			return "http://imgcache.example/img_cashe.php?name=ai_tenkizu" + sClip + sOption + "&url="
					+ getOrgServerURL(iImageIndex, iImageAreaIndex, lTime);
		else if (iImageIndex == iKind++)
			return "http://imgcache.example/img_cashe.php?name=ai_radar&area=" + getArea(iImageIndex, iImageAreaIndex) + sClip + sOption
					+ "&url=" + getOrgServerURL(iImageIndex, iImageAreaIndex, lTime);
		else if (iImageIndex == iKind++)
			return "http://imgcache.example/img_cashe.php?name=ai_eisei&area=" + getArea(iImageIndex, iImageAreaIndex)+ sClip + sOption
					+ "&url=" + getOrgServerURL(iImageIndex, iImageAreaIndex, lTime);
		else if (iImageIndex == iKind++)
			return "http://imgcache.example/img_cashe.php?name=ai_eisei_vis&area=" + getArea(iImageIndex, iImageAreaIndex)+ sClip + sOption
					+ "&url=" + getOrgServerURL(iImageIndex, iImageAreaIndex, lTime);
		else if (iImageIndex == iKind++)
			return "http://imgcache.example/img_cashe.php?name=ai_eisei_wv&area=" + getArea(iImageIndex, iImageAreaIndex)+ sClip + sOption
					+ "&url=" + getOrgServerURL(iImageIndex, iImageAreaIndex, lTime);
		else if (iImageIndex == iKind++)
			return "http://imgcache.example/img_cashe.php?name=ai_kion" + sClip + sOption + "&url="
					+ getOrgServerURL(iImageIndex, iImageAreaIndex, lTime);
		else
			return "";
	}
	public String getTaihuNotExistURL()
	{
			return "";
	}
	
	/**
	 * Appends one record at the current count and bumps the count, all in a single commit. With
	 * file_num 3, this writes file_path3, file_time3, file_type3 and file_area3, then stores 4.
	 */
	public void addFileCheck(Context c, String sPath, Long lTime, int iType, int iArea )
	{
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c.getApplicationContext());
		SharedPreferences.Editor configEditor = sharedPreferences.edit();
		int iFileNum = sharedPreferences.getInt("file_num", 0);
		iFileNum+=1;
		configEditor.putInt("file_num", iFileNum);
		configEditor.putString("file_path" + ( iFileNum - 1 ), sPath);
		configEditor.putLong("file_time" + ( iFileNum - 1 ), lTime);
		configEditor.putInt("file_type" + ( iFileNum - 1 ), iType);
		configEditor.putInt("file_area" + ( iFileNum - 1 ), iArea);
		configEditor.commit();
	}

	public void deleteTmpImageFile(Context c, boolean bIsAllDelete, int iType, int iArea)
	{
		if ( bLogMode )
		{
			Log.v(TAG, "deleteTmpImageFile");
		}
		ArrayList<String> sFilePathList = new ArrayList<String>();
		ArrayList<Long> lImageTimeList = new ArrayList<Long>();
		ArrayList<Integer> iImageTypeList = new ArrayList<Integer>();
		ArrayList<Integer> iImageAreaList = new ArrayList<Integer>();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c.getApplicationContext());

		SharedPreferences.Editor configEditor = sharedPreferences.edit();
		// Loads every record into four parallel lists so matching entries can be removed by index
		// and the rest renumbered.
		int iFileNum = sharedPreferences.getInt("file_num", 0);
		for ( int i = 0; i < iFileNum; i++)
		{
			sFilePathList.add(sharedPreferences.getString("file_path" + i, ""));
			lImageTimeList.add(sharedPreferences.getLong("file_time" + i, 0));
			iImageTypeList.add(sharedPreferences.getInt("file_type" + i, 0));
			iImageAreaList.add(sharedPreferences.getInt("file_area" + i, 0));
		}
		if (bLogMode)
			Log.v(TAG, "sFilePathList.size() " + sFilePathList.size());
		
		for (int i = 0; i < sFilePathList.size(); i++)
		{
			// Because && binds tighter than ||, bIsAllDelete alone selects every record; otherwise
			// both type and area must match.
			if( bIsAllDelete || iType == iImageTypeList.get(i) && iArea == iImageAreaList.get(i))
			{
				
				// A record is removed when its time is older than the boundary eight periods back.
				// For kind 1 at 12:34:56, subtracting 10 plus 80 minutes gives 11:04:56, which
				// floors to 11:00:00, so anything recorded earlier goes.
				if( lImageTimeList.get(i) < getUpdateTimeServer( iImageTypeList.get(i), System.currentTimeMillis(), 8) )
				{
					if (bLogMode)
						Log.v(TAG, "FileDeleted " + sFilePathList.get(i));
					File f = new File(sFilePathList.get(i));
					if (f.exists())
						f.delete();
					// All four lists drop the same index to stay aligned, and i-- makes the loop
					// revisit the entry that has shifted into slot i.
					sFilePathList.remove(i);
					lImageTimeList.remove(i);
					iImageTypeList.remove(i);
					iImageAreaList.remove(i);
					i--;
				}
			}
		}

		// Survivors are rewritten from index 0 with the new count. Keys at indexes past that count
		// stay stored, but readers here stop at file_num and never read them.
		configEditor.putInt("file_num", sFilePathList.size());
		for (int i = 0; i < sFilePathList.size(); i++)
		{
			configEditor.putString("file_path" + i, sFilePathList.get(i));
			configEditor.putLong("file_time" + i, lImageTimeList.get(i));
			configEditor.putInt("file_type" + i, iImageTypeList.get(i));
			configEditor.putInt("file_area" + i, iImageAreaList.get(i));
		}
		configEditor.commit();

		for (int i = 0; i < sFilePathList.size(); i++)
		{
			sFilePathList.set(i, null);
		}
		for (int i = 0; i < lImageTimeList.size(); i++)
		{
			lImageTimeList.set(i, null);
		}
		for (int i = 0; i < iImageTypeList.size(); i++)
		{
			iImageTypeList.set(i, null);
		}
		for (int i = 0; i < iImageAreaList.size(); i++)
		{
			iImageAreaList.set(i, null);
		}
	}

	/**
	 * Walks f recursively and deletes only regular files strictly older than lTime; directories
	 * are descended but never removed.
	 */
	public void deleteOldImage(File f, Long lTime)
	{
		if (f.exists())
		{
			Long lFileTime = f.lastModified();
			// The extension is whatever follows the last dot of the whole path. The test is
			// case-sensitive, so "PNG" or "GIF" files are kept.
			String[] sTmpList = f.getPath().split("\\.");
			if (sTmpList.length != 0)
			{
				String sFileType = sTmpList[sTmpList.length - 1];
				if (f.isFile() && lFileTime < lTime)
				{
					if (sFileType.equals("png") || sFileType.equals("gif"))
					{
						if (bLogMode)
							Log.v(TAG, "deleteOldImage " + f.getPath());
						f.delete();
					}
				}
			}
			if (f.isDirectory())
			{
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					deleteOldImage(files[i], lTime);
				}
			}
		}
	}

	public Point GetImageSize(String sSize)
	{
		// Maps a widget size string to a pixel size. Any other string falls back to the 2x2 size,
		// and sSize must not be null.
		if (sSize.equals("2x2"))
			return new Point(150, 190);
		else if (sSize.equals("3x3"))
			return new Point(217, 285);
		else if (sSize.equals("4x2"))
			return new Point(300, 190);
		else if (sSize.equals("4x4"))
			return new Point(300, 380);
		return new Point(150, 190);
	}
	
	/**
	 * Pan offsets and scale for the displayed image; the scale starts at 0 until set.
	 */
	float fTransX = 0;
	float fTransY = 0;
	float fScaleX = 0;
	float fScaleY = 0;
	
	/**
	 * Replaces all four values outright.
	 */
	public void setTransSclae( float fTransXIn, float fTransYIn, float fScaleXIn, float fScaleYIn )
	{
		fTransX = fTransXIn;
		fTransY = fTransYIn;
		fScaleX = fScaleXIn;
		fScaleY = fScaleYIn;
	}
	/**
	 * Adds deltas to all four values, so scale changes here are additive, not multiplicative.
	 */
	public void addTransSclae( float fTransXIn, float fTransYIn, float fScaleXIn, float fScaleYIn )
	{
		fTransX += fTransXIn;
		fTransY += fTransYIn;
		fScaleX += fScaleXIn;
		fScaleY += fScaleYIn;
	}
	public float getTransX()
	{
		return fTransX;
	}
	public float getTransY()
	{
		return fTransY;
	}
	public float getScaleX()
	{
		return fScaleX;
	}
	public float getScaleY()
	{
		return fScaleY;
	}
	/**
	 * Applies a linear map per area and image kind: x = (longitude − offset) × factor, and y =
	 * base − (latitude − offset) × factor, subtracting because pixel rows grow downward while
	 * latitude grows northward.
	 */
	public PointF convertLocToPos(double dLatitude, double dLongitude, int iImageIndex, int iImageAreaIndex )
	{		
		PointF pRet = new PointF(0,0);
		// The outer switch picks the area and the inner one the image kind. Only kinds 1, 2 and 6
		// to 10 have formulas; any other pair leaves the point at (0, 0).
		switch ( iImageAreaIndex )
		{
		case 0:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				// For example, longitude 120 and latitude 30 give x = (120 − 114.77) × 14.85 ≈
				// 77.67 and y = 522 − (30 − 21.52) × 19.9 ≈ 353.25.
				pRet.x = (float) ((dLongitude - 114.77f) * 14.85f);
				pRet.y = 522.0f - (float) ((dLatitude - 21.52f) * 19.9f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// Kinds 6 to 10 use their own offsets and factors. For area 0 the base row is 450,
				// while every other area uses 500.
				pRet.x = (float) ((dLongitude - 118.65f) * 16.4f);
				pRet.y = 450.0f - (float) ((dLatitude - 23.78f) * 20.0);
				break;
			}
			break;
		case 1: //alaska
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 138.557f) * 73.666664f);
				// For kinds 1 and 2, every area other than 0 uses a base row of 477 and a latitude
				// factor near 101.
				pRet.y = 477.0f - (float) ((dLatitude - 41.47f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 139.53f) * 111.7f);
				pRet.y = 500.0f - (float) ((dLatitude - 42.73f) * 159.8f);
				break;
			}
			break;
		case 2: //hawaii
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 140.812f) * 74.0);
				pRet.y = 477.0f - (float) ((dLatitude - 41.267f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 141.62f) * 116.1f);
				pRet.y = 500.0f - (float) ((dLatitude - 41.84f) * 159.9f);
				break;
			}
			break;
		case 3: //pacnorthwest
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 137.615f) * 75.166664f);
				pRet.y = 477.0f - (float) ((dLatitude - 40.338f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 138.91f) * 106.1f);
				pRet.y = 500.0f - (float) ((dLatitude - 41.08f) * 146.1f);
				break;
			}
			break;
		case 4: //pacsouthwest
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 137.48f) * 78.16666f);
				pRet.y = 477.0f - (float) ((dLatitude - 37.68f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 138.42f) * 121.4f);
				pRet.y = 500.0f - (float) ((dLatitude - 38.52f) * 157.7f);
				break;
			}
			break;
		case 5://northrockies
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 137.055f) * 80.2f);
				pRet.y = 477.0f - (float) ((dLatitude - 35.765f) * 101.25);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 138.11f) * 145.6f);
				pRet.y = 500.0f - (float) ((dLatitude - 36.71f) * 192.7f);
				break;
			}
			break;
		case 6: //southrockies
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 136.655f) * 83.166664f);
				pRet.y = 477.0f - (float) ((dLatitude - 33.098f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 138.17f) * 150.2f);
				pRet.y = 500.0f - (float) ((dLatitude - 34.56f) * 185.0);
				break;
			}
			break;
		case 7: //uppermissvly
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 135.64f) * 82.5);
				pRet.y = 477.0f - (float) ((dLatitude - 33.59f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 136.77f) * 150.5);
				pRet.y = 500.0f - (float) ((dLatitude - 34.57f) * 186.8f);
				break;
			}
			break;
		case 8://southplains
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 135.653f) * 80.666664f);
				pRet.y = 477.0f - (float) ((dLatitude - 35.355f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 136.95f) * 149.0);
				pRet.y = 500.0f - (float) ((dLatitude - 36.16f) * 187.4f);
				break;
			}
			break;
		case 9:		//greatlakes
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 133.79f) * 82.166664f);
				pRet.y = 477.0f - (float) ((dLatitude - 34.097f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 134.87f) * 150.0);
				pRet.y = 500.0f - (float) ((dLatitude - 34.97f) * 187.8f);
				break;
			}
			break;
		case 10: //southmissvly
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 135.113f) * 84.0);
				pRet.y = 477.0f - (float) ((dLatitude - 32.342f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 135.53f) * 139.5);
				pRet.y = 500.0f - (float) ((dLatitude - 33.57f) * 168.3f);
				break;
			}
			break;
		case 11://northeast
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 132.35f) * 83.8f);
				pRet.y = 477.0f - (float) ((dLatitude - 32.43f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 133.71f) * 153.7f);
				pRet.y = 500.0f - (float) ((dLatitude - 33.35f) * 183.4f);
				break;
			}
			break;
		case 12: //southeast
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 129.685f) * 83.833336f);
				pRet.y = 477.0f - (float) ((dLatitude - 32.6f) * 101.25);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 130.88f) * 149.6f);
				pRet.y = 500.0f - (float) ((dLatitude - 33.7f) * 177.7f);
				break;
			}
			break;
		case 13:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 130.463f) * 84.8f);
				pRet.y = 477.0f - (float) ((dLatitude - 31.513f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 131.73f) * 155.4f);
				pRet.y = 500.0f - (float) ((dLatitude - 32.38f) * 187.9f);
				break;
			}
			break;
		case 14:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 127.395f) * 85.2f);
				pRet.y = 477.0f - (float) ((dLatitude - 31.183f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 128.44f) * 140.5);
				pRet.y = 500.0f - (float) ((dLatitude - 31.82f) * 168.4f);
				break;
			}
			break;
		case 15:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 127.953f) * 87.333336f);
				pRet.y = 477.0f - (float) ((dLatitude - 29.02f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 128.77f) * 142.4f);
				pRet.y = 500.0f - (float) ((dLatitude - 30.0) * 166.4f);
				break;
			}
			break;
		case 16:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 126.86f) * 89.5);
				pRet.y = 477.0f - (float) ((dLatitude - 26.175f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 127.18f) * 129.3f);
				pRet.y = 500.0f - (float) ((dLatitude - 26.69f) * 146.5);
				break;
			}
			break;
		case 17:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 125.415f) * 91.6f);
				pRet.y = 477.0f - (float) ((dLatitude - 24.015f) * 101.333336f);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 126.58f) * 150.3f);
				pRet.y = 500.0f - (float) ((dLatitude - 25.72f) * 168.9f);
				break;
			}
			break;
		case 18:
			switch ( iImageIndex )
			{
			case 1:
			case 2:
				pRet.x = (float) ((dLongitude - 121.615f) * 92.8f);
				pRet.y = 477.0f - (float) ((dLatitude - 22.343f) * 101.0);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				pRet.x = (float) ((dLongitude - 122.52f) * 154.0);
				pRet.y = 500.0f - (float) ((dLatitude - 23.33f) * 169.0);
				break;
			}
			break;
		}
		return pRet;
	}
}
