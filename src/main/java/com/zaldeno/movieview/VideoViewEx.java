/*
 * Sizes a video view to the full display and then narrows it to a fixed aspect ratio or to the
 * video's own ratio, depending on the zoom mode. onMeasure uses the standard VideoView measurement
 * only when the mode follows the video ratio and no video size is known yet. Otherwise it reads
 * the display size and passes it to setvideoSize, which sets the measured size and ignores the
 * parent's measure specs. setKeepAspectRatio and setVideoSize store the mode or video size and
 * request a layout, so the next measure pass uses the new values.
 */
package com.zaldeno.movieview;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 *  VideoView that measures itself from the screen size,
 *  fitted to the selected zoom ratio.
 */
public class VideoViewEx extends VideoView {

	private String TAG = "SoulMovieVideoViewEx";
	
	/**
	 * Zoom mode codes for setKeepAspectRatio. ZOOM_FULL_SCREEN_SCREEN_RATIO matches no branch in
	 * setvideoSize, so it measures to the whole display.
	 */
	public static final int ZOOM_FULL_SCREEN_VIDEO_RATIO    = 0;
	public static final int ZOOM_FULL_SCREEN_SCREEN_RATIO   = 1;
	public static final int ZOOM_4R3                        = 2;
	public static final int ZOOM_16R9                       = 3;
	public static final int ZOOM_32R9                       = 4;
	private int             mZoomMode                       = ZOOM_FULL_SCREEN_VIDEO_RATIO;
	/**
	 * Video size from setVideoSize. Zero means the size is not known yet.
	 */
	private int             mVideoWidth                     = 0;
	private int             mVideoHeight                    = 0;
	
	public VideoViewEx(Context context) {
		super(context);
	}

	public VideoViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// autoSize is true only in video-ratio mode when either video dimension is still zero.
		boolean autoSize = false;
		if(mZoomMode == ZOOM_FULL_SCREEN_VIDEO_RATIO){
			if(mVideoWidth == 0 || mVideoHeight == 0) 
				autoSize = true;
		}
		if(autoSize)
		{
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
		{
			int width = 0;
			int height = 0;
			Context context = getContext();
	        Display            display;
		    display        = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
	        // Display.getSize exists from API 13 (HONEYCOMB_MR2). Older devices fall back to the
	        // deprecated getWidth and getHeight.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
	        {
	            Point size = new Point();
	            display.getSize(size);
	            width = size.x;
	            height = size.y;
	        } 
	        else 
	        {
	            width  = display.getWidth();
	            height = display.getHeight();
	        }
	        
	        setvideoSize(width, height);
		}
	}
  
	/**
	 * Keeps one side of the display size and shrinks the other so the box has the chosen ratio, so
	 * the result never exceeds the display. Integer division rounds the shrunk side down.
	 */
	private void setvideoSize(int screenWidth, int screenHeight)
	{
		int ascreenWidth  = screenWidth;
		int ascreenHeight = screenHeight;
		int videoWidth    = mVideoWidth;
		int videoHeight   = mVideoHeight;
		
		
		if(mZoomMode == ZOOM_4R3)
		{
		    // A display wider than 4:3 keeps its height. For example, 1920x1080 gives 5760 > 4320,
		    // so the width becomes 1080*4/3 = 1440 and the size is 1440x1080.
		    if ((ascreenWidth *3) > (ascreenHeight * 4)) 
			{
			    ascreenWidth  = (ascreenHeight * 4 )/3;	
			} else 
			{
			    ascreenHeight = (ascreenWidth * 3)/4;
			}
		}
		else if(mZoomMode == ZOOM_16R9)
		{
			// A portrait display of 1080x1920 gives 9720, which is not > 30720, so the height
			// becomes 1080*9/16 = 607 (607.5 floored).
			if ((ascreenWidth * 9) > (ascreenHeight * 16)) 
			{
				ascreenWidth  = (ascreenHeight * 16 )/9;	
			} else 
			{
			    ascreenHeight = (ascreenWidth * 9)/16;
			}
		}
		else if(mZoomMode == ZOOM_32R9)
		{
			// A display of 1920x1080 gives 17280, which is not > 34560, so the height becomes
			// 1920*9/32 = 540.
			if ((ascreenWidth * 9) > (ascreenHeight * 32)) 
			{
				ascreenWidth  = (ascreenHeight * 32 )/9;	
			} else 
			{
			    ascreenHeight = (ascreenWidth * 9)/32;
		    }
		}
		else if(mZoomMode == ZOOM_FULL_SCREEN_VIDEO_RATIO)
		{
		    // Prevents division by zero. Unknown sizes leave the full display size.
		    if(videoWidth != 0 && videoHeight != 0)
		    {
		    	// Compares the video and display ratios by cross-multiplying. A 1280x720 video on
		    	// 1080x1920 gives 2457600 > 777600, so the height becomes 720*1080/1280 = 607.
		    	// Equal ratios leave the display size unchanged.
		    	if ((videoWidth * ascreenHeight) > (ascreenWidth * videoHeight)) 
				{
				    ascreenHeight = (videoHeight * ascreenWidth) / videoWidth;
				}
		        else if ((videoWidth * ascreenHeight) < (ascreenWidth * videoHeight)) 
				{
				    ascreenWidth  = (videoWidth * ascreenHeight)/videoHeight;
				}
		    }
		}
		
		setMeasuredDimension(ascreenWidth , ascreenHeight);    
	}
	
	public int getKeepAspectRatio()
	{
		return mZoomMode;
	}
	
	/**
	 * The value is not checked. Any value other than the four handled modes measures to the full
	 * display.
	 */
	public void setKeepAspectRatio(int referenceRatio)
	{
		mZoomMode = referenceRatio;
		requestLayout();
		invalidate();
	}
	
	public void setVideoSize(int width, int height)
	{
	    mVideoWidth  = width;
	    mVideoHeight = height;
	    // requestLayout triggers a new onMeasure with the stored size, and invalidate redraws the
	    // view.
	    requestLayout();
	    invalidate();
	}
}
