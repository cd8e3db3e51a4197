/*
 * An empty interface with no methods, usable only as a type.
 */
package com.weltazo.wflibrary.map;

public interface MapLayer {
}
