package zone.trust.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// A grid inside a list row: it measures to the height of all its rows
public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size is shifted to fit the rest.
        // AT_MOST with that bound lets every row be measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        // The full height goes into the layout params so the enclosing row sizes to the whole
        // grid.
        getLayoutParams().height = getMeasuredHeight();
    }
}
