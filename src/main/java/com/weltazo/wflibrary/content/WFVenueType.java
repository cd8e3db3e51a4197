/*
 * Empty serializable marker type for a venue type, declaring no members.
 */
package com.weltazo.wflibrary.content;

import java.io.Serializable;

public interface WFVenueType extends Serializable {
}
