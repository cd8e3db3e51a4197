/*
 * Display state shared by the venue screens: all venues, or one venue's buildings.
 */
package com.weltazo.android.content.venues;

enum Mode { VENUE, BUILDING }
