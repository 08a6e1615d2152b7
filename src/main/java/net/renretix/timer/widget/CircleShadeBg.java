/*
 * Draws a circle filled with a vertical two-colour gradient into an offscreen bitmap, then shows
 * that bitmap. setColors marks the bitmap dirty and invalidates the view. The next onDraw repaints
 * the bitmap, and later draws reuse it until the colours change again.
 */
package net.renretix.timer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class CircleShadeBg extends View {
    private Paint paint;
    private Shader shader;
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * True before the first paint and after each setColors. While it is false, onDraw only redraws
     * the cached bitmap.
     */
    private boolean dirty = true;

    private int startColor = 0xffffffff;
    private int endColor = 0xffffffff;

    public CircleShadeBg(Context context) {
        super(context);
        initPaint();
    }

    public CircleShadeBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleShadeBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // getHeight is 0 before layout, so drawShade replaces this shader with one sized to the
        // view.
        shader = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.REPEAT);

    }

    private void drawShade(Canvas viewCanvas) {
        shader = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.REPEAT);

        if (bitmap != null) {
            // Frees the old bitmap's pixels before a new bitmap of the current size replaces it.
            bitmap.recycle();
        }
        // createBitmap needs a width and height above zero, so the view must be laid out before
        // this runs.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint.setShader(shader);

        // The circle is centred in the view with a radius of half the height, using integer
        // division. A 201 by 100 view gives centre (100, 50) and radius 50, so a view narrower
        // than it is tall crops the circle at the sides.
        canvas.drawCircle(getWidth()/2,  getHeight()/2, getHeight()/2, paint);

        viewCanvas.drawBitmap(bitmap, 0, 0, null);

        canvas = null;

        dirty = false;
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        dirty = true;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dirty) {
            drawShade(canvas);
        }else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
