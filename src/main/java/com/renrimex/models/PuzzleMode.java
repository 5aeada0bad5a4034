/*
 * Names the three puzzle modes, each tagged with a fixed integer that getValue returns.
 */
package com.renrimex.models;

public enum PuzzleMode {

    JIGSAW    (0),
    SLIDE     (1),
    COMBINATION  (2);

    private final int value;

    PuzzleMode(int value) {

        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
