/*
 * Acts as the base home-screen widget provider, and its subclasses differ only in the size label
 * they return. When the first widget is placed, it records the package of the first home launcher
 * found. On each update it stores every new widget's size label under a per-ID key and restarts
 * AirImageWidgetService with each widget's ID. Deleting widgets prunes their IDs from a list kept
 * in the default shared preferences, and removing the last widget stops the service.
 */
package net.telbeza.AirImageWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AirImageWidgetProvider extends AppWidgetProvider {

	public static final String URI_SCHEME = "AirImage_widget";

	static String TAG = "AirImageWidget";

	// 各種フラグ類
	boolean bLogMode = false;
	String sHomePackageName = null;

	/**
	 * Returns the size label written for a widget the first time onUpdate sees its ID.
	 */
	abstract String GetWidgetSize();

	@Override
	public void onEnabled(Context context) {

		if(bLogMode) Log.v(TAG, "onEnabled");

		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> appInfoList = pm.queryIntentActivities(
		        intent , PackageManager.MATCH_DEFAULT_ONLY
		);

		// ホームアプリ抽出（先頭の1件のみ）
		for( Iterator<ResolveInfo> iterator = appInfoList.iterator();
		         iterator.hasNext();){
		    // Only the first match is saved under "HomePackageName" before the loop breaks; an
		    // empty result saves nothing and leaves any earlier value.
		    ResolveInfo ri = iterator.next();
			// SharedPreferencesの処理
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor configEditor = sharedPreferences.edit();
			configEditor.putString("HomePackageName", ri.activityInfo.packageName);
			configEditor.commit();
			break;
		}

		super.onEnabled(context);
	}

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {

		// 引数：context          サービスを作成するために渡す必要があるコンテキスト
		// 引数：appWidgetManager AppWidgetManager（インテント extras のパラメータ値）
		// 引数：appWidgetIds     ウィジェットの ID 一覧（インテント extras のパラメータ値）

		if(bLogMode) Log.v(TAG, "onUpdate");

		// SharedPreferencesの処理
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor configEditor = sharedPreferences.edit();

		// The key is "size" plus the ID, so ID 42 becomes "size42"; an existing value is never
		// overwritten, so the first provider to update an ID fixes its size.
		for(int n=0;n<appWidgetIds.length; n++) {
			// サイズが未保存のウィジェットのみ保存する
			String idString = "size" + appWidgetIds[n];

			String keySize = sharedPreferences.getString(idString, "");
			if (keySize.equals("")) {
				configEditor.putString("size"+appWidgetIds[n], GetWidgetSize());
			}
		}
		configEditor.commit();

		// 古いサービス終了
		for(int n=0;n<appWidgetIds.length; n++) {
			// All stops run before any start, so the service is started anew for every updated
			// widget instead of staying up across the update.
			Intent it = new Intent(context, AirImageWidgetService.class);
			it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[n]);
			context.stopService(it);
		}

		// 新しいサービス起動
		for(int n=0;n<appWidgetIds.length; n++) {
			Intent it = new Intent(context, AirImageWidgetService.class);
			it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[n]);
			context.startService(it);
		}

		// Read once per provider instance; it stays null if onEnabled found no home activity.
		if(sHomePackageName == null) {
			sHomePackageName = sharedPreferences.getString("HomePackageName",null);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * ウィジェットが削除された時のイベント
	 */
	@Override
	public void onDeleted( Context context, int[] appWidgetIds ) {

		if(bLogMode) Log.v(TAG, "onDeleted");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The list is stored as a count under "id_list_size" plus one entry per index under
		// "id_list" followed by the index.
		int iIDListSize = sharedPreferences.getInt("id_list_size",0);
		ArrayList<Integer> arrIdList = new ArrayList<Integer>();

		for(int n=0; n < iIDListSize; n++) {
			//編集中のIDを取得
			int id = sharedPreferences.getInt("id_list"+n, 0);
			arrIdList.add(id);
		}

		// IDリストから削除対象のIDを削除

		for (int nDelID : appWidgetIds)
		{

			// Only the first matching entry is removed, and an ID not in the list is ignored; for
			// example, [5, 7, 9] with 7 deleted leaves [5, 9].
			for(int n=0; n < arrIdList.size(); n++)
			{
				if(nDelID == arrIdList.get(n)) {
					arrIdList.remove(n);
					break;
				}
			}
		}

		SharedPreferences.Editor configEditor = sharedPreferences.edit();

		// Writes the list back compacted from index 0; an old entry past the new count stays
		// stored but is not read, since readers stop at the count.
		configEditor.putInt("id_list_size", arrIdList.size());

		for(int n=0;n<arrIdList.size();n++) {
			configEditor.putInt("id_list"+n, arrIdList.get(n));
		}

		configEditor.commit();

		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * アプリのウィジェットがすべて取り除かれたときに呼ばれる
	 */
	@Override
	public void onDisabled(Context context) {

		if(bLogMode) Log.v(TAG, "onDisabled");

		// サービスの登録解除
		Intent it = new Intent(context, AirImageWidgetService.class);
		// The intent carries no widget ID, so this stops the one service that serves every widget.
		context.stopService(it);

		super.onDisabled(context);
	}


	/**
	 * 
	 * AppWidgetProviderのイベント処理を受け取る。<br/>
	 * 一番最初にこのメソッドが呼ばれて、そのあと各イベント別のメソッドが呼ばれる。<br/>
	 * 呼び出しはAndroid Frameworkが自動的に行う。<br/>
	 * 戻り値はない。<br/>
	 * <br/>
	 * 引数：context サービスを作成するために渡す必要がある、このアプリのコンテキスト<br/>
	 * 引数：intent メッセージを説明したインテント
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

			if(bLogMode) Log.v(TAG, "onReceive");

			// The superclass dispatches the broadcast by its action to onEnabled, onUpdate,
			// onDeleted or onDisabled.
			super.onReceive(context, intent);
	}
}
