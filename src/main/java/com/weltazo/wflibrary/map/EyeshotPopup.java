/*
 * Shows a list of map content (facilities, media, coupons and, for a cell eyeshot, its cell) in a
 * popup pinned to an anchor point on the map. setEyeshot gathers and sorts the content, fills the
 * adapter and sizes the ListView from a row height captured in onLayout. setMartix turns the map's
 * matrix into a transform that keeps the popup at constant size and pivots it around the anchor;
 * it only acts while isShowing(), so it must follow setEyeshot. dispatchDraw applies that
 * transform to the canvas and dispatchTouchEvent undoes it for touches, both locking on the
 * transform. hide fades the popup out and clears its content when the fade ends.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltazo.sdk.SdkResources;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.content.CellEyeshotItem;
import com.weltazo.wflibrary.content.EyeshotItem;
import com.weltazo.wflibrary.content.WFCoupon;
import com.weltazo.wflibrary.content.WFFacility;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class EyeshotPopup extends FrameLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = EyeshotPopup.class.getSimpleName();

    /**
     * the anchor point in map coordinates
     */
    private int pointX;
    private int pointY;

    /**
     * Sorts case-insensitively by title, with untitled entries first; setAdapter can replace it
     * with null, which turns sorting off in setEyeshot.
     */
    private Comparator<WFMapContent> comparator = new TitleComparator();

    private OnItemClickListener itemClickListener;

    /**
     * Contains height of each content item
     */
    private int itemHeight = -1;

    private final ListView listView;
    private ContentListAdapter adapter;

    /**
     * Scratch rect reused to read the list background's padding, both for sizing in setEyeshot and
     * for updateLayout.
     */
    private final Rect padding = new Rect();

    private Drawable popupDrawable;
    /**
     * Width of the list and therefore of the popup; rows derive their text width from it.
     */
    private final int textMaxWidth;

    // 0 places the popup above its anchor point, any other value below it
    private int position = 0;

    /**
     * Horizontal offset of the popup from the it's anchor point
     */
    private int offsetX;

    /**
     * Vertical offset of the popup from the it's anchor point
     */
    private final int bottomOffset;

    /**
     * Values of the last map matrix passed to setMartix; dispatchDraw and dispatchTouchEvent read
     * its scale under the same lock.
     */
    private final float[] matrixValues = new float[9];
    private final Matrix transform = new Matrix();
    private final Matrix inverseTransform = new Matrix();

    /**
     * Not started in this class; its start listener makes the popup visible before the fade in.
     */
    final Animation showAnimation = new AlphaAnimation(0f, 1f);
    private final Animation hideAnimation;

    /**
     * Eyeshot currently shown; isShowing is false while it is null, so nothing is drawn.
     */
    EyeshotItem view;

    public EyeshotPopup(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public EyeshotPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(300);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
                // Clearing the eyeshot makes isShowing false, so dispatchDraw stops drawing the
                // emptied list.
                view = null;

                // clear contents when hiding here, since this call is asynchronous
                adapter.setContents(Collections.<WFMapContent>emptyList());
                listView.setAdapter(null);

            }
        });

        /*
         * Build popup background
         */
        this.popupDrawable = new PopupTipDrawable(context, position);
        Resources res = context.getResources();
        this.textMaxWidth = res.getDimensionPixelSize(SdkResources.dimen.wf_eyeshot_popup_text_max_width);
        this.bottomOffset = res.getDimensionPixelOffset(SdkResources.dimen.wf_eyeshot_popup_bottom_offset);

        /*
         * Build content list
         */
        listView = new ListView(context);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(false);
        listView.setOverScrollMode(OVER_SCROLL_NEVER);
        listView.setLayoutParams(new LayoutParams(textMaxWidth, LayoutParams.WRAP_CONTENT));
        listView.setOnItemClickListener(this);

        /* start with a single placeholder item */
        List<WFMapContent> contents = new ArrayList<>();
        // The placeholder gives the list one row, so onLayout has a child to take itemHeight from
        // before real content arrives.
        contents.add(new FakeWFSubContent());
        adapter = new EyeshotContentAdapter(getContext(), contents);
        listView.setAdapter(adapter);
        addView(listView);

        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listView.setBackgroundDrawable(popupDrawable);
        } else {
            listView.setBackground(popupDrawable);
        }
    }

    /**
     * updateLayout is needed so the new drawable's padding is copied to the list and the popup is
     * measured again.
     */
    public void setPopupDrawable(Drawable popupDrawable) {
        this.popupDrawable = popupDrawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listView.setBackgroundDrawable(popupDrawable);
        } else {
            listView.setBackground(popupDrawable);
        }
        updateLayout();
    }

    /**
     * Gives the new adapter a single placeholder row and lays it out with itemHeight reset to 0,
     * so its row height is measured before it receives real content; a shown eyeshot is then
     * reloaded through setEyeshot so it uses the new adapter and comparator.
     */
    public void setAdapter(@NonNull ContentListAdapter adapter, Comparator<WFMapContent> comparator) {
        List<WFMapContent> contents = this.adapter.contents;
        if (comparator != null) {
            Collections.sort(contents, comparator);
        }

        /* start with a single placeholder item */
        List<WFMapContent> tmp = new ArrayList<>();
        tmp.add(new FakeWFSubContent());
        adapter.setContents(tmp);
        listView.setAdapter(adapter);
        itemHeight = 0;
        updateLayout();

        this.adapter = adapter;
        this.comparator = comparator;

        if (view != null) {
            setEyeshot(view);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int childCount = listView.getChildCount();
        // Captured only once per reset, so every row is assumed to be as tall as the first.
        if (itemHeight <= 0 && childCount > 0) {
            itemHeight = listView.getChildAt(0).getMeasuredHeight();
        }
    }

    public void setOnItemClick(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * @param m the original transform from map coordinates to screen coordinates
     */
    public void setMartix(Matrix m) {
        if (isShowing()) {
            synchronized (transform) {
                transform.set(m);
                transform.getValues(matrixValues);
                // compute inverse scale and apply it to this transform
                float invScale = 1f / MatrixUtils.getScale(matrixValues);
                // compute rotation and apply it to this transform around the anchor point
                float rotation = MatrixUtils.getRotationDegrees(matrixValues);

                transform.preRotate(rotation, pointX, pointY);
                transform.preScale(invScale, invScale);
                transform.invert(inverseTransform);
            }
        }
    }

    public final boolean isShowing() {
        // Still true during the hide fade, because view is cleared only when that animation ends.
        return getVisibility() == VISIBLE && view != null;
    }

    public final void hide() {
        if (view != null) {
            // Cancels any running show or hide, so the fade always starts from the current state.
            clearAnimation();
            startAnimation(hideAnimation);
        }
    }

    /**
     * Ends a running animation (a hide ends here, not after the next eyeshot is set) and drops the
     * old eyeshot.
     */
    final void reset() {
        clearAnimation();
        view = null;
    }

    /**
     * Vertical gap between the anchor point and the near edge of the popup.
     */
    public int getAnchorOffset() {
        return bottomOffset;
    }

    /**
     * Position 0 places the popup above the anchor, any other value below it; offsetX moves it
     * left by that many pixels. A drawable that implements MapRotationListener is told, so it can
     * move its tip.
     */
    public void setPosition(int position, int offsetX) {
        this.position = position;
        this.offsetX = offsetX;

        if (popupDrawable instanceof MapRotationListener) {
            ((MapRotationListener) popupDrawable).onRotationChanged(position, offsetX);
        }
        updateLayout();
    }

    public void setEyeshot(EyeshotItem v) {
        this.view = v;
        Point point = v.getPoint();
        this.pointX = point.x; // get central point
        this.pointY = point.y; // get central point

        // None of these collections may be null, since the for-each loops below would throw; items
        // are added as facilities, media, coupons, then the cell.
        Set<WFFacility> facilities = v.facilities;
        List<WFMedia> mediaList = v.mediaList;
        List<WFCoupon> coupons = v.coupons;

        List<WFMapContent> contents = new ArrayList<>();
        // The facilities come from a Set, so their order before sorting is whatever the set
        // yields.
        for (WFMapContent content : facilities) {
            contents.add(content);
        }
        for (WFMapContent content : mediaList) {
            contents.add(content);
        }
        for (WFMapContent content : coupons) {
            contents.add(content);
        }

        if (v instanceof CellEyeshotItem) {
            contents.add(v.cell);
        }

        if (comparator != null) {
            Collections.sort(contents, comparator);
        }

        if (adapter == null) {
            Context context = getContext();
            adapter = new EyeshotContentAdapter(context, contents);
        } else {
            adapter.setContents(contents);
        }
        listView.setAdapter(adapter);

        final int N = adapter.getCount();

        /* If there are more than five items show a scroll-able list */
        int paddingSize = 0;
        // Heights below include the background's top and bottom padding, so the frame never covers
        // a row.
        final Drawable background = listView.getBackground();
        if (background != null && background.getPadding(padding)) {
            paddingSize += padding.top + padding.bottom;
        }
        LayoutParams params;
        // With more than five items, five and a half rows are shown so the cut-off row signals
        // scrolling; for example, itemHeight 40, divider 1 and padding 10 give 10 + 220 + 4 = 234.
        // Three items would give 10 + 120 + 2 = 132.
        if (N > 5) {
            params = new LayoutParams(textMaxWidth,
                    paddingSize + (int) (itemHeight * 5.5f)
                            + listView.getDividerHeight() * 4);
        } else {
            params = new LayoutParams(textMaxWidth,
                    paddingSize + (itemHeight * N)
                            + listView.getDividerHeight() * (N - 1));
        }
        listView.setLayoutParams(params);
        updateLayout();
    }

    /**
     * Measures with UNSPECIFIED on both axes and lays itself out at (0,0) without its parent,
     * since its on-screen place comes from the canvas transform in dispatchDraw.
     */
    private void updateLayout() {
        final Drawable background = listView.getBackground();
        if (background != null && background.getPadding(padding)) {
            listView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public EyeshotItem getEyeshot() {
        return view;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        if (isShowing()) {
            int height = listView.getHeight();

            // place map content at its original position and remove
            // scaling
            int left = getBoundLeft();
            // For a popup above the anchor this is -height - bottomOffset, e.g. height 132 and
            // offset 12 give -144, so the list's bottom edge sits 12 px above the anchor.
            int top = getVerticalOffset(height);
            int saveCount = canvas.save();
            synchronized (transform) {
                // translate to rotated screen coordinate
                canvas.concat(transform);

                // Despite the local name this is the map's own scale s; translating by pointX·s
                // before the 1/s pre-scale in transform lands exactly on the map anchor. For
                // example, s = 2 and pointX = 100 give a 200 px shift, which is 100 map units
                // after scaling.
                float invScale = MatrixUtils.getScale(matrixValues);
                // translate to unscaled screen coordinate
                canvas.translate(left + pointX * invScale, top
                        + pointY * invScale);
            }
            super.dispatchDraw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Works on a copy so the caller's event keeps its coordinates; the copy is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(ev);
        float x = ev.getX();
        float y = ev.getY();

        float[] touchPoint = new float[]{x, y};

        int height = listView.getHeight();
        int left = getBoundLeft();
        int top = getVerticalOffset(height);

        synchronized (transform) {
            // transform touch coordinate from screen coordinate to
            // self unscaled coordinate
            inverseTransform.mapPoints(touchPoint);
            float invScale = MatrixUtils.getScale(matrixValues);
            // Reverses dispatchDraw's steps in the opposite order: inverse map transform first,
            // then removing the anchor shift and the left and top offsets.
            event.setLocation(touchPoint[0] - pointX * invScale - left,
                    touchPoint[1] - pointY * invScale - top);
        }
        boolean handled = super.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The placeholder row has a null title, so clicking it logs "null was clicked".
        WFMapContent content = adapter.getContent(position);
        if (itemClickListener != null) {
            itemClickListener.click(content);
        }
        Log.d(TAG, content.getTitle() + " was clicked ...");
        hide();
    }

    private int getVerticalOffset(int height) {
        return (position == 0) ? (-height - bottomOffset)
                : bottomOffset;
    }

    private int getBoundLeft() {
        // horizontal offset relative to the anchor point
        return -offsetX;
    }

    /**
     * Builds each row in code as a horizontal LinearLayout holding an icon and a two-line title,
     * reusing rows through a ViewHolder tag.
     */
    private final class EyeshotContentAdapter extends ContentListAdapter {

        private final Context context;
        private final int minHeight;
        private final int imageSize, itemPadding;
        private final int facilityIconRes;
        private final int mediaIconRes;
        private final int couponIconRes;

        public EyeshotContentAdapter(Context context,
                                     List<WFMapContent> multiface) {
            super();

            this.context = context;
            Resources res = context.getResources();

            this.minHeight = res.getDimensionPixelSize(SdkResources.dimen.wf_eyeshot_popup_min_height);
            this.imageSize = res.getDimensionPixelSize(SdkResources.dimen.wf_eyeshot_popup_image_size);
            this.itemPadding = res.getDimensionPixelSize(SdkResources.dimen.wf_padding);
            facilityIconRes = SdkResources.drawable.ic_facilities;
            mediaIconRes = SdkResources.drawable.ic_media;
            couponIconRes = SdkResources.drawable.ic_coupon;

            setContents(multiface);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LinearLayout container = new LinearLayout(context);
                container.setPadding(itemPadding, 0, itemPadding, 0);
                container.setMinimumHeight(minHeight);
                container.setGravity(Gravity.CENTER_VERTICAL);

                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setLayoutParams(new LinearLayout.LayoutParams(imageSize, minHeight));

                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER_VERTICAL);

                text.setTextColor(ContextCompat.getColorStateList(context, SdkResources.color.wf_map_button_text_color));


                text.setPadding(itemPadding, 0, 0, 0);
                text.setMaxLines(2);

                text.setEllipsize(TextUtils.TruncateAt.END);
                // Subtracts the icon and three paddings: the container's left and right and the
                // text's own left, e.g. 300 - 48 - 3·8 = 228 px.
                text.setLayoutParams(new LinearLayout.LayoutParams(textMaxWidth - imageSize - 3 * itemPadding, minHeight));

                container.addView(image);
                container.addView(text);

                viewHolder.textView = text;
                viewHolder.imageView = image;
                convertView = container;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WFMapContent content = getContent(position);
            convertView.setBackgroundResource(SdkResources.drawable.wf_popup_item_bg_white);
            // Any content that is neither media nor coupon, including a cell and the placeholder,
            // gets the facility icon.
            if (content instanceof WFMedia) {
                viewHolder.imageView.setImageResource(mediaIconRes);
            } else if (content instanceof WFCoupon) {
                viewHolder.imageView.setImageResource(couponIconRes);
            } else {
                viewHolder.imageView.setImageResource(facilityIconRes);
            }
            viewHolder.content = content;
            viewHolder.textView.setText(content.getTitle());
            return convertView;
        }

        private final class ViewHolder {
            public ImageView imageView;
            public TextView textView;
            public WFMapContent content;
        }
    }

    /**
     * Holds its own copy of the content list; setContents does not notify observers, so callers
     * reattach the adapter with listView.setAdapter to refresh the list.
     */
    public static abstract class ContentListAdapter extends BaseAdapter {

        final List<WFMapContent> contents = new ArrayList<>();

        /**
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return getContent(position);
        }

        public final void setContents(List<WFMapContent> contents) {
            this.contents.clear();
            this.contents.addAll(contents);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return contents.size();
        }

        public final WFMapContent getContent(int position) {
            return contents.get(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Stable IDs come from the content's getId; the placeholder always reports -1.
            return getContent(position).getId();
        }

        /**
         * @see android.widget.BaseAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Placeholder row with id -1 and null title, description and coordinates; it exists only so a
     * row can be measured.
     */
    private static class FakeWFSubContent implements WFMapContent {
        private static final long serialVersionUID = -1;

        @Override
        public long getId() {
            return -1;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getDescriptionUrl() {
            return null;
        }

        @Override
        public long getCellId() {
            return 0;
        }

        @Override
        public Point getCoordinates() {
            return null;
        }

        @Override
        public long getMapId() {
            return -1;
        }
    }

    private static final class TitleComparator implements Comparator<WFMapContent> {
        @Override
        public final int compare(WFMapContent lhs, WFMapContent rhs) {
            // Null content and null titles sort before titled ones, so "apple" vs "Banana" is
            // negative, a titled item vs an untitled one is 1, and two untitled items compare
            // equal.
            if (lhs != null && lhs.getTitle() != null) {
                if (rhs == null || rhs.getTitle() == null) {
                    return 1;
                }
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            } else if (rhs != null && rhs.getTitle() != null) {
                return -1;
            }

            return 0;
        }
    }
}
