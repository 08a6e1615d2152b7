/*
 * Paints a gradient frame with a transparent window cut out of its top. A thin outline runs along
 * the window's outer curve, around a small pivot circle and on toward the bottom edge. Only the
 * left half is built, in an offscreen bitmap, and it is then mirrored about the vertical centre
 * line to supply the right half. Every onDraw recomputes the whole shape from the view size, and
 * getDropPointY reports where the window's edge meets the centre line.
 */
package net.renretix.timer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ClockMask extends View {
    private Paint fillPaint;
    private Paint strokePaint;
    private Path outerPath;
    private Path innerPath;
    private Paint clearPaint;
    private Canvas canvasBuffer;
    private Shader gradient;
    private Bitmap bitmap;
    private RectF outerArcRect;
    private RectF faceRect;
    private RectF lowerArcRect;
    private RectF innerArcRect;

    private int startColor = 0xffffffff;
    private int endColor = 0xffffffff;

    /**
     * How far, in pixels, the window is inset from the outline. The field is static, so a change
     * affects every ClockMask.
     */
    public static float shadowWidth = 8;

    private boolean dirty = true;
    /**
     * The y at which the window edge reaches x = width/2; it is 0 until the first draw.
     */
    private int dropPointY;         //在遮挡时，钟表遮住圆不规则的起点

    public ClockMask(Context context) {
        super(context);
        initPaints();
    }

    public ClockMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ClockMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        gradient = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.REPEAT);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0x88ffffff);
        strokePaint.setStrokeWidth(2f);
        strokePaint.setAntiAlias(true);

        outerPath = new Path();
        innerPath = new Path();

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.GREEN);
        clearPaint.setAntiAlias(true);
        // DST_OUT erases the destination wherever this paint draws and uses only its alpha, so the
        // green never shows.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        outerArcRect = new RectF();
        faceRect = new RectF();
        lowerArcRect = new RectF();
        innerArcRect = new RectF();
    }

    private void drawMask(Canvas canvas) {
        gradient = new LinearGradient(0, 0, 0, getHeight()+1, startColor, endColor, Shader.TileMode.REPEAT);
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(getWidth(), getHeight()+1, Bitmap.Config.ARGB_8888);
        canvasBuffer = new Canvas(bitmap);

        // These are fixed pixel sizes that ignore screen density. The pivot circle sits at 62% of
        // the height, with its right edge 20 px left of the centre. A 720 by 1000 view, used in
        // the examples below, gives a centre of (310, 620).
        float pivotRadius = 30;
        float outerMarginTop = 100;
        float outerMarginLeft = 20;

        float height = getHeight();
        float width = getWidth();
        float center_x = width/2 - outerMarginLeft - pivotRadius;
        float center_y = height * 0.62f;

        // 外圈弧线的半径与扫过的角度
        double radius = ((outerMarginTop - center_y) * (outerMarginTop - center_y) / (pivotRadius + center_x - outerMarginLeft)
                + center_x - outerMarginLeft - pivotRadius) * 0.5;
        // radius solves (center_x - 20 - r)² + (center_y - 100)² = (30 + r)². So the circle
        // centred at (20 + r, 100) passes through (20, 100) and touches the pivot circle from
        // outside. sweepAngle is how far the line joining the two centres lies below horizontal.
        // Example: r = (520²/320 + 260)/2 = 552.5, and sweepAngle = asin(520/582.5) ≈ 63.2°.
        double sweepAngleRadian = Math.asin((center_y - outerMarginTop) / (pivotRadius + radius));
        double sweepAngle = Math.toDegrees(sweepAngleRadian);

        // 中心圆顶部与上边距之间的距离
        float topGap = center_y - pivotRadius - outerMarginTop;

        float outerArcSweepAngle;
        // If the gap above the pivot is small, a quarter ellipse centred at (center_x, 100) runs
        // from (20, 100) to the pivot's top. Otherwise the tangent circle runs from its leftmost
        // point to the tangent point, where the face arc then starts. Example: topGap 490 is not
        // below 290, so the circle is used and the face arc starts at 296.8°.
        if (topGap < center_x - outerMarginLeft) {
            outerArcRect.set(outerMarginLeft, outerMarginTop - topGap, center_x - outerMarginLeft + center_x, topGap + outerMarginTop);
            outerArcSweepAngle = -90;
        }else {
            outerArcRect.set(outerMarginLeft, (float) (outerMarginTop - radius), (float) (outerMarginLeft + 2 * radius), (float) (outerMarginTop + radius));
            outerArcSweepAngle = (float) -sweepAngle;
        }

        faceRect.set(center_x - pivotRadius, center_y - pivotRadius, pivotRadius + center_x, pivotRadius + center_y);

        float faceStartAngle;
        if (topGap < center_x - outerMarginLeft) {
            faceStartAngle = 270;
        }else {
            faceStartAngle = (float) (360 - sweepAngle);
        }

        // 中心圆下方弧线所在圆的圆心与半径
        double jointDx = Math.cos(sweepAngleRadian) * pivotRadius + center_x - 15;
        double jointDy = Math.sin(sweepAngleRadian) * pivotRadius + center_y - height;
        // (jointDx, jointDy) runs from (15, height) to the point on the pivot circle at angle
        // sweepAngle. lowerArcRadius belongs to the circle that touches the pivot there from
        // outside and also passes through (15, height). Example: the joint is (323.5, 646.8), the
        // radius is about 624 and the centre about (605, 1204).
        double lowerArcRadius = (jointDx*jointDx + jointDy*jointDy)
                / (jointDx * -2 * Math.cos(sweepAngleRadian) - jointDy * 2 * Math.sin(sweepAngleRadian));
        double lowerArcCenterX = (pivotRadius + lowerArcRadius) * Math.cos(sweepAngleRadian) + center_x;
        double lowerArcCenterY = Math.sin(sweepAngleRadian) * (pivotRadius + lowerArcRadius) + center_y;

        float lowerArcSweepAngle;
        float lowerArcStartAngle;
        float faceSweepAngle;
        // The same choice is made below the pivot. If the gap is small, a quarter ellipse centred
        // at (center_x, height) runs from the pivot's bottom to (15, height), and the face arc
        // ends at 90°. Otherwise the tangent circle runs back from the joint, and the face arc
        // sweeps 2 × 63.2 = 126.4° between the two tangent points. Example: 350 is not below 295,
        // so the circle is used.
        if (height - pivotRadius - center_y < center_x - 15) {
            lowerArcRect.set(15, pivotRadius + center_y, center_x - 15 + center_x, height - pivotRadius - center_y + height);
            lowerArcSweepAngle = -90;
            lowerArcStartAngle = 270;
            faceSweepAngle = 450 - faceStartAngle;
        }else {
            lowerArcRect.set((float)(lowerArcCenterX - lowerArcRadius), (float)(lowerArcCenterY - lowerArcRadius),
                    (float)(lowerArcCenterX + lowerArcRadius), (float)(lowerArcCenterY + lowerArcRadius));
            lowerArcSweepAngle = (float) -sweepAngle;
            lowerArcStartAngle = (float) (180 + sweepAngle);
            faceSweepAngle = (float) (2 * sweepAngle);
        }

        fillPaint.setShader(gradient);

        /**
         * 左面都是右面翻转过来的。
         */
        canvasBuffer.drawRect(0, 0, width/2, height, fillPaint);

        outerPath.rewind();
        outerPath.moveTo(outerMarginLeft, 0);
        outerPath.lineTo(outerMarginLeft, outerMarginTop);
        outerPath.arcTo(outerArcRect, 180f, outerArcSweepAngle);
        outerPath.arcTo(faceRect, faceStartAngle, faceSweepAngle);
        outerPath.arcTo(lowerArcRect, lowerArcStartAngle, lowerArcSweepAngle);
        // The outline goes down the left margin, along the outer curve, around the right side of
        // the pivot and then along the lower curve. arcTo first adds a straight line to each arc's
        // start when the path is not already there.
        canvasBuffer.drawPath(outerPath, strokePaint);

        float innerArcSweepAngle;
        // The window edge follows the outer curve, inset by shadowWidth. In the ellipse case it
        // stops at the ellipse's bottom, and a line carries it across to the centre line. In the
        // circle case, the circle of radius r - 8 sweeps one degree past where it crosses x =
        // width/2. Example: acos(212.5/544.5) ≈ 67°, so the sweep is about -68°, and dropPointY =
        // 100 + √(544.5² − 212.5²) ≈ 601.
        if (topGap < center_x - outerMarginLeft) {
            innerArcRect.set(shadowWidth + outerMarginLeft, outerMarginTop - topGap + shadowWidth,
                    center_x - outerMarginLeft + center_x - shadowWidth, topGap + outerMarginTop - shadowWidth);
            innerArcSweepAngle = -90;
        }else {
            innerArcRect.set(shadowWidth + outerMarginLeft, (float) (outerMarginTop - radius + shadowWidth),
                    (float) (outerMarginLeft + 2 * radius - shadowWidth), (float) (outerMarginTop + radius - shadowWidth));
            innerArcSweepAngle = (float) (-Math.toDegrees(Math.acos((outerMarginLeft + radius - width/2) / (radius - shadowWidth))) - 1);
            dropPointY = (int) (outerMarginTop + Math.sqrt((radius - shadowWidth) * (radius - shadowWidth)
                    - (outerMarginLeft + radius - width/2) * (outerMarginLeft + radius - width/2)));
        }

        innerPath.rewind();
        innerPath.moveTo(shadowWidth + outerMarginLeft, 0);
        innerPath.lineTo(shadowWidth + outerMarginLeft, outerMarginTop);
        innerPath.arcTo(innerArcRect, 180f, innerArcSweepAngle);
        if (topGap < center_x - outerMarginLeft) {
            innerPath.lineTo(width/2, topGap + outerMarginTop - shadowWidth);
            dropPointY = (int) (topGap + outerMarginTop - shadowWidth);
        }
        // The path goes up the centre line and closes along y 0 back to (28, 0), which bounds the
        // window that clearPaint makes transparent.
        innerPath.lineTo(width/2, 0);
        innerPath.close();
        canvasBuffer.drawPath(innerPath, clearPaint);

        // Flipping about x = width/2 and drawing the buffer onto itself copies the finished left
        // half, mirrored, onto the empty right half.
        canvasBuffer.scale(-1f, 1f, width/2, height/2);
        canvasBuffer.drawBitmap(bitmap, 0, 0, null);

        canvasBuffer.save(Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, null);


        // Nothing is cached: the whole mask is rebuilt on every onDraw, whatever the value of
        // dirty. The bitmap is kept until the next draw, since the canvas may still draw from it.
        canvasBuffer = null;

        dirty = false;
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        dirty = true;

        invalidate();
    }

    public int getDropPointY() {
        return dropPointY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d("ICYDraw", "onDraw clockMask");

        drawMask(canvas);
    }
}
