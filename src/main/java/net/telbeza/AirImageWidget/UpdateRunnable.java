/*
 * Runs on its own thread for one widget refresh. It finds the newest available image by stepping
 * back through up to eight server times, downloading into the shared cache folder unless the file
 * is already there. It then crops around the saved trim point, scales to the size's base frame and
 * multiplies the map onto that frame. The result is saved as a new tmp<uptime>.png and set on the
 * RemoteViews by file URI with the time text and tap action. Drawn, zero-size and undecodable
 * outcomes each clear updateing<id> and add one to widget_counter, the zero-size one through
 * ErrorRunnable.
 */
package net.telbeza.AirImageWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class UpdateRunnable implements Runnable {
    final UnlockReceiver receiver;
    private final SharedPreferences sharedPreferences;
    private final RemoteViews view;
    private final Context context;
    private final String sFolder;
    private final String sOption;
    private final String sSize;
    private final String sPrevFileName;
    private final Long lTimeNow;
    private final int iImageArea;
    private final boolean bUseJpg;
    private final boolean bMastUpdate;
    private final boolean isConvertColor;

    private final int iAppWidgetNow;
    private final boolean bIsClipImage;
    private final int iImageType;

    UpdateRunnable(UnlockReceiver receiver,
                   SharedPreferences sharedPreferences,
                   int iAppWidgetNow ,
                   boolean bIsClipImage,
                   int iImageType ,
                   Long lTimeNow,
                   int iImageArea ,
                   boolean bUseJpg ,
                   boolean isConvertColor,
                   String sOption ,
                   String sFolder ,
                   boolean bMastUpdate ,
                   Context context  ,
                   String sSize,
                   String sPrevFileName,
                   RemoteViews view
    ) {
        this.receiver = receiver;
        this.sharedPreferences = sharedPreferences;
        this.iAppWidgetNow = iAppWidgetNow;
        this.bIsClipImage = bIsClipImage;
        this.iImageType = iImageType;
        this.lTimeNow = lTimeNow;
        this.iImageArea = iImageArea;
        this.bUseJpg = bUseJpg;
        this.isConvertColor = isConvertColor;
        this.sOption = sOption;
        this.sFolder = sFolder;
        this.bMastUpdate = bMastUpdate;
        this.context = context;
        this.sSize = sSize;
        this.sPrevFileName = sPrevFileName;
        this.view = view;
    }

    /**
     * Each thread runs its own instance, so this lock does not order runs for different widgets.
     */
    public synchronized void run() {
        // Trim centre and zoom for this widget, defaulting to 300,250 and 2.0 when none are saved.
        int iCenterX = sharedPreferences.getInt("trim_pos_x"+iAppWidgetNow, 300);
        int iCenterY = sharedPreferences.getInt("trim_pos_y"+iAppWidgetNow, 250);
        float fScale = sharedPreferences.getFloat("trim_scale"+iAppWidgetNow, 2.0f);

        int iImageX=0,iImageY=0,iImageW=0,iImageH=0 ;
        // Clip types send this region to the server in the URL, and the local crop below is
        // skipped for them.
        if (bIsClipImage){
            iImageX = sharedPreferences.getInt("image_x"+iAppWidgetNow, 0);
            iImageY = sharedPreferences.getInt("image_y"+iAppWidgetNow, 0);
            iImageW = sharedPreferences.getInt("image_w"+iAppWidgetNow, 100);
            iImageH = sharedPreferences.getInt("image_h"+iAppWidgetNow, 100);
        }

        Long lTime = 0L;
        String filepath = "";
        String sAdType = null;
        String sURL ="";

        //getLatest Url
        for (int i=0;i< 8;i++) {

            // Step i asks the helper for the time i steps before lTimeNow. The loop stops at the
            // first cached file or the first download over 1000 bytes; after eight misses,
            // filepath names the last file tried, which may not exist.
            lTime = AirImageWidgetService.aiImage.getUpdateTimeServer(iImageType, lTimeNow, i);

            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG,"getTimeText1 "+ AirImageWidgetService.aiImage.getTimeText(iImageType,lTime)); };
            // For Taihu types from the third step on, a fixed not-exists image replaces the
            // search, with its own trim values and no clip region.
            if ( (2<=i) && (AirImageWidgetService.aiImage.isTaihu(iImageType)) ){
                sURL = AirImageWidgetService.aiImage.getTaihuNotExistURL();
                iCenterX = 240;
                iCenterY = 180;
                fScale = 2.7f;
                iImageX=0;
                iImageY=0;
                iImageW=0;
                iImageH=0;
            }
            else {
                sURL = AirImageWidgetService.aiImage.getCacheServerURL(
                        iImageType,
                        iImageArea,
                        lTime,
                        bUseJpg,
                        isConvertColor,
                        iImageX,
                        iImageY,
                        iImageW,
                        iImageH,
                        sOption);
            }

            String[] sUrlList = sURL.split("/");
            // The file name is everything after the URL's last slash, so the same URL always maps
            // to the same file in sFolder.
            filepath = sFolder + "/" + sUrlList[sUrlList.length - 1];
            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "Filepath " + filepath); };
            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "URL " + sURL); };
            File realFile = new File(filepath);
            // bMastUpdate re-downloads even when the file is cached.
            if ((!realFile.exists())||(bMastUpdate)){
                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "not exists");};
                if ((bMastUpdate)) { if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "bMastUpdate = true");};};

                //Download
                HttpClient httpclient = null;
                try{
                    // the dummy parameter changes every 15 seconds to get past caches
                    HttpGet httpRequest = new HttpGet(sURL+"&dummy="+System.currentTimeMillis()/15000);
                    httpclient = new DefaultHttpClient();
                    HttpParams hparams = httpRequest.getParams();

                    HttpConnectionParams.setConnectionTimeout(hparams, 30 * 1000); // 接続のタイムアウト
                    HttpConnectionParams.setSoTimeout(hparams, 30 * 1000); // データ取得のタイムアウト
                    httpRequest.setParams(hparams);

                    HttpResponse httpResponse = httpclient.execute(httpRequest);

                    Header[] allHeaders = httpResponse.getAllHeaders();
                    // If the header is present it is stored as ad_type after a successful save;
                    // when it repeats, the last value wins.
                    sAdType = null;
                    for (Header h : allHeaders) {
                        if (h.getName().equals("X-Ad-type")) {
                            sAdType = h.getValue();
                            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "Header.getValue() " + h.getValue()); };
                        }
                    }

                    HttpEntity entity = httpResponse.getEntity();
                    BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
                    if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "response " + httpResponse.getStatusLine().getStatusCode() ); };

                    InputStream is = buffer.getContent();

                    if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "is.available() " + is.available()); };
                    // A body of 1000 bytes or fewer by available() is not saved, and the loop
                    // tries the next older time.
                    if (1000<is.available()){

                        // false truncates any earlier file at this path.
                        FileOutputStream o = new FileOutputStream(filepath, false);

                        byte[] byteBuffer = new byte[4*1024];
                        int datasize = 0;
                        // A failed write closes and removes the file, so a partial image never
                        // counts as cached.
                        try {
                            while( (datasize = is.read(byteBuffer)) > 0 ) {
                                o.write(byteBuffer, 0, datasize);
                            }
                        } catch (IOException e) {
                            o.close();
                            realFile.delete();
                            throw e;
                        }
                        o.close();
                        is.close();
                        if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "Downloaded"); };

                        //Success!
                        AirImageWidgetService.aiImage.setLastUpdateTimes(context,lTime, iImageType);

                        //Cache Update Saved
                        int iFileNum =  sharedPreferences.getInt("file_num",0);
                        // Each saved download is recorded under its zero-based index: with
                        // file_num 4, the keys use index 4 and file_num becomes 5.
                        iFileNum ++;

                        SharedPreferences.Editor spe = sharedPreferences.edit();
                        spe.putInt("file_num",iFileNum);
                        spe.putString("file_path"+(iFileNum-1),filepath);
                        spe.putLong("file_time"+(iFileNum-1),lTime);
                        spe.putInt("file_type"+(iFileNum-1),iImageType);
                        spe.putInt("file_area"+(iFileNum-1),iImageArea);
                        // update_time feeds the receiver's update_frequency check.
                        spe.putLong("update_time",lTimeNow);
                        if (sAdType !=null) {spe.putString("ad_type",sAdType);};
                        spe.commit();

                        break;
                    }
                }catch (Exception e) {
                    // Any failure, including a timeout or a failed write, moves on to the next
                    // older time.
                    if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "download error!");};
                    Log.e(AirImageWidgetService.TAG, e.getClass().getSimpleName(), e);
                }finally{
                    if (httpclient != null) {
                        // Releases the connections of this attempt's client, which is created
                        // afresh on each try.
                        httpclient.getConnectionManager().shutdown();
                    }
                } // end try

            }
            else {
                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "exists!"); };
                // A cached file ends the search and is used without downloading.
                break;
            }
        }
        //Draw bitmap
        File bmpfile = new File( filepath );
        FileInputStream inputStream = null;
        try {
            // If the file is missing, inputStream stays null, decodeStream returns null and the
            // bmpsrc == null branch runs.
            inputStream = new FileInputStream(bmpfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap bmpsrc = BitmapFactory.decodeStream(inputStream, null, options);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Uses lTime from the last step tried, so the text names the time of the image being
        // drawn.
        String sUpdateTime = AirImageWidgetService.aiImage.getTimeText(iImageType,lTime);

        if (bmpsrc != null) {
            Bitmap bmpOrg = null;
            if (sSize.equals("2x2")){
                // Frame image matching the widget size, decoded with the same options.
                bmpOrg = BitmapFactory.decodeResource(context.getResources(), R.drawable.base2x2,options);
                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG,"2x2 "); };
            }
            else if (sSize.equals("3x3")){
                bmpOrg = BitmapFactory.decodeResource(context.getResources(), R.drawable.base3x3,options);
                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG,"3x3 "); };
            }
            else if (sSize.equals("4x2")){
                bmpOrg = BitmapFactory.decodeResource(context.getResources(), R.drawable.base4x2,options);
                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG,"4x2 "); };
            }
            else if (sSize.equals("4x4")){
                bmpOrg = BitmapFactory.decodeResource(context.getResources(), R.drawable.base4x4,options);
                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG,"4x4 "); };
            }

            // A zero-size image or frame is reported through ErrorRunnable on the receiver's
            // handler instead of being drawn.
            if (
                    (bmpOrg.getWidth() <= 0)||
                    (bmpOrg.getHeight() <= 0)||
                    (bmpsrc.getWidth() <= 0)||
                    (bmpsrc.getHeight() <= 0)
            ){
                bmpsrc.recycle();
                bmpOrg.recycle();
                receiver.handler.post(new ErrorRunnable( this ,iAppWidgetNow ,context, view, sharedPreferences));
            }
            else {
                // Frame scaled by density: a 100x100 frame with fDip 1.5 becomes 150x150.
                Bitmap bmpBase = Bitmap.createScaledBitmap(bmpOrg, (int)(bmpOrg.getWidth()*AirImageWidgetService.fDip), (int)(bmpOrg.getHeight()*AirImageWidgetService.fDip), true);

                if ((bmpBase != bmpOrg) && (bmpOrg != null)) {
                    bmpOrg.recycle();
                }
                int iBmpWidth  = bmpBase.getWidth();
                int iBmpHeight = bmpBase.getHeight();
                // Crop size is the scaled frame times fScale divided by fDip twice: 150 * 2.0 /
                // 1.5 / 1.5 gives a crop width of 133.
                int iWidth  = (int)(iBmpWidth *fScale/AirImageWidgetService.fDip/AirImageWidgetService.fDip);
                int iHeight = (int)(iBmpHeight*fScale/AirImageWidgetService.fDip/AirImageWidgetService.fDip);
                // The crop is centred on the trim point. Centre x 300 and width 133 give left 234
                // and right 366. A centre outside a smaller image is moved onto its edge.
                iCenterX = Math.max(0, Math.min(iCenterX, bmpsrc.getWidth()-1));
                iCenterY = Math.max(0, Math.min(iCenterY, bmpsrc.getHeight()-1));
                int iLeft   = iCenterX-(iWidth /2);
                int iRight  = iCenterX+(iWidth /2);
                int iTop     = iCenterY-(iHeight/2);
                int iBottom = iCenterY+(iHeight/2);

                // Clamping narrows an edge crop: centre x 20 with width 133 gives left 0 and right
                // 86, an 86-pixel crop.
                if (iLeft < 0) {iLeft = 0;}
                if ((bmpsrc.getWidth() -1)< iRight){iRight = bmpsrc.getWidth()-1;}
                if (iTop < 0) {iTop = 0;}
                if ((bmpsrc.getHeight() -1)< iBottom){iBottom = bmpsrc.getHeight()-1;}

                //Trim map
                Bitmap bmptrim;
                // Clip types were already cut by the server, so the whole image is kept.
                if (bIsClipImage)
                    bmptrim = Bitmap.createBitmap(bmpsrc);
                else
                    bmptrim = Bitmap.createBitmap(bmpsrc,iLeft, iTop, iRight-iLeft, iBottom-iTop);

                // Either crop is stretched to the scaled frame size.
                Bitmap bmpsrc2 = Bitmap.createScaledBitmap(bmptrim, iBmpWidth, iBmpHeight, true);

                // createScaledBitmap can return the same object when sizes already match, so the
                // source is recycled only when a new bitmap was made.
                if ((bmpsrc2 != bmptrim) && (bmptrim != null)) {
                    bmptrim.recycle();
                }
                bmpsrc.recycle();
                bmpsrc = bmpsrc2;

                int w = bmpsrc.getWidth();
                int h = bmpsrc.getHeight();

                Bitmap mask = Bitmap.createBitmap(iBmpWidth , iBmpHeight, Bitmap.Config.ARGB_8888);

                //Composit
                Bitmap resultImage = bmpBase.copy(Bitmap.Config.ARGB_8888, true);

                // The copy is mutable because Canvas needs a mutable bitmap to draw into, so the
                // frame itself can be recycled here.
                bmpBase.recycle();
                Canvas canvas2 =  new Canvas(resultImage);
                Paint paint2 =  new Paint();

                canvas2.drawBitmap(mask, 0 ,0, paint2);
                if ((mask != null)) {
                    mask.recycle();
                }
                // MULTIPLY multiplies colour and alpha per channel, so transparent parts of the
                // frame stay transparent and white parts show the map unchanged.
                paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                paint2.setAntiAlias(true);
                canvas2.drawBitmap(bmpsrc, new Rect(0, 0, w, h), new Rect(0, 0, iBmpWidth, iBmpHeight), paint2);
                bmpsrc.recycle();

                //Delete previous Tmp File
                if ((!(sPrevFileName =="")))
                {
                    // Each render writes under a new name, and the widget's previous file, kept in
                    // tmp_file<id>, is deleted first.
                    File delFile = new File(context.getFilesDir(), sPrevFileName);
                    if (delFile.exists()){
                        context.deleteFile(sPrevFileName);
                    }
                }
                long upTime = android.os.SystemClock.uptimeMillis();
                // The uptime in the name makes each URI differ from the last one set on the view.
                String filename = "tmp" + upTime + ".png";
                AirImageWidgetService.aiImage.saveBitmapToData(filename, resultImage, context);
                //Update
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                File file = new File(context.getFilesDir(), filename);
                // The image is set only if the save produced the file; the text and tap action are
                // applied either way.
                if (file.exists() == true){
                    Uri uri = Uri.fromFile(file);
                    view.setUri(R.id.imageViewMap,"setImageURI", uri);
                }

                if(sUpdateTime != null) {view.setTextViewText(R.id.textViewDate, sUpdateTime);};

                //Clicked
	    		//OPEN Custom setting Activity
	    		Intent newintent = new Intent();
	    		newintent.setAction("net.telbeza.AirImageWidgetService.ACTION_BTNCLICK");
	    		newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);
	    		// Same request-code scheme as the service and ErrorRunnable, keeping one tap
	    		// PendingIntent per widget.
	    		PendingIntent pending = PendingIntent.getService(context,iAppWidgetNow, newintent, 0);
       			view.setOnClickPendingIntent(R.id.imageViewMap, pending);

                //update
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                // The view carries the image by URI, not the bitmap, so resultImage can be
                // recycled after this push.
                awm.updateAppWidget(iAppWidgetNow, view);
       
                //RecycleBitmap
                if ((resultImage != null)) {
                    resultImage.recycle();
                }
                AirImageWidgetService.aiImage.deleteTmpImageFile(context,false, iImageType, iImageArea);
                SharedPreferences.Editor spe = sharedPreferences.edit();
                // Update<id> false ends the forced refresh for this widget; tmp_file<id> lets the
                // next render delete this file.
                spe.putBoolean("Update" + iAppWidgetNow, false);
                spe.putString("tmp_file"+iAppWidgetNow,filename);
                spe.putBoolean("updateing" + iAppWidgetNow, false);
                int iWidgetCounter = sharedPreferences.getInt("widget_counter", 0);
                spe.putInt("widget_counter" , ++iWidgetCounter);
                spe.commit();
                System.gc();
                if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG, "Update!");};
            }
        } else {
            if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG,"bmpsrc = null!"); };
            // A missing or undecodable file still clears the busy flag and counts the pass,
            // leaving the widget as it was.
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putBoolean("updateing" + iAppWidgetNow, false);
            int iWidgetCounter = sharedPreferences.getInt("widget_counter", 0);
            spe.putInt("widget_counter" , ++iWidgetCounter);
            spe.commit();
        }
    }
}
