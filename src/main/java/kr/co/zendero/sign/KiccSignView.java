/*
 * Records a finger-drawn signature as one Path and redraws it over the background colour on every
 * invalidate. Touch down starts a subpath and fires SignStart once until signclear runs; moves add
 * smoothed curve segments; a release with no movement adds a dot, and enough taps in a row wipe
 * the drawing. Each release posts a message that fires SignComplete after one second unless the
 * next touch down cancels it. The paint, path, callback and settings are static, so all instances
 * share them, and constructing any view replaces the paint and path for all of them.
 */
package kr.co.zendero.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class KiccSignView extends View 
{
    public Bitmap mBitmap=null;
    public static Paint mPaint;
    private static Path mPath;
    private float mPos_X;
    private float mPos_Y;
    static Context ctMainActivity;
    public static Canvas mCanvas;
    private static final int TOUCH_TOLERANCE = 4;
    public static int mDotSize = 2;
    private boolean mDot_flag;
    /**
     * Counts dot taps in a row; any move event resets it to 0.
     */
    private int click_num = 0;
    public static int resetnum = 3;
    public boolean startflag = false;
    private static OnSignCb signCallback;

    public static void SetOnSignCb(OnSignCb cb) {
        signCallback = cb;
    }

    public interface OnSignCb {
        // signstart
        void SignStart();

        //signcomplete
        void SignComplete();
    }
	
    public KiccSignView(Context c,AttributeSet attr, int defstye)
    {
    	super(c,attr,defstye);
    	mInit_SignView();
    }
    public KiccSignView(Context c,AttributeSet attr)
    {
    	super(c,attr);
    	mInit_SignView();
    }
    public KiccSignView(Context c)
    {
    	super(c);
    	mInit_SignView();
    }
    
    
    public static int bgColor=Color.WHITE;
    @Override
    protected void onDraw(Canvas canvas)
    {
    	
		mCanvas=canvas;
		canvas.drawColor(bgColor);
		canvas.drawPath(mPath, mPaint);
    }
    
    /**
     * Uses mPaint, which mInit_SignView creates, so a view must be constructed first; a size of 0
     * or less becomes 1.
     */
    public static void setSignSize(int dotSize)
    {
    	mDotSize=dotSize;
    	if(dotSize<=0)
    	{
    		mDotSize=1;
    	}
    	mPaint.setStrokeWidth(mDotSize);
    }

    public static void setResetNum(int answernum)
    {
    	resetnum = answernum;
    	if(answernum <= 0)
    	{
    		resetnum = 3;
    	}
    }
    
    public void clear()
    {
    	
    	mPath.reset();
    	invalidate();
    	click_num =0;
    }

    /**
     * Unlike clear, also cancels a pending SignComplete and resets startflag, so the next touch
     * fires SignStart again.
     */
    public void signclear()
    {
    	mPath.reset();
    	invalidate();
    	click_num =0;
        shandler.removeMessages(0);
        startflag = false;
    }
    
    public static void setBackground(int color)
    {
    	bgColor=color;
    }

    
    public void mInit_SignView()
    {
    	
    	mPaint = new Paint();
    	mPath = new Path();
    	Paint mBitmapPaint=new Paint(Paint.DITHER_FLAG);

    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        
        String colorname = Integer.toString(Color.BLACK);
        mPaint.setColor(Integer.parseInt(colorname));
        
        mPaint.setStrokeWidth (Integer.parseInt("8"));
 
        // Overwrites the static default of 2, for every instance.
        mDotSize=Integer.parseInt("4");
    	
        mDot_flag=true;
        startflag = false;

        // The no-argument Handler binds to the Looper of the thread constructing the view.
        shandler = new sHandler();
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	float x=event.getX();
    	float y =event.getY();

    	// Returning true for down, move and up keeps the rest of the gesture coming to this view;
    	// other actions return false.
    	switch(event.getAction())
    	{
           case MotionEvent.ACTION_DOWN:
 		   mTouch_Press(x,y);
 		   invalidate();
           	break;
           case MotionEvent.ACTION_MOVE:
        	   mTouch_Move(x,y);
        	   invalidate();
           	break;
           case MotionEvent.ACTION_UP:
        	   mTouch_Release();
        	   invalidate();
           	break;
           default:
        	   return false;

    	}
    	return true;
    }

	
    private void mTouch_Press(float x, float y)
    {
    	if (shandler!=null){
    		shandler.removeMessages(0);
    	}

    	mPath.moveTo(x, y);
        mPos_X =x;
        mPos_Y=y;
        mDot_flag=true;
        if(startflag == false){
            if(null != signCallback) {
                signCallback.SignStart();
            }
            startflag = true;
        }


    }
    
    
    private void mTouch_Move(float x, float y)
    {
    	float dx = Math.abs(x- mPos_X);
        float dy = Math.abs(y - mPos_Y);
        
        
        // Movement under 4 px on both axes adds nothing, so a slight wobble still counts as a dot.
        // Each segment uses the old point as control and ends at the midpoint of the old and new
        // points.
        if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
        {
        	mPath.quadTo(mPos_X, mPos_Y, (x+ mPos_X)/2, (y + mPos_Y)/2);
        	mPos_X = x;
        	mPos_Y = y;
        	
        	mDot_flag=false;
        }
        click_num =0;
    }
    
    private void mTouch_Release()
    {
        if(mDot_flag==true)
        {
        	
        	// The radius uses integer division: size 4 gives 2, size 1 gives 0.
        	mPath.addCircle(mPos_X, mPos_Y, mDotSize / 2, Path.Direction.CW);
        	click_num++;
        }
        // 연속 점 입력이 resetnum 이상이면 서명을 지운다.
        if(click_num >= resetnum) {
            // With resetnum 3, the third tap in a row with no move in between clears the path.
            mPath.reset();
            clear();
        }
        
		if (shandler!=null){
			// Posted even after a reset; a touch down within 1000 ms removes it.
			shandler.sendEmptyMessageDelayed(0, 1000);
		}

    }
    
    sHandler shandler;

    class sHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (null != signCallback) {
                    signCallback.SignComplete();
                }
            }
        }
    }

}
