/*
 * Declares objects that refresh themselves through one no-argument update call.
 */
package com.weltazo.wflibrary.map;

interface Updatable {

    void update();
}
