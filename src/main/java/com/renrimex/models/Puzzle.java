package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.renrimex.Constants;
import com.renrimex.PlayPuzzleActivity;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PuzzleView;
import com.renrimex.helpers.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * A jigsaw puzzle: its pieces in drawing order plus the edge pattern they were cut with.
 *
 * Save file (FILE_NAME inside the puzzle directory), whitespace separated integers:
 * line 1: dimension
 * line 2: horizontal edges, dimension * (dimension - 1) values of 1 or -1
 * line 3: vertical edges, same count (see PuzzleGenerator for their meaning)
 * then one line per piece in drawing order: index x y group
 */
public class Puzzle {

	static final String FILE_NAME = "puzzle.txt";

	/**
	 * Called at the end of the loading constructor, and only when set.
	 */
	public static IPuzzleStateChanged puzzleLoadedEvent;
	// the last generated or loaded puzzle, used by solve(null)
	private static Puzzle current;

	// pieces in drawing order, the last one is on top
	public ArrayList<Piece> pieces;

	private int dimension;
	private int[] hEdges;
	private int[] vEdges;

	// used by the generator
	Puzzle(int dimension, int[] hEdges, int[] vEdges, ArrayList<Piece> pieces) {
		this.dimension = dimension;
		this.hEdges = hEdges;
		this.vEdges = vEdges;
		this.pieces = pieces;
		// Each new puzzle takes over current, even if an older one is still on screen.
		current = this;
	}

	/**
	 * Restores a game saved by savePuzzle: cuts the same shapes again from
	 * UIApplication.currentPuzzleImage and puts every piece back in its place and group.
	 */
	public Puzzle(Context ctx, String path) {
		int[] data = readInts(new File(path, FILE_NAME));
		int pos = 0;
		// Dimension must be positive before any sizes are derived from it.
		if (data.length < 1 || data[0] <= 0) {
			throw new IllegalStateException("Bad puzzle file " + path);
		}
		dimension = data[pos++];
		// Example: dimension 4 gives 12 edges each way and 16 pieces, so the file must hold 1 + 24
		// + 64 = 89 numbers.
		int edges = dimension * (dimension - 1);
		int total = dimension * dimension;
		// Too few or too many numbers reject the file before any piece is read.
		if (data.length != 1 + 2 * edges + 4 * total) {
			throw new IllegalStateException("Bad puzzle file " + path);
		}
		hEdges = new int[edges];
		vEdges = new int[edges];
		for (int i = 0; i < edges; i++) {
			hEdges[i] = checkEdge(data[pos++]);
		}
		for (int i = 0; i < edges; i++) {
			vEdges[i] = checkEdge(data[pos++]);
		}

		// Positions come from the file; the pieces are taken from cut by their saved index.
		ArrayList<Piece> cut = PuzzleGenerator.cut(ctx, dimension, hEdges, vEdges);
		pieces = new ArrayList<Piece>(total);
		HashMap<Integer, PuzzleGroup> groups = new HashMap<Integer, PuzzleGroup>();
		// seen rejects a repeated index. With exactly total entries, that also means every piece
		// appears once.
		boolean[] seen = new boolean[total];
		for (int i = 0; i < total; i++) {
			int index = data[pos++];
			int x = data[pos++];
			int y = data[pos++];
			int savedSerial = data[pos++];
			if (index < 0 || index >= total || seen[index]) {
				throw new IllegalStateException("Bad piece index " + index + " in " + path);
			}
			seen[index] = true;
			Piece piece = cut.get(index);
			piece.setPosition(x, y);
			// The saved serial is only a map key that tells the groups apart; equal keys share one
			// new group.
			PuzzleGroup group = groups.get(savedSerial);
			if (group == null) {
				group = new PuzzleGroup();
				groups.put(savedSerial, group);
			}
			group.add(piece);
			// File order becomes the drawing order.
			pieces.add(piece);
		}
		// Set only after a complete read: a bad file throws first and leaves current as it was.
		current = this;

		if (puzzleLoadedEvent != null) {
			puzzleLoadedEvent.onPuzzleLoaded();
		}
	}

	public ArrayList<Piece> getPieces() {
		return pieces;
	}

	/**
	 * Paints the pieces in list order. The dragged group (PuzzleView.tapped's group while
	 * PuzzleView.drawJustOne) is painted where its first member is: all highlights, then all
	 * pieces, so a highlight never covers a piece of the same group.
	 */
	public void draw(Canvas canvas) {
		PuzzleGroup dragged = null;
		// Both PuzzleView statics must be set for any group to count as dragged.
		if (PuzzleView.drawJustOne && PuzzleView.tapped != null) {
			dragged = PuzzleView.tapped.getGroup();
		}
		boolean draggedDrawn = false;
		for (Piece piece : pieces) {
			if (dragged != null && piece.getGroup() == dragged) {
				// The dragged group is drawn once, at its first member's slot; its later members
				// are skipped.
				if (!draggedDrawn) {
					draggedDrawn = true;
					for (Piece member : pieces) {
						if (member.getGroup() == dragged) {
							drawBitmap(canvas, member.dragingBgd, member);
						}
					}
					for (Piece member : pieces) {
						if (member.getGroup() == dragged) {
							drawBitmap(canvas, member.display, member);
						}
					}
				}
				continue;
			}
			drawBitmap(canvas, piece.display, piece);
		}
	}

	private static void drawBitmap(Canvas canvas, Bitmap bitmap, Piece piece) {
		// Null or recycled bitmaps are skipped, so drawing after recycling does not fail.
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, piece.getX(), piece.getY(), null);
		}
	}

	/**
	 * Puts every piece at a random place fully inside width x height (at 0 where it does not
	 * fit), each in a group of its own.
	 */
	public void shuffle(int width, int height) {
		Random random = new Random();
		for (Piece piece : pieces) {
			// Bitmaps are square, so the width serves both axes. Example: an area 1000 wide with a
			// 150 px piece gives x in 0..850.
			int maxX = Math.max(0, width - piece.getWidth());
			int maxY = Math.max(0, height - piece.getWidth());
			piece.setPosition(random.nextInt(maxX + 1), random.nextInt(maxY + 1));
			// Every piece leaves its old group for a new one of its own.
			new PuzzleGroup().add(piece);
		}
	}

	/**
	 * Puts every piece in its solved place relative to piece 0 and joins them into one group.
	 * The list is first sorted into solved order, so piece 0 is the top-left piece.
	 *
	 * @param puzzle the puzzle to solve, or null for the last generated or loaded one
	 */
	public static void solve(Puzzle puzzle) {
		Puzzle p = puzzle != null ? puzzle : current;
		if (p == null || p.pieces == null || p.pieces.isEmpty()) {
			return;
		}
		// Sorting also changes the drawing order, since pieces is that list.
		Collections.sort(p.pieces, new Comparator<Piece>() {
			@Override
			public int compare(Piece a, Piece b) {
				// Indexes are small and non-negative, so the subtraction cannot overflow.
				return a.index - b.index;
			}
		});
		// After the sort this is index 0. Everything is placed relative to where it lies now, so
		// the picture does not jump.
		Piece first = p.pieces.get(0);
		PuzzleGroup group = first.getGroup();
		for (Piece piece : p.pieces) {
			piece.setPosition(first.getX() + (piece.col - first.col) * piece.cell, first.getY() + (piece.row - first.row) * piece.cell);
			// Each other group is merged once into the first piece's group; pieces already moved
			// there are skipped.
			if (piece.getGroup() != group) {
				group.merge(piece.getGroup());
			}
		}
	}

	/**
	 * Writes the layout into the directory path. Unless this is the first save, it also stores
	 * the elapsed time and the game state, as the slide puzzle does.
	 */
	public void savePuzzle(Context ctx, String path, boolean firstSave) {
		if (!firstSave) {
			if (UIApplication.currentSelectedPuzzle != null && PlayPuzzleActivity.chronometer != null) {
				// Read back from the chronometer text, so the saved time is only as precise as
				// what it shows.
				UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString());
			}

			if (UIApplication.currentSelectedPuzzle != null) {
				UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED, UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()], PuzzleMode.JIGSAW);
				if (UIApplication.currentSelectedListItem != null) {
					UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED);
				}
			}
		}

		File dir = new File(path);
		// A failed mkdirs is not checked here; it shows up as an IOException when the file is
		// opened.
		dir.mkdirs();
		StringBuilder sb = new StringBuilder();
		sb.append(dimension).append('\n');
		appendLine(sb, hEdges);
		appendLine(sb, vEdges);
		for (Piece piece : pieces) {
			// The group serial is stored only so that loading can tell groups apart.
			sb.append(piece.index).append(' ').append(piece.getX()).append(' ').append(piece.getY()).append(' ')
					.append(piece.getGroup().serial).append('\n');
		}

		BufferedWriter writer = null;
		try {
			// FileWriter replaces the earlier save instead of adding to it.
			writer = new BufferedWriter(new FileWriter(new File(dir, FILE_NAME)));
			writer.write(sb.toString());
		} catch (IOException e) {
			// A failed save is only logged; the caller is not told.
			Log.e("Puzzle", "Could not save puzzle to " + path, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e("Puzzle", "Could not save puzzle to " + path, e);
				}
			}
		}
	}

	private static void appendLine(StringBuilder sb, int[] values) {
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(values[i]);
		}
		sb.append('\n');
	}

	/**
	 * Only 1 and -1 are allowed; inner edges are never flat.
	 */
	private static int checkEdge(int value) {
		if (value != 1 && value != -1) {
			throw new IllegalStateException("Bad edge value " + value);
		}
		return value;
	}

	// all integers of the file, ignoring line breaks
	private static int[] readInts(File file) {
		// Line breaks carry no meaning here; the layout is checked by the count of numbers alone.
		ArrayList<Integer> values = new ArrayList<Integer>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				// The line is trimmed and split on runs of whitespace, so no empty token reaches
				// parseInt.
				for (String token : line.split("\\s+")) {
					values.add(Integer.parseInt(token));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read puzzle file " + file, e);
		} catch (NumberFormatException e) {
			// Any token that is not an integer rejects the whole file.
			throw new IllegalStateException("Bad puzzle file " + file, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}
}
