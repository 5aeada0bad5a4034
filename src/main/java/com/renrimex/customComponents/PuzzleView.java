package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.renrimex.PlayPuzzleActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.renrimex.models.PuzzleGenerator;
import com.renrimex.models.PuzzleGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Draws and drags the puzzle pieces. Puzzle state and scroll limits are static, so they are shared
 * across instances and outlive the view.
 */
public class PuzzleView extends View implements Animation.AnimationListener {

	// instance of the puzzle contained in this view
	public static Puzzle puzzle;
	// instance for the piece that was tapped bu user
	public static Piece tapped;
	// if this is true draw only pieces in tapped piece's group
	public static boolean drawJustOne = false;
	private boolean firstDraw = true;

	
	private float scale = 1f;
	public static int pauseX;
	public static int pauseY;
	private boolean scrooling;
	private boolean beginMove;
	Activity mActivity;
	public static int maxLeft;
	public static int maxRight;
	public static int maxTop;
	public static int maxBottom;

	int currentMaxBottom;
	int currentMaxTop;
	int currentMaxRight;
	int currentMaxLeft;

	Piece currEndTop;
	Piece currEndBottom;
	Piece currEndLeft;
	Piece currEndRight;

	private float mLastTouchX;
	private float mLastTouchY;
	private static final int INVALID_POINTER_ID = -1;

	int mActivePointerId;

	/**
	 * Computes drag bounds from the piece width, falling back to PuzzleGenerator.pieceSize. Pieces
	 * wider than a fifth of the screen width may hang half a piece past the edges. For example,
	 * with 1080px width and 200px pieces, 100 > 108 is false, so the bounds are 0 to 880.
	 */
	public static void setScrollLimits(RelativeLayout mainLayoutHolder) {

		int viewHeight = mainLayoutHolder.getHeight();
		int pieceSize;
		// get(0) throws on an empty piece list. This check guards only against a null list or a
		// null first piece.
		if (puzzle == null || puzzle.getPieces() == null || puzzle.getPieces().get(0) == null
				|| puzzle.getPieces().get(0).getWidth() <= 0) {
			pieceSize = PuzzleGenerator.pieceSize;
		} else {
			pieceSize = puzzle.getPieces().get(0).getWidth();
		}

		int halfPieceSize = pieceSize / 2;

		// check if puzzle is cut or not
		if (halfPieceSize > UIApplication.screenWidth / 10) {
			// puzzle is cut
			maxLeft = -pieceSize / 2;
			maxRight = UIApplication.screenWidth - halfPieceSize;
			maxTop = -pieceSize / 2;
			maxBottom = viewHeight - halfPieceSize;

		} else {
			// puzzle is not cut
			maxLeft = 0;
			maxRight = UIApplication.screenWidth - pieceSize;
			maxTop = 0;
			maxBottom = viewHeight - pieceSize;

		}

	}

	// default constructor 1
	public PuzzleView(Activity context) {
		super(context);
		mActivity = context;
	}

	// default constructor 2
	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// default constructor 3
	public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Loads a new instance of puzzle
	 * 
	 * @param numPieces number of pieces to generate the puzzle
	 * @param puzzleImageFileLocation - this can be the location of a jpeg file
	 *            or of a .jps file
	 */
	public void loadPuzzle(int numPieces, String puzzleImageFileLocation) {
		long n1 = System.currentTimeMillis();

		PuzzleGenerator generator = new PuzzleGenerator(getContext());
		// generatePuzzle throws when the picture cannot be cut; it does not return null.
		puzzle = generator.generatePuzzle(getContext(), numPieces, puzzleImageFileLocation);
		long n2 = System.currentTimeMillis();
		// save it to disk to... well... save the puzzle ;)
		if (puzzle != null) {
			puzzle.savePuzzle(getContext(), Utils.getPuzzleDirectoryLocation(getContext(), puzzleImageFileLocation, numPieces), true);
		}
		Piece.resetSerial(); // reset serial numbers for the piece and group
		long n3 = System.currentTimeMillis();
	}

	/**
	 * Loads a puzzle from its .jps file
	 * 
	 * @param path
	 *            the location of the puzzle's .jps file
	 */
	public void loadPuzzle(String path) {
		puzzle = new Puzzle(getContext(), path);
		// A puzzle loaded from file keeps its saved layout, so the first-draw shuffle is skipped.
		firstDraw = false;
		Piece.resetSerial(); // reset serial numbers for the piece and group
	}

	/**
	 * saves the puzzle to the path
	 * 
	 * @param path
	 *            - where to save the puzzle file
	 */
	public void savePuzzle(String path) {
		if (puzzle != null) {
			puzzle.savePuzzle(getContext(), path, false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDraw(Canvas canvas) {
		if (firstDraw) {
			firstDraw = false;
			// Shuffling waits until the first draw so that getWidth and getHeight hold real sizes.
			puzzle.shuffle(getWidth(), getHeight()); // shuffle puzzle if it was not loaded from file
		}
		puzzle.draw(canvas);
	}

	/*
	 * When user touches screen, we check which piece is hit and set tapped to that piece.
	 */
	private void onDown(MotionEvent event) { // scroll mode

		Piece foundPiece = null;
		// stays true when no piece was hit
		boolean noPieceHit = true;

		// Pieces are searched from the end of the list backwards because later pieces are drawn on
		// top, so the topmost hit wins.
		for (int i = puzzle.getPieces().size() - 1; i >= 0; i--) {
			Piece candidate = puzzle.getPieces().get(i);
			// Touch coordinates are divided by scale to map them into puzzle space. Scale is
			// always 1 here.
			if (candidate.inMe((int) (event.getX() / scale), (int) (event.getY() / scale))) {
				noPieceHit = false;
				foundPiece = candidate;

				// set draw just one
				// (tapped group members only) flag
				drawJustOne = true;
				// bring the group that the puzzle belongs to to front

				bringGroupToFront(foundPiece);
				// set beginMove so that a pickup sound is played
				beginMove = true;
				// select scroll mode
				scrooling = false;
				// redraw
				invalidate();

				// Touching the same piece again leaves tapped and the cached end pieces as they
				// were.
				if (foundPiece == tapped) { // check if we are scrolling the
											// same done last time
					foundPiece = null;

				}

				break;
			}
		}

		if (foundPiece != null) { // a new piece was touched.
										// update tapped piece
			
			tapped = foundPiece;

			lastTappedPiece=tapped;
			
			// All four end pieces are reset to the tapped piece here; onScroll takes the limits from
			// the group's outermost pieces.
			currEndLeft = tapped;
			currentMaxLeft = tapped.getX();
			
			currEndTop = tapped;
			currentMaxTop = tapped.getY();

			currEndRight = tapped;
			currentMaxRight = tapped.getX();
			
			currEndBottom = tapped;
			currentMaxBottom = currEndBottom.getY();

		}
		if (noPieceHit)
		tapped = null;

	}

	private void onScroll(float distanceX, float distanceY) {

		if (tapped != null) { // if piece is pressed

			if (beginMove) { // play the pickup sound if this is beginning of
								// the scroll
				beginMove = false;
				scrooling = true;
				SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_pickup);

			}

			// the limits hold for the whole group, so they are read from its outermost pieces
			Piece[] ends = getEndPieces(tapped);
			currEndLeft = ends[0];
			currEndTop = ends[1];
			currEndRight = ends[2];
			currEndBottom = ends[3];

			currentMaxLeft = currEndLeft.getX();
			currentMaxRight = currEndRight.getX();

			currentMaxTop = currEndTop.getY();
			currentMaxBottom = currEndBottom.getY();

			// Horizontal movement is blocked once the group sits at a horizontal limit and the
			// drag pushes further out. Vertical movement is blocked the same way at the vertical
			// limits.
			if (currentMaxLeft <= maxLeft && distanceX >= 0) {

				if (currentMaxTop <= maxTop && distanceY >= 0 || currentMaxBottom >= maxBottom && distanceY <= 0) {

					tapped.getGroup().translate(0, 0);

				} else {
					tapped.getGroup().translate(0, (int) (distanceY / scale));

				}
			} else if (currentMaxRight >= maxRight && distanceX <= 0) {

				if (currentMaxTop <= maxTop && distanceY >= 0 || currentMaxBottom >= maxBottom && distanceY <= 0) {

					tapped.getGroup().translate(0, 0);

				} else {

					tapped.getGroup().translate(0, (int) (distanceY / scale));
				}
			} else {
				if (currentMaxTop <= maxTop && distanceY >= 0 || currentMaxBottom >= maxBottom && distanceY <= 0) {

					// This branch does not divide by scale, unlike the others. Since scale is 1
					// the result is the same.
					tapped.getGroup().translate((int) distanceX, 0);

				} else {

					tapped.getGroup().translate((int) (distanceX / scale), (int) (distanceY / scale));
				}
			}

			invalidate();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		// While the solved animation or the pause lock is active, touches are consumed and the
		// selection is cleared.
		if (UIApplication.lockForPuzzleSolvedAnimation || PlayPuzzleActivity.pausePressedLock) {
			tapped = null;
			return true;
		}
		
		final int action = motionEvent.getActionMasked();

		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN: {

			final float x = motionEvent.getX();
			final float y = motionEvent.getY();

			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = motionEvent.getPointerId(0);
			// detect clicked view
			onDown(motionEvent);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
			final int pointerIndex = motionEvent.findPointerIndex(mActivePointerId);

			if (pointerIndex >= 0) {

				final float x = motionEvent.getX(pointerIndex);
				final float y = motionEvent.getY(pointerIndex);

				// The deltas are negated, so the values passed to onScroll are the last position
				// minus the current one.
				onScroll(-(x - mLastTouchX), -(y - mLastTouchY));

				// onScroll moves by whole pixels, so the fraction left over is kept for the next move
				mLastTouchX = x + (mLastTouchX - x) % 1;
				mLastTouchY = y + (mLastTouchY - y) % 1;

			}

			break;
		}

		case MotionEvent.ACTION_UP: {

			// For ACTION_UP the pointer index bits are always 0, so this reads the id of the first
			// pointer.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = motionEvent.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {

				// A release counts as a move only when a piece was held, even if it did not
				// actually move.
				if (tapped != null)
					UIApplication.numOfMoves[UIApplication.PUZZLE_MODE.getValue()]++;

				drawJustOne = false;
				checkSurroundings(tapped);
				// if scroll mode play
				if (scrooling) {
					scrooling = false;
					SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_drop);
				}
				// redraw
				invalidate();

				mActivePointerId = INVALID_POINTER_ID;
			}

			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			drawJustOne = false;
			scrooling = false;
			invalidate();
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}

		}

		return true;
	}

	public static void bringGroupToFront(Piece pieceToBring) {
		ArrayList<Piece> pieces = new ArrayList<Piece>();
		ArrayList<Piece> selected = new ArrayList<Piece>();
		ArrayList<Integer> inds = new ArrayList<Integer>();

		// Indices are taken from a copy because puzzle.pieces is changed below. indexOf gives the
		// first match, so duplicate entries would collapse to one index.
		pieces = (ArrayList<Piece>) puzzle.getPieces().clone();

		for (Piece piece : pieces) {
			if (pieceToBring.getGroup().sameGroup(pieceToBring, piece)) {
				inds.add(pieces.indexOf(piece));
			}
		}
		if (inds.size() > 1) {
			for (int i = 0; i < pieces.size(); i++) {
				for (int j = 0; j < inds.size(); j++) {
					// Integer == compares against the boxed value of i. This is reliable only
					// within the Integer cache range of -128 to 127.
					if (inds.get(j) == i) {
						selected.add(puzzle.pieces.get(i));
					}
				}
			}

			for (int cnt = 0; cnt < selected.size(); cnt++) {
				puzzle.pieces.remove(selected.get(cnt));
			}
			// The selected group moves to the end of the list, keeping its relative order, so it
			// draws on top and is hit-tested first.
			puzzle.pieces.addAll(selected);
		} else {
			puzzle.pieces.remove(pieceToBring);
			puzzle.pieces.add(pieceToBring);
		}

	}

	Piece lastTappedPiece;

	Piece[] getEndPieces(Piece piece) {
		Piece listOfEndPieces[] = new Piece[4];
		Piece endLeft = piece;
		Piece endTop = piece;
		Piece endRight = piece;
		Piece endBottom = piece;

		int tmpLeft = piece.getX();
		int tmpRight = piece.getX();
		int tmpTop = piece.getY();
		int tmpBottom = piece.getY();

		for (Piece groupMember : piece.getGroup().group) {


			// A member can set a new left or right extreme and a new top or bottom one at once.
			if (groupMember.getX() < tmpLeft) {
				tmpLeft = groupMember.getX();
				endLeft = groupMember;
			} else if (groupMember.getX() > tmpRight) {
				tmpRight = groupMember.getX();
				endRight = groupMember;
			}
			if (groupMember.getY() < tmpTop) {
				tmpTop = groupMember.getY();
				endTop = groupMember;
			}
			if(groupMember.getY()>tmpBottom){
				tmpBottom=groupMember.getY();
				endBottom=groupMember;
				
			}

		}

		listOfEndPieces[0] = endLeft;
		listOfEndPieces[1] = endTop;
		listOfEndPieces[2] = endRight;
		listOfEndPieces[3] = endBottom;

		return listOfEndPieces;

	}

	boolean checkSurroundings(Piece piece) {
		boolean snapped = false;

		// Pieces are only snapped when their orientation is 0.
		if (piece == null || piece.getOrientation() != 0) {
			return false;
		}

		for (Piece groupMember : piece.getGroup().group) {


			// Only the first matching neighbour in a different group is snapped, and the method
			// returns true right away.
			if (groupMember.inLeft() && groupMember.getGroup().serial != groupMember.getLeft().getGroup().serial) {
			
					groupMember.snap(groupMember.getLeft());					

					return true;
			}
			if (groupMember.inRight() && groupMember.getGroup().serial != groupMember.getRight().getGroup().serial) {
			
				groupMember.snap(groupMember.getRight());					

				return true;
			}
			if (groupMember.inTop() && groupMember.getGroup().serial != groupMember.getTop().getGroup().serial) {
			
				groupMember.snap(groupMember.getTop());					

				return true;
			}
			
			if (groupMember.inBottom() && groupMember.getGroup().serial != groupMember.getBottom().getGroup().serial) {
			
				groupMember.snap(groupMember.getBottom());					

				return true;
			}

		}

		
		
		return snapped;
	}

	/**
	 * Returns 2 if the last tapped piece itself snapped, 1 if one of its group members did, and 0
	 * otherwise. With no prior tap, a random piece is chosen.
	 */
	public int hint() {
		int val = 0;
		if (puzzle == null) {
			return val;
		}

		if (lastTappedPiece == null) {
			if (puzzle.pieces == null || puzzle.pieces.size() <= 0) {
				return val;
			}

			int randomNo = new Random().nextInt(puzzle.pieces.size());
			lastTappedPiece = puzzle.pieces.get(randomNo);

		}

		if (snapWithPiece(lastTappedPiece)) {

			val = 2;

		} else {
			// look in group members

			for (Piece groupMember : lastTappedPiece.getGroup().group) {

				if (snapWithPiece(groupMember)) {
					val = 1;
					break;

				}

			}


		}
		invalidate();
		return val;

	}

	boolean snapWithPiece(Piece checkPiece) {
		boolean madeSnap = false;

		PuzzleGroup puzzleGroup = checkPiece.getGroup();

		// Only one neighbour is snapped per call, in the order left, right, top, bottom.
		// Neighbours already in the same group are skipped.
		if (checkPiece.getLeft() != null && puzzleGroup.getSerial() != checkPiece.getLeft().getGroup().getSerial()) {
			checkPiece.getLeft().snap(checkPiece);
			madeSnap = true;
		} else if (checkPiece.getRight() != null && puzzleGroup.getSerial() != checkPiece.getRight().getGroup().getSerial()) {
			checkPiece.getRight().snap(checkPiece);
			madeSnap = true;

		} else if (checkPiece.getTop() != null && puzzleGroup.getSerial() != checkPiece.getTop().getGroup().getSerial()) {
			checkPiece.getTop().snap(checkPiece);
			madeSnap = true;

		} else if (checkPiece.getBottom() != null && puzzleGroup.getSerial() != checkPiece.getBottom().getGroup().getSerial()) {
			checkPiece.getBottom().snap(checkPiece);
			madeSnap = true;
		}

		// if snapped, bring it to front
		if (madeSnap) {
			bringGroupToFront(checkPiece);
		}

		return madeSnap;
	}

	// shuffles the puzzle
	public void shuffle() {

		puzzle.shuffle(getWidth(), getHeight());

		invalidate(); // invalidate so that the puzzle is redrawn after the
		// shuffle
	}

	/**
	 * solves the puzzle. the last piece fades out as a default animation effect
	 */
	public void solve() {
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(2000);
		animation.setAnimationListener(this);
		startAnimation(animation);
	}

	/** {@inheritDoc} */
	public void onAnimationEnd(Animation animation) {
		// get the puzzle group of the first piece and set its position to the
		// position of
		// the piece itself, since the first piece represents the whole puzzle.
		Puzzle.solve(null);

		// Piece 0 stands for the whole solved puzzle. Its group is translated by that piece's own
		// coordinates.
		Piece piece = puzzle.getPieces().get(0);
		piece.getGroup().translate(piece.getX(), piece.getY());

		invalidate();
	}

	/** {@inheritDoc} */
	public void onAnimationRepeat(Animation animation) {
	}

	/** {@inheritDoc} */
	public void onAnimationStart(Animation animation) {
	}

	public void freePuzzleResources() {
		if (puzzle != null && puzzle.pieces != null && puzzle.pieces.size() > 0) {
			
			for (Piece piece : puzzle.pieces) {
				// The fields are cleared after recycle; the freed puzzle is dropped below, so a later
				// call (say after a failed load kept it) does not reach these fields again.
				if (!piece.display.isRecycled()) {
					piece.display.recycle();
					piece.display = null;
				}
				if (!piece.original.isRecycled()) {
					piece.original.recycle();
					piece.original = null;

				}
				if (!piece.dragingBgd.isRecycled()) {
					piece.dragingBgd.recycle();
					piece.dragingBgd = null;

				}

			}

		}
		puzzle = null;

	}

}
