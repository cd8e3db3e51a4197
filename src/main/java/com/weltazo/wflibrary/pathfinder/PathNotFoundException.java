package com.weltazo.wflibrary.pathfinder;

/**
 * Thrown by calculatePath when the native search leaves cellIds empty, and by the paths when
 * content has no valid position.
 */
public class PathNotFoundException extends Exception {
}
