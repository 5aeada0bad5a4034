package com.renrimex.customComponents;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renrimex.models.SlidePiece;
import com.renrimex.models.SlidePuzzle;

/**
 * Moves two slide pieces to each other's places over the animation's duration, redrawing the
 * board as they go, so they stand in their new places when the animation ends.
 */
public class CustomAnimation extends Animation {

    private final SlidePuzzle slidePuzzle;
    private final SlidePiece first, second;
    private final int firstX, firstY, secondX, secondY;

    /**
     * pieces must hold at least two entries. Start positions are taken now, so the pieces must not
     * move before the animation runs.
     */
    public CustomAnimation(SlidePuzzle slidePuzzle, SlidePiece[] pieces) {
        this.slidePuzzle = slidePuzzle;
        first = pieces[0];
        second = pieces[1];
        firstX = first.x;
        firstY = first.y;
        secondX = second.x;
        secondY = second.y;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At time 0 each piece is at its own start, and at 1 they have swapped. Pieces at x 0 and
        // 100 both stand at 50 halfway.
        first.setX(Math.round(firstX + (secondX - firstX) * interpolatedTime));
        first.setY(Math.round(firstY + (secondY - firstY) * interpolatedTime));
        second.setX(Math.round(secondX + (firstX - secondX) * interpolatedTime));
        second.setY(Math.round(secondY + (firstY - secondY) * interpolatedTime));
        slidePuzzle.invalidate();
    }
}
