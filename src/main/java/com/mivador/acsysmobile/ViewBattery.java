/*
 * Custom view that draws a battery gauge from a 0–100 progress value: a background bitmap, a fill
 * whose top rises with the value, a bubble bitmap, two highlight stripes and the percentage text.
 * setProgress stores the value and invalidates, and onDraw hands the canvas to drawBattery.
 * drawBattery lays everything out in the background bitmap's own pixel coordinates from the view's
 * top-left. onMeasure sizes the view to that bitmap plus padding unless the parent fixes the size,
 * so the constructors must decode both bitmaps first.
 */
package com.mivador.acsysmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ViewBattery extends View {
    private Paint mPaint;
    private int progress;
    private Bitmap bgBitmap,bubble;
    private int batteryColor;
    private int mHeight, mWidth;
      public ViewBattery(Context context) {
        super(context);
        init();
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery_bg);
        bubble=BitmapFactory.decodeResource(getResources(),R.drawable.bubble);
    }

    public ViewBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery_bg);
        bubble=BitmapFactory.decodeResource(getResources(),R.drawable.bubble);
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

    }

    /**
     * The value is not clamped; drawBattery skips the fill for 0 or below.
     */
    public void setProgress(int progress) {

        this.progress = progress;
        invalidate();
    }

    public void drawBattery(Canvas canvas) {




        int bitmapHeight = bgBitmap.getHeight();
        int bitmapWidth = bgBitmap.getWidth();
        canvas.drawBitmap(bgBitmap, 0, 0, mPaint);
        Log.d("test", "width:" + bitmapWidth + "height:" + bitmapHeight);
        // Scales offsets to the screen: a display density of 1.5 gives 1.0, and 3.0 gives 2.0.
        float density=(float) (getResources().getDisplayMetrics().density/1.5);
        // Example with a 200 px tall bitmap and density 1: baseH is 188, so progress 50 puts the
        // fill top at 200 - 94 = 106, and 100 puts it at 12. Values of 2 or less are raised to 2.
        int tempProgress=progress<=2?2:progress;
        float baseH=bitmapHeight-(12*density);
        float fillH=bitmapHeight-(baseH*tempProgress/100);
        Log.d("test","density:"+density);
        if(progress>0) {
            RectF bgRectF = new RectF(1.5f*density, fillH, bitmapWidth - 1.5f*density, bitmapHeight - 2 * density);
            mPaint.setColor(Color.argb(255, 118, 133, 219));
            mPaint.setStyle(Paint.Style.FILL);
            // Levels of 5 or less get a larger corner radius; 3 and 2-or-less are also inset
            // further from the sides (4 and 6 density units instead of 1.5).
            if (progress <= 5) {
                if (progress == 3) {
                    bgRectF = new RectF(4*density, fillH, bitmapWidth-4*density, bitmapHeight - 2 * density);
                } else if (progress <= 2) {
                    bgRectF = new RectF(6*density, fillH, bitmapWidth-6*density, bitmapHeight - 2 * density);
                }
                canvas.drawRoundRect(bgRectF, 10*density, 10*density, mPaint);
            } else
                canvas.drawRoundRect(bgRectF, 8*density, 8*density, mPaint);
            // A square band drawn over the top of the rounded fill flattens its top edge. It is 10
            // units tall for 8–98 and 5 for 6 and 7, and it is rounded again at 99. At 100 no band
            // is drawn, so the top stays rounded.
            if (5 < progress && progress < 100) {
                RectF rectFFill = new RectF(1.5f*density, fillH, bitmapWidth - 1.5f*density, fillH + 10*density);
                mPaint.setColor(Color.argb(255, 118, 133, 219));
                mPaint.setStyle(Paint.Style.FILL);
                if (progress == 99)
                    canvas.drawRoundRect(rectFFill, 10*density, 10*density, mPaint);
                else if (progress != 6 && progress != 7)
                    canvas.drawRect(rectFFill, mPaint);
                else
                    canvas.drawRect(new RectF(1.5f*density, fillH, bitmapWidth - 1.5f*density, fillH + 5*density), mPaint);
            } else if (progress <= 5 && progress > 2 ) {
                // For 3–5 the flattening band is only 2 units tall and inset by 2.
                RectF rectFFill = new RectF(2 * density, fillH, bitmapWidth - 2 * density, fillH + 2 * density);
                mPaint.setColor(Color.argb(255, 118, 133, 219));
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rectFFill, mPaint);

            }
            // The bubble is centred horizontally with its bottom 2 density units above the
            // bitmap's bottom; it is drawn only when progress is above 0.
            canvas.drawBitmap(bubble,(bgBitmap.getWidth()-bubble.getWidth())/2,bgBitmap.getHeight()-bubble.getHeight()-2*density,mPaint);


            // Two highlight stripes over the fill use integer division: for a 120 px wide bitmap
            // they span x 20–30 and 30–40.
            mPaint.setColor(Color.argb(255, 152, 164, 227));
            canvas.drawRect(new RectF(bitmapWidth/6,fillH,(bitmapWidth/6)+(bitmapWidth/12),
                    bitmapHeight - 2 * density),mPaint);

            mPaint.setColor(Color.argb(255, 131, 143, 222));
            canvas.drawRect(new RectF((bitmapWidth/6)+(bitmapWidth/12),fillH,(bitmapWidth/6)+(bitmapWidth/6),
                    bitmapHeight - 2 * density),mPaint);


        }
        mPaint.setColor(Color.argb(255, 118, 133, 219));
        String text = progress + "%";
        mPaint.setTextSize(20*density);
        // Above 90 the label is white, near mid-height of the bitmap over the fill. Otherwise it
        // is in the fill colour 5 units above the fill top, which for 0 is still computed from the
        // raised value 2.
        if (progress > 90) {
            mPaint.setColor(Color.argb(255, 255, 255, 255));
            canvas.drawText(text, (bitmapWidth - (int)mPaint.measureText(text)) / 2, (bitmapHeight / 2)+17*density, mPaint);
        } else
            canvas.drawText(text, (bitmapWidth-(int)mPaint.measureText(text)) / 2, (fillH-5*density), mPaint);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBattery(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // For each axis, EXACTLY takes the parent's size, AT_MOST the smaller of
        // bitmap-plus-padding and the limit, and UNSPECIFIED bitmap-plus-padding. Example: a 100
        // px bitmap with 8 px padding each side under AT_MOST 90 gives 90.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            mWidth = widthSpecSize;
        } else {
            int exceptWidth = getPaddingLeft() + getPaddingRight() + bgBitmap.getWidth();

            if (widthSpecMode == MeasureSpec.AT_MOST) {
                mWidth = Math.min(exceptWidth, widthSpecSize);
            } else {
                mWidth = exceptWidth;
            }
        }

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
        } else {
            int exceptHeight = getPaddingTop() + getPaddingBottom() + bgBitmap.getHeight();

            if (heightSpecMode == MeasureSpec.AT_MOST) {
                mHeight = Math.min(exceptHeight, heightSpecSize);
            } else {
                mHeight = exceptHeight;
            }
        }
        setMeasuredDimension(mWidth, mHeight);
    }
}
