/*
 * Draws a white 270-degree arc inside the view and, once spin has been called, turns it by
 * advancing the start angle on each draw and asking for another frame, so the drawing keeps itself
 * going.
 */
package obvalin.tookantrack.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The loader's spinning arc.
 */
public class TrackerProgressWheel extends View {

    private static final float DEGREES_PER_FRAME = 6f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private float angle;

    public TrackerProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Six density-independent pixels, e.g. 12 px on a density-2 screen.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts turning the arc until the view goes away.
     */
    public void spin() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the whole arc
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (spinning) {
            // The modulo keeps the angle in 0 to 360: 354 + 6 wraps to 0.
            angle = (angle + DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}
