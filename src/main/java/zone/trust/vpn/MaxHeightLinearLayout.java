/*
 * LinearLayout whose height can be capped by the custom_maxheight attribute, read as a string and
 * parsed as a whole number of dp. When it is set, onMeasure replaces the parent's height spec with
 * an AT_MOST spec of that size converted to pixels, so children are measured against the cap.
 */
package zone.trust.vpn;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Objects;

public class MaxHeightLinearLayout extends LinearLayout {
    private final String TAG = "MaxHeightLinearLayout";
    /**
     * -1 means no cap; the one-argument constructor leaves it at that value.
     */
    private int customMaxHeight = -1;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = heightMeasureSpec;
        if (customMaxHeight != -1) {
            // The parent's own height spec is discarded here, so the cap applies even if the
            // parent offered less or demanded an exact size.
            height = MeasureSpec.makeMeasureSpec((int) Utils.dpToPx(getContext(), customMaxHeight), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, height);
    }

    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout, 0, 0);
        // A missing attribute becomes "-1"; a non-numeric value makes parseInt throw
        // NumberFormatException.
        customMaxHeight = Integer.parseInt(Objects.toString(a.getString(R.styleable.MaxHeightLinearLayout_custom_maxheight), "-1"));
        a.recycle();
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout, defStyleAttr, 0);
        customMaxHeight = Integer.parseInt(Objects.toString(a.getString(R.styleable.MaxHeightLinearLayout_custom_maxheight), "-1"));
        a.recycle();
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout, defStyleAttr, defStyleRes);
        customMaxHeight = Integer.parseInt(Objects.toString(a.getString(R.styleable.MaxHeightLinearLayout_custom_maxheight), "-1"));
        a.recycle();
    }
}
