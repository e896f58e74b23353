/*
 * Sizes a VideoView for a fixed 1280x720 (16:9) video and then stretches that size to cover the
 * screen. onMeasure first fits the 16:9 shape inside whatever the parent's measure specs allow. It
 * then compares the screen's shape, using DisplayTools.getRealWidth for width and the display
 * metrics for height, with 16:9. It makes the view match the screen on one side and scale the
 * other, so the final size can exceed both the parent specs and the screen.
 */
package com.rendario.sdkbase.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.VideoView;

import com.rendario.sdkbase.utils.DisplayTools;

public class FullScreenVideoView extends VideoView {
	//设置视频的width和height,用以进行视频尺寸的更改
	private final int mVideoWidth = 1280;
	private final int mVideoHeight = 720;
	
    public FullScreenVideoView(Context context) {
        super(context); 
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs); 
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth = DisplayTools.getRealWidth(getContext()),screenHeight = dm.heightPixels;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // When both sides are fixed, the side that is too long is shrunk to keep 16:9 by comparing
        // the cross products. For a 1000x1000 spec, widthi=1,280,000 and heighti=720,000, so
        // height becomes 720*1000/1280=562.
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            int widthi = mVideoWidth*hSpecSize;
            int heighti = mVideoHeight*wSpecSize;
            if (widthi < heighti) {
                wSpecSize = mVideoWidth*hSpecSize/mVideoHeight;
            } else if (widthi > heighti) {
                hSpecSize = mVideoHeight*wSpecSize/mVideoWidth;
            }
        } else if (wMode == MeasureSpec.EXACTLY){
            // The width is fixed, so the height follows from it. Under AT_MOST the derived height
            // is used only if it fits, otherwise the spec size stays.
            int heighti = mVideoHeight*wSpecSize/mVideoWidth;
            if (hMode != MeasureSpec.AT_MOST || heighti <= hSpecSize) {
                hSpecSize = heighti;
            }
        } else if (hMode == MeasureSpec.EXACTLY){
            int widthi = mVideoWidth*hSpecSize/mVideoHeight;
            if (wMode != MeasureSpec.AT_MOST || widthi <= wSpecSize) {
                wSpecSize = widthi;
            }
        } else {
            // Neither side is fixed, so the video's own size is used, scaled down first to an
            // AT_MOST height and then to an AT_MOST width.
            int widthi = mVideoWidth;
            int heighti = mVideoHeight;
            if (hMode == MeasureSpec.AT_MOST && mVideoHeight > hSpecSize) {
                heighti = hSpecSize;
                widthi = mVideoWidth*hSpecSize/mVideoHeight;
            }
            
            if (wMode == MeasureSpec.AT_MOST && widthi > wSpecSize) {
                hSpecSize = mVideoHeight*wSpecSize/mVideoWidth;
            } else {
                wSpecSize = widthi;
                hSpecSize = heighti;
            }
        }
        width = wSpecSize;
        height = hSpecSize;
		// The spec-fitted size is replaced here. On a 2340x1080 screen (ratio 2.17, wider than
		// 1.78), the width becomes 2340 and the height 2340*720/1280=1316, taller than the screen,
		// so the video overflows vertically. On a screen of exactly 16:9, neither branch runs and
		// the spec-fitted size is kept.
		if (((screenWidth / screenHeight) > ((float) mVideoWidth / mVideoHeight))) {
			width = (int) screenWidth;
			height = (int) (width * (float) mVideoHeight / mVideoWidth);
		} else if ((screenWidth / screenHeight) < ((float) mVideoWidth / mVideoHeight)) {
			height = (int) screenHeight;
			width = (int) (height * (float) mVideoWidth / mVideoHeight);
		}
        setMeasuredDimension(width, height);
    }

}
