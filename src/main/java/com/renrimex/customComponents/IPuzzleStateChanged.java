package com.renrimex.customComponents;

/**
 * What a puzzle tells the screen that plays it, and what the play screens tell the level setup
 * screen.
 */
public interface IPuzzleStateChanged {

    void onPuzzleLoaded();

    void onPuzzleSolved();

    /**
     * The meaning of state is agreed between the caller and the implementer.
     */
    void onResolveNewState(int state);
}
