package com.renrimex.models;

import com.renrimex.Constants;
import com.renrimex.UIApplication;

import java.io.Serializable;

public class PuzzleGame implements Cloneable, Serializable {

    public String name;             //puzzle game name
    public String icon;             //puzzle game icon
    public String image;            //complete puzzle image
    public int puzzleID;            //unique puzzle id

    //Following properties are used to save the currently selected puzzle state for this game
    public int lastPlayedDimension; //index of a dimension previously selected by user
    public int lastPlayedPuzzleGameState; //puzzle game state for the last played dimension
    public long[] arrayOfBestPuzzlePlayedTimesInMillisec; //best completion time of this puzzle
    public long[] arrayOfPuzzlePlayedTimesInMillisec; // last completion time of this puzzle
    public int[] arrayOfPuzzleStates; //array to hold all the puzzle states for this puzzle game

    //This flag tells whether this puzzle is locked or unlocked
    public int initialPuzzleState;


    /**
     * Static, so one listener is shared by every puzzle game.
     */
    public static IOnPuzzleUnlocked onPuzzleUnlockedListener;

    //This interface will provide a way to do something once a puzzle is unlocked
    public interface IOnPuzzleUnlocked {
        void onPuzzleUnlocked(int puzzleID);
    }

    public PuzzleGame() {
    }

    public PuzzleGame(int puzzleID, String name, String icon, String image, PuzzleMode mode) {

        this.puzzleID = puzzleID;
        this.name = name;
        this.icon = icon;
        this.image = image;

        // Each array holds one slot per dimension index, so a dimension index must lie in 0..9.
        arrayOfPuzzleStates = new int[10];
        arrayOfPuzzlePlayedTimesInMillisec = new long[10];
        arrayOfBestPuzzlePlayedTimesInMillisec = new long[10];


        //get the last selected state for this puzzle
        String state = UIApplication.prefs.getString(mode.toString() + "_" + this.name, null);

        //If the state is not null it means user has already played the puzzle. Else this is fresh selection
        if(state != null) {

            //Parse the string to get the last state of the puzzle
            String[] stringArray = state.split("\\|");

            //save the initial state of the puzzle
            initialPuzzleState = Integer.parseInt(stringArray[0]);

            //save the last selected dimension associated with this puzzle
            lastPlayedDimension = Integer.parseInt(stringArray[1]);

            // Each list ends with a "+", which split drops, so "5+0+" gives two entries.
            String[] bestTimeArray  = stringArray[2].split("\\+");
            String[] lastTimeArray  = stringArray[3].split("\\+");
            String[] stateArray  = stringArray[4].split("\\+");

            // The loop length comes from the stored state list, so a saved record with more than
            // 10 entries would overflow these arrays.
            for(int i = 0; i < stateArray.length; i++) {

                arrayOfPuzzleStates[i] = Integer.parseInt(stateArray[i]);
                arrayOfPuzzlePlayedTimesInMillisec[i] = Long.valueOf(lastTimeArray[i]);
                arrayOfBestPuzzlePlayedTimesInMillisec[i] = Long.valueOf(bestTimeArray[i]);
            }

            //get the puzzle state for this dimension
            this.lastPlayedPuzzleGameState = arrayOfPuzzleStates[lastPlayedDimension];

        }
        else {

            //save the initial state of the puzzle
            this.initialPuzzleState = 4;

            //save the state of the puzzle game
            this.lastPlayedPuzzleGameState = Constants.PUZZLE_STATE_NONE;

            //save current size index as 0
            this.lastPlayedDimension = 0;

            for(int i = 0; i < 10; i++) {
                arrayOfPuzzleStates[i] = Constants.PUZZLE_STATE_NONE;
                arrayOfPuzzlePlayedTimesInMillisec[i] = 0;
                // The best time starts at Long.MAX_VALUE so that the first completed time is
                // always smaller and gets recorded.
                arrayOfBestPuzzlePlayedTimesInMillisec[i] = Long.MAX_VALUE;
            }

            //Puzzles from the first locked index on start out in state 5
            if(Constants.FIRST_LOCKED_PUZZLE_INDEX > 0 &&
                    puzzleID >= Constants.FIRST_LOCKED_PUZZLE_INDEX &&
                    initialPuzzleState == 4)
                initialPuzzleState = 5;

            // Writes the defaults at once, so the next construction takes the stored branch.
            this.savePuzzleState(lastPlayedDimension, lastPlayedPuzzleGameState, arrayOfPuzzlePlayedTimesInMillisec[lastPlayedDimension], mode);
        }
    }

    /**
     * Unlike the copy constructor, this copies the three arrays, so changes to the clone's times
     * or states leave this game unchanged.
     */
    @Override
    public PuzzleGame clone () throws CloneNotSupportedException {

        PuzzleGame cloned = new PuzzleGame();
        cloned.name = name;
        cloned.icon = icon;
        cloned.image = image;
        cloned.puzzleID = puzzleID;
        cloned.lastPlayedDimension = lastPlayedDimension;
        cloned.lastPlayedPuzzleGameState = lastPlayedPuzzleGameState;
        cloned.arrayOfPuzzlePlayedTimesInMillisec = arrayOfPuzzlePlayedTimesInMillisec.clone();
        cloned.arrayOfBestPuzzlePlayedTimesInMillisec = arrayOfBestPuzzlePlayedTimesInMillisec.clone();
        cloned.initialPuzzleState = initialPuzzleState;
        cloned.arrayOfPuzzleStates = arrayOfPuzzleStates.clone();

        return cloned;
    }

    /**
     * The arrays are shared with the source, not copied, so a save through either object changes
     * both.
     */
    public PuzzleGame(PuzzleGame puzzleGame) {

        this.name = puzzleGame.name;
        this.icon = puzzleGame.icon;
        this.image = puzzleGame.image;
        this.puzzleID = puzzleGame.puzzleID;
        this.lastPlayedDimension = puzzleGame.lastPlayedDimension;
        this.lastPlayedPuzzleGameState = puzzleGame.lastPlayedPuzzleGameState;
        this.arrayOfPuzzlePlayedTimesInMillisec = puzzleGame.arrayOfPuzzlePlayedTimesInMillisec;
        this.arrayOfBestPuzzlePlayedTimesInMillisec = puzzleGame.arrayOfBestPuzzlePlayedTimesInMillisec;
        this.initialPuzzleState = puzzleGame.initialPuzzleState;
        this.arrayOfPuzzleStates = puzzleGame.arrayOfPuzzleStates;
    }

    /**
     * Updates the in-memory state for dimensionIndex and then writes the whole record under the
     * key mode + "_" + name. Two puzzles with the same name in one mode share a record.
     */
    public void savePuzzleState(int dimensionIndex, int state, long timeInMillisecs, PuzzleMode mode) {

        this.lastPlayedDimension = dimensionIndex;
        this.lastPlayedPuzzleGameState = state;

        arrayOfPuzzleStates[this.lastPlayedDimension] = state;

        //if we have completed the puzzle, then save the current best time
        if(state == Constants.PUZZLE_STATE_SOLVED && timeInMillisecs < arrayOfBestPuzzlePlayedTimesInMillisec[this.lastPlayedDimension])
            arrayOfBestPuzzlePlayedTimesInMillisec[this.lastPlayedDimension] = timeInMillisecs;

        arrayOfPuzzlePlayedTimesInMillisec[this.lastPlayedDimension] = timeInMillisecs;
        // Record layout: initial|dimension|best times|last times|states. Each list starts with "|"
        // and ends every item with "+". For example, "4|0|9+...+|0+...+|4+...+" splits on "|" into
        // the five fields the constructor reads.
        String stringState = String.valueOf(this.initialPuzzleState) + "|" + String.valueOf(this.lastPlayedDimension);

        String bestTimeArray  = "|";
        String lastTimeArray  = "|";
        String stateArray  = "|";

        for(int i = 0; i < arrayOfBestPuzzlePlayedTimesInMillisec.length; i++) {

            bestTimeArray  += String.valueOf(arrayOfBestPuzzlePlayedTimesInMillisec[i]) + "+";
            lastTimeArray  += String.valueOf(arrayOfPuzzlePlayedTimesInMillisec[i]) + "+" ;
            stateArray  += String.valueOf(arrayOfPuzzleStates[i]) + "+";
        }

        stringState += bestTimeArray + lastTimeArray + stateArray;

        UIApplication.editor.putString(mode.toString() + "_" + this.name, stringState);
        // apply() writes in the background, so a read straight after may not see this value on
        // disk, but the shared preferences object sees it at once.
        UIApplication.editor.apply();
    }
}
