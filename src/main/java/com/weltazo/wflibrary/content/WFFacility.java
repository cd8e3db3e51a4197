package com.weltazo.wflibrary.content;

/**
 * Interface for a facility object of the Weltazo platform.
 *
 */
@SuppressWarnings("WeakerAccess")
public interface WFFacility extends WFMapContent {
}
