package net.renretix.timer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items. Dragging scrolls the items, the one at the middle line is
 * selected, and the listener hears of every change of selection. On release the wheel snaps to
 * the selected item.
 */
public class WheelView extends View {
    /**
     * Items shown at once: the selected one in the middle, two above and two below.
     */
    private static final int VISIBLE_ITEMS = 5;

    private List<String> items = new ArrayList<String>();
    private int selectedIndex = 0;
    /**
     * Scroll position in pixels; item i is at the middle line when it equals i * itemHeight.
     */
    private float offset = 0;
    private float lastY;
    private float itemHeight;
    private Paint textPaint;
    private Paint linePaint;
    private OnWheelViewListener listener;

    public interface OnWheelViewListener {
        void onChanged(int selectedIndex, String item);
    }

    public WheelView(Context context) {
        super(context);
        initPaints();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                getResources().getDisplayMetrics());
        itemHeight = textSize * 2;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint();
        linePaint.setColor(0xFF1C8DC1);
        linePaint.setStrokeWidth(2f);
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<String>(items);
        setSeletion(0);
    }

    public void setSeletion(int index) {
        selectedIndex = index;
        offset = index * itemHeight;
        invalidate();
    }

    public String getSeletedItem() {
        return items.get(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            // Moving the finger up brings later items to the middle.
            offset += lastY - event.getY();
            offset = Math.max(0, Math.min(offset, (items.size() - 1) * itemHeight));
            lastY = event.getY();
            select(Math.round(offset / itemHeight));
            invalidate();
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            offset = selectedIndex * itemHeight;
            invalidate();
            break;
        }
        return true;
    }

    private void select(int index) {
        if (index != selectedIndex) {
            selectedIndex = index;
            if (listener != null) {
                listener.onChanged(index, items.get(index));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float middle = getHeight() / 2f;
        float x = getWidth() / 2f;
        float textShift = (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < items.size(); i++) {
            float y = middle + i * itemHeight - offset;
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            // The selected item is drawn dark, the others faded.
            textPaint.setColor(i == selectedIndex ? 0xFF212121 : 0xFFAAAAAA);
            canvas.drawText(items.get(i), x, y - textShift, textPaint);
        }
        canvas.drawLine(0, middle - itemHeight / 2, getWidth(), middle - itemHeight / 2, linePaint);
        canvas.drawLine(0, middle + itemHeight / 2, getWidth(), middle + itemHeight / 2, linePaint);
    }
}
