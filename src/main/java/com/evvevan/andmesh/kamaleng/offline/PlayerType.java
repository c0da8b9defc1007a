/*
 * A single-value enum, so code that switches on it has only STREAM to handle.
 */
package com.evvevan.andmesh.kamaleng.offline;

/**
 * How the audio screen plays its tracks; this app streams them.
 */
public enum PlayerType {
    STREAM
}
