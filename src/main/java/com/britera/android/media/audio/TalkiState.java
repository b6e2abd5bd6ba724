/*
 * Declares the four states of a Talki session as constants with no data or behaviour of their own.
 */
package com.britera.android.media.audio;

public enum TalkiState {
    IDLE,
    RECORDING,
    CONNECTED,
    PAUSED
}
