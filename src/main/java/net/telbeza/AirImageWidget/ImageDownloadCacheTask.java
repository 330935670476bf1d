/*
 * Fetches images for a list of URLs into a cache folder on a background thread, shows the first
 * usable one in a ScalableView and colours a surrounding layout to reflect progress. URLs are
 * tried in order: a cached file is reused unless a forced update was asked for, and otherwise the
 * body is downloaded and kept only when it exceeds 10000 bytes. The first usable image ends the
 * loop and is sent through publishProgress, so it is drawn on the UI thread. onPostExecute then
 * marks failure or clears the shared first-time flag, may step a seek bar back, and drops all view
 * references.
 */
package net.telbeza.AirImageWidget;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloadCacheTask extends AsyncTask<String, Integer, Void> {

	private String mFolder;
	private ScalableView mImageView;
	private ArrayList<String> filenameList;
	private ProgressBar mProgressBar;
	private SeekBar mSeekBarTime;
	private RelativeLayout mRelativeLayout;

	static String TAG = "AirImageWidget";

	boolean bLogMode = true;
	boolean bIsDraw = true;
	boolean bIsFinished = false;
	boolean bIsResetPos = true;
	boolean bIsForceUpdate = false;
	boolean bIsBackError = false;
	/**
	 * Starts above the 10000-byte threshold, so a run served only from cache never triggers the
	 * seek-bar step-back in onPostExecute.
	 */
	int iDownloadSize = 100000;
	boolean bIsSuccess = false;
	int iSuccessCount = 0;
	int iSeekIndex;
	String sAdType = null;

	/**
	 * Array shared with the caller, so clearing element 0 after a success is seen outside this
	 * task.
	 */
	boolean[] bIsFirstTime = null;
	/**
	 * Bound to the constructing thread's looper, which then runs the runnables posted from
	 * doInBackground and onPostExecute.
	 */
	Handler handler = new Handler();

	/**
	 * The progress bar, layout, seek bar and flag array may be null, and each of their uses is
	 * checked; the cache folder is created here if missing.
	 */
	public ImageDownloadCacheTask(String folder, ScalableView imageView, ProgressBar p, RelativeLayout rl, SeekBar st, boolean bForceUpdate, boolean[] b, boolean bBackError) {
		mFolder = folder;
		mImageView = imageView;
		filenameList = new ArrayList<String>();
		mProgressBar = p;
		mRelativeLayout = rl;
		bIsForceUpdate = bForceUpdate;
		bIsBackError = bBackError;
		mSeekBarTime = st;
		if(mSeekBarTime != null) {
			iSeekIndex = mSeekBarTime.getProgress();
		}
		bIsFirstTime = b;

		// フォルダが無いときは作成する
		File file = new File(folder);
		if(!file.exists()) file.mkdirs();
	}

	@Override
	protected Void doInBackground(String... urls) {

		if(bLogMode) Log.v(TAG, "doInBackground");

		// URLの要素数分空文字を入れる
		for(int i=0;i<urls.length;i++){
			filenameList.add("");
		}

		int iCount = 0;

		// urlsの分だけループー
		for(final String url : urls){

			boolean bIsDownloadSuccess = false;

			// /区切りでurlを分解
			String[] sUrlList = url.split("/");

			// ダウンロード先のファイル名生成
			String filepath = mFolder+"/"+sUrlList[sUrlList.length-1];
			if(bLogMode) Log.v(TAG, "filepath " + filepath);

			// The file is named by the text after the last '/' of the URL, so a URL ending
			// "a/b/c.png" caches to the folder plus "/c.png", and URLs sharing that text share one
			// file.
			File file = new File(filepath);

			// すでに同じファイル名が存在するときはダウンロードしない
			if(file.exists()&&!bIsForceUpdate){
				if(bLogMode) Log.v(TAG, "file exist!");
				filenameList.set(iCount,filepath);

				bIsDownloadSuccess = true;
				iSuccessCount++;
				publishProgress(iCount);

			} else {
				if(bLogMode) Log.v(TAG, "file not exist!");

				// View changes must run on the UI thread, so the loading indicator and yellow
				// background are posted through the handler.
				handler.post(new Runnable(){
					public void run(){
						if(bIsDraw){
							if(mProgressBar != null){
								mProgressBar.setVisibility(View.VISIBLE);
							}
							if(mRelativeLayout != null) {
								mRelativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 127));
							}
						}

					}
				});

				// ダウンロード開始
				HttpClient client = null;

				try {
					// The extra parameter changes every 15 seconds (1,000,000 ms divided by 15000
					// gives 66), so a cache does not return an older image; appending with '&'
					// assumes the URL already has a query.
					HttpGet httpRequest = new HttpGet(url+"&dummy="+(System.currentTimeMillis()/(15*1000)));

					client = new DefaultHttpClient();

					HttpParams params = httpRequest.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
					HttpConnectionParams.setSoTimeout(params, 10 * 1000);

					httpRequest.setParams(params);

					HttpResponse httpResponse = client.execute(httpRequest);

					Header[] headers = httpResponse.getAllHeaders();
					for (Header header : headers) {
						if(header.getName().equals("X-Ad-type")) {
							sAdType = header.getValue();
							if(bLogMode) Log.v(TAG, "Header.getValue() " + header.getValue());
						}
					}

					// レスポンスで生成されたコンテンツを取得
					HttpEntity entity = httpResponse.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

					if(bLogMode) Log.v(TAG, "url " + url);

					filenameList.set(iCount,filepath);

					// 取得したコンテンツをファイル出力
					InputStream in = bufHttpEntity.getContent();
					// The content is already buffered in memory, so available() is taken as the
					// body size and decides whether the image is kept.
					iDownloadSize = in.available();

					if(bLogMode) Log.d(TAG, "iDownloadSize " + iDownloadSize);

					// A body of 10000 bytes or less is not written and leaves bIsDownloadSuccess
					// false, so the next URL is tried.
					if(10000 < iDownloadSize) {
						FileOutputStream mFileOutputStream = new FileOutputStream(filepath, false);

						byte[] bs = new byte[4096];
						// A failed write closes and removes the file, so a partial image is never
						// served from the cache.
						try {
							while (true) {
								int read = in.read(bs);
								if (read <= 0) {
									break;
								}
								mFileOutputStream.write(bs, 0, read);
							}
						} catch (IOException e) {
							mFileOutputStream.close();
							file.delete();
							throw e;
						}
						mFileOutputStream.close();

						bIsDownloadSuccess = true;

					}
					in.close();

					iSuccessCount++;
					if(bIsDownloadSuccess) {
						publishProgress(iCount);
					}

				} catch (Exception exception) {
					if(bLogMode) Log.e(TAG, "Download Error");
					Log.e(TAG, exception.getClass().getSimpleName(), exception);

				} finally {
					if(client != null){
						client.getConnectionManager().shutdown();
						client = null;
					}
				}
			}
			iCount++;
			if(bIsDownloadSuccess) break;
			if(bLogMode) Log.d(TAG, "CeckPoint doInBackground");
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress){

		if(bLogMode) Log.v(TAG, "onProgressUpdate " + progress[0]);

		// Reached only after a usable image, so it marks the run successful and finished.
		bIsSuccess = true;
		bIsFinished = true;

		if(bIsDraw) {
			if(bLogMode) Log.v(TAG, "bIsDraw = true");

			// filenameList内のファイルを取得
			File objfile = new File(filenameList.get(progress[0]));

			// 画バラバラと表示(mImageViewをクリアすると再描画される)
			mImageView.setVisibility(View.VISIBLE);
			// Clearing the URI first makes the view reload even when the cached file path is
			// unchanged.
			mImageView.setImageURI(null);
			mImageView.setImageURI(Uri.fromFile(objfile));

			// 広告タイプを設定する
			mImageView.setAdType(sAdType);

			if(bIsResetPos) {
				mImageView.UpdateImageSize();
			}

			if(mRelativeLayout != null) {
				// A count of 1 gives a blue background, 2 gives green, and any other count gives
				// dark gray.
				switch(iSuccessCount) {
					case 1:
						mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 64, 255));
						if(mProgressBar != null) {
							mProgressBar.setVisibility(View.GONE);
						}
						break;
					case 2:
						mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 255, 64));
						if(mProgressBar != null) {
							mProgressBar.setVisibility(View.INVISIBLE);
						}
						break;
					default:
						mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 64, 64));
						if(mProgressBar != null) {
							mProgressBar.setVisibility(View.GONE);
						}
				}
			}

		}
	}

	@Override
	protected void onPostExecute(Void v){

		if(bLogMode) Log.v(TAG, "onPostExecute");
		if(bLogMode) Log.v(TAG, "bIsBackError " + bIsBackError);
		if(bIsFirstTime != null) {
			if (bLogMode) Log.v(TAG, "bIsFirstTime " + bIsFirstTime);
		}
		if(bLogMode) Log.v(TAG, "iDownloadSize " + iDownloadSize);
		if(bLogMode) Log.v(TAG, "mSeekBarTime " + mSeekBarTime);
		if(mSeekBarTime != null) {
			if (bLogMode) Log.v(TAG, "mSeekBarTime.getProgress() " + mSeekBarTime.getProgress());
		}
		if(bLogMode) Log.v(TAG, "iSeekIndex " + iSeekIndex);

		// After 200 ms the seek bar steps back one position, for example from 5 to 4, but only on
		// a first run that had a background error and whose last download was under 10000 bytes.
		if(bIsBackError && bIsFirstTime != null) {

			final SeekBar seekBerTmp = mSeekBarTime;

			if (bIsFirstTime[0]) {
				if(iDownloadSize < 10000) {
					if(mSeekBarTime != null) {

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								seekBerTmp.setProgress(iSeekIndex - 1);
							}
						}, 200);

					}
				}
			}
		}

		mFolder = null;

		// bIsSuccess is set only by onProgressUpdate, so if no image was drawn the background
		// turns red and the task is marked finished here.
		if(!bIsSuccess) {
			if(mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
			if(mRelativeLayout != null) {
				mRelativeLayout.setBackgroundColor(Color.argb(255, 255, 0, 0));
			}
			bIsFinished = true;

		} else {
			if(bIsFirstTime != null) {
				bIsFirstTime[0] = false;
			}
		}

		mImageView = null;
		mProgressBar = null;
		mRelativeLayout = null;
		mSeekBarTime = null;

		for(int i=0;i<filenameList.size();i++){
			filenameList.set(i,null);
		}
		filenameList = null;

		handler = null;
	}

	//取得した画像をImageViewに表示するかどうかを設定する
	public void setIsDraw(boolean b){
		// Read on the UI thread by the posted loading indicator and by onProgressUpdate, so
		// turning it off mid-run stops any later drawing.
		bIsDraw=b;
	}

	public void setIsResetPos(boolean b){
		if(bLogMode) Log.v(TAG, "setIsResetPos = " + b);
		bIsResetPos = b;
	}

	//画像の取得が完了し、すべての処理が終わったかどうかを戻す
	public boolean IsFinished(){
		return bIsFinished;
	}
}
