/*
 * An ImageView that pans, pinch-zooms, double-tap zooms and coasts its bitmap by editing one
 * Matrix, then invalidates a parent view so onDraw repaints. onTouch drives a small mode machine:
 * each gesture snapshots matrix into moveMatrix, and each move rebuilds matrix from that snapshot.
 * The GestureDetector only flags double taps, and the zoom itself happens on the following
 * ACTION_UP. filter keeps the scale between the fit scale from UpdateImageSize and MAX_SCALE.
 * onDraw clamps the translation so the image is centered or edge-aligned, then optionally draws
 * crosshairs at stored locations. setParentView has to be called before touches or zoom, since
 * both invalidate through it.
 */
package net.telbeza.AirImageWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** ImageView with zoom and scroll functions */
public class ScalableView extends ImageView implements View.OnTouchListener,  GestureDetector.OnGestureListener,
	GestureDetector.OnDoubleTapListener{

    // config
    static String TAG = "AirImageWidget";
    boolean bLogMode = true;
    private static final float MIN_LENGTH = 30f;
    /**
     * When a gesture runs, this holds the relative factor that was last applied. UpdateImageSize
     * reads it as an absolute scale when bIsFitView is false, and setPosScale sets it that way
     * too.
     */
    private float scale;
    /**
     * Lower scale bound used by filter. UpdateImageSize sets it to the fit scale.
     */
    private float min_scale = 1.0f;
    /**
     * Scratch array shared by every getValues call, so its contents are only valid right after the
     * most recent read.
     */
    private float[] values = new float[9];
    private static final float MAX_SCALE = 8.0f;
    /**
     * Snapshot of matrix taken at gesture start. Moves rebuild from it so per-event offsets and
     * factors are not compounded.
     */
    private Matrix moveMatrix = new Matrix();
    private Matrix matrix = new Matrix();
    private Matrix matrixInit = null;
    private PointF point = new PointF();
    private PointF middle = new PointF();
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DOUBLETAP = 3;
    private int mode = NONE;
    /**
     * Finger distance when the second pointer went down. The pinch factor is current distance over
     * this, e.g. 100 px growing to 150 px gives 1.5.
     */
    private float initLength = 1;    
    /**
     * Delta of the last drag move, reused as the coasting step in pixels per 25 ms tick.
     */
    private float fSpeedX = 0;
    private float fSpeedY = 0;
    private float fPosXPrev = 0;
    private float fPosYPrev = 0;
    private float fPosX = 0;
    private float fPosY = 0;
    GestureDetector gestureDetector;
    WeakReference<View> parent;
    Handler handler = new Handler();
    int iFitMode = 0;//0:mode_Fix, 1:mode_Full
    boolean bIsFitView = true;
    /**
     * Points to mark. Entries at exactly (0,0) are skipped, and coordinates are divided by fDip
     * before mapping.
     */
    ArrayList <PointF> pfLocationList = new ArrayList();
    boolean bIsDrawLocation = false;
    boolean bUseInitMatrix = false;
    String sAdType = null;
    float fDip;

    public void setAdType(String sInput){
	sAdType = sInput;
    }

    public String getAdType(){
	return sAdType;
    }

    /**
     * Stores the caller's list itself and does not trigger a redraw.
     */
    public void setLocation(ArrayList<PointF> pfLocationListInput, boolean bIsDrawInput){
	pfLocationList = pfLocationListInput;
	bIsDrawLocation = bIsDrawInput;
    }

    public ScalableView(Context context){
	this(context, null, 0);
    }

    public ScalableView(Context context, AttributeSet attrs){
	this(context, attrs, 0);
    }

    public ScalableView(Context context, AttributeSet attrs, int defStyle){
	super(context, attrs, defStyle);
	setScale(1.0f);
	this.matrix = new Matrix();
	this.matrix.setScale(1.0f, 1.0f);
	setOnTouchListener(this);
	
	try {
	    // Before layout these sizes are normally 0. Real sizes come from SetViewSize,
	    // UpdateImageSize or onDraw.
	    iViewWidth = getWidth();
	    iViewHeight = getHeight();
	} catch (java.lang.ClassCastException e){
	    e.printStackTrace();
	}

	DisplayMetrics metrics = new DisplayMetrics();
	((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
	fDip = metrics.scaledDensity;	

	gestureDetector = new GestureDetector(context,this);
    }

    /**
     * Copied matrix is applied once by the next UpdateImageSize, which then clears the flag. Until
     * then getMatrix returns it.
     */
    public void setInitMatrix(Matrix mat){
	matrixInit = new Matrix();
	matrixInit.set(mat);
	bUseInitMatrix = true;
    }

    public void removeInitMatrix(){
	bUseInitMatrix = false;
	matrixInit = null;
    }

    /**
     * Returns a copy, so callers cannot alter the internal matrix.
     */
    public Matrix getMatrix(){
	Matrix matRet = new Matrix();
	if(bUseInitMatrix){
	    matRet.set(matrixInit);
	} else {
	    matRet.set(matrix);
	}
	return matRet;
    }

    public boolean onDown(MotionEvent e){
	return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
	return false;
    }

    public void onLongPress(MotionEvent e){
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
	return false;
    }

    public void onShowPress(MotionEvent e){
    }

    public boolean onSingleTapUp(MotionEvent e){
	return false;
    }

    public Point getImageSize(){
	return new Point(iImageWidth, iImageHeight);
    }

    /**
     * The factor is relative to the current scale and clamped by filter. Only matrix changes here;
     * onDraw passes it to setImageMatrix.
     */
    public void zoom(float fZoom, float fCenterX, float fCenterY, View view){
	if(bLogMode) Log.d(TAG, "zoom");
	setScale(filter(matrix, fZoom));
	matrix.postScale(getScale(), getScale(), fCenterX, fCenterY);
	parent.get().invalidate();
    }

    /**
     * Consumed by the next UpdateImageSize, which places the image origin at fPosX*scale plus half
     * the view width.
     */
    public void setPosScale(float x, float y, float s){
	if(bLogMode) Log.d(TAG, "SetPosScale");
	fPosX = x;
	fPosY = y;
	scale = s;
    }

    /**
     * Inverse of the UpdateImageSize placement. With transX 340, view width 480 and scale 2, x is
     * (340-240)/2 = 50. The uniform X scale is used for both axes.
     */
    public PointF getPos(){
	matrix.getValues(values);
	return new PointF((values[Matrix.MTRANS_X]-iViewWidth/2.0f)/values[Matrix.MSCALE_X], (values[Matrix.MTRANS_Y]-iViewHeight/2.0f)/values[Matrix.MSCALE_X]);
    }

    public float getZoom(){
	matrix.getValues(values);
	return values[Matrix.MSCALE_X];
    }

    /**
     * Fires on the second ACTION_DOWN. onTouch feeds the detector after its own switch, so this
     * overrides the DRAG set there, and the zoom runs at ACTION_UP.
     */
    public boolean onDoubleTap(MotionEvent e){
	if(bLogMode) Log.d(TAG, "mode=DOUBLETAP");
	mode = DOUBLETAP;
	fSpeedX = 0;fSpeedY = 0;
	fPosXPrev =  e.getX(); fPosYPrev = e.getY();
	return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e){
	return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e){
	return false;
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture.
     */
    public boolean onTouch(View v, MotionEvent event) {
	// The action is not masked, so the POINTER_2 cases match only a pointer with index 1.
	switch(event.getAction()){
	case MotionEvent.ACTION_DOWN:
	    // single touch
	    if(bLogMode) Log.d(TAG, "mode=DRAG");
	    mode = DRAG;
	    point.set(event.getX(), event.getY());
	    moveMatrix.set(matrix);
	    fSpeedX = 0;fSpeedY = 0;
	    fPosXPrev =  event.getX(); fPosYPrev = event.getY();
	    break;
	case MotionEvent.ACTION_UP: // single touch
	    if(bLogMode) Log.d(TAG, "mode=NONE");
	    if (mode == DOUBLETAP) {
		moveMatrix.set(matrix);
		matrix.getValues(values);
		if(Math.abs(getZoom()-MAX_SCALE) < 0.001f) {
		    // At the maximum, which the cap may reach only to within rounding, a factor of 0.01 is
		    // clamped by filter() to min_scale, so a double tap zooms back out to the fit scale.
		    // Otherwise the scale doubles, capped at MAX_SCALE (scale 6 gets factor 8/6, not 2).
		    zoom(0.01f, event.getX(), event.getY(), v);
		} else {
		    zoom(2.0f, event.getX(), event.getY(), v);
		}
		mode = NONE;
	    } else {
		mode = NONE;
		// check if image is scrolling
		float fSpeedAbs = (float)Math.sqrt(fSpeedX*fSpeedX+fSpeedY*fSpeedY);
		if(fSpeedAbs < 10.0){fSpeedX = 0;fSpeedY = 0;fPosXPrev = event.getX(); fPosYPrev = event.getY();}
		if(fSpeedX!=0 || fSpeedY!=0){
		    // scrolling process
		    Timer timer = new Timer(false);
		    timer.schedule(new TimerTask( ) {
			    public void run( ) {
				handler.post(new Runnable( ) {
					public void run( ) {
					    // Every 25 ms the speed decays by 0.85 until both components are within
					    // ±1. A 20 px speed gives 19 steps, about half a second. Detaching ends it.
					    if(parent != null && ((fSpeedX<-1) || (1<fSpeedX) || (fSpeedY<-1) || (1<fSpeedY))){
						fSpeedX *= 0.85f;  fSpeedY *= 0.85f;
						// Added straight to matrix; onDraw keeps the image inside the view edges.
						matrix.postTranslate(fSpeedX, fSpeedY);
						parent.get().invalidate();
					    } else {
						fSpeedX = 0;fSpeedY = 0;
						timer.cancel();
						if(bLogMode) Log.d(TAG, "Scroll Fin");
					    }
					}
				    });
			    }
			}, 25, 25);
		} else {fSpeedX = 0;fSpeedY = 0;fPosXPrev = event.getX(); fPosYPrev = event.getY();}
	    }
	    break;
	case MotionEvent.ACTION_POINTER_2_DOWN:
	    initLength = getLength(event);
	    // Fingers closer than 30 px stay in DRAG, avoiding huge factors from a tiny base distance.
	    if(initLength > MIN_LENGTH) {
		if(bLogMode) Log.d(TAG, "mode=ZOOM");
		moveMatrix.set(matrix);
		mode = ZOOM;
	    }
	    break;
	case MotionEvent.ACTION_POINTER_2_UP:
	    if(bLogMode) Log.d(TAG, "mode=NONE");
	    // Dragging resumes from the current matrix and position, so lifting a finger does not make
	    // the image jump.
	    mode = DRAG;
	    point.set(event.getX(), event.getY());
	    moveMatrix.set(matrix);
	    fSpeedX = 0;fSpeedY = 0;
	    fPosXPrev =  event.getX(); fPosYPrev = event.getY();
	    break;
	case MotionEvent.ACTION_MOVE:
	    switch(mode) {
	    case NONE:
		break;
	    case DRAG: // single touch
		matrix.set(moveMatrix);
		// Offset is the total movement since the snapshot, not since the last event.
		matrix.postTranslate(event.getX() - point.x, event.getY() - point.y);
		parent.get().invalidate();

		fSpeedX = event.getX() - fPosXPrev;
		fSpeedY = event.getY() - fPosYPrev;
		fPosXPrev =  event.getX(); fPosYPrev = event.getY();

		break;
	    case ZOOM:
		if(mode == ZOOM && event.getPointerCount()>=2){
		    float currentLength = getLength(event);
		    middle = getMiddle(event, middle);
		    if(currentLength > MIN_LENGTH){
			matrix.set(moveMatrix);
			// Factor is relative to the snapshot scale. At scale 4, fingers going from 100 to 300
			// px ask for 3, which filter cuts to 2 to reach 8.
			setScale(filter(matrix, currentLength / initLength));
			matrix.postScale(getScale(), getScale(), middle.x, middle.y);
			parent.get().invalidate();
		    }
		}
		break;
	    case DOUBLETAP:

		break;
	    default:
		break;
	    }
	    break;
	}
	// The detector is fed after the switch, and its result is ignored.
	if(gestureDetector.onTouchEvent(event)){

	}
	return true;
    }
	
    /**
     * Returns s adjusted so that s times the current X scale stays within [min_scale, MAX_SCALE].
     * At scale 2 with min_scale 0.5, s 0.01 becomes 0.25. Overwrites values.
     */
    private float filter(Matrix m, float s){
	m.getValues(values);
	float nextScale = s * values[Matrix.MSCALE_X];
	if(nextScale > MAX_SCALE) s = MAX_SCALE / values[Matrix.MSCALE_X];
	else if(nextScale < min_scale) s = min_scale / values[Matrix.MSCALE_X];
	return s;
    }	
	
    /**
     * Needs at least two pointers and measures between indexes 0 and 1.
     */
    private float getLength(MotionEvent e){
	float xx = e.getX(1) - e.getX(0);
	float yy = e.getY(1) - e.getY(0);
	return FloatMath.sqrt(xx * xx + yy * yy);
    }

    /**
     * Writes into p and returns it, so no new point is allocated per move.
     */
    private PointF getMiddle(MotionEvent e, PointF p){
	float x = e.getX(0) + e.getX(1);
	float y = e.getY(0) + e.getY(1);
	p.set(x / 2, y / 2);
	return p;
    }

    public void setScale(float scale){
	this.scale = scale;
    }

    public float getScale(){
	return scale;
    }

    private int iImageWidth = 0;
    private int iImageHeight = 0;
    private int iViewWidth = 0;
    private int iViewHeight = 0;

    public void SetViewSize(int iWidth, int iHeight){
	iViewWidth = iWidth;
	iViewHeight = iHeight;
    }

    public void SetFitMode(int mode){
	iFitMode = mode;
    }

    public void SetIsFitView(boolean b){
	bIsFitView = b;
    }

    public void setParentView(View parentView){
	parent = new WeakReference(parentView);
    }

    public void UpdateImageSize(){
	if(bLogMode) android.util.Log.d(TAG, "UpdateImageSize");
	if(getDrawable() != null){
	    // Set view size
	    if(bIsFitView){
		iViewWidth = getWidth();
		iViewHeight = getHeight();
	    }
	    // Get image size
	    iImageWidth = ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
	    if(bLogMode)	android.util.Log.d(TAG, "iBitmapWidth "+((BitmapDrawable) getDrawable()).getBitmap().getWidth());
	    iImageHeight = ((BitmapDrawable) getDrawable()).getIntrinsicHeight();
	    
	    // Calculate appropriate scale factor
	    float min_scale_w = iViewWidth / (float)iImageWidth;
	    float min_scale_h = iViewHeight / (float)iImageHeight;
	    // Mode 0 takes the smaller ratio so the whole image shows, and the other mode takes the
	    // larger one to fill the view. For a 480x800 view and a 960x960 image, the ratios are 0.5
	    // and 0.833.
	    if(iFitMode == 0){
		if(min_scale_w < min_scale_h){
		    min_scale = min_scale_w;
		} else {
		    min_scale = min_scale_h;
		}
	    } else {
		if(min_scale_h < min_scale_w){
		    min_scale = min_scale_w;
		} else {
		    min_scale = min_scale_h;
		}
	    }

	    // Change image size
	    if(bIsFitView){
		scale = min_scale;  
	    }

	    // With fPosX and fPosY at zero, the image's top-left sits at the view center until onDraw
	    // clamps it.
	    matrix.setScale(scale, scale, 0, 0);
	    Matrix matTrans = new Matrix();
	    matTrans.setTranslate(fPosX*scale+iViewWidth/2.0f, fPosY*scale+iViewHeight/2.0f);
	    matrix.postConcat(matTrans);
	    if(bUseInitMatrix){
		matrix.set(matrixInit);
		bUseInitMatrix = false;
	    }
	    setImageMatrix(matrix);

	    if(bLogMode) android.util.Log.d(TAG, "iImageWidth "+iImageWidth);
	    if(bLogMode) android.util.Log.d(TAG, "iDisplayWidth "+iViewWidth);
	    matrix.getValues(values);
	}
    }

    @Override
	protected void onDraw(Canvas canvas){
	// Sizes the image lazily on first draw. With no drawable yet, it retries on every draw.
	if(iImageWidth == 0) UpdateImageSize();
	if(bIsFitView){
	    iViewWidth = getWidth();
	    iViewHeight = getHeight();
	}
	matrix.getValues(values);

	float scale = values[Matrix.MSCALE_X];
	float fPosXtmp = values[Matrix.MTRANS_X];
	// An image narrower than the view is centered. Otherwise its right edge may not move left of
	// the view's right edge, nor its left edge past 0. For a 480-wide view and 1200 scaled width
	// at transX -800, the right edge is at 400, so transX becomes -720.
	if(iImageWidth * scale < iViewWidth){
	    fPosXtmp = iViewWidth/2 - iImageWidth * scale / 2;
	} else if(iImageWidth * scale + fPosXtmp < iViewWidth){
	    fPosXtmp = -(iImageWidth * scale - iViewWidth);
	} else if(0 < fPosXtmp){
	    fPosXtmp = 0;
	}
	values[Matrix.MTRANS_X] = fPosXtmp;

	float fPosYtmp = values[Matrix.MTRANS_Y];
	if(iImageHeight * scale < iViewHeight){
	    fPosYtmp = iViewHeight/2 - iImageHeight * scale / 2;
	} else if(iImageHeight * scale + fPosYtmp < iViewHeight){
	    fPosYtmp = -(iImageHeight * scale - iViewHeight);
	} else if(0 < fPosYtmp){
	    fPosYtmp = 0;
	}
	values[Matrix.MTRANS_Y] = fPosYtmp;

	// Writes the clamped translation back, so later gestures start from the clamped state.
	matrix.setValues(values);
	setImageMatrix(matrix);
	super.onDraw(canvas);
	
	// Draw Target
	if(bIsDrawLocation){
	    Paint paintLine = new Paint();
	    paintLine.setAntiAlias(false);
	    paintLine.setStrokeWidth(3);
	    paintLine.setColor(0x70FF0000);

	    for(int i=0;i<pfLocationList.size();i++){
		if(pfLocationList.get(i).x != 0 || pfLocationList.get(i).y != 0){
		    // Each mark is mapped through the current scale and translation. Its four arms are 5
		    // times the scale long and leave a quarter-length gap at the center.
		    float fDrawX = pfLocationList.get(i).x/fDip*values[Matrix.MSCALE_X]+values[Matrix.MTRANS_X];
		    float fDrawY = pfLocationList.get(i).y/fDip*values[Matrix.MSCALE_Y]+values[Matrix.MTRANS_Y];
		    float fSize = 5*values[Matrix.MSCALE_X];

		    canvas.drawLine(fDrawX-fSize, fDrawY, fDrawX-fSize/4, fDrawY, paintLine);
		    canvas.drawLine(fDrawX+fSize, fDrawY, fDrawX+fSize/4, fDrawY, paintLine);
		    canvas.drawLine(fDrawX, fDrawY-fSize, fDrawX, fDrawY-fSize/4, paintLine);
		    canvas.drawLine(fDrawX, fDrawY+fSize, fDrawX, fDrawY+fSize/4, paintLine);
		}
	    }
	}
    }



    @Override
	protected void onDetachedFromWindow(){
	super.onDetachedFromWindow();
	setOnTouchListener(null);
	parent=null;
	gestureDetector.setOnDoubleTapListener(null);
	gestureDetector = null;
    }
		

}
