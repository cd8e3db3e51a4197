package com.weltazo.wflibrary.content;

/**
 * Interface for a category object.
 *
 */
@SuppressWarnings("WeakerAccess")
public interface WFCategory extends WFSubContent {
}
