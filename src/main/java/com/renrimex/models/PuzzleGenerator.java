package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renrimex.UIApplication;

import java.util.ArrayList;
import java.util.Random;

/**
 * Cuts UIApplication.currentPuzzleImage into interlocking jigsaw pieces.
 *
 * Edge pattern: hEdges[r * (dim - 1) + c] is the edge between (r, c) and (r, c + 1), vEdges[r *
 * dim + c] the edge between (r, c) and (r + 1, c). 1 means the first piece (left / upper) has the
 * tab and the second the blank, -1 the other way round.
 */
public class PuzzleGenerator {

	// side of a piece bitmap (cell plus tab margins), set on every cut
	public static int pieceSize;

	// tab shape in edge units (cell = 1): round head on a neck, centred on the edge
	static final float TAB_CENTER = 0.13f;
	/**
	 * The head reaches TAB_CENTER + TAB_RADIUS = 0.24 of a cell beyond the edge, so MARGIN must
	 * stay above that.
	 */
	static final float TAB_RADIUS = 0.11f;
	static final float TAB_NECK = 0.07f;
	// margin around the cell, leaves room for the tab (0.24) and the highlight stroke
	static final float MARGIN = 0.3f;

	// the tab outline as (t, h) points: a line, four cubics, a line
	private static final float K = 0.5523f * TAB_RADIUS;
	/**
	 * 28 floats: a start point, four cubics of three points each, then an end point. K = 0.5523 ×
	 * radius makes each cubic a close quarter-circle arc. h is multiplied by the side's sign, so
	 * -1 mirrors the tab inwards into a blank.
	 */
	private static final float[] TAB = {
			0.38f, 0f,
			0.48f, 0.04f, 0.39f, 0.07f, 0.5f - TAB_RADIUS, TAB_CENTER,
			0.5f - TAB_RADIUS, TAB_CENTER + K, 0.5f - K, TAB_CENTER + TAB_RADIUS, 0.5f, TAB_CENTER + TAB_RADIUS,
			0.5f + K, TAB_CENTER + TAB_RADIUS, 0.5f + TAB_RADIUS, TAB_CENTER + K, 0.5f + TAB_RADIUS, TAB_CENTER,
			0.61f, 0.07f, 0.52f, 0.04f, 0.62f, 0f,
			1f, 0f };

	private Context context;
	private Random random = new Random();

	public PuzzleGenerator(Context context) {
		this.context = context;
	}

	/**
	 * Cuts a new puzzle with a random edge pattern. The pieces start in their solved layout, each
	 * in its own group; PuzzleView shuffles them on the first draw.
	 */
	public Puzzle generatePuzzle(Context ctx, int dimension, String puzzleID) {
		if (dimension <= 0) {
			throw new IllegalArgumentException("Bad puzzle dimension " + dimension);
		}
		// Both arrays hold dimension * (dimension - 1) edges, so one loop fills them. For
		// dimension 1 they are empty and the single piece has four flat sides.
		int[] hEdges = new int[dimension * (dimension - 1)];
		int[] vEdges = new int[dimension * (dimension - 1)];
		for (int i = 0; i < hEdges.length; i++) {
			hEdges[i] = random.nextBoolean() ? 1 : -1;
			vEdges[i] = random.nextBoolean() ? 1 : -1;
		}

		// A null ctx falls back to the context given to the constructor.
		ArrayList<Piece> pieces = cut(ctx != null ? ctx : context, dimension, hEdges, vEdges);
		for (Piece piece : pieces) {
			piece.setPosition(piece.col * piece.cell, piece.row * piece.cell);
			// Each piece gets a fresh group, so serials run consecutively in index order.
			new PuzzleGroup().add(piece);
		}
		Puzzle puzzle = new Puzzle(dimension, hEdges, vEdges, pieces);

		if (Puzzle.puzzleLoadedEvent != null) {
			Puzzle.puzzleLoadedEvent.onPuzzleLoaded();
		}
		return puzzle;
	}

	/**
	 * Cuts the pieces for the given edge pattern, in solved order (index = row * dimension + col),
	 * with neighbours linked. Positions and groups are left for the caller.
	 */
	static ArrayList<Piece> cut(Context ctx, int dimension, int[] hEdges, int[] vEdges) {
		Bitmap image = UIApplication.currentPuzzleImage;
		if (image == null || image.isRecycled()) {
			throw new IllegalStateException("No puzzle image");
		}
		// Multiplies before each divide in int arithmetic. A 720 px screen gives 720 * 588 / 720 =
		// 588, then * 6 / 10 = 352; with dimension 4 that is a cell of 88.
		int board = UIApplication.screenWidth * 588 / 720 * 6 / 10;
		int cell = board / dimension;
		if (cell <= 0) {
			throw new IllegalStateException("Board too small: " + board);
		}
		// Rounds the board down to whole cells so the scaled image splits exactly; 350 with
		// dimension 4 gives cell 87 and board 348.
		board = cell * dimension;
		// Cell 88: margin ceil(26.4) = 27, piece bitmap 88 + 54 = 142 px.
		int margin = (int) Math.ceil(cell * MARGIN);
		int size = cell + 2 * margin;
		pieceSize = size;

		Bitmap scaled = Bitmap.createScaledBitmap(image, board, board, true);

		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(Color.BLACK);

		Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// SRC_IN keeps picture pixels only where the black fill already is, so the fill must be
		// drawn first.
		picture.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(Math.max(1.5f, cell / 50f));
		outline.setColor(Color.argb(128, 0, 0, 0));

		Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
		glow.setStyle(Paint.Style.FILL_AND_STROKE);
		glow.setStrokeJoin(Paint.Join.ROUND);
		// Half the glow stroke spills past the outline: at cell 88 that is 3.7 px beyond the 21 px
		// tab, still inside the 27 px margin.
		glow.setStrokeWidth(Math.max(2f, cell / 12f));
		glow.setColor(Color.argb(140, 255, 255, 255));

		int total = dimension * dimension;
		ArrayList<Piece> pieces = new ArrayList<Piece>(total);
		for (int row = 0; row < dimension; row++) {
			for (int col = 0; col < dimension; col++) {
				int[] sides = new int[4];
				// top, right, bottom, left; the piece named first in an edge has its tab when 1
				sides[0] = row > 0 ? -vEdges[(row - 1) * dimension + col] : 0;
				sides[1] = col < dimension - 1 ? hEdges[row * (dimension - 1) + col] : 0;
				sides[2] = row < dimension - 1 ? vEdges[row * dimension + col] : 0;
				sides[3] = col > 0 ? -hEdges[row * (dimension - 1) + col - 1] : 0;

				Piece piece = new Piece(ctx, row * dimension + col, row, col, cell, margin, sides, total);
				Path path = piecePath(sides, margin, cell);

				piece.display = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(piece.display);
				canvas.drawPath(path, fill);
				// Shifts the board so this cell lands at (margin, margin); tabs take their picture
				// from the neighbouring cell.
				canvas.drawBitmap(scaled, margin - col * cell, margin - row * cell, picture);
				canvas.drawPath(path, outline);

				piece.original = Bitmap.createBitmap(cell, cell, Bitmap.Config.ARGB_8888);
				new Canvas(piece.original).drawBitmap(scaled, -col * cell, -row * cell, null);

				piece.dragingBgd = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				new Canvas(piece.dragingBgd).drawPath(path, glow);

				pieces.add(piece);
			}
		}

		// Linked only once every piece exists, since right and bottom neighbours come later in the
		// list. Arguments go left, right, top, bottom.
		for (Piece piece : pieces) {
			int row = piece.row;
			int col = piece.col;
			piece.setNeighbours(col > 0 ? pieces.get(piece.index - 1) : null,
					col < dimension - 1 ? pieces.get(piece.index + 1) : null,
					row > 0 ? pieces.get(piece.index - dimension) : null,
					row < dimension - 1 ? pieces.get(piece.index + dimension) : null);
		}

		// createScaledBitmap can return the source itself when the size already matches; recycling
		// it then would destroy the shared puzzle image.
		if (scaled != image) {
			scaled.recycle();
		}
		return pieces;
	}

	// the piece outline, clockwise from the cell's top-left corner
	private static Path piecePath(int[] sides, float m, float c) {
		Path path = new Path();
		path.moveTo(m, m);
		// Each side runs clockwise from t = 0 to t = 1, so a side ends where the next begins and a
		// flat side needs only its end point.
		for (int side = 0; side < 4; side++) {
			int s = sides[side];
			if (s == 0) {
				path.lineTo(px(side, 1f, 0f, m, c), py(side, 1f, 0f, m, c));
				continue;
			}
			int i = 0;
			path.lineTo(px(side, TAB[i], s * TAB[i + 1], m, c), py(side, TAB[i], s * TAB[i + 1], m, c));
			i += 2;
			for (int k = 0; k < 4; k++, i += 6) {
				path.cubicTo(px(side, TAB[i], s * TAB[i + 1], m, c), py(side, TAB[i], s * TAB[i + 1], m, c),
						px(side, TAB[i + 2], s * TAB[i + 3], m, c), py(side, TAB[i + 2], s * TAB[i + 3], m, c),
						px(side, TAB[i + 4], s * TAB[i + 5], m, c), py(side, TAB[i + 4], s * TAB[i + 5], m, c));
			}
			// After the four cubics i is 26, the closing (1, 0) point.
			path.lineTo(px(side, TAB[i], s * TAB[i + 1], m, c), py(side, TAB[i], s * TAB[i + 1], m, c));
		}
		path.close();
		return path;
	}

	// edge point (t along the edge, h outwards, in cells) to bitmap x
	private static float px(int side, float t, float h, float m, float c) {
		// h > 0 points out of the cell, so a tab grows into the margin and a blank into the cell.
		switch (side) {
		case 0:
			return m + t * c; // top, left to right
		case 1:
			return m + c + h * c; // right, top to bottom
		case 2:
			return m + (1 - t) * c; // bottom, right to left
		default:
			return m - h * c; // left, bottom to top
		}
	}

	// edge point to bitmap y
	private static float py(int side, float t, float h, float m, float c) {
		switch (side) {
		case 0:
			return m - h * c;
		case 1:
			return m + t * c;
		case 2:
			return m + c + h * c;
		default:
			return m + (1 - t) * c;
		}
	}
}
