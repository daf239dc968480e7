/*
 * Draws decorative filled curved shapes across the whole view, scaled from its current width and
 * height. The shapes are chosen by the stored CurvesType. setType stores the type, rebuilds and
 * colours the paints through init(type), and asks for a redraw. onDraw then clears the reused
 * paths and rebuilds one to three closed shapes for that type, using cubic curves whose points are
 * fractions of the view size. Until setType is called the type is undefined and nothing is drawn.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class CurvesView extends View
{
    /**
     * Path objects are kept as fields and reused on each draw; onDraw resets the top, middle and
     * bottom paths first, because a Path appends to its previous contents.
     */
    private Path topLinePath;
    private Path middleLinePath;
    private Path bottomLinePath;
    private Path topLineBorderPath;
    private Path middleLineBorderPath;
    private Path bottomLineBorderPath;
    /**
     * The fill paints come unconfigured from init() and receive colour, anti-aliasing and alpha
     * only from init(type), according to the type.
     */
    private Paint topLinePaint;
    private Paint middleLinePaint;
    private Paint bottomLinePaint;
    private Paint topLineBorderPaint;
    private Paint middleLineBorderPaint;
    private Paint bottomLineBorderPaint;
    /**
     * Kept so that init(type) can resolve colour resources.
     */
    Context context;

    /**
     * onDraw has no case for undefined, so a view that never gets setType draws nothing beyond the
     * base View.
     */
    CurvesType type = CurvesType.undefined;

    /**
     * Each value selects both a paint setup in init(type) and a shape set in onDraw; a value
     * missing from either switch produces nothing for that part.
     */
    public enum CurvesType
    {
        undefined,
        toolbar_blue,
        indicators_white_grey,
        indicators_grey_white,
        toolbar_blue_reversed,
        dashboard_weather_white_top,
        toolbar_white,
        login_bottom_black,
        ocedis_dashboard
    }


    public CurvesView(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public CurvesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * This constructor also forces a software layer, unlike the other two constructors.
     */
    public CurvesView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Allocates paths and paints with default settings only, so colours appear only after setType.
     */
    private void init()
    {
        topLinePath = new Path();
        middleLinePath = new Path();
        bottomLinePath = new Path();
        topLineBorderPath = new Path();
        middleLineBorderPath = new Path();
        bottomLineBorderPath = new Path();
        topLinePaint = new Paint();
        middleLinePaint = new Paint();
        bottomLinePaint = new Paint();
        topLineBorderPaint = new Paint();
        middleLineBorderPaint = new Paint();
        bottomLineBorderPaint = new Paint();
    }

    /**
     * Replaces every path and paint, so no colour, alpha or shadow from a previous type carries
     * over; types without a case here, including undefined, leave all paints at their defaults.
     */
    private void init(CurvesType type)
    {
        topLinePath = new Path();
        middleLinePath = new Path();
        bottomLinePath = new Path();
        topLineBorderPath = new Path();
        middleLineBorderPath = new Path();
        bottomLineBorderPath = new Path();
        topLinePaint = new Paint();
        middleLinePaint = new Paint();
        bottomLinePaint = new Paint();
        topLineBorderPaint = new Paint();
        middleLineBorderPaint = new Paint();
        bottomLineBorderPaint = new Paint();
        switch (type)
        {
            case indicators_white_grey:
            case indicators_grey_white:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                // Shadow layers on drawn shapes render only in a software layer, hence the switch
                // to LAYER_TYPE_SOFTWARE on the next line.
                topLinePaint.setShadowLayer(30, 0, 0, ContextCompat.getColor(context, R.color.item_grey));
                setLayerType(LAYER_TYPE_SOFTWARE, topLinePaint);
                break;
            case dashboard_weather_white_top:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                // setAlpha must come after setColor, because setColor overwrites the alpha. 125
                // out of 255 makes the bottom shape about half transparent, so it reads as a
                // lighter band behind the opaque top shape.
                bottomLinePaint.setAlpha(125);
                break;
            case toolbar_blue:
            case toolbar_blue_reversed:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.primary));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.primary));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(125);
                break;
            case toolbar_white:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(125);
                break;
            case login_bottom_black:
                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.blackcolor));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                // Alpha 95 out of 255 gives a translucent black band, roughly 37% opaque.
                bottomLinePaint.setAlpha(95);
                break;
            case ocedis_dashboard:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.gardient_blue_dark));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                // All three shapes use alpha 20, so areas where two or three of them overlap come
                // out progressively darker.
                topLinePaint.setAlpha(20);
                middleLinePaint.setColor(ContextCompat.getColor(context, R.color.gardient_blue_dark));
                middleLinePaint.setAntiAlias(true);
                middleLinePaint.setStyle(Paint.Style.FILL);
                middleLinePaint.setAlpha(20);
                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.gardient_blue_dark));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(20);
                break;
        }
    }

    public void setType(CurvesType type)
    {
        // The type passed is kept for drawing
        this.type = type;
        // init(type) runs for every type passed, so the paints always match the stored type
        // that onDraw draws.
        init(type);
        // Requests a new onDraw so that the shapes for the new type appear.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        topLinePath.reset();
        middleLinePath.reset();
        bottomLinePath.reset();

        switch (type)
        {
            case indicators_white_grey:
                // Starts and ends outside the view so the closing straight edge is hidden above
                // the top. For a 200x100 view, the start is (-20,-5), the control points are
                // (85.2,110.5) and (266.6,71.1), and the end is (220,-5), which gives a bulge
                // hanging from the top edge.
                topLinePath.moveTo((float) (-getWidth() * 0.1), (float) (-getHeight() * 0.05));
                topLinePath.cubicTo((float) (getWidth() * 0.426), (float) (getHeight() * 1.105), (float) (getWidth() * 1.333), (float) (getHeight() * 0.711), (float) (getWidth() * 1.1), (float) (-getHeight() * 0.05));
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case indicators_grey_white:
                // This is the reverse of the previous case and rises from the bottom edge. It
                // starts at 130% of the width, so the right end of the curve lies beyond the view.
                topLinePath.moveTo((float) (getWidth() * 1.3), getHeight());
                topLinePath.cubicTo((float) (getWidth() * 0.633), (float) (getHeight() * 0.911), (float) (getWidth() * 0.226), (float) (getHeight() * 0.355), (float) (-getWidth() * 0.1), getHeight());
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;

            case dashboard_weather_white_top:
                // The bottom shape is drawn first so that the opaque top shape is painted over it.
                // Its first control point lies at -43.8% of the height, above the view, which
                // makes the curve climb steeply on the left.
                bottomLinePath.moveTo(0, getHeight());
                bottomLinePath.lineTo(0, (float) (getHeight() * 0.275));
                bottomLinePath.cubicTo((float) (getWidth() * 0.327), (float) (getHeight() * (-0.438)), (float) (getWidth() * 0.587), (float) (getHeight() * 0.637), getWidth(), (float) (getHeight() * 0.9));
                bottomLinePath.lineTo(getWidth(), getHeight());
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(0, getHeight());
                topLinePath.lineTo(0, (float) (getHeight() * 0.62));
                topLinePath.cubicTo((float) (getWidth() * 0.375), (float) (getHeight() * 0.238), (float) (getWidth() * 0.592), (float) (getHeight() * 0.875), getWidth(), getHeight());
                topLinePath.lineTo(getWidth(), getHeight());
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;

            // These are the same shapes as toolbar_blue_reversed, except that the bottom band
            // meets the right edge at 52.5% of the height instead of 72.5%.
            case toolbar_white:
                bottomLinePath.moveTo(getWidth(), 0);
                bottomLinePath.lineTo(getWidth(), (float) (getHeight() * 0.525));
                bottomLinePath.cubicTo((float) (getWidth() * 0.587), (float) (getHeight() * 1.438), (float) (getWidth() * 0.287), (float) (getHeight() * 0.363), 0, (float) (getHeight() * 0.375));
                bottomLinePath.lineTo(0, 0);
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(getWidth(), 0);
                topLinePath.cubicTo((float) (getWidth() * 0.592), (float) (getHeight() * 0.875), (float) (getWidth() * 0.375), (float) (getHeight() * 0.125), 0, (float) (getHeight() * 0.186));
                topLinePath.lineTo(0, 0);
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;

            case login_bottom_black:
                // The shape is anchored on the bottom corners and closed along the bottom edge, so
                // the black band fills everything below the curve, which runs from 15.2% of the
                // height on the right to 20.7% on the left.
                bottomLinePath.moveTo(getWidth(), getHeight());
                bottomLinePath.lineTo(getWidth(), (float) (getHeight() * 0.152));
                bottomLinePath.cubicTo((float) (getWidth() * 0.687), 0, (float) (getWidth() * 0.187), (float) (getHeight() * 0.207), 0, (float) (getHeight() * 0.207));
                bottomLinePath.lineTo(0, getHeight());
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);
                break;

            case toolbar_blue:
                // Both shapes hang from the top edge and close back along it. For a 1000x80 view,
                // the bottom band runs from (0,58) to (1000,30), and the top shape ends at
                // (1000,14.88).
                bottomLinePath.moveTo(0, 0);
                bottomLinePath.lineTo(0, (float) (getHeight() * 0.725));
                bottomLinePath.cubicTo((float) (getWidth() * 0.287), (float) (getHeight() * 1.438), (float) (getWidth() * 0.587), (float) (getHeight() * 0.363), getWidth(), (float) (getHeight() * 0.375));
                bottomLinePath.lineTo(getWidth(), 0);
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(0, 0);
                topLinePath.cubicTo((float) (getWidth() * 0.375), (float) (getHeight() * 0.875), (float) (getWidth() * 0.592), (float) (getHeight() * 0.125), getWidth(), (float) (getHeight() * 0.186));
                topLinePath.lineTo(getWidth(), 0);
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;

            case toolbar_blue_reversed:
                // This mirrors toolbar_blue horizontally by starting from the right edge and
                // ending at x = 0.
                bottomLinePath.moveTo(getWidth(), 0);
                bottomLinePath.lineTo(getWidth(), (float) (getHeight() * 0.725));
                bottomLinePath.cubicTo((float) (getWidth() * 0.587), (float) (getHeight() * 1.438), (float) (getWidth() * 0.287), (float) (getHeight() * 0.363), 0, (float) (getHeight() * 0.375));
                bottomLinePath.lineTo(0, 0);
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(getWidth(), 0);
                topLinePath.cubicTo((float) (getWidth() * 0.592), (float) (getHeight() * 0.875), (float) (getWidth() * 0.375), (float) (getHeight() * 0.125), 0, (float) (getHeight() * 0.186));
                topLinePath.lineTo(0, 0);
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);

                break;
            case ocedis_dashboard:
                // There are three overlapping bands. The bottom one rises from 75% of the height
                // on the left to 25% on the right, the middle one does the opposite, and the top
                // one arches from 50% toward 25% and back. Each closes along the bottom edge.
                bottomLinePath.moveTo(0, getHeight());
                bottomLinePath.lineTo(0, (float) (getHeight() * 0.75));
                bottomLinePath.cubicTo((float) (getWidth() * 0.25), (float) (getHeight() * 0.75), (float) (getWidth() * .50), (float) (getHeight() * 0.25), (float) (getWidth() * 1.0), (float) (getHeight() * 0.25));
                bottomLinePath.lineTo(getWidth(), getHeight());
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                middleLinePath.moveTo(0, getHeight());
                middleLinePath.lineTo(0, (float) (getHeight() * 0.25));
                middleLinePath.cubicTo((float) (getWidth() * 0.25), (float) (getHeight() * 0.25), (float) (getWidth() * .50), (float) (getHeight() * 0.75), (float) (getWidth() * 1.0), (float) (getHeight() * 0.75));
                middleLinePath.lineTo(getWidth(), getHeight());
                middleLinePath.close();
                canvas.drawPath(middleLinePath, middleLinePaint);

                topLinePath.moveTo(0, getHeight());
                topLinePath.lineTo(0, (float) (getHeight() * 0.5));
                topLinePath.cubicTo((float) (getWidth() * 0.25), (float) (getHeight() * 0.25), (float) (getWidth() * .75), (float) (getHeight() * 0.25), (float) (getWidth() * 1.0), (float) (getHeight() * 0.5));
                topLinePath.lineTo(getWidth(), getHeight());
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
        }
    }
}
