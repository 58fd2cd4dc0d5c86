package wheel.src.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Stand-in for the number-wheel widget: shows the current item with its neighbours above and below,
 * and turns: a tap on the upper or lower third steps one item back or on, a drag up or down moves as
 * many items as rows dragged. The current item stays within the adapter's range.
 */
public class WheelView extends View
{
	private NumericWheelAdapter adapter;
	private int currentItem;
	private float downY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context)
	{
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	public void setViewAdapter(NumericWheelAdapter adapter)
	{
		this.adapter = adapter;
		setCurrentItem(currentItem);
	}

	/**
	 * Clamps an out-of-range index to the nearest end; the real widget ignores it unless cyclic.
	 */
	public void setCurrentItem(int index)
	{
		int count = adapter == null ? 0 : adapter.getItemsCount();
		currentItem = Math.max(0, Math.min(index, count - 1));
		invalidate();
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	private float rowHeight()
	{
		return paint.getFontSpacing() * 1.2f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = (int)(paint.measureText("0000") + getPaddingLeft() + getPaddingRight());
		int h = (int)(rowHeight() * 3 + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (adapter == null)
			return;
		float x = getWidth() / 2f;
		float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
		// Always shows three rows here; the real widget shows five by default.
		for (int i = -1; i <= 1; i++)
		{
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			paint.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(adapter.getItemText(currentItem + i), x, y + i * rowHeight(), paint);
		}
	}

	/**
	 * Moves in whole rows on release, with no scrolling or fling as the real widget has.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			downY = event.getY();
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			int rows = Math.round((downY - event.getY()) / rowHeight());
			if (rows == 0 && event.getY() < getHeight() / 3f)
				rows = -1;
			else if (rows == 0 && event.getY() > getHeight() * 2 / 3f)
				rows = 1;
			setCurrentItem(currentItem + rows);
		}
		super.onTouchEvent(event);
		return true;
	}
}
