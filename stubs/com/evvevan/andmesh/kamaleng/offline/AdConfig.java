package com.evvevan.andmesh.kamaleng.offline;

/**
 * Stand-in for the ad service's settings, which is not rebuilt: no ad is shown and the ad layout
 * stays empty.
 */
public class AdConfig {

    /** Where an ad would be placed on a screen; NONE places none. */
    public enum Position {
        NONE
    }
}
