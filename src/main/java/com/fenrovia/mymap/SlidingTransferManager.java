package com.fenrovia.mymap;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.fenrovia.engine.FloorMapView;
import com.fenrovia.engine.MapManager;
import com.fenrovia.engine.MapPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-floor transfer panel: one page per floor change of the route
 * (go up or down to a floor) and a last page for the destination.
 */
public class SlidingTransferManager extends RelativeLayout implements ViewPager.OnPageChangeListener {
	/**
	 * Directions of a step, numbered as the engine numbers route step directions.
	 */
	static final int UP = 1;
	static final int DOWN = 2;
	static final int TARGET = 3;

	List transferInfos = new ArrayList();

	/**
	 * Set before the pager is moved by code, so that move does not count as the user's choice.
	 */
	boolean skipNext = false;

	MapManager mapManager;

	/**
	 * Gives the floor titles shown on the pages.
	 */
	MapManager pageResolver;

	FloorMapView mapView;
	NavigationHandler navigationHandler;
	private final ViewPager pager;

	public SlidingTransferManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		// The listener is set once here and stays across the new adapters that update and reset
		// install.
		pager.setOnPageChangeListener(this);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void attach(MapManager router, FloorMapView view) {
		mapManager = router;
		// The same manager both routes and gives the page titles.
		pageResolver = router;
		mapView = view;
	}

	void setRoutingManager(NavigationHandler handler) {
		navigationHandler = handler;
	}

	/**
	 * Builds the pages from the route: a step wherever the next point lies on
	 * another floor, then the destination.
	 */
	void update(List route, boolean newRoute) {
		if (route == null || route.isEmpty()) {
			return;
		}

		// Read before the adapter is replaced, so a replanned route can go back to it.
		int position = pager.getCurrentItem();
		transferInfos.clear();

		// Stops one short of the end, because each step compares a point with the next; a
		// one-point route gives only the destination page.
		for (int i = 0; i < route.size() - 1; i++) {
			MapPoint point = (MapPoint) route.get(i);
			MapPoint next = (MapPoint) route.get(i + 1);

			// A floor change at a point without a location adds no page, so page numbers need not
			// match floor changes. UP when the next floor index is higher, else DOWN.
			if (point.index != next.index && point.location != null) {
				transferInfos.add(new TransferInfo(this, point, transferIcon(point.location.subtitle),
						next.index > point.index ? UP : DOWN, next.label));
			}
		}

		MapPoint last = (MapPoint) route.get(route.size() - 1);
		if (last.location != null) {
			transferInfos.add(new TransferInfo(this, last, R.drawable.destination, TARGET,
					last.location.getDisplayName()));
		}

		// A new adapter makes the pager drop the old pages.
		pager.setAdapter(new TransferInfoPagerAdapter(this));

		// A replanned route keeps the page the user is on.
		if (!newRoute && position < transferInfos.size()) {
			// As in setPagerPositionByLocatingFloorName, page 0 is taken to be shown already and
			// reports no selection; a flag left set would make the next real page change count as
			// one made by code.
			skipNext = position != 0;
			pager.setCurrentItem(position, false);
		}

		// Posted, so it runs after this call returns and the pager holds the new adapter.
		post(new TransferInfoUpdater(this));
	}

	/**
	 * Any other subtitle, null included, gets the stair icon.
	 */
	private int transferIcon(String subtype) {
		if ("elevator".equals(subtype)) {
			return R.drawable.elevator;
		} else if ("escalator".equals(subtype)) {
			return R.drawable.escalator;
		}
		return R.drawable.stair;
	}

	void show() {
		((MainActivity) getContext()).mapFragment.slidingTransferLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the panel and shows for a while that no route was found.
	 */
	void hide() {
		MapFragment fragment = ((MainActivity) getContext()).mapFragment;
		fragment.slidingTransferLayout.setVisibility(View.INVISIBLE);
		fragment.routeFailLayout.setVisibility(View.VISIBLE);
		// The failure notice stays for 2000 ms before TransferInfoHider runs.
		postDelayed(new TransferInfoHider(this), 2000);
	}

	void reset() {
		transferInfos.clear();
		skipNext = false;
		// A fresh, empty adapter makes the pager drop every page.
		pager.setAdapter(new TransferInfoPagerAdapter(this));
	}

	/**
	 * Turns to the first step on the given floor.
	 */
	void setPagerPositionByLocatingFloorName(String floorName) {
		for (int i = 0; i < transferInfos.size(); i++) {
			if (((TransferInfo) transferInfos.get(i)).name.equals(floorName)) {
				// The pager reports no selection when it already shows that page.
				if (i != pager.getCurrentItem()) {
					skipNext = true;
					pager.setCurrentItem(i);
				}
				return;
			}
		}
	}

	/**
	 * Slides the view down out of sight over the given milliseconds, after the given delay.
	 */
	void slideOut(View view, int duration, int delay) {
		// Moves by the view's own height in Y; a view not yet laid out has height 0 and does not
		// move.
		Animation animation = new TranslateAnimation(0, 0, 0, view.getHeight());
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		view.startAnimation(animation);
	}

	@Override
	public void onPageSelected(int position) {
		// Posted, so the step runs after the pager has finished selecting, and sees any skipNext
		// set just before setCurrentItem.
		post(new TransferStepRunnable(this, position));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
