/*
 * Draws a dial centred in the view: a grey 220-degree track, a green arc over the same path whose
 * length is proportional to the clamped value, and eleven grey ticks inside the arc. setValue
 * clamps the value to 0..100 and invalidates. onDraw derives all geometry from the current size
 * and the track stroke.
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
 * Dial gauge of a value out of 100: a 220-degree scale with ticks every 10, opening at the bottom,
 * and a coloured arc up to the value. The sweep matches the needle the screens turn from -110 to
 * +110 degrees.
 */
public class DialProgress extends View {
    /**
     * Canvas angles run clockwise from 3 o'clock, so starting at 160 and sweeping 220 ends at 380,
     * i.e. 20 degrees. The arc is symmetric about the top (its midpoint is 270) and leaves a
     * 140-degree gap centred at the bottom.
     */
    private static final float START_ANGLE = 160f;
    private static final float SWEEP_ANGLE = 220f;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float maxValue = 100f;
    private float value;

    public DialProgress(Context context) {
        this(context, null);
    }

    public DialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setColor(Color.rgb(0x2E, 0xB8, 0x5C));
        tickPaint.setStrokeWidth(2 * density);
        tickPaint.setColor(Color.GRAY);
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
        float stroke = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius leaves one full stroke of margin inside the smaller side: a 300 px square
        // with a 12 px stroke gives radius 138.
        float radius = size / 2 - stroke;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // Value 50 gives a 110-degree sweep, ending straight up.
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * value / maxValue, false, arcPaint);
        // Ticks run from three strokes to one stroke inside the arc's path; with radius 138 and
        // stroke 12 that is 102 to 126 px from the centre.
        float inner = radius - 3 * stroke;
        for (int i = 0; i <= 10; i++) {
            // Tick i sits at 160 + 22·i degrees. cos and sin here follow the canvas's y-down
            // convention, so tick 0 and tick 10 fall on the arc's two ends.
            double a = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / 10);
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + (radius - stroke) * cos, cy + (radius - stroke) * sin, tickPaint);
        }
    }
}
