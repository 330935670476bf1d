/*
 * Lets the user browse downloaded images by type and area over eight time steps, with a seek bar,
 * play/pause animation and per-view zoom and position memory. Launched with a widget id, it also
 * configures that widget: the Set button opens ImagePosActivity, its result flows through
 * onActivityResult into onOK, which stores per-widget keys, registers the id, returns RESULT_OK
 * and starts AirImageWidgetService. Spinner and seek bar listeners save the current view matrix,
 * switch iDisplayIndex or its area, reload it and call loadAirImage, which queues
 * ImageDownloadCacheTask instances. All settings live in the default SharedPreferences, keyed by
 * widget id or by type and area.
 */
package net.telbeza.AirImageWidget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for buttonSet, buttonPrev and buttonNext only; the play button and
 * the spinners and seek bar get their own anonymous listeners in onCreate.
 */
public class AirImageAppActivity extends Activity implements OnClickListener {
	static String TAG = "AirImageWidget";
	/**
	 * Gates every Log call in this class; with it false nothing is logged.
	 */
	boolean bLogMode = true;

	/**
	 * Request code passed to startActivityForResult for ImagePosActivity; onActivityResult ignores
	 * results carrying any other code.
	 */
	private static final int SUBACTIVITY = 1;
	private static final int MENU_ID_MENU1 = Menu.FIRST;
	private static final int MENU_ID_MENU2 = Menu.FIRST + 1;

	/**
	 * Stays INVALID_APPWIDGET_ID when the launch intent has no extras; onOK then skips the widget
	 * registration, result and service start.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	WebView webView;
	View GalleryGUIView;

	/**
	 * Sets up the whole screen, and its order matters: preferences and launch mode first, then
	 * layout and lists, then listeners, and only then the initial spinner selections, which fire
	 * the listeners once the views exist.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (bLogMode)
			Log.v(TAG, "OnCreate(App)");
		if (bLogMode)
			Log.v(TAG, "Native Heap Free Size " + Debug.getNativeHeapFreeSize());

		// Must run before setContentView below; the platform rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor configEditor = config.edit();
		// Marks the app as open for as long as the activity lives; onDestroy writes it back to
		// false.
		configEditor.putBoolean("app_running", true);
		configEditor.commit();

		Intent intent = getIntent();
		// Receive data
		Bundle extras = intent.getExtras();
		// Extras mean a widget launch. The "Update" key put here stays in the editor until the
		// commit after the config defaults, since the same editor is reused throughout.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (bLogMode)
				Log.d(TAG, "appWidgetId " + appWidgetId);
			configEditor.putBoolean("Update" + appWidgetId, true);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// Reporting RESULT_CANCELED first means leaving without onOK tells the widget host the
			// configuration was cancelled; onOK replaces it with RESULT_OK.
			setResult(RESULT_CANCELED, resultValue);
		} else {
			// Without extras the activity is a plain viewer: the Set button only shows an info
			// dialog and onPause stores default_type and default_area instead of broadcasting an
			// update.
			bIsWidgetClickMode = false;
		}
		// Each setting is read with its default and written straight back, so the key exists in
		// the preferences even before the user has ever opened the settings.
		bIsRestorePosScale = config.getBoolean("restore_pos_scale", true);
		configEditor.putBoolean("restore_pos_scale", bIsRestorePosScale);
		bIsConvertColor = config.getBoolean("convert_color", true);
		configEditor.putBoolean("convert_color", bIsConvertColor);

		PackageManager pm = getPackageManager();
		String sAppDir = null;

		// Append version number.
		try {
			// sOption is appended to every cache server URL built later, so the version name
			// travels with each request; on failure the string stays empty.
			sOption += "&version=" + pm.getPackageInfo("net.telbeza.AirImageWidget", PackageManager.GET_META_DATA).versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			sAppDir = pm.getPackageInfo("net.telbeza.AirImageWidget", PackageManager.GET_META_DATA)
					.applicationInfo.sourceDir;
			if (bLogMode)
				Log.v(TAG, "sourceDir " + sAppDir);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Flags installs outside /data. For example "/data/app/x.apk" splits into "", "data",
		// "app", "x.apk", so element 1 is "data" and the flag stays true; a path under "/mnt" sets
		// it false and triggers the dialog at the end of onCreate.
		if(sAppDir != null){
			String[] sDirList = sAppDir.split("/");
			if (bLogMode)
				Log.v(TAG, "sDirList[1] " + sDirList[1]);
			if(2 < sDirList.length){
				if( ! sDirList[1].equals("data")) {
					bIsRightLocation = false;
				}
			}
		}

		// Detect running home app.
		List<ResolveInfo> lHomeInfo;
		// Collects every activity that answers the HOME intent, then matches them against the base
		// packages of up to 20 running tasks; the last match found is the one stored as
		// HomePackageName.
		Intent homeIn = new Intent();
		homeIn.setAction(Intent.ACTION_MAIN);
		homeIn.addCategory(Intent.CATEGORY_HOME);
		String sRunningAppName;
		lHomeInfo = pm.queryIntentActivities(homeIn, PackageManager.MATCH_DEFAULT_ONLY);
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> raps = activityManager.getRunningTasks(20);
		for (RunningTaskInfo rap : raps) {
			sRunningAppName = rap.baseActivity.getPackageName();
			for (ResolveInfo ri : lHomeInfo) {
				// The break only leaves the inner loop, so later tasks can still overwrite the
				// stored name with another home package.
				if (sRunningAppName.equals(ri.activityInfo.packageName)) {
					// Set HomeAppName.
					configEditor.putString("HomePackageName",
							ri.activityInfo.packageName);
					break;
				}
			}
		}

		// Maps the widget's provider component to a size string; a provider matching none of the
		// four keeps the field default "2x2". The size is stored per widget and also sent to
		// ImagePosActivity.
		if (bIsWidgetClickMode) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getApplicationContext());
			AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager
					.getAppWidgetInfo(appWidgetId);
			String sProviderName = appWidgetProviderInfo.provider
					.toShortString();
			if (bLogMode)
				Log.v(TAG,
						appWidgetProviderInfo.provider.toShortString());
			if (sProviderName
					.equals("{net.telbeza.AirImageWidget/net.telbeza.AirImageWidget.AirImageWidget2x2Provider}")) {
				sSize = "2x2";
			} else if (sProviderName
					.equals("{net.telbeza.AirImageWidget/net.telbeza.AirImageWidget.AirImageWidget3x3Provider}")) {
				sSize = "3x3";
			} else if (sProviderName
					.equals("{net.telbeza.AirImageWidget/net.telbeza.AirImageWidget.AirImageWidget4x2Provider}")) {
				sSize = "4x2";
			} else if (sProviderName
					.equals("{net.telbeza.AirImageWidget/net.telbeza.AirImageWidget.AirImageWidget4x4Provider}")) {
				sSize = "4x4";
			}
			configEditor.putString("size" + appWidgetId, sSize);
		}

		// check config. If default config is NULL, store current config.
		String sTmpUpdateType = config.getString("update_type", "0");
		configEditor.putString("update_type", sTmpUpdateType);
		String sTmpUpdateFrequency = config.getString("update_frequency", "0");
		configEditor.putString("update_frequency", sTmpUpdateFrequency);
		boolean bTmpWiFiOnly = config.getBoolean("update_wifi_only", false);
		configEditor.putBoolean("update_wifi_only", bTmpWiFiOnly);
		boolean bTmpUseJpg = config.getBoolean("use_jpg", true);
		configEditor.putBoolean("use_jpg", bTmpUseJpg);
		// One commit persists every put since the editor was created, including the widget update
		// flag, home package and size.
		configEditor.commit();

		// Detect dip
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// The display's metrics give scaledDensity equal to density, without the font scale.
		fDip = metrics.scaledDensity;
		if (bLogMode)
			Log.v(TAG, "fDip" + fDip);

		// The layout is inflated without a parent and given explicit fill-parent params, since
		// inflating with null drops the root's own layout params.
		View view = getLayoutInflater().inflate(R.layout.airimage_app, null);
		setContentView(view, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		// Init Layout.
		buttonSet = (Button) findViewById(R.id.buttonSet);
		buttonSet.setOnClickListener(this);

		imageViewBitmap = (ScalableView) findViewById(R.id.imageViewMap);
		imageViewBitmap.setParentView(findViewById(R.id.relativeLayoutMap));
		// Eleven slots, one per image type index 0 to 10, for URLs, trim data, remembered area and
		// image geometry; onOK's switch covers the same 0 to 10 range.
		for (int i = 0; i < 11; i++) {
			sUrlList.add(new ArrayList<String>());
			pTrimPosList.add(new Point());
			fTrimScaleList.add(0.0f);
			iDisplayAreaIndex.add(0);
			pImagePosList.add(new Point());
			pImageSizeList.add(new Point());
		}

		// Load config
		if (bIsWidgetClickMode) {
			// Only types 0 to 5 get stored or default trim positions here; types 6 to 10 keep the
			// Point(0,0) and 0.0f scale from the loop above until ImagePosActivity returns values
			// for them.
			pTrimPosList.get(0).x = config.getInt("trim_pos_x_tenkizu"
					+ appWidgetId, 300);
			pTrimPosList.get(0).y = config.getInt("trim_pos_y_tenkizu"
					+ appWidgetId, 250);
			pTrimPosList.get(1).x = config.getInt("trim_pos_x_radar"
					+ appWidgetId, 340);
			pTrimPosList.get(1).y = config.getInt("trim_pos_y_radar"
					+ appWidgetId, 210);
			pTrimPosList.get(2).x = config.getInt("trim_pos_x_radar12"
					+ appWidgetId, 340);
			pTrimPosList.get(2).y = config.getInt("trim_pos_y_radar12"
					+ appWidgetId, 210);
			pTrimPosList.get(3).x = config.getInt("trim_pos_x_eisei"
					+ appWidgetId, 480);
			pTrimPosList.get(3).y = config.getInt("trim_pos_y_eisei"
					+ appWidgetId, 250);
			pTrimPosList.get(4).x = config.getInt("trim_pos_x_taihu"
					+ appWidgetId, 240);
			pTrimPosList.get(4).y = config.getInt("trim_pos_y_taihu"
					+ appWidgetId, 212);
			pTrimPosList.get(5).x = config.getInt("trim_pos_x_tenki"
					+ appWidgetId, 300);
			pTrimPosList.get(5).y = config.getInt("trim_pos_y_tenki"
					+ appWidgetId, 250);

			// The default trim scale is 2.0 times a size factor: 2x2 gives 2.0, 3x3 gives 2.0 ×
			// 2/3 ≈ 1.333, 4x2 gives 2.0 × 5/6 ≈ 1.667 and 4x4 gives 1.0.
			float fSizeScale = 1.0f;
			if (sSize.equals("2x2")) {
				fSizeScale = 1.0f;
			} else if (sSize.equals("3x3")) {
				fSizeScale = 2.0f / 3.0f;
			} else if (sSize.equals("4x2")) {
				fSizeScale = 5.0f / 6.0f;
			} else if (sSize.equals("4x4")) {
				fSizeScale = 1.0f / 2.0f;
			}
			fTrimScaleList.set(0, config.getFloat(
					"trim_scale_tenkizu" + appWidgetId, 2.0f * fSizeScale));
			fTrimScaleList.set(1, config.getFloat(
					"trim_scale_radar" + appWidgetId, 2.0f * fSizeScale));
			fTrimScaleList.set(2, config.getFloat(
					"trim_scale_radar12" + appWidgetId, 2.0f * fSizeScale));
			fTrimScaleList.set(3, config.getFloat(
					"trim_scale_eisei" + appWidgetId, 2.0f * fSizeScale));
			fTrimScaleList.set(4, config.getFloat(
					"trim_scale_taihu" + appWidgetId, 2.0f * fSizeScale));
			fTrimScaleList.set(5, config.getFloat(
					"trim_scale_tenki" + appWidgetId, 2.0f * fSizeScale));
		}

		// Init Ads.
		double fRandom = Math.random();
		// One random draw decides both the 5% own-banner case and the weighted pick below.
		int iAdIndex = -1;
		// If DoubleShot is not installed, sometimes show its own banner.
		try {
			// Only when neither package name resolves does the nested catch run; then a draw below
			// 0.05 selects banner index 3.
			pm.getApplicationInfo("net.telbeza.DoubleShot", 0);
		} catch (NameNotFoundException e) {
			try {
				pm.getApplicationInfo("net.telbeza.DoubleShotTall", 0);
			} catch (NameNotFoundException e2) {
				if (fRandom < 0.05)
					iAdIndex = 3;
			}
		}
		String sAdType = config.getString("ad_type", "");
		if (iAdIndex == -1) {
			float fNend = 0.1f;
			float fAmoAd = 0.45f;
			float fiMobile = 0.45f;
			// ad_type is a comma list of a letter plus a percentage, for example "n10,a45,i45"
			// gives fNend 0.10, fAmoAd 0.45 and fiMobile 0.45; empty items are skipped and any
			// other leading letter is ignored. The value is written by onPause from the view's
			// getAdType.
			if (!sAdType.equals("")) {
				// split() uses regex.
				String[] sList = sAdType.split(",");
				for (String s : sList) {
					if (s.equals(""))
						continue;
					switch (s.charAt(0)) {
					case 'n':
						fNend = (Float.valueOf(s.substring(1))) / 100.0f;
						break;
					case 'a':
						fAmoAd = (Float.valueOf(s.substring(1))) / 100.0f;
						break;
					case 'i':
						fiMobile = (Float.valueOf(s.substring(1))) / 100.0f;
						break;
					}
				}
			}
			if (bLogMode)
				Log.v(TAG, "fNend " + fNend);
			if (bLogMode)
				Log.v(TAG, "fAmoAd " + fAmoAd);
			if (bLogMode)
				Log.v(TAG, "fiMobile " + fiMobile);
			if (fRandom < fNend) {
				iAdIndex = 0;
			} else if (fRandom < fNend + fAmoAd) {
				iAdIndex = 0;
			} else if (fRandom < fNend + fAmoAd + fiMobile) {
				iAdIndex = 0;
			} else {
				iAdIndex = 0;
			}
		}

		// Looked up in every case so onDestroy can tear it down, even when it is never shown.
		webView = (WebView) findViewById(R.id.webViewAppAd);
		// Index 0 loads a banner through the ads library's AdView; the listener only logs a
		// received ad and otherwise does nothing.
		if (iAdIndex == 0) {
			// AdMobのSDK設定
			AdView adView = (AdView) findViewById(R.id.adView);

			// 広告のロード結果を受け取るリスナーを設定
			adView.setAdListener(new AdListener() {

				@Override
				public void onPresentScreen(Ad arg0) {
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
				}

				@Override
				public void onDismissScreen(Ad arg0) {
				}

				@Override
				public void onReceiveAd(Ad arg0) {
					// 広告を受け取ったとき
					if (bLogMode)
						Log.d(TAG, "AdListener.onReceiveAd called!");
				}
			});

			// 広告をロード
			adView.loadAd(new AdRequest());
			if (bLogMode)
				Log.d(TAG, "dView.loadAd");
		} else if (iAdIndex == 3) {
			// 自社広告//////////////////////////
			String summary = " <html> " + "<head><style type=\"text/css\">"
					+ "body { margin:   0px;}"
					+ "</style></head>"
					+ "<body bgcolor=\"#000000\">"
					+ " <a href=\"https://play.google.com/store/apps/details/?id=net.telbeza.DoubleShot\"> "
					+ "<img src=\"http://banner.example/ds_banner.php\" > " + "</a> " + "</body>"
					+ "</html>";
			// Index 3 renders an inline HTML banner in the WebView with about:blank as base URL
			// and makes the view visible.
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.loadDataWithBaseURL("about:blank", summary, "text/html",
					"utf-8", null);
			webView.setVisibility(View.VISIBLE);
		}

		// Prev/Next buttons.
		buttonPrev = (ImageButton) findViewById(R.id.buttonPrev);
		buttonNext = (ImageButton) findViewById(R.id.buttonNext);
		buttonPrev.setOnClickListener(this);
		buttonNext.setOnClickListener(this);

		// Set Types.
		spinnerImageType = (Spinner) findViewById(R.id.spinnerImageType);
		spinnerImageType
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (bLogMode)
							Log.v(TAG, "onItemSelected-Type");

						// Handles a new image type: stop playback, save the outgoing view's
						// matrix, switch iDisplayIndex, restore the incoming matrix, rebuild the
						// area list, then load the newest frame.
						int iDisplayIndexPrev;
						boolean bRefreshPos = true;

						// setParam of iDisplayIndex.
						pause();
						// bIsFirstTime is a shared one-element array; resetting element 0 here is
						// seen by the download tasks that were handed the same array.
						bIsFirstTime[0] = true;

						// Store matrix.
						if (bIsRestorePosScale) {
							// The save must happen before iDisplayIndex is replaced below, or the
							// old view's matrix would be stored under the new type's key.
							if (checkNationalArea(iDisplayIndex)) {
								savePosScale(iDisplayIndex, 0);
							} else {
								savePosScale(iDisplayIndex,
										iDisplayAreaIndex.get(iDisplayIndex));
							}
						}

						Spinner spinner = (Spinner) parent;
						iDisplayIndexPrev = iDisplayIndex;
						iDisplayIndex = spinner.getSelectedItemPosition();

						// When both the old and new type use area images the current position is
						// kept: bRefreshPos false skips the stored matrix and is passed on to the
						// load.
						if (aiImageApp.isUseAreaImage(iDisplayIndex)
								&& aiImageApp.isUseAreaImage(iDisplayIndexPrev)) {
							bRefreshPos = false;
						}

						// Load matrix.
						if (bIsRestorePosScale) {
							// Three outcomes: refresh with a stored matrix loads it; no stored
							// matrix clears the initial matrix; a stored matrix without refresh
							// leaves the view as it is.
							if (checkNationalArea(iDisplayIndex)) {
								if (bRefreshPos
										&& isContaionPosScale(iDisplayIndex, 0)) {
									loadPosScale(iDisplayIndex, 0);
								} else if (!isContaionPosScale(iDisplayIndex, 0)) {
									imageViewBitmap.removeInitMatrix();
									if (bLogMode)
										Log.v(TAG, "removeInitMatrix");
								}
							} else {
								if (bRefreshPos
										&& isContaionPosScale(
												iDisplayIndex,
												iDisplayAreaIndex
														.get(iDisplayIndex))) {
									loadPosScale(iDisplayIndex,
											iDisplayAreaIndex.get(iDisplayIndex));
								} else if (!isContaionPosScale(
										iDisplayIndex,
										iDisplayAreaIndex.get(iDisplayIndex))) {
									imageViewBitmap.removeInitMatrix();
									if (bLogMode)
										Log.v(TAG, "removeInitMatrix");
								}
							}
						}

						// Display Area List.
						setAreaSpinner(iDisplayIndex);
						// setAreaSpinner replaces the adapter, so the remembered area for this
						// type is reselected afterwards.
						spinnerImageArea
								.setSelection(iDisplayAreaIndex.get(iDisplayIndex));

						if (bLogMode)
							Log.v(TAG, "iDisplayIndex " + iDisplayIndex);
						if (bLogMode)
							Log.v(TAG,
									"iDisplayAreaIndex.get(iDisplayIndex) "
											+ iDisplayAreaIndex
													.get(iDisplayIndex));

						// Types without area images always load area 0 and the area spinner is
						// disabled for them.
						if (checkNationalArea(iDisplayIndex)) {
							loadAirImage(iDisplayIndex, 0, iSeekBarMax, bRefreshPos, false);
							spinnerImageArea.setEnabled(false);
							if (bLogMode)
								Log.v(TAG, "CheckPointSpinner1");
						} else {
							loadAirImage(iDisplayIndex,
									iDisplayAreaIndex.get(iDisplayIndex),
									iSeekBarMax, bRefreshPos, false);
							spinnerImageArea.setEnabled(true);
							if (bLogMode)
								Log.v(TAG, "CheckPointSpinner2");
						}

						// A type switch always starts at the newest step; play and scrubbing are
						// enabled only for types that have past images.
						seekBarTime.setProgress(iSeekBarMax);
						if (aiImageApp
								.isUsePastImage(iDisplayIndex)) {
							imageButtonPlay.setEnabled(true);
							seekBarTime.setEnabled(true);
						} else {
							imageButtonPlay.setEnabled(false);
							seekBarTime.setEnabled(false);
						}
						if (bLogMode)
							Log.v(TAG, "CheckPointSpinner3");
						resetCacheIndicator();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Set Area List.
		spinnerImageArea = (Spinner) findViewById(R.id.spinnerImageArea);
		spinnerImageArea
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (bLogMode)
							Log.v(TAG, "onItemSelected-Area");

						// setParam of iDisplayIndex.
						pause();
						// Same save, update, load order as the type listener, but only the area
						// index of the current type changes and the stored matrix is applied every
						// time.
						bIsFirstTime[0] = true;

						// SaveIndex and matrix.
						if (bIsRestorePosScale) {
							if (checkNationalArea(iDisplayIndex)) {
								savePosScale(iDisplayIndex, 0);
							} else {
								savePosScale(iDisplayIndex,
										iDisplayAreaIndex.get(iDisplayIndex));
							}
						}
						Spinner spinner = (Spinner) parent;
						// Updated only after savePosScale, so the matrix is saved under the area
						// being left.
						iDisplayAreaIndex.set(iDisplayIndex,
								spinner.getSelectedItemPosition());
						if (bIsRestorePosScale) {
							if (checkNationalArea(iDisplayIndex)) {
								// loadPosScale falls back to zero translation and scale 1 when no
								// keys exist, and the initial matrix is then dropped as well.
								loadPosScale(iDisplayIndex, 0);
								if (!isContaionPosScale(iDisplayIndex, 0)) {
									imageViewBitmap.removeInitMatrix();
									if (bLogMode)
										Log.v(TAG, "removeInitMatrix");
								}
							} else {
								loadPosScale(iDisplayIndex,
										iDisplayAreaIndex.get(iDisplayIndex));
								if (!isContaionPosScale(iDisplayIndex,
										iDisplayAreaIndex.get(iDisplayIndex))) {
									imageViewBitmap.removeInitMatrix();
									if (bLogMode)
										Log.v(TAG, "removeInitMatrix");
								}
							}
						}

						// Init ProgressBar
						if (checkNationalArea(iDisplayIndex)) {
							// bRefreshPos true: an area change always resets the view position.
							loadAirImage(iDisplayIndex, 0, iSeekBarMax, true, false);
						} else {
							loadAirImage(iDisplayIndex,
									iDisplayAreaIndex.get(iDisplayIndex),
									iSeekBarMax, true, false);
						}
						resetCacheIndicator();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Range 0 to iSeekBarMax (7); 7 is the newest step.
		seekBarTime = (SeekBar) findViewById(R.id.seekBarTime);
		seekBarTime.setMax(iSeekBarMax);
		seekBarTime.setProgress(iSeekBarMax);
		seekBarTime.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (bLogMode)
					Log.v(TAG, "onProgressChanged");
				// Runs both when the user drags and when playTask calls setProgress; the area
				// index is resynced from the spinner before loading.
				iDisplayAreaIndex.set(iDisplayIndex,
						spinnerImageArea.getSelectedItemPosition());
				if (checkNationalArea(iDisplayIndex)) {
					// bRefreshPos false so moving through time keeps the current zoom and
					// position.
					loadAirImage(iDisplayIndex, 0, progress, false, false);
				} else {
					loadAirImage(iDisplayIndex,
							iDisplayAreaIndex.get(iDisplayIndex), progress,
							false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (bLogMode)
					Log.v(TAG, "onStartTrackingTouch");
				// Dragging stops animation so playTask does not move the bar under the user's
				// finger.
				pause();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (bLogMode)
					Log.v(TAG, "onStopTrackingTouch");
			}
		});
		imageButtonPlay = (ImageButton) findViewById(R.id.imageButtonPlay);
		imageButtonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bIsPlaying) {
					pause();
				} else {
					play();
				}
			}
		});
		textViewTime = (TextView) findViewById(R.id.textViewTime);

		// Time position indicators.
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM07));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM06));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM05));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM04));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM03));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM02));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPosM01));
		relativeLayoutPosList
				.add((RelativeLayout) findViewById(R.id.relativeLayoutPos00));
		// The adds above fix the index order: 0 is the M07 view and 7 is Pos00, matching seek
		// position 0 (oldest) to 7 (newest); all start grey.
		for (int i = 0; i < relativeLayoutPosList.size(); ++i) {
			relativeLayoutPosList.get(i).setBackgroundColor(
					Color.argb(255, 127, 127, 127));
		}

		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM07));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM06));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM05));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM04));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM03));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM02));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPosM01));
		progresBarPosList
				.add((ProgressBar) findViewById(R.id.progressBarPos00));
		// Every bar starts INVISIBLE; the Set button and playTask read a bar's visibility to judge
		// the state of that step.
		for (int i = 0; i < progresBarPosList.size(); ++i) {
			progresBarPosList.get(i).setVisibility(View.INVISIBLE);
		}

		// Types with area images get one empty URL slot per entry the area spinner holds at this
		// point; other types get a single slot.
		int iAreaSize = spinnerImageArea.getCount();
		for (int i = 0; i < sUrlList.size(); i++) {
			if (aiImageApp.isUseAreaImage(i)) {
				for (int j = 0; j < iAreaSize; j++) {
					sUrlList.get(i).add("");
				}
			} else {
				sUrlList.get(i).add("");
			}
		}

		// In widget mode the type comes from that widget's keys and the area from its own key if
		// present, else from default_area; as a plain viewer both come from the defaults written
		// by onPause.
		if (bIsWidgetClickMode) {
			iImageType = config.getInt("image_type" + appWidgetId, 0);
			if (config.contains("image_area" + appWidgetId)) {
				iImageArea = config.getInt("image_area" + appWidgetId, 0);
				if (bLogMode)
					Log.v(TAG, "no default_area");
			} else {
				iImageArea = config.getInt("default_area", 0);
				if (bLogMode)
					Log.v(TAG, "default_area " + iImageArea);
			}
		} else {
			iImageType = config.getInt("default_type", 0);
			iImageArea = config.getInt("default_area", 0);
		}
		// iDisplayIndex is set before the selections below, so the type listener, when it fires,
		// saves and loads with this type already current.
		iDisplayIndex = iImageType;
		iDisplayAreaIndex.set(iDisplayIndex, iImageArea);
		// Applies the stored matrix for the starting view before any image is loaded.
		if (bIsRestorePosScale) {
			if (checkNationalArea(iDisplayIndex)) {
				loadPosScale(iDisplayIndex, 0);
			} else {
				loadPosScale(iDisplayIndex, iDisplayAreaIndex.get(iDisplayIndex));
			}
		}
		// Setting these selections later calls the listeners, which perform the first
		// loadAirImage; onCreate itself loads no image.
		spinnerImageType.setSelection(iImageType);
		spinnerImageArea.setSelection(iImageArea);
		pfPosList.clear();

		bNoDialogAppdir = config.getBoolean("no_dialog_appdir", false);

		// Shown only for installs outside /data and only until the user picks the negative button,
		// which stores no_dialog_appdir.
		if (!bIsRightLocation) {
			if (!bNoDialogAppdir) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.dialog_info_appdir_title);
				alert.setMessage(R.string.dialog_info_appdir_message);
				alert.setPositiveButton("OK", null);
				alert.setNegativeButton(
						R.string.dialog_button_no_dialog_appdir,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences config = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor configEditor = config
										.edit();
								// Written to a fresh editor because the dialog callback runs long
								// after onCreate's own editor was committed.
								configEditor.putBoolean("no_dialog_appdir",
										true);
								configEditor.commit();
							}
						});
				alert.setIcon(R.drawable.ic_dialog_alert);

				alert.show();
			}
		}
	}

	// for Index Setting.
	private void setAreaSpinner(int iType) {
		// Builds the area names for iType from aiImageApp and installs them as a new adapter,
		// discarding the previous area list and selection.
		int iAreaNum = aiImageApp.getAreaNum(iType);
		String[] sAreaNameList = new String[iAreaNum];
		for (int i = 0; i < iAreaNum; i++) {
			sAreaNameList[i] = aiImageApp.getAreaName(iType, i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sAreaNameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerImageArea.setAdapter(adapter);
		if (bLogMode)
			Log.v(TAG, "iDisplayAreaIndex.get(iType) " + iDisplayAreaIndex.get(iType));
	}

	// National: True Others: False
	private boolean checkNationalArea(int iType) {
		// True for types that do not use area images; every caller then uses area 0 for keys,
		// folders and loads.
		return !aiImageApp.isUseAreaImage(iType);
	}

	// for Get&Set Matrix.
	private void savePosScale(int iType, int iArea) {
		if (bLogMode)
			Log.v(TAG, "savePosScale " + iType + " " + iArea);
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor configEditor = config.edit();

		// Get Matrix
		Matrix mat = imageViewBitmap.getMatrix();
		// The view's matrix is copied into the shared values buffer and stored under keys ending
		// in type and area, such as "image_pos_x_1_3".
		if (mat != null) {
			mat.getValues(values);
			// An X scale of exactly 1.0 is treated as an untouched view: nothing is written, so an
			// older stored position survives.
			if (values[Matrix.MSCALE_X] != 1.0f) {
				configEditor
						.putFloat("image_pos_x_" + iType + "_" + iArea,
								values[Matrix.MTRANS_X]);
				configEditor
						.putFloat("image_pos_y_" + iType + "_" + iArea,
								values[Matrix.MTRANS_Y]);
				configEditor.putFloat("image_scale_x_" + iType + "_" + iArea,
						values[Matrix.MSCALE_X]);
				configEditor.putFloat("image_scale_y_" + iType + "_" + iArea,
						values[Matrix.MSCALE_Y]);
				configEditor.commit();
			}
		}
	}

	private void loadPosScale(int iType, int iArea) {
		if (bLogMode)
			Log.v(TAG, "loadPosScale " + iType + " " + iArea);
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Load Matrix
		Matrix mat = imageViewBitmap.getMatrix();
		// Starts from the view's current values so skew and perspective entries are kept, then
		// overwrites translation and scale; absent keys give translation 0 and scale 1.
		if (mat != null) {
			mat.getValues(values);
			values[Matrix.MTRANS_X] = config.getFloat("image_pos_x_" + iType
					+ "_" + iArea, 0.0f);
			values[Matrix.MTRANS_Y] = config.getFloat("image_pos_y_" + iType
					+ "_" + iArea, 0.0f);
			values[Matrix.MSCALE_X] = config.getFloat("image_scale_x_" + iType
					+ "_" + iArea, 1.0f);
			values[Matrix.MSCALE_Y] = config.getFloat("image_scale_y_" + iType
					+ "_" + iArea, 1.0f);
			mat.setValues(values);
			imageViewBitmap.setInitMatrix(mat);
		}
	}

	// contains: True not contains: False
	private boolean isContaionPosScale(int iType, int iArea) {
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Only the X position key is checked; savePosScale always writes all four keys together.
		return config.contains("image_pos_x_" + iType + "_" + iArea);
	}

	// Check Cache State.
	private void resetCacheIndicator() {
		// Colours the eight time indicators: grey for types without past images, otherwise blue
		// when the cache file for that step exists and grey when it does not.
		if (!aiImageApp.isUsePastImage(iDisplayIndex)) {
			for (int i = 0; i < relativeLayoutPosList.size(); ++i) {
				relativeLayoutPosList.get(i).setBackgroundColor(
						Color.argb(255, 127, 127, 127));
			}
			return;
		}
		// Check iTime and Display Cache Files
		int iAreaTmp = iDisplayAreaIndex.get(iDisplayIndex);
		// Types without area images cache under area 0, the same folder loadAirImage uses for
		// them.
		if (checkNationalArea(iDisplayIndex)) {
			iAreaTmp = 0;
		}
		for (int i = 0; i < relativeLayoutPosList.size(); ++i) {
			// Convert to CacheFile
			String sFolder = getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/" + iDisplayIndex + "_" + iAreaTmp;
			// Indicator i is iSeekBarMax - i steps back: i = 0 is 7 steps back and i = 7 is the
			// newest, the same mapping loadAirImage applies to a seek position.
			long lTimeTmp = aiImageApp.getUpdateTimeServer(iDisplayIndex,
					System.currentTimeMillis(), -(i - iSeekBarMax));
			String sUrl = aiImageApp.getCacheServerURL(iDisplayIndex, iAreaTmp,
					lTimeTmp, bUseJpg, bIsConvertColor, 0, 0, 0, 0, sOption);
			String[] sUrlList = sUrl.split("/");
			// The cache file name is the part of the URL after the last slash, inside folder
			// "type_area", so this path matches the one loadAirImage registers.
			String filepath = sFolder + "/" + sUrlList[sUrlList.length - 1];
			File file = new File(filepath);
			if (file.exists()) {
				relativeLayoutPosList.get(i).setBackgroundColor(
						Color.argb(255, 64, 64, 255));
			} else {
				relativeLayoutPosList.get(i).setBackgroundColor(
						Color.argb(255, 127, 127, 127));
			}
		}
	}

	/**
	 * Persists the chosen widget configuration: type, area, trim and image geometry for the chosen
	 * type, trim data for all eleven types, then the widget id list, the OK result and the service
	 * start.
	 */
	private void onOK() {

		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor configEditor = config.edit();

		// Written before iImageArea is resynced below, so default_area gets the area chosen when
		// Set was pressed.
		configEditor.putInt("default_area", iImageArea);
		configEditor.putBoolean("is_active" + appWidgetId, true);
		configEditor.putInt("image_type" + appWidgetId, iImageType);

		// Sync areas.
		iImageArea = iDisplayAreaIndex.get(iImageType);

		// Per-widget keys for the chosen type only, filled from the lists updated by
		// onActivityResult.
		configEditor.putInt("image_area" + appWidgetId, iImageArea);
		configEditor.putInt("trim_pos_x" + appWidgetId,
				pTrimPosList.get(iImageType).x);
		configEditor.putInt("trim_pos_y" + appWidgetId,
				pTrimPosList.get(iImageType).y);
		configEditor.putFloat("trim_scale" + appWidgetId,
				fTrimScaleList.get(iImageType));
		configEditor.putInt("image_x" + appWidgetId,
				pImagePosList.get(iImageType).x);
		configEditor.putInt("image_y" + appWidgetId,
				pImagePosList.get(iImageType).y);
		configEditor.putInt("image_w" + appWidgetId,
				pImageSizeList.get(iImageType).x);
		configEditor.putInt("image_h" + appWidgetId,
				pImageSizeList.get(iImageType).y);
		if (bLogMode)
			Log.d(TAG,
					"trim_pos_x" + appWidgetId + " "
							+ pTrimPosList.get(iImageType).x);
		if (bLogMode)
			Log.d(TAG,
					"trim_pos_y" + appWidgetId + " "
							+ pTrimPosList.get(iImageType).y);
		if (bLogMode)
			Log.d(TAG,
					"trim_scale" + appWidgetId + " "
							+ fTrimScaleList.get(iImageType));
		if (bLogMode)
			Log.d(TAG, "image_x" + appWidgetId + " "
					+ pImagePosList.get(iImageType).x);
		if (bLogMode)
			Log.d(TAG, "image_y" + appWidgetId + " "
					+ pImagePosList.get(iImageType).y);
		if (bLogMode)
			Log.d(TAG, "image_w" + appWidgetId + " "
					+ pImageSizeList.get(iImageType).x);
		if (bLogMode)
			Log.d(TAG, "image_h" + appWidgetId + " "
					+ pImageSizeList.get(iImageType).y);

		// Index i selects the key name suffix for that type, so types 0 to 5 here use the same
		// keys onCreate reads back.
		for (int i = 0; i < pTrimPosList.size(); i++) {
			switch (i) {
			case 0:
				if (bLogMode)
					Log.v(TAG, "trim_pos_x_tenkizu" + appWidgetId + " "
							+ Integer.toString(pTrimPosList.get(i).x));
				configEditor.putInt("trim_pos_x_tenkizu" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_tenkizu" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_tenkizu" + appWidgetId,
						fTrimScaleList.get(i));
				break;
			case 1:
				configEditor.putInt("trim_pos_x_radar" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_radar" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_radar" + appWidgetId,
						fTrimScaleList.get(i));
				break;
			case 2:
				configEditor.putInt("trim_pos_x_radar12" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_radar12" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_radar12" + appWidgetId,
						fTrimScaleList.get(i));
				break;
			case 3:
				configEditor.putInt("trim_pos_x_eisei" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_eisei" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_eisei" + appWidgetId,
						fTrimScaleList.get(i));
				break;
			case 4:
				configEditor.putInt("trim_pos_x_taihu" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_taihu" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_taihu" + appWidgetId,
						fTrimScaleList.get(i));
				break;
			case 5:
				configEditor.putInt("trim_pos_x_tenki" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_tenki" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_tenki" + appWidgetId,
						fTrimScaleList.get(i));
				break;
			case 6:
				configEditor.putInt("trim_pos_x_AirImage_kousui"
						+ appWidgetId, pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_AirImage_kousui"
						+ appWidgetId, pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_AirImage_kousui"
						+ appWidgetId, fTrimScaleList.get(i));
				break;
			case 7:
				configEditor.putInt("trim_pos_x_AirImage_kaze"
						+ appWidgetId, pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_AirImage_kaze"
						+ appWidgetId, pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_AirImage_kaze"
						+ appWidgetId, fTrimScaleList.get(i));
				break;
			case 8:
				configEditor.putInt("trim_pos_x_AirImage_kion" + appWidgetId,
						pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_AirImage_kion" + appWidgetId,
						pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_AirImage_kion"
						+ appWidgetId, fTrimScaleList.get(i));
				break;
			case 9:
				configEditor.putInt("trim_pos_x_AirImage_nissyou"
						+ appWidgetId, pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_AirImage_nissyou"
						+ appWidgetId, pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_AirImage_nissyou"
						+ appWidgetId, fTrimScaleList.get(i));
				break;
			case 10:
				configEditor.putInt("trim_pos_x_AirImage_yuki"
						+ appWidgetId, pTrimPosList.get(i).x);
				configEditor.putInt("trim_pos_y_AirImage_yuki"
						+ appWidgetId, pTrimPosList.get(i).y);
				configEditor.putFloat("trim_scale_AirImage_yuki"
						+ appWidgetId, fTrimScaleList.get(i));
				break;

			}
		}

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			if (bLogMode)
				Log.d(TAG, "OnOK");

			// Store ID List
			int iIDListSize = config.getInt("id_list_size", 0);
			// The id list is stored as id_list_size plus id_list0, id_list1 and so on. For example
			// size 2 holding 5 and 9 with widget 12 becomes size 3 with id_list2 = 12; an id
			// already present rewrites nothing.
			ArrayList<Integer> appWidgetIdList = new ArrayList<Integer>();
			for (int i = 0; i < iIDListSize; i++) {
				appWidgetIdList.add(config.getInt("id_list" + i, 0));
			}
			boolean bCheck = false;
			for (int i = 0; i < appWidgetIdList.size(); i++) {
				if (appWidgetIdList.get(i) == appWidgetId) {
					bCheck = true;
					break;
				}
			}
			if (!bCheck) {
				appWidgetIdList.add(appWidgetId);
				configEditor.putInt("id_list_size", appWidgetIdList.size());
				if (bLogMode)
					Log.v(TAG, "id_list_size " + appWidgetIdList.size());
				for (int k = 0; k < appWidgetIdList.size(); k++) {
					configEditor.putInt("id_list" + k, appWidgetIdList.get(k));
					if (bLogMode)
						Log.v(TAG, "id_list" + k + " " + appWidgetIdList.get(k));
				}
			}

			configEditor.commit();

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// Sent after the commit so the host and the service see the stored configuration.
			this.setResult(RESULT_OK, resultValue);
			// ウィジェット更新サービス起動
			Intent intentStart = new Intent(getApplicationContext(),
					AirImageWidgetService.class);
			intentStart.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			startService(intentStart);
		}
		// Runs even without a valid widget id, closing the activity in both cases.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニュー選択肢を追加
		menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE,
				R.string.menu_update_image).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_ID_MENU2, Menu.NONE,
				R.string.menu_setting_title).setIcon(
				R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads the current step with bIsForceUpdate true, which bypasses the check in
		// loadAirImage that returns early while a task for the same type and area is running.
		boolean ret = true;
		// 選択されたメニューで処理を切り替え
		switch (item.getItemId()) {
		case MENU_ID_MENU1:
			if (checkNationalArea(iDisplayIndex)) {
				loadAirImage(iDisplayIndex, 0, seekBarTime.getProgress(), true, true);
			} else {
				loadAirImage(iDisplayIndex,
						iDisplayAreaIndex.get(iDisplayIndex),
						seekBarTime.getProgress(), true, true);
			}
			ret = true;
			break;
		case MENU_ID_MENU2:
			Intent intentImage = new Intent(getApplicationContext(),
					AirImageSettingActivity.class);
			startActivity(intentImage);

			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bLogMode)
			Log.v(TAG, "onResume(App)");
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Settings may have changed in AirImageSettingActivity, so they are reread each time the
		// activity returns to the front.
		bIsRestorePosScale = config.getBoolean("restore_pos_scale", true);
		bUseJpg = config.getBoolean("use_jpg", true);
		bIsConvertColor = config.getBoolean("convert_color", true);
		if (bIsRestorePosScale) {
			if (checkNationalArea(iDisplayIndex)) {
				loadPosScale(iDisplayIndex, 0);
			} else {
				loadPosScale(iDisplayIndex, iDisplayAreaIndex.get(iDisplayIndex));
			}
		}
		// Re-armed here because the Set path clears it before opening ImagePosActivity.
		bIsUpdateOnPause = true;
		imageViewBitmap.SetIsFitView(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bLogMode)
			Log.v(TAG, "onPause(App)");
		// Stops the playTask chain so it does not keep posting while the activity is hidden.
		pause();
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor configEditor = config.edit();
		// The ad weights come from the view and are stored only when non-null; onCreate parses
		// them on the next launch.
		String sAdType = imageViewBitmap.getAdType();
		if (sAdType != null)
			configEditor.putString("ad_type", sAdType);
		if (bLogMode)
			Log.v(TAG, "ad_type " + sAdType);

		// Store Pos Scale
		if (bIsRestorePosScale) {
			if (checkNationalArea(iDisplayIndex)) {
				savePosScale(iDisplayIndex, 0);
			} else {
				savePosScale(iDisplayIndex, iDisplayAreaIndex.get(iDisplayIndex));
			}
		}
		// Broadcasts a widget update on leave, except when bIsUpdateOnPause was cleared by the Set
		// path, where onOK starts the service instead.
		if (bIsUpdateOnPause && bIsWidgetClickMode) {
			Intent intent = new Intent(
					"net.telbeza.AirImageWidget.UPDATE");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			sendBroadcast(intent);
			if (bLogMode)
				Log.v(TAG, "net.telbeza.AirImageWidget.UPDATE(App,OnPause)");
		}
		if (!bIsWidgetClickMode) {
			configEditor.putInt("default_type", iDisplayIndex);
			configEditor.putInt("default_area",
					iDisplayAreaIndex.get(iDisplayIndex));
		}
		// Counts every pause of the activity.
		configEditor.putInt("app_counter",
				config.getInt("app_counter", 0) + 1);
		configEditor.commit();
	}

	@Override
	protected void onStop(){
		super.onStop();
		if (bLogMode)
			Log.v(TAG, "onStop(App)");
		// Clears temporary image files each time the activity stops.
		aiImageApp.deleteTmpImageFile(getApplicationContext(), true, 0, 0);
		// Deletes files in the app files folder older than two days: 1000 × 60 × 60 × 24 × 2 =
		// 172,800,000 ms, which still fits in an int.
		aiImageApp.deleteOldImage(new File(getApplicationContext().getFilesDir().getAbsolutePath()), System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2));
	}

	@Override
	public void onClick(View v) {
		// Set for prev and next, but it only drives a log line; the actual load comes from the
		// type spinner listener that setSelection triggers.
		boolean bUpdate = false;
		switch (v.getId()) {
		case R.id.buttonPrev:
			if (bLogMode)
				Log.v(TAG, "onClick(buttonPrev)");
			movePrevImage();
			bUpdate = true;
			break;
		case R.id.buttonNext:
			if (bLogMode)
				Log.v(TAG, "onClick(buttonNext)");
			moveNextImage();
			bUpdate = true;
			break;
		case R.id.buttonSet:
			// The currently displayed type and area become the widget's choice.
			iImageType = iDisplayIndex;
			iImageArea = iDisplayAreaIndex.get(iDisplayIndex);

			// For the type aiImageApp flags with isTaihu, Set is refused with a dialog while the
			// progress bar at the current seek position is still INVISIBLE, the state every bar
			// starts in.
			if (bIsWidgetClickMode) {
				// Check Exist File
				if (aiImageApp.isTaihu(iImageType) && progresBarPosList.get(seekBarTime.getProgress()).getVisibility() == View.INVISIBLE) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.dialog_info_taihu_title);
					alert.setMessage(R.string.dialog_info_taihu_message);
					alert.setPositiveButton("OK", null);
					alert.show();
				} else {
					// Cleared so onPause does not broadcast an update while ImagePosActivity is
					// open; onResume sets it again.
					bIsUpdateOnPause = false;

					SharedPreferences config = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// Only logs the flag; nothing else depends on it here.
					if (config.getBoolean("Update", true)) {
						if (bLogMode)
							Log.v(TAG, "Update = true");
					} else {
						if (bLogMode)
							Log.v(TAG, "Update = false");
					}

					// Passes the size, type, area and current trim for the chosen type; positions
					// go as floats and come back as floats.
					Intent intent = new Intent(getApplicationContext(),
							ImagePosActivity.class);
					intent.putExtra("size", sSize);
					intent.putExtra("type", iImageType);
					intent.putExtra("area", iImageArea);
					intent.putExtra("scale", fTrimScaleList.get(iImageType).floatValue());
					intent.putExtra("pos_x", (float) pTrimPosList.get(iImageType).x);
					intent.putExtra("pos_y", (float) pTrimPosList.get(iImageType).y);
					startActivityForResult(intent, SUBACTIVITY);
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.dialog_info_widget_title);
				alert.setMessage(R.string.dialog_info_widget_message);
				alert.setPositiveButton("OK", null);
				alert.show();
			}

			break;
		}
		if (bUpdate) {
			if (bLogMode)
				Log.v(TAG, "loadAirImage-OnClick");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the ImagePosActivity result is handled; cancels and results without extras change
		// nothing and leave the activity open.
		if (requestCode != SUBACTIVITY) {
			return;
		}
		if (resultCode == RESULT_OK) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// iImageType is still the value set when Set was pressed, so the returned trim
				// lands in that type's slot.
				fTrimScaleList.set(iImageType, extras.getFloat("scale"));
				// The float positions are truncated toward zero, for example 120.7 becomes 120.
				pTrimPosList.get(iImageType).x = (int) extras.getFloat("pos_x");
				pTrimPosList.get(iImageType).y = (int) extras.getFloat("pos_y");
				pImagePosList.get(iImageType).x = extras.getInt("image_x");
				pImagePosList.get(iImageType).y = extras.getInt("image_y");
				pImageSizeList.get(iImageType).x = extras.getInt("image_w");
				pImageSizeList.get(iImageType).y = extras.getInt("image_h");
				onOK();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The WebView is stopped, detached from its clients and destroyed before its reference is
		// dropped.
		if (webView != null) {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
		GalleryGUIView = null;
		if (buttonSet != null)
			buttonSet.setOnClickListener(null);
		buttonSet = null;
		if (imageButtonPlay != null)
			imageButtonPlay.setOnClickListener(null);
		imageButtonPlay = null;

		if (buttonPrev != null)
			buttonPrev.setOnClickListener(null);
		buttonPrev = null;
		if (buttonNext != null)
			buttonNext.setOnClickListener(null);
		buttonNext = null;

		// Clears the image before the reference is dropped so the view releases its content.
		imageViewBitmap.setImageURI(null);
		imageViewBitmap = null;

		textViewTime = null;
		if (spinnerImageType != null)
			spinnerImageType.setOnItemSelectedListener(null);
		spinnerImageType = null;
		if (spinnerImageArea != null)
			spinnerImageArea.setOnItemSelectedListener(null);
		spinnerImageArea = null;
		if (seekBarTime != null)
			seekBarTime.setOnSeekBarChangeListener(null);
		seekBarTime = null;
		handler = null;

		// clear arrays
		for (int i = 0; i < sUrlList.size(); i++) {
			// Nested lists are emptied slot by slot before each list reference is set to null.
			for (int j = 0; j < sUrlList.get(i).size(); j++) {
				sUrlList.get(i).set(j, null);
			}
			sUrlList.set(i, null);
		}
		sUrlList = null;
		for (int i = 0; i < LoadTaskList.size(); i++) {
			LoadTaskList.set(i, null);
		}
		LoadTaskList = null;
		for (int i = 0; i < LoadTaskTypeAreaList.size(); i++) {
			LoadTaskTypeAreaList.set(i, null);
		}
		LoadTaskTypeAreaList = null;
		for (int i = 0; i < pTrimPosList.size(); i++) {
			pTrimPosList.set(i, null);
		}
		pTrimPosList = null;
		for (int i = 0; i < fTrimScaleList.size(); i++) {
			fTrimScaleList.set(i, null);
		}
		fTrimScaleList = null;
		for (int i = 0; i < pImagePosList.size(); i++) {
			pImagePosList.set(i, null);
		}
		pImagePosList = null;
		for (int i = 0; i < pImageSizeList.size(); i++) {
			pImageSizeList.set(i, null);
		}
		pImageSizeList = null;
		for (int i = 0; i < relativeLayoutPosList.size(); i++) {
			relativeLayoutPosList.set(i, null);
		}
		relativeLayoutPosList = null;
		for (int i = 0; i < progresBarPosList.size(); i++) {
			progresBarPosList.set(i, null);
		}
		progresBarPosList = null;
		values = null;

		pfPosList.clear();
		pfPosList = null;

		// Walks the whole content tree from the root, dropping drawables and backgrounds.
		cleanupView(findViewById(android.R.id.content));

		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor configEditor = config.edit();
		// Pairs with the true written at the start of onCreate.
		configEditor.putBoolean("app_running", false);
		configEditor.commit();
	}

	/**
	 * Eight time steps, positions 0 to 7; also the seek bar maximum and the highest valid index
	 * into the indicator and progress bar lists.
	 */
	final int iSeekBarMax = 7;

	boolean bIsPlaying = false;
	/**
	 * Set while playTask polls for the current step to finish loading, so it can add a short pause
	 * once it has.
	 */
	boolean bIsWaiting = false;

	/**
	 * Posts playTask only when not already playing, so repeated taps never start a second chain;
	 * the first step comes 500 ms later.
	 */
	private void play() {
		if (!bIsPlaying) {
			bIsPlaying = true;
			bIsWaiting = false;
			handler.postDelayed(playTask, 500);
		}
		imageButtonPlay.setImageResource(R.drawable.ic_media_pause);
	}

	/**
	 * Clears the flag and removes the posted playTask, so a play soon after starts the only chain.
	 */
	private void pause() {
		bIsPlaying = false;
		handler.removeCallbacks(playTask);
		imageButtonPlay.setImageResource(R.drawable.ic_media_play);
	}

	/**
	 * Self-reposting animation step run on the handler: each run posts the next one, and pause
	 * breaks the chain by clearing bIsPlaying and removing the pending post.
	 */
	private Runnable playTask = new Runnable() {
		@Override
		public synchronized void run() {
			int iTmp;
			// The current step counts as loaded when its progress bar is GONE; any other state
			// makes the task poll again after 200 ms.
			if (bIsPlaying) {
				// Advance only when the current frame has finished loading.
				if (progresBarPosList.get(seekBarTime.getProgress())
						.getVisibility() == View.GONE) {
					// After a wait, 300 ms more pass before the next advance so the freshly loaded
					// frame is shown.
					if (bIsWaiting) {
						if (bLogMode)
							Log.v(TAG, "playTask: Wait end");
						bIsWaiting = false;
						handler.postDelayed(playTask, 300);
					} else {
						iTmp = seekBarTime.getProgress();
						// Advancing onto the last step holds for 1000 ms. For example progress 6
						// goes to 7 and waits one second; the next run finds 7 + 1 > 7 and jumps
						// to 0.
						if (iTmp + 1 <= seekBarTime.getMax()) {
							seekBarTime.setProgress(seekBarTime.getProgress()
									+ 1);
							if (iTmp + 1 == seekBarTime.getMax()) {
								if (bLogMode)
									Log.v(TAG, "playTask: back to the first");
								handler.postDelayed(playTask, 1000);
							} else {
								if (bLogMode)
									Log.v(TAG, "playTask: next");
								handler.postDelayed(playTask, 500);
							}
						} else {
							if (bLogMode)
								Log.v(TAG, "playTask: first");
							seekBarTime.setProgress(0);
							handler.postDelayed(playTask, 500);
						}
					}
				} else {
					if (bLogMode)
						Log.v(TAG, "playTask: Waiting");
					// Polling continues every 200 ms for as long as the bar is not GONE.
					bIsWaiting = true;
					handler.postDelayed(playTask, 200);
				}
			}
		}
	};

	ImageButton buttonPrev;
	ImageButton buttonNext;

	// Running view
	ArrayList<RelativeLayout> relativeLayoutPosList = new ArrayList<RelativeLayout>();
	ArrayList<ProgressBar> progresBarPosList = new ArrayList<ProgressBar>();

	/**
	 * True until onCreate finds no extras; selects widget configuration behaviour throughout.
	 */
	boolean bIsWidgetClickMode = true;
	boolean bUseJpg;
	boolean bIsRestorePosScale = true;
	/**
	 * Held in an array so each ImageDownloadCacheTask receives the same object and a change by
	 * either side is seen by the other.
	 */
	boolean bIsFirstTime[] = {true};
	boolean bIsConvertColor = true;

	/**
	 * Extra query text, holding the version parameter once onCreate has run, passed to every
	 * getCacheServerURL call.
	 */
	String sOption = "";

	ArrayList<PointF> pfPosList = new ArrayList<PointF>();
	/**
	 * Single instance used for every type and area query, URL build, file check and time label in
	 * this activity.
	 */
	final AirImage aiImageApp = new AirImage();

	ArrayList<ArrayList<String>> sUrlList = new ArrayList<ArrayList<String>>(); // For
																				// URL
																				// caching

	// Spinner
	int iDisplayIndex = 0; // type
	/**
	 * Remembered area index per type, one slot per type index, so switching back to a type
	 * restores its area.
	 */
	ArrayList<Integer> iDisplayAreaIndex = new ArrayList<Integer>();

	// Store config
	int iImageType;
	/**
	 * The type and area the widget will use, fixed when Set is pressed and read by
	 * onActivityResult and onOK.
	 */
	int iImageArea;

	/**
	 * Parallel to LoadTaskTypeAreaList: entry i of both lists describes the same task and they are
	 * added and removed together.
	 */
	ArrayList<ImageDownloadCacheTask> LoadTaskList = new ArrayList<ImageDownloadCacheTask>();
	ArrayList<String> LoadTaskTypeAreaList = new ArrayList<String>();

	// Per-type trim and image settings
	ArrayList<Point> pTrimPosList = new ArrayList<Point>();
	ArrayList<Float> fTrimScaleList = new ArrayList<Float>();
	ArrayList<Point> pImagePosList = new ArrayList<Point>();
	ArrayList<Point> pImageSizeList = new ArrayList<Point>();
	float fDip;

	ScalableView imageViewBitmap;
	TextView textViewTime;

	/**
	 * Widget size string; stays "2x2" outside widget mode and when the provider matches none of
	 * the four names.
	 */
	String sSize = "2x2";
	Spinner spinnerImageType;
	Spinner spinnerImageArea;
	SeekBar seekBarTime;
	ImageButton imageButtonPlay;
	Button buttonSet;

	/**
	 * Scratch buffer for the nine matrix entries, reused by savePosScale and loadPosScale.
	 */
	private float[] values = new float[9];
	/**
	 * Created during construction, so it posts playTask to the thread that builds the activity.
	 */
	Handler handler = new Handler();

	/**
	 * When true, onPause broadcasts a widget update; the Set path clears it.
	 */
	boolean bIsUpdateOnPause = true;
	boolean bIsRightLocation = true;
	boolean bNoDialogAppdir = false;

	/**
	 * Starts a background download of one image for a type, area and seek position; finished tasks
	 * are pruned, other type-area tasks stop drawing, and a running task for the same view blocks
	 * a new one unless forced.
	 */
	void loadAirImage(int iLoadIndex, int iLoadAreaIndex, int iTime,
			boolean bRefreshPos, boolean bIsForceUpdate) {
		if (bLogMode)
			Log.v(TAG, "loadAirImage " + Integer.toString(iLoadIndex));
		boolean bIsLoading = false;

		// i-- after a removal keeps the next entry from being skipped, since both lists shift down
		// by one.
		for (int i = 0; i < LoadTaskList.size(); i++) {
			if (LoadTaskList.get(i).IsFinished()) {
				LoadTaskList.remove(i);
				LoadTaskTypeAreaList.remove(i);
				i--;
			} else if (!LoadTaskTypeAreaList.get(i).equals(
					iLoadIndex + "-" + iLoadAreaIndex)) {
				LoadTaskList.get(i).setIsDraw(false);
			} else {
				bIsLoading = true;
				if (bLogMode)
					Log.v(TAG, "bIsLoading = true");
			}
		}
		// A forced update starts a second task for the same key even while one is still running.
		if (bIsLoading && !bIsForceUpdate)
			return;

		// Create LoadTask
		// For CacheFiles
		String sFolder = getApplicationContext().getFilesDir()
				.getAbsolutePath() + "/" + iLoadIndex + "_" + iLoadAreaIndex;
		// iTime is a seek position from 0 to 7, and -(iTime - iSeekBarMax) is the number of update
		// steps back: 7 → 0 (newest), 0 → 7 steps back. iTime also indexes the eight progress bars
		// and indicators, so it must stay in that range.
		long lTimeTmp = aiImageApp.getUpdateTimeServer(iLoadIndex,
				System.currentTimeMillis(), -(iTime - iSeekBarMax));
		String[] sUrl;

		// Execute Cache Download
		if (aiImageApp.isTaihu(iLoadIndex)) {
			// That type gets a second URL from getTaihuNotExistURL alongside the cache URL.
			sUrl = new String[2];
			sUrl[0] = aiImageApp.getCacheServerURL(iLoadIndex, iLoadAreaIndex,
					lTimeTmp, bUseJpg, bIsConvertColor, 0, 0, 0, 0, sOption);
			sUrl[1] = aiImageApp.getTaihuNotExistURL();
		} else {
			sUrl = new String[1];
			sUrl[0] = aiImageApp.getCacheServerURL(iLoadIndex, iLoadAreaIndex,
					lTimeTmp, bUseJpg, bIsConvertColor, 0, 0, 0, 0, sOption);
		}

		// The task is given the progress bar and indicator at position iTime, the view, the seek
		// bar and the shared bIsFirstTime array.
		LoadTaskList.add(new ImageDownloadCacheTask(sFolder, imageViewBitmap,
				progresBarPosList.get(iTime), relativeLayoutPosList.get(iTime),
				seekBarTime, bIsForceUpdate, bIsFirstTime, aiImageApp.isUsePastImage(iLoadIndex)));
		LoadTaskTypeAreaList.add(iLoadIndex + "-" + iLoadAreaIndex);
		LoadTaskList
				.get(LoadTaskList.size() - 1).setIsResetPos(bRefreshPos);
		// setIsResetPos must be called before execute so the task knows whether to reset the view
		// position.
		LoadTaskList.get(LoadTaskList.size() - 1).execute(sUrl);

		// Register the cache file path.
		String[] sUrlList = sUrl[0].split("/");
		String sFilePath = sFolder + "/" + sUrlList[sUrlList.length - 1];
		// The same folder and last-URL-segment path that resetCacheIndicator checks for existence.
		aiImageApp.addFileCheck(getApplicationContext(), sFilePath, lTimeTmp, iLoadIndex, iLoadAreaIndex);
		// The time label changes immediately, before the download finishes.
		textViewTime.setText(aiImageApp.getTimeText(iLoadIndex, lTimeTmp));
	}

	/**
	 * Recursively detaches drawables from a view and all its descendants; a null view ends that
	 * branch.
	 */
	public final void cleanupView(View view) {
		if (view == null)
			return;

		// An exception while clearing one view is only printed, so the background reset and the
		// walk into children still happen.
		try {
			if (view instanceof ImageButton) {
				ImageButton ib = (ImageButton) view;
				if (ib.getDrawable() != null)
					ib.getDrawable().setCallback(null);
				ib.setImageDrawable(null);
			} else if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				if (iv.getDrawable() != null)
					iv.getDrawable().setCallback(null);
				iv.setImageDrawable(null);
			} else if (view instanceof SeekBar) {
				SeekBar sb = (SeekBar) view;
				sb.setProgressDrawable(null);
				sb.setThumb(null);
			} else if (view instanceof ScalableView) {
				ScalableView iv = (ScalableView) view;
				if (iv.getDrawable() != null)
					iv.getDrawable().setCallback(null);
				iv.setImageDrawable(null);
			}
		} catch (Exception ime) {
			ime.printStackTrace();
		}

		view.setBackgroundDrawable(null);

		// Children are visited after the parent has been cleared, depth first.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; ++i) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	// Prev Button
	void movePrevImage() {
		// Wraps to the last item: with N types, position 0 moves to N - 1. The selection fires the
		// type listener, which does the load.
		int iSelectedID = spinnerImageType.getSelectedItemPosition() - 1;
		if (iSelectedID < 0) {
			iSelectedID = spinnerImageType.getCount() - 1;
		}
		spinnerImageType.setSelection(iSelectedID);
	}

	// Next Button
	void moveNextImage() {
		// Wraps to the first item: with N types, position N - 1 moves to 0.
		int iSelectedID = spinnerImageType.getSelectedItemPosition() + 1;
		if (spinnerImageType.getCount() <= iSelectedID) {
			iSelectedID = 0;
		}
		spinnerImageType.setSelection(iSelectedID);
	}

}
