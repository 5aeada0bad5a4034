package com.renrimex.models;

import java.util.ArrayList;

/**
 * A set of pieces that are joined together and move as one. Groups are told apart by serial,
 * which comes from a counter shared by all groups (reset by Piece.resetSerial). Groups are only
 * created in whole batches (cut, shuffle, load), so serials are unique within a puzzle.
 */
public class PuzzleGroup {

	// next serial to hand out
	static int nextSerial = 0;

	// members of this group
	public ArrayList<Piece> group = new ArrayList<Piece>();
	public int serial;

	PuzzleGroup() {
		serial = nextSerial++;
	}

	public int getSerial() {
		return serial;
	}

	public boolean sameGroup(Piece a, Piece b) {
		// Compares serials, not group objects.
		return a.getGroup().serial == b.getGroup().serial;
	}

	/**
	 * Moves every member by minus the arguments. Callers pass "last minus current" finger deltas,
	 * or a piece's own position to bring that piece to the origin.
	 */
	public void translate(int dx, int dy) {
		for (Piece piece : group) {
			// Subtracts, so passing current minus target moves the group by target minus current.
			piece.setPosition(piece.getX() - dx, piece.getY() - dy);
		}
	}

	// adds a piece to this group, taking it out of its old group
	void add(Piece piece) {
		PuzzleGroup old = piece.getGroup();
		// Without this early return the piece would be listed twice.
		if (old == this) {
			return;
		}
		if (old != null) {
			old.group.remove(piece);
		}
		group.add(piece);
		piece.setGroup(this);
	}

	// moves every member of other into this group; other is left empty
	void merge(PuzzleGroup other) {
		// Merging a group into itself would add to the list being iterated.
		if (other == null || other == this) {
			return;
		}
		for (Piece piece : other.group) {
			group.add(piece);
			piece.setGroup(this);
		}
		// Cleared after the loop, not during it, so the iteration over other.group stays valid.
		other.group.clear();
	}
}
