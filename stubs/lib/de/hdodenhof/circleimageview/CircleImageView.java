/*
 * Replacement for de.hdodenhof's CircleImageView (served, but without the setInitials the app
 * calls): draws its image clipped to a circle, or, once initials are set, the initials on a solid
 * circle.
 */
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private String initials = "";

    public CircleImageView(Context context) {
        this(context, null);
    }

    /**
     * This stub reads no border attributes and accepts any scale type, unlike the library's view,
     * which draws a configurable border and throws for scale types other than center crop.
     */
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#7E57C2"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * An empty text shows the image again.
     */
    public void setInitials(String initials) {
        this.initials = initials == null ? "" : initials;
        invalidate();
    }

    public String getInitials() {
        return initials;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (initials.length() > 0) {
            canvas.drawCircle(cx, cy, radius, circlePaint);
            textPaint.setTextSize(radius);
            canvas.drawText(initials, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            return;
        }
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
