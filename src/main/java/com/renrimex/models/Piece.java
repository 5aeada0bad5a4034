package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.renrimex.R;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.helpers.SoundManager;

/**
 * One jigsaw piece. Its bitmaps are the cell plus a margin on every side for the tabs, and x, y
 * is the top-left of that bitmap. In the solved layout the right neighbour sits at (x + cell, y)
 * and the bottom one at (x, y + cell).
 */
public class Piece {

	/**
	 * Static, so one listener serves every piece. When it is null, solving is not reported.
	 */
	public static IPuzzleStateChanged puzzleStateChangedListener;

	// the picture clipped to the piece shape
	public Bitmap display;
	// the square cell cut, no shape
	public Bitmap original;
	// highlight of the shape, drawn under the piece while it is dragged
	public Bitmap dragingBgd;

	private Context context;
	private int x, y;
	private PuzzleGroup group;
	private Piece left, right, top, bottom;

	// solved place: index = row * dimension + col
	final int index;
	final int row;
	final int col;
	// cell side, tab margin and bitmap side, in pixels
	final int cell;
	final int margin;
	final int size;
	// top, right, bottom, left: 1 tab, -1 blank, 0 flat
	final int[] sides;
	// number of pieces in the whole puzzle
	final int total;

	Piece(Context context, int index, int row, int col, int cell, int margin, int[] sides, int total) {
		this.context = context;
		this.index = index;
		this.row = row;
		this.col = col;
		this.cell = cell;
		this.margin = margin;
		// Example: cell 100 and margin 25 give a 150 px square bitmap.
		this.size = cell + 2 * margin;
		this.sides = sides;
		this.total = total;
	}

	/**
	 * Resets the serial counter of the groups. Pieces are numbered by their solved place, so they
	 * have no counter of their own.
	 */
	public static void resetSerial() {
		// Only the group counter is touched; no piece state changes.
		PuzzleGroup.nextSerial = 0;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	// bitmap side, kept even after the bitmaps are recycled
	public int getWidth() {
		return size;
	}

	// no rotation in this game
	public int getOrientation() {
		return 0;
	}

	public PuzzleGroup getGroup() {
		return group;
	}

	public Piece getLeft() {
		return left;
	}

	public Piece getRight() {
		return right;
	}

	public Piece getTop() {
		return top;
	}

	public Piece getBottom() {
		return bottom;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setGroup(PuzzleGroup group) {
		this.group = group;
	}

	void setNeighbours(Piece left, Piece right, Piece top, Piece bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	/**
	 * True when the point is on the piece shape: inside the cell and outside its blanks, or
	 * inside one of its tabs. Worked out from the tab geometry, not from pixels, so clicks in the
	 * transparent corners fall through to pieces below.
	 */
	public boolean inMe(int px, int py) {
		// Nothing outside the bitmap square is hit, tabs included.
		if (px < x || py < y || px >= x + size || py >= y + size) {
			return false;
		}
		// point in cell units, (0,0) is the cell's top-left
		float u = (px - x - margin) / (float) cell;
		float v = (py - y - margin) / (float) cell;
		boolean inside = u >= 0 && u < 1 && v >= 0 && v < 1;
		// Tabs add area beyond an edge, and blanks cut area inside it, tested by mirroring h.
		// Sides are checked top, right, bottom, left, and a later side wins where two overlap.
		for (int side = 0; side < 4; side++) {
			// t runs along the edge, h points out of the cell
			float t, h;
			switch (side) {
			case 0:
				t = u;
				h = -v;
				break;
			case 1:
				t = v;
				h = u - 1;
				break;
			case 2:
				t = u;
				h = v - 1;
				break;
			default:
				t = v;
				h = -u;
				break;
			}
			if (sides[side] == 1 && inKnob(t, h)) {
				inside = true;
			} else if (sides[side] == -1 && inKnob(t, -h)) {
				inside = false;
			}
		}
		return inside;
	}

	// the tab as a round head on a straight neck, in edge units
	private static boolean inKnob(float t, float h) {
		// Only the side of the edge that h points to counts; h is 0 on the edge itself.
		if (h < 0) {
			return false;
		}
		float dt = t - 0.5f;
		float dh = h - PuzzleGenerator.TAB_CENTER;
		if (dt * dt + dh * dh <= PuzzleGenerator.TAB_RADIUS * PuzzleGenerator.TAB_RADIUS) {
			return true;
		}
		// The neck fills the gap between the edge and the head's centre, within TAB_NECK of the
		// edge middle.
		return Math.abs(dt) <= PuzzleGenerator.TAB_NECK && h <= PuzzleGenerator.TAB_CENTER;
	}

	// distance within which a neighbour counts as in place
	private int snapDistance() {
		// Integer division: cell 100 snaps within 25 px on each axis.
		return cell / 4;
	}

	// true if other sits within snapping distance of (wantX, wantY)
	private boolean near(Piece other, int wantX, int wantY) {
		// A missing neighbour on the border is never near. Each axis is checked on its own, so the
		// snap area is a square.
		return other != null && Math.abs(other.x - wantX) <= snapDistance() && Math.abs(other.y - wantY) <= snapDistance();
	}

	public boolean inLeft() {
		return near(left, x - cell, y);
	}

	public boolean inRight() {
		return near(right, x + cell, y);
	}

	public boolean inTop() {
		return near(top, x, y - cell);
	}

	public boolean inBottom() {
		return near(bottom, x, y + cell);
	}

	/**
	 * Moves this piece's whole group so that this piece sits exactly in its place beside other,
	 * then joins the two groups (other's group and serial are kept). Does nothing when both are
	 * already in the same group.
	 */
	public void snap(Piece other) {
		// Already in one group: no move, no sound, no solved check.
		if (other == null || other.group == group) {
			return;
		}
		// Worked out from grid offsets, so it holds for any two pieces. Example: other at 300,200
		// with this piece one column right gives 400,200.
		int wantX = other.x + (col - other.col) * cell;
		int wantY = other.y + (row - other.row) * cell;
		// translate subtracts its arguments
		group.translate(x - wantX, y - wantY);
		// Moved before merging, so the pieces arrive at their final places. This group's pieces
		// join other's group.
		other.group.merge(group);

		SoundManager.getInstance(context).playSounds(R.raw.puzzle_connect);

		// Solved once the merged group holds every piece.
		if (other.group.group.size() >= total && puzzleStateChangedListener != null) {
			puzzleStateChangedListener.onPuzzleSolved();
		}
	}
}
