/*
 * Fills the whole view with a vertical gradient from startColor at the top to endColor at the
 * bottom. Each onDraw rebuilds the gradient and an offscreen bitmap at the current size, fills the
 * bitmap and copies it to the screen. setColors stores new colours and invalidates the view, so
 * the next draw uses them.
 */
package net.renretix.timer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ShadeBg extends View {
    private Paint paint;
    private Shader shader;
    private Bitmap bitmap;
    private Canvas canvas;

    private boolean dirty = true;

    private int startColor = 0xffffffff;
    private int endColor = 0xffffffff;

    public ShadeBg(Context context) {
        super(context);
        initPaint();
    }

    public ShadeBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ShadeBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // getHeight is 0 before layout, so drawShade replaces this shader on every draw with one
        // sized to the view.
        shader = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.REPEAT);

    }

    private void drawShade(Canvas viewCanvas) {
        shader = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.REPEAT);

        // Recycling frees the previous frame's pixels before the new bitmap replaces them.
        // createBitmap needs a width and height above zero, so drawing works only once the view
        // has a non-empty size.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint.setShader(shader);

        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        viewCanvas.drawBitmap(bitmap, 0, 0, null);
        // The bitmap is kept until the next draw, since the canvas may still draw from it.

        canvas = null;

        dirty = false;
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        dirty = true;

        // invalidate schedules onDraw, which builds the gradient from the new colours.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d("ICYDraw", "onDraw ShadeBg");

        drawShade(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
