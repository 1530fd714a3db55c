// Stand-in for the dies.support.lib wheel widget, which no registry serves: written from Time's calls.
package dies.support.lib;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
