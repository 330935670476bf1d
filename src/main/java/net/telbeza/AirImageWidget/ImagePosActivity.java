/*
 * Lets the user pan and zoom a downloaded image inside a widget-shaped frame, then returns the
 * chosen offset and scale to the calling activity. onCreate reads size, type, area, scale and
 * position from the intent extras, turns the pixel position and scale into the view's dip-based
 * values, sizes the view to the widget's base size and starts a task that loads the image from a
 * cache URL into it. OK converts the view's position and zoom back into pixels and puts them, with
 * a derived image rectangle, in the result; Cancel returns RESULT_CANCELED. onDestroy drops the
 * view fields and strips drawables from the view tree.
 */
package net.telbeza.AirImageWidget;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ZoomControls;

public class ImagePosActivity extends Activity {
	// Log mode
	boolean bLogMode = false;
	static String TAG="AirImageWidget";
	String sSize = "2x2";//Widget Size
	int iImageType = 0;
	int iImageArea = 0;
	/**
	 * Pixels per dip: it converts between the pixel values in extras and results and the view's
	 * dip-based position and zoom.
	 */
	float fDip;
	/**
	 * Scale as received in extras; the view's zoom is its reciprocal times fDip squared.
	 */
	float fScale;
	float fPosX;
	float fPosY;

    ScalableView imageViewMap;
    
    ZoomControls zoomControls;
 
    Button buttonOK;
    Button buttonCancel;
    

    final AirImage aiImageApp = new AirImage();//Common Class
    
    /**
     * Widget base size from aiImageApp for sSize, in dip; multiplied by fDip it gives the view's
     * pixel size.
     */
    Point pSizeBase;
    
	/**
	 * Query fragment passed to the cache URL builder; onCreate appends a version pair and an
	 * appdir pair, each starting with "&".
	 */
	String sOption = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        if (bLogMode==true) {
        	
        	Log.v(TAG, "onCreate");
        	
        }
        
        setTitle(R.string.title_image_pos);
        
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Get screen information
	    DisplayMetrics metrics = new DisplayMetrics();
	    Display disp = getWindowManager().getDefaultDisplay();
	    disp.getMetrics(metrics);
	    // The display's metrics give scaledDensity equal to density, without the user's font
	    // scale, so every dip conversion below is in real dip.
	    fDip = metrics.scaledDensity;

        // get intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras every field keeps its default, so fScale stays 0 and the zoom given to
		// the view below is 1/0, which in float math is infinity.
		if ( extras != null ){
			sSize = extras.getString("size");
			iImageType = extras.getInt("type");
			iImageArea = extras.getInt("area");
			fScale = extras.getFloat("scale");
			fPosX = extras.getFloat("pos_x");
			fPosY = extras.getFloat("pos_y");
			if (bLogMode==true) {
				Log.v(TAG, "fScale " + fScale);
			}
		}
		
		PackageManager pm = getPackageManager(); 

	   	try {
	   		sOption += "&version=" + pm.getPackageInfo("net.telbeza.AirImageWidget", PackageManager.GET_META_DATA ).versionName;
	    } catch (NameNotFoundException e) {
	   		e.printStackTrace();
	   	}
	   			
	   	try {
	   		String sAppDir = pm.getPackageInfo("net.telbeza.AirImageWidget", PackageManager.GET_META_DATA).applicationInfo.sourceDir;
	   		sOption += "&appdir="+ sAppDir;
	   		if (bLogMode==true){Log.v(TAG, "sourceDir "+ sAppDir);}
	    } catch (NameNotFoundException e1) {
	   		e1.printStackTrace();
	   	}
		
        View view  = getLayoutInflater().inflate(R.layout.image_pos, null);
        setContentView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        
		ImageView imageViewBase = (ImageView) findViewById( R.id.imageViewBase );
		// A size other than these four leaves imageViewBase with whatever the layout gives it.
		if (sSize.equals("2x2")){
			imageViewBase.setImageResource(R.drawable.base2x2nega);
		}else if (sSize.equals("3x3")){
			imageViewBase.setImageResource(R.drawable.base3x3nega);
		}else if (sSize.equals("4x2")){
			imageViewBase.setImageResource(R.drawable.base4x2nega);
		}else if (sSize.equals("4x4")){
			imageViewBase.setImageResource(R.drawable.base4x4nega);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bUseJpg = prefs.getBoolean("use_jpg", true);
		boolean bIsConvertColor = prefs.getBoolean("convert_color", true);
		
		
		// Per type and area cache folder, e.g. type 1 and area 3 give "<files dir>/1_3".
		String sFolder = getFilesDir().getAbsolutePath() + "/" + iImageType + "_" + iImageArea ;

		// The URL depends on the update time computed for the current clock and on the two
		// preferences, both read with a default of true.
		String sUrl = aiImageApp.getCacheServerURL(iImageType, iImageArea, aiImageApp.getUpdateTimeServer(iImageType, System.currentTimeMillis(),0), bUseJpg, bIsConvertColor, 0,0,0, 0,sOption);
		
	    //Get map image view
	    imageViewMap = (ScalableView) findViewById( R.id.imageViewMap );
        imageViewMap.SetFitMode(1);
	    
	    imageViewMap.SetIsFitView(false);

        pSizeBase = aiImageApp.GetImageSize(sSize);
        // Inverse of the conversion in the OK handler: with fDip 2, fPosX 100 and fScale 0.5 the
        // view gets x -50 and zoom 8, and OK maps these back to 100 and 1/(8/2/2) = 0.5.
        imageViewMap.setPosScale(-fPosX/fDip, -fPosY/fDip, 1/fScale*fDip*fDip );
	    imageViewMap.SetViewSize((int) (pSizeBase.x*fDip),(int) (pSizeBase.y*fDip));   	           

	    imageViewMap.setParentView(findViewById(R.id.relativeLayoutImagePos));
	    
	    if (bLogMode==true) {Log.d(TAG, "fPosX " + fPosX);}
	    if (bLogMode==true) {Log.d(TAG, "fPosY " + fPosY);}
	    if (bLogMode==true) {Log.d(TAG, "fScale " + fScale);}
	    
	    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)imageViewMap.getLayoutParams();
	    // Same pixel size as SetViewSize above; the int casts truncate, so a 200 dip width at fDip
	    // 1.5 gives 300 px.
	    layout.width = (int) (pSizeBase.x*fDip);
	    layout.height =(int) (pSizeBase.y*fDip);
	    imageViewMap.setLayoutParams(layout);

	    
	    // Loads the image at sUrl into imageViewMap, with sFolder as the cache location.
	    new ImageDownloadCacheTask( sFolder, imageViewMap, null, null, null, false, null, false).execute(sUrl);
	    
	    
	    //OK-Button
	    buttonOK = (Button) findViewById( R.id.buttonOK );
	    buttonOK.setOnClickListener(new OnClickListener() {
	        public void onClick(View view) {
	        	
	        	// If imageViewMap is null no result is set, so finish() reports RESULT_CANCELED,
	        	// the Activity default.
	        	if (imageViewMap!=null) {
		       		
	           		PointF pPos = imageViewMap.getPos();
	           		float fZoom = imageViewMap.getZoom();
		            	
		            Intent intent = new Intent();
		            intent.putExtra("pos_x",-pPos.x*fDip);
		            intent.putExtra("pos_y",-pPos.y*fDip);
		            // Pixel scale is fDip squared over the zoom; e.g. zoom 8 at fDip 2 gives 0.5.
		            intent.putExtra("scale",1/(fZoom/fDip/fDip));            	
		            	            	
		           	Point size = imageViewMap.getImageSize();
		           	
		           	Point pWidgetSize = aiImageApp.GetImageSize(sSize);

		           	// Left edge is pos_x minus half the scaled widget width: pos_x 100, scale 0.5
		           	// and a widget width of 200 give 100 - 0.5*200/2 = 50, and image_w below gives
		           	// 100.
		           	intent.putExtra("image_x",(int) (-pPos.x*fDip-1/(fZoom/fDip/fDip) * pWidgetSize.x / 2  ));
		           	intent.putExtra("image_y",(int) (-pPos.y*fDip-1/(fZoom/fDip/fDip) * pWidgetSize.y / 2  ));
		           	intent.putExtra("image_w",(int) (1/(fZoom/fDip/fDip) * pWidgetSize.x/ 1 ));
		           	intent.putExtra("image_h",(int) (1/(fZoom/fDip/fDip) * pWidgetSize.y/ 1 ));
		            	
		            setResult(RESULT_OK, intent);
		            if (bLogMode==true) {Log.d(TAG, "size.x "+ size.x*fDip);}
		            if (bLogMode==true) {Log.d(TAG, "size.y "+ size.y*fDip);}
		            if (bLogMode==true) {Log.d(TAG, "-pPos.x*fDip "+ -pPos.x*fDip);}
		            if (bLogMode==true) {Log.d(TAG, "-pPos.y*fDip "+ -pPos.y*fDip);}
		            if (bLogMode==true) {Log.d(TAG, "1/(fZoom/fDip/fDip) "+ (1/(fZoom/fDip/fDip)));}
		            if (bLogMode==true) {Log.d(TAG, "image_x "+(int) (-pPos.x*fDip-1/(fZoom/fDip/fDip)  * size.x / 2  ));}
		            if (bLogMode==true) {Log.d(TAG, "image_y "+(int) (-pPos.y*fDip-1/(fZoom/fDip/fDip)  * size.y / 2  ));}
		            if (bLogMode==true) {Log.d(TAG, "image_w "+(int) (1/(fZoom/fDip/fDip) * size.x/ 1  ));}
		            if (bLogMode==true) {Log.d(TAG, "image_h "+(int) (1/(fZoom/fDip/fDip) * size.y/ 1  ));}
	        	}

	            finish();
	        }
	    });
	    
	    //Cancel-Button
	    buttonCancel = (Button) findViewById( R.id.buttonCancel );
	    buttonCancel.setOnClickListener(new OnClickListener() {
	        public void onClick(View view) {
	        	// Cancel returns no data, so the caller keeps its earlier position and scale.
	        	setResult(RESULT_CANCELED);
	            finish();
	        }
	    });
	    
	    zoomControls = (ZoomControls)findViewById(R.id.zoomControlsImagePos);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooms by 1.2 about the view centre; zoom-out uses 1/1.2, so one click in and one
				// out undo each other.
				imageViewMap.zoom(1.2f,imageViewMap.getWidth()/2,imageViewMap.getHeight()/2,imageViewMap);
			}
	    });
		
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewMap.zoom((1/1.2f),imageViewMap.getWidth()/2,imageViewMap.getHeight()/2,imageViewMap);
			}
	    });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Fields are cleared first so no listener or field keeps the views alive once the tree is
		// stripped below.
		zoomControls = null;
		buttonOK = null;
	    buttonCancel = null;
	    
	    imageViewMap = null;
	    
		// cleanupView returns at once if no view with this id is found in the current layout.
		cleanupView(findViewById(R.id.root));
	}
	/**
	 * Walks the view tree depth-first, dropping image, progress, thumb and background drawables so
	 * the bitmaps they hold can be reclaimed; a null view ends the walk.
	 */
	public static final void cleanupView(View view) {
		if(view == null)return;
		if(view instanceof ImageButton)
		{
			ImageButton v = (ImageButton)view;
			v.setImageDrawable(null);
		}
		else if(view instanceof ImageView)
		{
			ImageView v = (ImageView)view;
			v.setImageDrawable(null);
		}
		else if(view instanceof SeekBar)
		{
			SeekBar v = (SeekBar)view;
			v.setProgressDrawable(null);
			v.setThumb(null);
		}else if(view instanceof ScalableView)
		{
			ScalableView v = (ScalableView)view;
			v.setImageDrawable(null);
		}
		// Runs for every view, including groups, before their children are visited.
		view.setBackgroundDrawable(null);
		if(view instanceof ViewGroup)
		{
			ViewGroup vg  = (ViewGroup)view;
			int size = vg.getChildCount();
			// Child count is read once; the loop only clears drawables and does not add or remove
			// children.
			for(int i = 0;i < size;++i)
			{
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	
	
}
