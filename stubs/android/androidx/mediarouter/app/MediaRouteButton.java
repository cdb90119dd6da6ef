// Stand-in for androidx.mediarouter's cast button (not the real library), for the app to run here.
// Draws a plain cast glyph: grey when disabled (no device), outlined when enabled, filled when activated
// (connected). CastButtonFactory.setUpMediaRouteButton wires its state and click.
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    public MediaRouteButton(Context context) { this(context, null); }
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Here a click only runs a listener that was set. The library button opens the route
        // chooser itself.
        setClickable(true);
        setContentDescription("Cast");
    }
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        float u = Math.min(getWidth(), getHeight()) / 24f;  // 24-unit grid, centred
        canvas.save();
        canvas.translate((getWidth() - 24 * u) / 2, (getHeight() - 24 * u) / 2);
        paint.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
        paint.setStrokeWidth(1.8f * u);
        paint.setStyle(isActivated() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawRect(3 * u, 5 * u, 21 * u, 19 * u, paint);  // the screen
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(isActivated() ? Color.BLACK : paint.getColor());
        for (int r = 4; r <= 12; r += 4) {  // waves from the bottom-left corner
            arc.set((3 - r) * u, (19 - r) * u, (3 + r) * u, (19 + r) * u);
            canvas.drawArc(arc, 270, 90, false, paint);
        }
        canvas.restore();
    }
}
