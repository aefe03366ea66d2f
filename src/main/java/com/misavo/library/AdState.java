/*
 * Lifecycle states of an ad, from idle through loading to playing.
 */
package com.misavo.library;

enum AdState {
    IDLE,
    INITIALIZING,
    STOPPED,
    LOADED,
    PLAYING
}
