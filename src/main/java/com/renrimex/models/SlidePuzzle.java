/*
 * Runs a sliding-tile puzzle inside an ImageView. The constructor sizes the board to a multiple of
 * levelSize and builds the frame, a dimmed grayscale backdrop and a glow overlay; generatePuzzle
 * then cuts the picture into pieces and either shuffles or restores their cells. Each SlidePiece
 * keeps its home cell in index and its current cell in randomIndex, both row-major, while x and y
 * hold its pixel position; the board is solved when every index equals its randomIndex. A touch
 * runs onDown, which picks the piece and fills groupPieces, then ACTION_MOVE drags that group at
 * most one cell, and onUp snaps it to the grid and calls movedPiece to shift the cell numbers.
 * Hints swap two pieces through an animation, savePuzzle and loadPuzzleInfo keep positions in
 * preferences, and several flags are static, so every instance shares them.
 */
package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrimex.Constants;
import com.renrimex.PlaySlideActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.CustomAnimation;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.ScalingUtilities;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Also receives forced lift events from PlaySlideActivity through IForceSlideMove, which end a
 * drag as if the finger were raised.
 */
public class SlidePuzzle extends ImageView implements View.OnTouchListener, PlaySlideActivity.IForceSlideMove {
	/**
	 * True from the first drag step of a non-empty piece until onUp; onUp plays the drop sound
	 * only when it was set.
	 */
	public static boolean isMoving = false;
	private Bitmap puzzleImage;
	private Bitmap frame;
	private Bitmap blackBgd;
	private Bitmap glowImage;
	Context context;
	/**
	 * Pixel position of the tapped piece at touch-down; ACTION_MOVE clamps the drag to one
	 * pieceSize from here.
	 */
	int startMoveX;
	int startMoveY;

	int contentWidth;
	/**
	 * Signed amount added to contentWidth to reach a multiple of levelSize; see the constructor.
	 */
	int wid;
	int slidePuzzleWidth;
	int frameWidth;
	/**
	 * Width of the frame border, used both as the view's padding and to shift touch coordinates
	 * into board space in onDown. Static, so each new instance overwrites it.
	 */
	public static int frameOffset;

	int pieceSize;
	/**
	 * Not assigned anywhere here, so it keeps its default of 0 and ACTION_MOVE follows the pointer
	 * with id 0.
	 */
	int mActivePointerId;
	/**
	 * Last touch position seen; updated only when the tapped piece has a legal direction, so each
	 * delta is measured from there.
	 */
	private float mLastTouchX;

	private float mLastTouchY;
	int levelSize = 3;

	/**
	 * Rows of pieces in home order: pieces.get(r).get(c) has index r * levelSize + c. The lists
	 * never reorder; moves change randomIndex and pixel x/y instead.
	 */
	ArrayList<ArrayList<SlidePiece>> pieces = new ArrayList<ArrayList<SlidePiece>>();

	// helper group piece array
	ArrayList<SlidePiece> groupPieces = new ArrayList<SlidePiece>();

	/**
	 * The two hint pieces while their swap animation runs, null otherwise; onDraw paints them
	 * last.
	 */
	SlidePiece[] arrayOfCurrentAnimatedPieces;

	/**
	 * The single blank piece; it also sits in pieces, at its home slot.
	 */
	SlidePiece emptyPiece = new SlidePiece(true);
	/**
	 * Piece under the finger from onDown until onUp clears it; stays null when the touch missed
	 * every piece.
	 */
	SlidePiece tapped;
	/**
	 * Set on touch-down of a non-empty piece and consumed on its first drag step, so isMoving is
	 * raised once per drag.
	 */
	boolean beginMove = false;
	Random random;

    /**
     * Static listener told when the puzzle is loaded and whenever checkBoard finds it solved.
     */
    public static IPuzzleStateChanged puzzleStateChangedListener;
    
    // onForceUp (when user use moves on puzzle, usually one finger and and other use for Hint or some other operation)
    boolean isForced = false;
    
    /**
     * Static; the end of a hint animation sets it back to false.
     */
    public static boolean lockedForHintAnimation = false;
    String puzzleID;
    
    /**
     * Compared with Constants.RESUME_PUZZLE_MODE to choose between restoring and shuffling.
     */
    int puzzleGameMode = 0;

	/**
	 * Only calls super: no touch listener, no bitmaps, and levelSize stays 3, so this instance is
	 * not set up for play.
	 */
	public SlidePuzzle(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SlidePuzzle(Context context, int gameMode, String puzzleID, int levelSize, Bitmap bm) {
		super(context);
		this.context = context;
		this.levelSize = levelSize;
		this.puzzleID = puzzleID;
		puzzleGameMode = gameMode;
		random = new Random();

		// Static hook: the most recently built puzzle receives PlaySlideActivity's forced lift
		// events.
		PlaySlideActivity.iForceSlideMoveListener = this;

		setOnTouchListener(this);

		// reading and generating scaled bitmap for slide puzzle
		contentWidth = UIApplication.currentPuzzleImage.getWidth();

		// computing slide width so it divides evenly into pieces
		wid = contentWidth % levelSize;
		// Adding the remainder reaches a multiple only when twice the remainder is a multiple of
		// levelSize; otherwise the remainder is subtracted. Examples: levelSize 3 and 601 give
		// remainder 1, 602 is not a multiple, so 600; levelSize 4 and 602 give remainder 2 and
		// keep 604.
		if ((contentWidth + wid) % levelSize != 0) {
			wid = -1 * wid;
		}
		slidePuzzleWidth = (contentWidth + wid);

		// The frame is 10/9 of the board and its border 5% of the frame on each side. Example:
		// board 600 gives frame round(666.7) = 667 and offset round(33.35) = 33, leaving 601
		// inside.
		frameWidth = Math.round(slidePuzzleWidth * 10 / 9.0F);
		frameOffset = Math.round(frameWidth * 5 / 100.0F);

		puzzleImage = ScalingPhotos.scaleBitmapToDimension(context, bm, slidePuzzleWidth, slidePuzzleWidth);
		// Backdrop: solid black with the grayscale picture at alpha 20 on top, a faint ghost that
		// shows through the transparent blank cell.
		blackBgd = Bitmap.createBitmap(slidePuzzleWidth, slidePuzzleWidth, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(blackBgd);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
		c.drawRect(new Rect(0, 0, slidePuzzleWidth, slidePuzzleWidth), p);
		Paint p2 = new Paint();
		p2.setAlpha(20);
		c.drawBitmap(Utils.grayScaleImage(ScalingPhotos
				.scaleBitmapToDimension(context, bm, slidePuzzleWidth,
						slidePuzzleWidth)), 0, 0, p2);

		frame = ScalingPhotos.readImage(
				context,
				getResources().getIdentifier("frame", "drawable",
						context.getPackageName()), frameWidth, frameWidth);

		// A square of frameWidth centred in the parent; these params assume the parent is a
		// RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				frameWidth, frameWidth);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		setLayoutParams(layoutParams);
		setBackgroundDrawable(new BitmapDrawable(frame));

		setImageBitmap(blackBgd);
		// The padding keeps the backdrop inside the frame border.
		setPadding(frameOffset, frameOffset, frameOffset, frameOffset);

		// this is piece size in our slide puzzle
		pieceSize = slidePuzzleWidth / levelSize;

		// One glow overlay of piece size, reused on every non-empty piece by getPieceImage.
		glowImage = ScalingUtilities
				.createScaledBitmap(ScalingUtilities.decodeResource(
						context.getResources(), R.drawable.glow, pieceSize,
						pieceSize, ScalingUtilities.ScalingLogic.FIT), pieceSize, pieceSize,
						ScalingUtilities.ScalingLogic.FIT);
	}

	/**
	 * Builds the levelSize x levelSize grid of pieces. On a resume (game mode 101 with saved
	 * data), positions come from preferences. Otherwise each non-empty piece takes a random free
	 * cell, the second-last one chosen so the board can be solved. The empty piece always starts
	 * in the bottom-right cell.
	 */
	public void generatePuzzle() {
		// this will be a helper array that should contains a coordinate of every piece without one empty piece
		ArrayList<Coordinate> arrOfCoord = new ArrayList<Coordinate>();
		// Running count of the inversions created by the shuffle picks below.
		int inversions = 0;
		// Cells are added in row-major order as (column, row); the inversion trick below depends
		// on that order.
		for (int i = 0; i < levelSize; i++) {
			for (int j = 0; j < levelSize; j++) {
				if (i == levelSize - 1 && j == levelSize - 1)
					continue;

				arrOfCoord.add(new Coordinate(j, i));
			}
		}

        // Null when nothing is saved for this puzzleID and levelSize; a non-null map is keyed by
        // piece index.
        HashMap<Integer, Integer[]> hashPieceLocations = loadPuzzleInfo();
        
		for (int i = 0; i < levelSize; i++) {
			ArrayList<SlidePiece> sp = new ArrayList<SlidePiece>();
			for (int j = 0; j < levelSize; j++) {
				SlidePiece slidePiece;
				
				// With i and j both below levelSize, the product equals (levelSize - 1)^2 only at
				// the bottom-right cell.
				if (i * j == (levelSize - 1) * (levelSize - 1)) {
					emptyPiece.index = i * levelSize + j;
					if(puzzleGameMode == Constants.RESUME_PUZZLE_MODE && hashPieceLocations != null){ //resuming puzzle
						
						emptyPiece.image = getPieceImage(puzzleImage, pieceSize,
								new Coordinate(j, i), true);
						
						emptyPiece.randomIndex = hashPieceLocations.get(emptyPiece.index)[0];
						emptyPiece.setX(hashPieceLocations.get(emptyPiece.index)[1]);
						emptyPiece.setY(hashPieceLocations.get(emptyPiece.index)[2]);
					}else{
						emptyPiece.image = getPieceImage(puzzleImage, pieceSize,
								new Coordinate(j, i), true);
						emptyPiece.randomIndex = i * levelSize + j;
						// i equals j here, so using i for x and j for y still gives the
						// bottom-right pixel corner.
						emptyPiece.setX(pieceSize * i);
						emptyPiece.setY(pieceSize * j);
					}
					// startingPoint is the snapped position a drag starts from; onUp compares
					// against it to detect a move.
					emptyPiece.startingPoint = new Coordinate(emptyPiece.x,
							emptyPiece.y);
					sp.add(emptyPiece);
					
					continue; // the blank piece takes this cell, no regular piece is added here
				}				
				// index is this piece's home cell, and its image is cut from that cell of the
				// picture.
				slidePiece = new SlidePiece(false);
				slidePiece.index = i * levelSize + j;
				slidePiece.image = getPieceImage(puzzleImage, pieceSize,
						new Coordinate(j, i), false);

				// place this piece at a randomly picked free coordinate
				if(puzzleGameMode == Constants.RESUME_PUZZLE_MODE && hashPieceLocations != null){ //resuming a puzzle

					slidePiece.randomIndex = hashPieceLocations.get(slidePiece.index)[0];
					slidePiece.setX(hashPieceLocations.get(slidePiece.index)[1]);
					slidePiece.setY(hashPieceLocations.get(slidePiece.index)[2]);
				}else{
					if (arrOfCoord.size() > 0) {
						// arrOfCoord is in cell order and tiles are placed in index order, so ind counts
						// the later tiles that land in earlier cells. With the gap at home, only an even
						// total of these inversions can be solved by sliding; the second-last pick makes
						// it even.
						int ind = arrOfCoord.size() == 2 ? inversions % 2 : random.nextInt(arrOfCoord.size());
						// Example with levelSize 3: if six picks sum to 5, the seventh takes index
						// 1 for a total of 6; the eighth has one cell left and nextInt(1) gives 0.
						inversions += ind;
						Coordinate coord = arrOfCoord.get(ind);
						// Removing the cell keeps two pieces from sharing it.
						arrOfCoord.remove(ind);
						slidePiece.x = coord.x * pieceSize;
						slidePiece.y = coord.y * pieceSize;
						// randomIndex uses the same row-major numbering as index, so a piece is
						// home when the two match.
						slidePiece.randomIndex = levelSize * coord.y + coord.x;
					}
				}
				slidePiece.startingPoint = new Coordinate(slidePiece.x,
						slidePiece.y);
				sp.add(slidePiece);

			}
			pieces.add(sp);
		}
		
		// Reported on both the shuffle and the resume path.
		if(puzzleStateChangedListener != null)
		puzzleStateChangedListener.onPuzzleLoaded();
	}

	/**
	 * Cuts the size x size square at column coord.x, row coord.y by drawing the source shifted by
	 * minus that offset; e.g. size 200 and (1, 2) draw at (-200, -400). Non-empty pieces get the
	 * glow on top; the blank is drawn with alpha 0, so its bitmap stays fully transparent.
	 */
	Bitmap getPieceImage(Bitmap src, int size, Coordinate coord,
			boolean isEmpty) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		if (!isEmpty) {
			canvas.drawBitmap(src, -coord.x * size, -coord.y * size, null);

			// this is glow image to be put on every slide piece of current puzzle
			canvas.drawBitmap(glowImage, 0, 0, null);

		} else {
			Paint p = new Paint();
			p.setAlpha(0);
			canvas.drawBitmap(src, -coord.x * size, -coord.y * size, p);
		}
		return output;
	}

	/**
	 * True when tapped is in the gap's row and left of it. As a side effect it fills groupPieces
	 * with tapped and every piece between it and the gap, nearest to tapped first; e.g. levelSize
	 * 4, tapped at 4, gap at 7 adds the pieces at 4, 5 and 6. The size check skips filling when
	 * the group already holds that many, so a repeated call adds no duplicates.
	 */
	boolean canMoveRight(SlidePiece tapped) {
		int tappedRowIndex = tapped.randomIndex / levelSize;
		int emptyRowIndex = emptyPiece.randomIndex / levelSize;

		if (tappedRowIndex == emptyRowIndex) {
			if (tapped.randomIndex < emptyPiece.randomIndex) {

				// this is special optimization to add pieces that will follow
				// the tapped piece only once
				if ((groupPieces.size() < Math.abs(tapped.randomIndex
						- emptyPiece.randomIndex))) {
					for (int i = 0; i < Math.abs(tapped.randomIndex
							- emptyPiece.randomIndex); i++) {
						for (int m = 0; m < levelSize; m++) {
							for (int n = 0; n < levelSize; n++) {
								if (pieces.get(m).get(n).randomIndex == tapped.randomIndex
										+ i) {
									groupPieces.add(pieces.get(m).get(n));
								}
							}
						}
					}
				}

				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Mirror of canMoveRight: tapped right of the gap in the same row, and the group runs from
	 * tapped back toward the gap, e.g. tapped 6, gap 4 adds 6 and 5.
	 */
	boolean canMoveLeft(SlidePiece tapped) {
		int tappedRowIndex = tapped.randomIndex / levelSize;
		int emptyRowIndex = emptyPiece.randomIndex / levelSize;

		if (tappedRowIndex == emptyRowIndex) {
			if (tapped.randomIndex > emptyPiece.randomIndex) {

				// this is special optimization to add pieces that will follow
				// the tapped piece only once
				if ((groupPieces.size() < Math.abs(tapped.randomIndex
						- emptyPiece.randomIndex))) {
					for (int i = 0; i < Math.abs(tapped.randomIndex
							- emptyPiece.randomIndex); i++) {
						for (int m = 0; m < levelSize; m++) {
							for (int n = 0; n < levelSize; n++) {
								if (pieces.get(m).get(n).randomIndex == tapped.randomIndex
										- i) {
									groupPieces.add(pieces.get(m).get(n));
								}
							}
						}
					}
				}

				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Tapped below the gap in its column. The distance in rows is the index difference divided by
	 * levelSize, and the group steps back by levelSize; e.g. levelSize 3, tapped 7, gap 1 adds 7
	 * and 4.
	 */
	boolean canMoveUp(SlidePiece tapped) {
		// randomIndex % levelSize is the column. Vertical moves need the tapped
		// piece and the empty cell in the same column.
		int tappedColumnIndex = tapped.randomIndex % levelSize;
		int emptyColumnIndex = emptyPiece.randomIndex % levelSize;

		if (tappedColumnIndex == emptyColumnIndex) {
			if (tapped.randomIndex > emptyPiece.randomIndex) {

				// this is special optimization to add pieces that will follow
				// the tapped piece only once
				if ((groupPieces.size() < Math.abs(tapped.randomIndex
						- emptyPiece.randomIndex)
						/ levelSize)) {
					for (int i = 0; i < Math.abs(tapped.randomIndex
							- emptyPiece.randomIndex)
							/ levelSize; i++) {
						for (int m = 0; m < levelSize; m++) {
							for (int n = 0; n < levelSize; n++) {
								if (pieces.get(m).get(n).randomIndex == tapped.randomIndex
										- i * levelSize) {
									groupPieces.add(pieces.get(m).get(n));
								}
							}
						}
					}
				}

				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Tapped above the gap in its column; e.g. levelSize 3, tapped 1, gap 7 adds 1 and 4. At most
	 * one of the four checks holds for a piece, and none for the blank, since an equal randomIndex
	 * fails every comparison.
	 */
	boolean canMoveDown(SlidePiece tapped) {
		int tappedColumnIndex = tapped.randomIndex % levelSize;
		int emptyColumnIndex = emptyPiece.randomIndex % levelSize;

		if (tappedColumnIndex == emptyColumnIndex) {
			if (tapped.randomIndex < emptyPiece.randomIndex) {

				// this is special optimization to add pieces that will follow
				// the tapped piece only once
				if ((groupPieces.size() < Math.abs(tapped.randomIndex
						- emptyPiece.randomIndex)
						/ levelSize)) {
					for (int i = 0; i < Math.abs(tapped.randomIndex
							- emptyPiece.randomIndex)
							/ levelSize; i++) {
						for (int m = 0; m < levelSize; m++) {
							for (int n = 0; n < levelSize; n++) {
								if (pieces.get(m).get(n).randomIndex == tapped.randomIndex
										+ i * levelSize) {
									groupPieces.add(pieces.get(m).get(n));
								}
							}
						}
					}
				}

				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Commits a snapped move to the cell numbers. The blank takes the cell tapped left, and each
	 * group piece shifts one cell in the direction, e.g. RIGHT with group 4, 5, 6 gives 5, 6, 7
	 * and the blank 4. Only the blank's pixels are set here; onUp already snapped the group's.
	 */
	void movedPiece(SlidePiece tapped, SlidePiece.Direction direction) {
		if (groupPieces.size() == 0) { // means we did movement
										// solely with one piece
			int tmp = emptyPiece.randomIndex;
			emptyPiece.randomIndex = tapped.randomIndex;
			tapped.randomIndex = tmp;
		} else {
			if (direction == SlidePiece.Direction.LEFT) { // moving to left
				emptyPiece.randomIndex = tapped.randomIndex;

				for (int i = 0; i < groupPieces.size(); i++) {
					int valIndex = groupPieces.get(i).randomIndex;
					groupPieces.get(i).randomIndex = valIndex - 1;
				}
			} else if (direction == SlidePiece.Direction.RIGHT) {
				emptyPiece.randomIndex = tapped.randomIndex;

				for (int i = 0; i < groupPieces.size(); i++) {
					int valIndex = groupPieces.get(i).randomIndex;
					groupPieces.get(i).randomIndex = valIndex + 1;
				}
			} else if (direction == SlidePiece.Direction.UP) {
				emptyPiece.randomIndex = tapped.randomIndex;

				for (int i = 0; i < groupPieces.size(); i++) {
					int valIndex = groupPieces.get(i).randomIndex;
					groupPieces.get(i).randomIndex = valIndex - levelSize;
				}
			} else if (direction == SlidePiece.Direction.DOWN) {
				emptyPiece.randomIndex = tapped.randomIndex;

				for (int i = 0; i < groupPieces.size(); i++) {
					int valIndex = groupPieces.get(i).randomIndex;
					groupPieces.get(i).randomIndex = valIndex + levelSize;
				}
			}
		}
		// Example with levelSize 4 and pieceSize 150: cell 6 gives x 300, y 150.
		emptyPiece.setX((emptyPiece.randomIndex % levelSize) * pieceSize);
		emptyPiece.setY((emptyPiece.randomIndex / levelSize) * pieceSize);
		groupPieces.clear();

        checkBoard();

    }
	
	/**
	 * Solved only when every piece, the blank included, sits in its home cell; the break leaves
	 * only the inner loop, but result stays false from then on.
	 */
	boolean checkBoard(){
		boolean result = true;
		for (int i = 0; i < levelSize; i++) {
			for (int j = 0; j < levelSize; j++) {
				SlidePiece piece = pieces.get(i).get(j);
				if (piece.index != piece.randomIndex) {
					result = false;
					break;
				}
			}
		}
		if (result) {
            if(puzzleStateChangedListener != null)
                puzzleStateChangedListener.onPuzzleSolved();
		}
		
		return result;
	}

    void removeGroupPieces(){
        if(groupPieces != null && groupPieces.size() > 0)
            groupPieces.clear();
    }
    
	public void useHint() {
        swapPieces(getPiecesForSwap());
	}
	
	/**
	 * Returns the first misplaced piece in home order, which may be the blank, and the piece now
	 * in that piece's home cell. Index -1 marks a slot still holding its placeholder; when nothing
	 * is misplaced, both slots keep their placeholders.
	 */
	SlidePiece [] getPiecesForSwap(){
        SlidePiece misplaced = new SlidePiece();
        SlidePiece swap = new SlidePiece();
        
        //find first piece
		for (int i = 0; i < levelSize; i++) {
			if(misplaced.index != -1)
				break;
			for (int j = 0; j < levelSize; j++) {
				SlidePiece piece = pieces.get(i).get(j);
				if(piece.index != piece.randomIndex){
					misplaced = piece;
					break;
				}
			}
		}
		
		//find second piece
		for(int i=0; i<levelSize; i++){
			if(swap.index != -1)
				break;
			
			// Nothing misplaced: skip the second search.
			if(misplaced.index == -1)
				break;
			
			for(int j=0; j<levelSize; j++){
				SlidePiece piece = pieces.get(i).get(j);

				if(misplaced.index == piece.randomIndex ){
					swap = piece;
					break;
				}
			}
		}
		SlidePiece[] arrPieces = new SlidePiece[2];
		arrPieces[0] = misplaced;
		arrPieces[1] = swap;
		
		return arrPieces;
	}
	
	/**
	 * Animates the two pieces trading places over 300 ms, then commits. Until the animation ends,
	 * the pieces stay in arrayOfCurrentAnimatedPieces so onDraw paints them on top.
	 */
	void swapPieces(final SlidePiece[] piecesForSwap){
		//guard some cases
		if(piecesForSwap[0].index == -1 || piecesForSwap[1].index == -1)
			return;
		
		arrayOfCurrentAnimatedPieces = piecesForSwap;
		
		CustomAnimation anim = new CustomAnimation(this, piecesForSwap);		
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                // Cell numbers change only after the animation, so checkBoard sees the final
                // layout.
                swapIndexes(piecesForSwap[0], piecesForSwap[1]);
                arrayOfCurrentAnimatedPieces = null;
                checkBoard();
                
                // Releases the static hint lock for the next hint.
                lockedForHintAnimation = false;
			}
		});		
		startAnimation(anim);
	}
	
    /**
     * swap takes over misplaced's current cell, and misplaced moves to its home cell. Both
     * startingPoints are reset to the pixel positions the animation left, so the next drag starts
     * from there.
     */
    void swapIndexes(SlidePiece misplaced, SlidePiece swap){
        // This loop must run first: it copies misplaced.randomIndex, which the second loop
        // overwrites. Example: misplaced with home 2 in cell 5 and swap in cell 2 end with swap in
        // 5 and misplaced in 2.
        for (int i = 0; i < levelSize; i++) {
            for (int j = 0; j < levelSize; j++) {
                if (swap.index == pieces.get(i).get(j).index) {
                    pieces.get(i).get(j).randomIndex = misplaced.randomIndex;
                    // sync starting point with the current position
                    pieces.get(i).get(j).startingPoint.setX(pieces.get(i).get(j).x);
                    pieces.get(i).get(j).startingPoint.setY(pieces.get(i).get(j).y);
                    break;
                }
            }
        }
        for (int i = 0; i < levelSize; i++) {
            for (int j = 0; j < levelSize; j++) {
                if (misplaced.index == pieces.get(i).get(j).index) {
                    pieces.get(i).get(j).randomIndex = misplaced.index;
                    pieces.get(i).get(j).startingPoint.setX(pieces.get(i).get(j).x);
                    pieces.get(i).get(j).startingPoint.setY(pieces.get(i).get(j).y);
                    break;
                }
            }
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		// super draws the backdrop, and the pieces are painted over it.
		super.onDraw(canvas);
		ArrayList<SlidePiece> temp;
		for (int i = 0; i < pieces.size(); i++) {
			temp = pieces.get(i);
			for (int j = 0; j < temp.size(); j++) {
		        if(arrayOfCurrentAnimatedPieces != null && arrayOfCurrentAnimatedPieces.length == 2
		        		&& !temp.get(j).equals(arrayOfCurrentAnimatedPieces[0])
		        		&& !temp.get(j).equals(arrayOfCurrentAnimatedPieces[1])) {
		        	temp.get(j).draw(canvas);
		        }else{
		        	temp.get(j).draw(canvas);
		        }
			}
		}

		// pieces in animation are drawn last so they stay on top
		if(arrayOfCurrentAnimatedPieces != null) {
			arrayOfCurrentAnimatedPieces[0].draw(canvas);
			arrayOfCurrentAnimatedPieces[1].draw(canvas);
		}
	}

    /**
     * Hit-tests pieces in board coordinates, the touch minus the frame padding, and takes the
     * first piece that contains it. It records the drag start and touch position, and the four
     * canMove checks both set the piece's direction flags and fill groupPieces. Tapping the blank
     * sets tapped but no direction, so dragging it does nothing.
     */
    private void onDown(MotionEvent event) {
        boolean tpd = false;

        for (int i = 0; i < pieces.size(); i++) {
            for (int j = 0; j < pieces.get(i).size(); j++) {
                SlidePiece tempPiece = pieces.get(i).get(j);
                if (tempPiece.inMe((int)(event.getX() - frameOffset), (int)(event.getY() - frameOffset))) {
                    tpd = true;

                    if (!tempPiece.isEmptyPiece) {
                        beginMove = true;
                    }

                    tapped = tempPiece;

                    startMoveX = tapped.x;
                    startMoveY = tapped.y;

                    mLastTouchX = (int) event.getX();
                    mLastTouchY = (int) event.getY();

                    tapped.canMoveDown = canMoveDown(tapped);
                    tapped.canMoveUp = canMoveUp(tapped);
                    tapped.canMoveLeft = canMoveLeft(tapped);
                    tapped.canMoveRight = canMoveRight(tapped);

                    break;
                }
            }
            if (tpd)
                break;
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:{

				Log.d("--------", "ACTION__DOWN");

                // A new touch clears any earlier forced lift so the drop sound can play again.
                this.isForced = false;
                onDown(event);
				
				// Returning true keeps the gesture's later events coming here.
				return true;
			}
		case MotionEvent.ACTION_MOVE: {
				final int pointerIndex = event.findPointerIndex(mActivePointerId);
				// Moves after a touch that missed every piece are ignored.
				if(tapped == null)
					break;
				if (pointerIndex >= 0) {
					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);
	
					// Delta since the last recorded touch, checked against where tapped would
					// land.
					int xToTranslate = (int) (x - mLastTouchX);
					int yToTranslate = (int) (y - mLastTouchY);
	
					Coordinate pickedPoint = new Coordinate(tapped.x+xToTranslate, tapped.y+yToTranslate);
	
					if (tapped.canMoveRight) {
	
						// Keeps tapped between its start and one cell right; the same delta goes
						// to every group piece so they move together. Example: pieceSize 150,
						// start 0, tapped at 120, delta 50 gives 170, clamped to a delta of 30.
						if (pickedPoint.x > (startMoveX + pieceSize)) {
							xToTranslate = (startMoveX + pieceSize)
									- tapped.x;
						}
						if (pickedPoint.x <= startMoveX) {
							xToTranslate = (startMoveX) - tapped.x;
						}
	
						for (SlidePiece slidePiece : groupPieces)
							slidePiece.translate(xToTranslate, 0);
					}
	
					if (tapped.canMoveLeft) {
	
						// Allowed range is one cell left of the start up to the start.
						if (pickedPoint.x >= startMoveX) {
							xToTranslate = (startMoveX) - tapped.x;
						}
						if (pickedPoint.x < (startMoveX - pieceSize)) {
							xToTranslate = (startMoveX - pieceSize)
									- tapped.x;
						}
	
						for (SlidePiece slidePiece : groupPieces)
							slidePiece.translate(xToTranslate, 0);
					}
	
					if (tapped.canMoveUp) {
	
						// Allowed range is one cell above the start up to the start.
						if (pickedPoint.y >= startMoveY) {
							yToTranslate = (startMoveY) - tapped.y;
						}
						if (pickedPoint.y < (startMoveY - pieceSize)) {
							yToTranslate = (startMoveY - pieceSize)
									- tapped.y;
						}
	
						for (SlidePiece slidePiece : groupPieces)
							slidePiece.translate(0, yToTranslate);
					}
	
					if (tapped.canMoveDown) {
	
						// Allowed range is the start down to one cell below it.
						if (pickedPoint.y >= (startMoveY + pieceSize)) {
							yToTranslate = (startMoveY + pieceSize)
									- tapped.y;
						}
						if (pickedPoint.y < (startMoveY)) {
							yToTranslate = (startMoveY) - tapped.y;
						}
	
						for (SlidePiece slidePiece : groupPieces) {
							slidePiece.translate(0, yToTranslate);
						}
	
					}
					// The touch anchor moves only for a piece that can slide.
					if (tapped.canMoveRight || tapped.canMoveLeft
							|| tapped.canMoveUp || tapped.canMoveDown) {
						mLastTouchX = x;
						mLastTouchY = y;
	
	
						if(beginMove){
							beginMove = false;
							isMoving = true;	
						}
					}
				}
				// Redraws after every move event, clamped or not.
				invalidate();
				
				return true;
			}
		case MotionEvent.ACTION_CANCEL:
		// A cancelled gesture is settled the same way as a lift.
		case MotionEvent.ACTION_UP: {
				Log.i("OVO", "Regularan UP");
				onUp();
				return true;
			}
		}
		return true;
	}

	/**
	 * Snaps a dragged group to the grid and commits the move if the tapped piece ended up in a
	 * different place. It also ends a cancelled drag, and is called from onForceUpEvent, with
	 * isForced set to suppress the drop sound.
	 */
	public void onUp(){
		boolean changedPlace = false;

		SlidePiece.Direction direction = SlidePiece.Direction.DOWN;
		if (tapped != null) {

			// The drop sound plays only after a real drag and not for a forced lift.
			if(isMoving){
				isMoving = false;
				if(!isForced){
                    SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_connect);
				}
			}

			// Each group piece is clamped to between its start and one cell right, then rounded to
			// the nearest multiple of pieceSize. Example with pieceSize 150 and start 0: x 80
			// rounds to 150 and commits, while x 70 rounds back to 0.
			if (tapped.canMoveRight) {
				// snap all pieces so they move to the line
				for (int i = 0; i < groupPieces.size(); i++) {
					int rightX = groupPieces.get(i).x;
					if (rightX < groupPieces.get(i).startingPoint.x) {
						rightX = groupPieces.get(i).startingPoint.x;
					}
					if (rightX + pieceSize > groupPieces.get(i).startingPoint.x
							+ pieceSize * 2) {
						rightX = groupPieces.get(i).startingPoint.x + pieceSize;
					}
					rightX = pieceSize
							* (int) Math.round(((double) rightX / (double) pieceSize));
					groupPieces.get(i).setX(rightX);
				}
				direction = SlidePiece.Direction.RIGHT;
			}
			if (tapped.canMoveLeft) {
				// snap all pieces so they move to the line
				for (int i = 0; i < groupPieces.size(); i++) {
					int leftX = groupPieces.get(i).x;
					// Clamped to between one cell left of the start and the start before rounding.
					if (leftX < groupPieces.get(i).startingPoint.x - pieceSize) {
						leftX = groupPieces.get(i).startingPoint.x
								- pieceSize;
					}
					if (leftX + pieceSize > groupPieces.get(i).startingPoint.x
							+ pieceSize) {
						leftX = groupPieces.get(i).startingPoint.x;
					}
					leftX = pieceSize
							* (int) Math.round(((double) leftX / (double) pieceSize));
					groupPieces.get(i).setX(leftX);
				}
				direction = SlidePiece.Direction.LEFT;
			}

			if (tapped.canMoveUp) {
				// snap all pieces so they move to the line
				for (int i = 0; i < groupPieces.size(); i++) {
					// Clamped to between one cell above the start and the start before rounding.
					int visinaY = groupPieces.get(i).y;
					if (visinaY < groupPieces.get(i).startingPoint.y
							- pieceSize) {
						visinaY = groupPieces.get(i).startingPoint.y
								- pieceSize;
					}
					if (visinaY + pieceSize > groupPieces.get(i).startingPoint.y
							+ pieceSize) {
						visinaY = groupPieces.get(i).startingPoint.y;
					}
					visinaY = pieceSize
							* (int) Math.round(((double) visinaY / (double) pieceSize));
					groupPieces.get(i).setY(visinaY);
				}
				direction = SlidePiece.Direction.UP;
			}
			if (tapped.canMoveDown) {
				// snap all pieces so they move to the line
				for (int i = 0; i < groupPieces.size(); i++) {
					int visinaY = groupPieces.get(i).y;
					if (visinaY < groupPieces.get(i).startingPoint.y
							- pieceSize) {
						visinaY = groupPieces.get(i).startingPoint.y
								- pieceSize;
					}
					// Upper bound is one cell below the start; the value is then rounded to the
					// grid.
					if (visinaY + pieceSize > groupPieces.get(i).startingPoint.y
							+ pieceSize * 2) {
						visinaY = groupPieces.get(i).startingPoint.y + pieceSize;
					}
					visinaY = pieceSize
							* (int) Math.round(((double) visinaY / (double) pieceSize));
					groupPieces.get(i).setY(visinaY);
				}
				direction = SlidePiece.Direction.DOWN;
			}

			// A move counts only when tapped's snapped position differs from where the drag began;
			// then every group piece records its new resting position.
			if (tapped.startingPoint != null
					&& (tapped.startingPoint.x != tapped.x || tapped.startingPoint.y != tapped.y)) {
				if (groupPieces != null && groupPieces.size() > 0) {
					for (int i = 0; i < groupPieces.size(); i++) {
						groupPieces.get(i).startingPoint.x = groupPieces.get(i).x;
						groupPieces.get(i).startingPoint.y = groupPieces.get(i).y;
					}
				} else {
					tapped.startingPoint.x = tapped.x;
					tapped.startingPoint.y = tapped.y;
				}
				changedPlace = true;
			}
		}
		if (changedPlace) {
			// direction keeps its DOWN default only when no flag was set, and then nothing moved,
			// so changedPlace is false.
			movedPiece(tapped, direction);
		}
		
	    invalidate();
	    
        // movedPiece clears the group after a move; this also clears it after a drag that snapped
        // back.
        removeGroupPieces();
		tapped = null;
	}

	/**
	 * Saves the time and paused state through the current puzzle, then stores every piece as
	 * randomIndex+x+y followed by |, in home order, under puzzleID_levelSize. Example: a piece in
	 * cell 5 at (300, 150) writes 5+300+150|.
	 */
	public void savePuzzle(){
        if(UIApplication.currentSelectedPuzzle != null){
            // Elapsed time is parsed from the chronometer's displayed text.
            UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = Utils.getElipsedTimeInMilliSec(PlaySlideActivity.chronometer.getText().toString());	
        }
        
        if(UIApplication.currentSelectedPuzzle != null){
        	UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED, UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()], PuzzleMode.SLIDE);
        	UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED);
        }
        
        //saving positions
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < pieces.size(); i++) {
			for (int j = 0; j < pieces.get(i).size(); j++) {
				sb.append(String.valueOf(pieces.get(i).get(j).randomIndex)+"+"+String.valueOf(pieces.get(i).get(j).x+"+"+String.valueOf(pieces.get(i).get(j).y)+"|"));
			}
		}
        
        // loadPuzzleInfo reads this same key back.
        UIApplication.editor.putString(puzzleID+"_"+levelSize, sb.toString()).apply();
    }
	
    /**
     * Parses the string savePuzzle wrote. Entries are keyed by their position, which matches piece
     * index because savePuzzle walks pieces in home order; each value holds randomIndex, x and y.
     * split drops the trailing empty string after the last |, and a non-numeric field makes
     * Integer.parseInt throw.
     */
    private HashMap<Integer, Integer[]> loadPuzzleInfo(){
    	
    	if(UIApplication.prefs.getString(puzzleID+"_"+levelSize, null) == null){
    		return null;
    	} else{
    		HashMap<Integer, Integer[]> result = new HashMap<Integer, Integer[]>();
    		
    		String str = UIApplication.prefs.getString(puzzleID+"_"+levelSize, null);
    		String [] entries = str.split("\\|");
    		
    		for (int j = 0; j < entries.length; j++) {
    			
    			String [] fields = entries[j].split("\\+");

    			Integer [] value = new Integer[3];
    			value[0] = Integer.parseInt(fields[0]);
    			value[1] = Integer.parseInt(fields[1]);
    			value[2] = Integer.parseInt(fields[2]);
    			
    			result.put(j, value);
    		}
    		
    		return result;
    	}
    }
    
    /**
     * Recycles the frame, backdrop, picture, glow and every piece image; the view cannot draw them
     * after this, and the pieces keep references to their recycled bitmaps.
     */
    public void freePuzzleResources(){
		if (puzzleImage != null && !puzzleImage.isRecycled())
			puzzleImage.recycle();
		puzzleImage = null;
		if (glowImage != null && !glowImage.isRecycled())
			glowImage.recycle();
		glowImage = null;
		if (frame != null && !frame.isRecycled())
			frame.recycle();
		frame = null;
		if (blackBgd != null && !blackBgd.isRecycled())
			blackBgd.recycle();
		blackBgd = null;
    	
		for (int i = 0; i < pieces.size(); i++) {
			ArrayList<SlidePiece> row = pieces.get(i);
			for (int j = 0; j < row.size(); j++) {
				if(row.get(j) == null || row.get(j).image == null)
					continue;
				if(!row.get(j).image.isRecycled())
					row.get(j).image.recycle();
			}
		}
    }

	@Override
	public void onForceUpEvent() {
		if(!isForced)
			isForced = true;
		
		onUp();
	}
}
