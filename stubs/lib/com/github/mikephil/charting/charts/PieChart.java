// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Draws the pie of its PieData: one slice per entry, starting at the top and going clockwise,
 * a hole with the centre text, the value (and label) on each slice, the description at the
 * bottom right and, when enabled, a legend along the bottom.
 */
public class PieChart extends View {

    private PieData data;
    private String centerText = "";
    private String description = "Description";
    private final Legend legend = new Legend();
    private float phaseY = 1f;

    private final float density;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final DecimalFormat valueFormat = new DecimalFormat("0.#");

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        holePaint.setColor(Color.WHITE);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(12f * density);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        descPaint.setColor(Color.BLACK);
        descPaint.setTextSize(9f * density);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(String text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    /** Size in dp. */
    public void setCenterTextSize(float sizeDp) {
        centerTextPaint.setTextSize(sizeDp * density);
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setDescription(String text) {
        description = text == null ? "" : text;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /** Grows the slices from nothing to their full size over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    /**
     * This stub only draws and has no touch handling. MPAndroidChart's PieChart also turns with a
     * drag and highlights a tapped slice.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8f * density;
        if (description.length() > 0) {
            descPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - pad, getHeight() - pad, descPaint);
        }
        // With no data, this stub draws only the description. MPAndroidChart's chart draws its "no
        // chart data" text instead.
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        List<String> labels = data.getXVals();

        float legendHeight = legend.isEnabled() ? descPaint.getTextSize() + 2 * pad : 0f;
        float radius = Math.min(getWidth(), getHeight() - legendHeight) / 2f - pad;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = (getHeight() - legendHeight) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float total = 0f;
        for (Entry e : entries) {
            total += Math.abs(e.getVal());
        }

        valuePaint.setTextSize(set.getValueTextSize() * density);
        valuePaint.setTypeface(set.getValueTypeface());
        float angle = 270f;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            Entry e = entries.get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f * phaseY;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, slicePaint);
            angle += sweep;
        }

        canvas.drawCircle(cx, cy, radius * 0.5f, holePaint);

        angle = 270f;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            Entry e = entries.get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f * phaseY;
            if (e.getVal() != 0f) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) Math.cos(mid) * radius * 0.75f;
                float y = cy + (float) Math.sin(mid) * radius * 0.75f;
                canvas.drawText(valueFormat.format(e.getVal()), x, y, valuePaint);
                String label = label(labels, e.getXIndex());
                if (label != null) {
                    canvas.drawText(label, x, y + valuePaint.getTextSize(), valuePaint);
                }
            }
            angle += sweep;
        }

        float textY = cy - (centerTextPaint.descent() + centerTextPaint.ascent()) / 2f;
        canvas.drawText(centerText, cx, textY, centerTextPaint);

        if (legend.isEnabled()) {
            descPaint.setTextAlign(Paint.Align.LEFT);
            float box = descPaint.getTextSize();
            float x = pad;
            float y = getHeight() - pad - box;
            for (int i = 0; i < entries.size(); i++) {
                String label = label(labels, entries.get(i).getXIndex());
                slicePaint.setColor(set.getColor(i));
                canvas.drawRect(x, y, x + box, y + box, slicePaint);
                x += box + pad / 2;
                if (label != null) {
                    canvas.drawText(label, x, y + box, descPaint);
                    x += descPaint.measureText(label) + pad;
                }
            }
        }
    }

    private static String label(List<String> labels, int index) {
        return labels != null && index >= 0 && index < labels.size() ? labels.get(index) : null;
    }
}
