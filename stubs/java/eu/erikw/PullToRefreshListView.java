/*
 * Stand-in for the eu.erikw pull-to-refresh list, which no registry serves: a ListView whose
 * position 0 is a refresh header. Pulling the list down past the header's height and releasing
 * shows it refreshing and calls OnRefreshListener.onRefresh(); onRefreshComplete() closes it.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final String PULL_TEXT = "Pull to refresh";
    private static final String REFRESHING_TEXT = "Loading...";

    private final TextView header;
    private OnRefreshListener onRefreshListener;
    private String releaseText = "Release to refresh";
    private float downY = -1;
    private boolean refreshing = false;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 24, 0, 24);
        header.setText(PULL_TEXT);
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** The text the header shows while it is pulled far enough to refresh. */
    public void setTextReleaseToRefresh(String text) {
        releaseText = text;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText(PULL_TEXT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A pull starts only with the header at the top and no refresh under way.
            downY = (getFirstVisiblePosition() == 0 && !refreshing) ? event.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (downY >= 0) {
                header.setText(pulledFarEnough(event) ? releaseText : PULL_TEXT);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (downY >= 0 && pulledFarEnough(event)) {
                refreshing = true;
                header.setText(REFRESHING_TEXT);
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh();
                }
            } else if (!refreshing) {
                header.setText(PULL_TEXT);
            }
            downY = -1;
            break;
        }
        return super.onTouchEvent(event);
    }

    private boolean pulledFarEnough(MotionEvent event) {
        return event.getY() - downY > header.getHeight();
    }
}
