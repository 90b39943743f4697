/*
 * Reports the vertical scroll position to an OnScrollListener and forwards each scroll change to
 * an OnScrollChangedListener. Touch events report the position directly; after the finger lifts,
 * the handler polls every 50 ms, reporting each poll, until the position stops moving, so the
 * settling of a fling is reported too. The touch path and the polls share lastScrollY.
 */
package cc.privarel.travel.components;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
	public interface OnScrollListener {
		public void onScroll(int scrollY);
	}

	public interface OnScrollChangedListener {

		public void onScrollChanged(int l, int t, int oldl, int oldt);

	}
	private int lastScrollY;
	private OnScrollListener onScrollListener;
	private OnScrollChangedListener onScrollChangedListener;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int scrollY = ObservableScrollView.this.getScrollY();
			// 此时的距离和记录下的距离不相等，在隔50毫秒给handler发送消息
			if (lastScrollY != scrollY) {
				lastScrollY = scrollY;
				// A poll that finds no movement still reports once and ends the chain; e.g. a
				// fling at 280 that settles at 300 gives polls reporting 300 and 300, then stops.
				handler.sendMessageDelayed(handler.obtainMessage(), 50);
			}
			if (onScrollListener != null) {
				onScrollListener.onScroll(scrollY);
			}

		}
	};

	public ObservableScrollView(Context context) {
		this(context, null);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onScrollListener != null) {
			// This is only recorded when a listener is set, so the first poll after release
			// compares against the position at the last touch event.
			lastScrollY = getScrollY();
			onScrollListener.onScroll(lastScrollY);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			handler.sendMessageDelayed(handler.obtainMessage(), 50);
			break;
		}
		return super.onTouchEvent(ev);
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

}
