package wheel.src.kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the number-wheel widget's adapter: the whole numbers from min to max, one per item.
 */
public class NumericWheelAdapter
{
	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount()
	{
		return maxValue - minValue + 1;
	}

	public String getItemText(int index)
	{
		// Always two-digit here; the real adapter formats only as told.
		return index >= 0 && index < getItemsCount() ? String.format("%02d", minValue + index) : "";
	}
}
