package com.weltazo.wflibrary.pathfinder;

/**
 * Thrown by calculatePath when the native search leaves cellIds empty.
 */
public class PathNotFoundException extends Exception {
}
