/*
 * Base for providers of one flat list. prepare supplies the list through setContent, and reload
 * sorts it with the comparator. filter builds a sorted, matching copy in tempContent, off the UI
 * thread, and applyFilter publishes it under this object's lock. getContent then returns the
 * published copy, or the full list while none is published. The default match is by word prefix on
 * the title, and subclasses can change it by overriding contains.
 */
package com.weltazo.lib.ui.content.base.provider;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.weltazo.wflibrary.content.WFSubContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseContentProvider<Content extends WFSubContent> implements ContentProvider<Content> {

    private List<Content> content;
    private List<Content> tempContent;
    private List<Content> filteredContent;

    /**
     * Not final: setComparator may replace it at any time.
     */
    private Comparator<Content> comparator;

    @SuppressWarnings("unchecked")
    public BaseContentProvider(){
        this(new AdapterUtils.WFContentComparator());
    }

    protected BaseContentProvider(Comparator<Content> contentComparator){
        this.comparator = contentComparator;
    }

    /**
     * Sorts the full list in place right away; an already published filtered list keeps its old
     * order until the next filter.
     */
    public void setComparator(Comparator<Content> comparator) {
        this.comparator = comparator;
        if (content != null) {
            Collections.sort(content, comparator);
        }
    }

    public void setContent(@NonNull List<Content> content){
        this.content = content;
    }

    /**
     * prepare must call setContent first, since the list sorted here is the one it set.
     */
    @Override
    public void reload() {
        prepare();
        Collections.sort(content, comparator);
    }

    /**
     * Before the first applyFilter this returns the full list; afterwards it returns the filtered
     * copy, even for an empty constraint.
     */
    @Override
    public @NonNull List<Content> getContent() {
        synchronized (this) {
            return filteredContent == null ? content : filteredContent;
        }
    }

    @Override
    public void applyFilter() {
        synchronized (this) {
            filteredContent = tempContent;
        }
    }

    /**
     * Fails fast with IllegalStateException if prepare or setContent has not run yet.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void filter(CharSequence constraint) {
        if (content == null){
            throw new IllegalStateException("setContent() should be called before filtering.");
        }
        filter(constraint, content);
    }

    /**
     * An empty constraint still yields a new sorted copy of everything rather than null, so
     * applyFilter always publishes a list. A non-empty constraint is lowercased here, before
     * contains sees it.
     */
    protected void filter(CharSequence constraint, @NonNull Collection<Content> content) {
        if (TextUtils.isEmpty(constraint)){
            tempContent = new ArrayList<>(content);
            Collections.sort(tempContent, comparator);
        } else {
            String filter = constraint.toString().toLowerCase();
            List<Content> tempList = new ArrayList<>();
            // Iterates a copy of the collection, not the collection itself.
            for (Content subContent : new ArrayList<>(content)){

                if (contains(subContent, filter)){
                    tempList.add(subContent);
                }
            }
            Collections.sort(tempList, comparator);
            tempContent = tempList;
        }
    }

    /**
     * Every space-separated word of the constraint must be a prefix of some title word, ignoring
     * case. Example: title "Main Entrance Hall" with "ent ha" matches, since "ent" starts
     * "entrance" and "ha" starts "hall"; "ance" does not match. A constraint of only spaces
     * matches everything. The constraint is not lowercased here, so callers pass it in lowercase,
     * as filter does.
     */
    protected boolean contains(Content subContent, CharSequence constraint){
        boolean contains = true;
        String[] titlePieces = subContent.getTitle().toLowerCase().split(" ");
        String[] filterPieces = constraint.toString().split(" ");

        for (String filterPiece : filterPieces){

            if (filterPiece.trim().equals("")){
                continue;
            }

            if (!contains(titlePieces, filterPiece)){
                contains = false;
                break;
            }
        }

        return contains;
    }

    /**
     * True as soon as one non-blank title word starts with the filter word; blank words left by
     * repeated spaces are skipped.
     */
    private boolean contains(String[] titlePieces, String filterPiece){
        boolean contains = false;

        for (String titlePiece : titlePieces){

            if (titlePiece.trim().equals("")){
                continue;
            }

            if (titlePiece.startsWith(filterPiece)){
                contains = true;
                break;
            }
        }

        return contains;
    }

    @Override
    public abstract void prepare();
}
