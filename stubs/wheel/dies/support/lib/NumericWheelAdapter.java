// Stand-in for the dies.support.lib wheel widget, which no registry serves: written from Time's calls.
package dies.support.lib;

import android.content.Context;

/** The numbers from min to max, item 0 being min. */
public class NumericWheelAdapter {
	private final int min, max;

	public NumericWheelAdapter(Context context, int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getItemsCount() {
		return max - min + 1;
	}

	public String getItem(int index) {
		return String.format("%02d", min + index);
	}
}
