/*
 * Null-tolerant, case-insensitive title comparators that the base providers use as their default
 * sort order.
 */
package com.weltazo.lib.ui.content.base.provider;

import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

import java.util.Comparator;

final class AdapterUtils {

    private AdapterUtils(){}

    /**
     * A null category or null title sorts before any titled one, and two untitled ones are equal.
     * Example: (null title, "Atrium") gives -1; ("atrium", "Bar") compares ignoring case and gives
     * a negative value.
     */
    public static class WFCategoryComparator implements Comparator<WFCategory> {

        @Override
        public int compare(WFCategory category, WFCategory otherCategory) {
            return category == null || category.getTitle() == null ? (otherCategory == null || otherCategory.getTitle() == null ? 0 : -1)
                    : otherCategory == null || otherCategory.getTitle() == null ? 1
                    : category.getTitle().compareToIgnoreCase(otherCategory.getTitle());
        }
    }

    /**
     * Applies the same rule to content items: a missing item or title comes first, and the rest
     * sort by title ignoring case.
     */
    public static class WFContentComparator<Content extends WFSubContent> implements Comparator<Content> {

        @Override
        public int compare(Content content, Content otherContent) {
            return content == null || content.getTitle() == null ? (otherContent == null || otherContent.getTitle() == null ? 0 : -1)
                    : otherContent == null || otherContent.getTitle() == null ? 1
                    : content.getTitle().compareToIgnoreCase(otherContent.getTitle());
        }
    }
}
