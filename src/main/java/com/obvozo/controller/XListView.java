/*
 * ListView with a pull-down header that requests a refresh and a footer that requests more rows,
 * either by a tap or by pulling up at the bottom. onTouchEvent tracks the finger. A downward drag
 * at the top grows the header's height, and an upward drag at the bottom adds to a footer pull
 * count. On release, onRefresh or onLoadMore is called once the pulled distance passes the
 * threshold. mRefreshing and mLoading stay set until the owner calls stopRefresh or stopLoadMore,
 * which blocks repeat requests in the meantime.
 */
package com.obvozo.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 自带的下拉头部是列表的第一个头部视图，底部为加载更多的视图。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Finger travel is divided by this value, so an 18 px drag changes the header by 10 px.
	 */
	private static final float OFFSET_RATIO = 1.8f; // 拉动距离与视图变化的比例
	/**
	 * init converts this to pixels, so on a density-2 screen the threshold is 100 px.
	 */
	private static final int PULL_DISTANCE = 50; // 松开后触发刷新或加载的距离(dp)

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no drag has started; onTouchEvent seeds it from the first event it sees.
	 */
	private float mLastY = -1;
	private int mPullDistance;

	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderHeight;
	private boolean mRefreshing = false;

	private TextView mFooterView;
	/**
	 * Accumulated upward pull in pixels at the bottom. It is reset on every release and, unlike
	 * the header, resizes no view.
	 */
	private int mFooterPull;
	private boolean mEnablePullLoad = false;
	private boolean mLoading = false;
	private boolean mFooterAdded = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mPullDistance = (int) (PULL_DISTANCE * context.getResources().getDisplayMetrics().density);

		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		// The header starts at height 0, so it stays invisible until pulled. Its bottom-aligned
		// hints are revealed as it grows.
		mHeaderView.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT, 0));
		// Not selectable. Because it is added in the constructor, it comes before any header added
		// later, so position 0 is this header, which the first-visible-position check in
		// onTouchEvent relies on.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		// Vertical padding is a third of the threshold, about 33 px on each side at density 2.
		mFooterView.setPadding(0, mPullDistance / 3, 0, mPullDistance / 3);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 保证加载更多的视图只添加一次，并且在其它底部视图之后
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Disabling only hides the footer, which stays attached; startLoadMore checks
		// mEnablePullLoad as well.
		mFooterView.setVisibility(enable ? VISIBLE : GONE);
		mFooterView.setText("查看更多");
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterPull = 0;
		mFooterView.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0 so an upward drag cannot produce a negative height.
		mHeaderHeight = Math.max(height, 0);
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.height = mHeaderHeight;
		mHeaderView.setLayoutParams(lp);
	}

	private void startLoadMore() {
		// Refuses a second request while one is pending; mLoading is cleared only by stopLoadMore.
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterView.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private boolean atBottom() {
		// getCount includes headers and footers, so this is true when the footer row itself is on
		// screen.
		return getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no recorded down event, the first event seen becomes the starting point, so its
		// delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Uses screen coordinates, so resizing the header under the finger does not distort
			// the delta.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Once the header is open it follows the finger both ways, but it only opens on a
			// downward move.
			if (!mRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				// 在顶部下拉：展开头部
				setHeaderHeight(mHeaderHeight + (int) (deltaY / OFFSET_RATIO));
				mHeaderHint.setText(mHeaderHeight > mPullDistance ? "松开刷新数据" : "下拉刷新");
				// Keeps the list pinned to its top while the header grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mLoading && atBottom()
					&& (mFooterPull > 0 || deltaY < 0)) {
				// 在底部上拉：准备加载更多
				mFooterPull = Math.max(mFooterPull - (int) (deltaY / OFFSET_RATIO), 0);
				mFooterView.setText(mFooterPull > mPullDistance ? "松开载入更多" : "查看更多");
			}
			break;
		// Up, cancel and every other action end the drag.
		default:
			mLastY = -1;
			// Releasing past the threshold starts a refresh and leaves the header open until
			// stopRefresh. A shorter pull collapses the header, and a running refresh keeps it as
			// it is.
			if (!mRefreshing && mHeaderHeight > mPullDistance) {
				mRefreshing = true;
				mHeaderHint.setText("正在刷新...");
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			if (mFooterPull > mPullDistance) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		// The event is always passed on, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}
}
