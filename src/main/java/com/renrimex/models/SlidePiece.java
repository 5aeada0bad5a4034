package com.renrimex.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SlidePiece implements Cloneable {

    public Bitmap image;
    public boolean isEmptyPiece;
    public boolean canMoveLeft;
    public boolean canMoveRight;
    public boolean canMoveDown;
    public boolean canMoveUp;
    public int index = -1;
    /**
     * Stays 0 until the first draw, so inMe returns false for every point before then.
     */
    int pieceSize = 0;

    public Coordinate startingPoint;
    public int randomIndex;
    public int x, y;


    enum Direction {LEFT, RIGHT, DOWN, UP}

    public SlidePiece() {

    }

    public SlidePiece(boolean isEmptyPiece) {
        this.isEmptyPiece = isEmptyPiece;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    /**
     * Draws this piece.
     *
     * @param canvas the canvas
     */
    public void draw(Canvas canvas) {

        canvas.drawBitmap(image, SlidePuzzle.frameOffset + x, SlidePuzzle.frameOffset + y, null);
        // Pieces are taken as square. Width serves as both extent checks in inMe.
        pieceSize = image.getWidth();

    }

    /**
     * Is the given location inside the bounds of this piece?
     *
     * @param xLoc the x loc
     * @param yLoc the y loc
     * @return true if inside
     */
    public boolean inMe(float xLoc, float yLoc) {
        return (xLoc >= x && xLoc < x + pieceSize) &&
                (yLoc >= y && yLoc < y + pieceSize);
    }


    /**
     * Adds the given vector to this ones position.
     *
     * @param deltaX the x vector
     * @param deltaY the y vector
     */
    public void translate(int deltaX, int deltaY) {
        int x = getX();
        int y = getY();

        x += deltaX;
        y += deltaY;

        setX(x);
        setY(y);
    }

}
