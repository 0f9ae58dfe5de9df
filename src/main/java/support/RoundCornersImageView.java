/*
 * Image view that clips all of its drawing to a rounded rectangle covering the whole view, with
 * the corner radius taken from a dimension resource; the other overrides only pass through to the
 * superclass.
 */
package support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lanlelio.tdx.R;

public class RoundCornersImageView extends AppCompatImageView {

    public RoundCornersImageView(Context context) {
        super(context);
    }

    public RoundCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();

        // getDimension returns pixels already scaled for the screen density.
        float radius = context.getResources().getDimension(R.dimen.round_corner_radius);
        float width = getWidth();
        float height = getHeight();
        Path path = new Path();
        // For a 200 x 100 view with a 16 px radius, each corner is cut to a 16 px arc.
        path.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
        // The clip has to be set before super.onDraw so that the image drawing is limited to the
        // rounded shape.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
