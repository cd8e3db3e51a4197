/*
 * Autocomplete text field that shows its suggestions in its own ListPopupWindow, in place of the
 * built-in dropdown, which is silenced. Text changes, focus and touches run the adapter's filter.
 * A DataSetObserver on the adapter then shows or hides the popup from the result count. The field
 * stays disabled until setAdapter supplies the adapter and filter. The keyboard's action key is
 * forced to Done, and Done or Back closes the popup.
 */
package com.weltazo.lib.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

public class WFDestinationTextView extends AutoCompleteTextView implements TextView.OnEditorActionListener {

    /**
     * Milliseconds, as passed to postDelayed, between an item click and the popup closing.
     */
    private static final long DISMISS_DELAY = 300;
    /**
     * One observer instance is kept, so setAdapter can unregister it from the old adapter before
     * registering it on the new one.
     */
    private final PopupDataObserver dataObserver = new PopupDataObserver();
    private ListPopupWindow popup;
    private ListAdapter adapter;
    private Filter filter;

    public WFDestinationTextView(Context context) {
        super(context);
        init();
    }

    public WFDestinationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WFDestinationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WFDestinationTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setInputType(getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
        // Disabled until setAdapter runs, so no input arrives before a filter exists.
        setEnabled(false);

        popup = new ListPopupWindow(getContext());
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        popup.setBackgroundDrawable(null);
        popup.setAnchorView(this);
        // Clicks on the custom popup are forwarded to the listener set with
        // setOnItemClickListener, and the popup closes only after DISMISS_DELAY.
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterView.OnItemClickListener listener = getOnItemClickListener();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                    }
                }, DISMISS_DELAY);
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters the whole text; the observer, not this watcher, decides
                // whether the popup shows.
                if (filter != null) {
                    filter.filter(s.toString());
                }
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (filter != null) {
                        filter.filter(getText().toString());
                    }
                    popup.show();
                } else {
                    popup.dismiss();
                }
            }
        });
        // Returning false lets normal touch handling such as focus and cursor placement still run
        // after the popup is shown.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (filter != null) {
                    filter.filter(getText().toString());
                }
                popup.show();
                return false;
            }
        });
        setOnEditorActionListener(this);
    }

    /**
     * The new adapter serves both as the popup's list and as the filter source. Enabling the field
     * here ends the disabled state set in init.
     */
    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(@NonNull T adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataObserver);
        this.filter = adapter.getFilter();
        popup.setAdapter(adapter);
        setEnabled(true);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false in all cases, so the default editor action handling still runs after the
        // popup closes.
        if (popup.isShowing() && actionId == EditorInfo.IME_ACTION_DONE) {
            popup.dismiss();
        }
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Clears the action field and sets DONE in its place. For example, with SEARCH (3) or
        // NONE (1), the XOR removes that action and DONE (6) is set.
        final int actionBits = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (actionBits != EditorInfo.IME_ACTION_DONE) {
            outAttrs.imeOptions ^= actionBits;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        // Clearing this flag keeps the Enter key showing the Done action instead of a plain
        // newline.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        return ic;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        boolean handled = false;
        // The first Back press closes the popup and is consumed; only a Back press with no popup
        // showing reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && popup.isShowing()) {
            popup.dismiss();
            handled = true;
        } else {
            handled = super.onKeyPreIme(keyCode, event);
        }
        return handled;
    }

    /**
     * Lets the popup be anchored to a view other than this field, replacing the anchor set in
     * init.
     */
    public void setDropDownAnchor(View view) {
        popup.setAnchorView(view);
    }

    /**
     * Left empty so the superclass cannot open its own dropdown over the custom popup;
     * dismissDropDown below is empty for the same reason.
     */
    @Override
    public void showDropDown() {
        // Don't show
    }

    @Override
    public void dismissDropDown() {
        // Don't dismiss
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup before detaching, so it does not stay attached to a window the field
        // has left.
        popup.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public void setDropDownVerticalOffset(int offset) {
        popup.setVerticalOffset(offset);
    }

    /**
     * Hides the popup when a filter result is empty and shows it again for a non-empty result, but
     * only while the field has focus. For example, a query matching nothing gives a count of 0 and
     * closes it; deleting a character to get 3 matches reopens it.
     */
    private final class PopupDataObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            super.onChanged();
            if (adapter.getCount() == 0 && popup.isShowing()) {
                popup.dismiss();
            } else if (adapter.getCount() > 0 && !popup.isShowing() && hasFocus()) {
                popup.show();
            }
        }
    }
}
