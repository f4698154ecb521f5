/*
 * Draws a square ring centred in the view: a full light-grey circle and, on top, a round-capped
 * green arc from 12 o'clock whose sweep is 360 × value / 100. setValue clamps the value and
 * invalidates; onDraw rebuilds the geometry from the current size on every draw.
 */
package bluetooth.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring gauge of a value out of 100 (state of charge): a grey track and a coloured arc from the
 * top, clockwise, whose length is value / max of the ring.
 */
public class CircleProgress extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float maxValue = 100f;
    private float value;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 10 dp in pixels, e.g. 20 px at density 2. Both paints use it, so the arc
        // lies exactly over the track.
        float stroke = 10 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x2E, 0xB8, 0x5C));
    }

    public float getValue() {
        return value;
    }

    /** Sets the value, kept within 0..100, and redraws. */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(maxValue, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = arcPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        // Insetting by half the stroke keeps the stroke, which is centred on the path, inside the
        // square: a 200×100 view with a 20 px stroke gives size 100, left 50 and rect
        // 60,10,140,90.
        rect.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(rect, 0, 360, false, trackPaint);
        // Canvas angles run clockwise from 3 o'clock, so -90 starts at the top; value 25 gives a
        // 90-degree sweep ending at 3 o'clock.
        canvas.drawArc(rect, -90, 360 * value / maxValue, false, arcPaint);
    }
}
