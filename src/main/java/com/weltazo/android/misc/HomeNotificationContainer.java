/*
 * Shows the notices of a NoticeAdapter as pages of a ViewFlipper with fade animations, rebuilding
 * every page whenever the adapter reports a change through the registered observer. When the first
 * notice has type 1, a close button appears; pressing it removes the displayed first item from the
 * adapter's notices and notifies the adapter, which triggers another rebuild. Otherwise, with more
 * than one page, AutoFlipper advances a page every four seconds on a Handler. The observer is
 * registered in setAdapter and on attach and is removed on detach, where the rotation is also
 * cancelled.
 */
package com.weltazo.android.misc;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.weltazo.android.R;
import com.weltazo.wflibrary.content.NoticeEntity;

public class HomeNotificationContainer extends FrameLayout {

    public interface NotificationClickListener {

        void onNotificationClick(final NoticeEntity notice);

    }

    private final ViewFlipper flipper;
    private final View closeButton;

    private final AutoFlipper autoFlipper = new AutoFlipper();
    private final NoticeDataObserver dataObserver = new NoticeDataObserver();

    private NotificationClickListener clickListener;
    private NoticeAdapter adapter;

    public HomeNotificationContainer(final Context context) {
        this(context, null);
    }

    public HomeNotificationContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeNotificationContainer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.home_notification_container, this);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (adapter != null) {
                    // Dismiss the notice currently shown first
                    final Object first = adapter.visibleItems.get(0);
                    if (first instanceof NoticeEntity) {
                        // Removing from notices alone changes nothing on screen;
                        // notifyDataSetChanged below copies notices into visibleItems, and the
                        // observer then rebuilds the flipper.
                        adapter.notices.remove(first);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

        });

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }

    public void setOnNotificationClickListener(final NotificationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Moves the observer from the old adapter to the new one and rebuilds the pages at once, so
     * the flipper matches the new data without waiting for a change notification.
     */
    public void setAdapter(final NoticeAdapter adapter) {
        if (this.adapter != null) {
            try {
                this.adapter.unregisterDataSetObserver(dataObserver);
            } catch (final IllegalStateException ignored) {
                // Not registered while the view is detached
            }
        }
        this.adapter = adapter;

        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);

            populateFlipper();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On reattach, the observer that onDetachedFromWindow removed is registered again, and the
        // pages are rebuilt to pick up changes made while detached.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
            adapter.registerDataSetObserver(dataObserver);

            populateFlipper();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoFlipper.cancel();

        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
    }

    private void populateFlipper() {
        // Cancelling first clears the scheduled flag, so the rotation is restarted below only if
        // the new data still calls for it.
        autoFlipper.cancel();

        flipper.removeAllViews();

        if (adapter != null) {
            final int count = adapter.getCount();

            for (int i = 0; i < count; ++i) {
                // Passing null as convertView makes every rebuild inflate fresh page views.
                final View view = adapter.getView(i, null, flipper);
                // The item is captured per page, so the click handler reports the notice that page
                // was built from even after later data changes.
                final Object item = adapter.getItem(i);

                if (view != null) {
                    flipper.addView(view);

                    view.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (item instanceof NoticeEntity) {
                                clickListener.onNotificationClick((NoticeEntity) item);
                            }
                        }

                    });
                }
            }

            // A leading notice of type 1 can be closed; otherwise the notices rotate
            if (!adapter.notices.isEmpty() && adapter.notices.get(0).getType() == 1) {
                closeButton.setVisibility(VISIBLE);
            } else {
                closeButton.setVisibility(GONE);

                // Example: with three notices, none of type 1, the first step runs after 4000 ms
                // and AutoFlipper then re-posts itself, cycling pages 1, 2, 3, 1 and so on. The
                // scheduled flag keeps a second chain of posts from starting, which would double
                // the rate.
                if (adapter.getCount() > 1) {
                    if (!autoFlipper.scheduled) {
                        autoFlipper.scheduled = true;
                        autoFlipper.handler.postDelayed(autoFlipper, AutoFlipper.PERIOD);
                    }
                }
            }
        }
    }

    private final class NoticeDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            populateFlipper();
        }

    }

    /**
     * Advances the flipper one page and posts itself again, so once started it keeps rotating
     * until cancel removes it from the Handler queue.
     */
    private final class AutoFlipper implements Runnable {

        private final static long PERIOD = 4000;

        /**
         * Bound to the Looper of the thread that constructs the view, so run executes on that
         * thread.
         */
        final Handler handler = new Handler();
        boolean scheduled = false;

        @Override
        public final void run() {
            flipper.showNext();

            handler.postDelayed(this, PERIOD);
        }

        public final void cancel() {
            handler.removeCallbacks(this);
            scheduled = false;
        }

    }

}
