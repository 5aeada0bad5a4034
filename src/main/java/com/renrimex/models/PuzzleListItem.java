package com.renrimex.models;

import com.renrimex.Constants;
import com.renrimex.UIApplication;

import java.io.Serializable;

public class PuzzleListItem implements Serializable {

    public String name;             //puzzle game name
    public String icon;             //puzzle game icon
    public String image;            //complete puzzle image

    public int initialPuzzleState;    //puzzle state: Locked/Unlocked
    public int puzzleID;            //unique puzzle id

    //Properties are used to save the currently selected puzzle state for this game
    public int lastPlayedDimension; //index of a dimension previously selected by user
    public int lastPlayedPuzzleGameState; //puzzle game state for the last played dimension


    public PuzzleListItem(int puzzleID, String name, String icon, String image) {

        this.puzzleID = puzzleID;
        this.name = name;
        this.icon = icon;
        this.image = image;

        //get the last selected state for this puzzle
        String state = UIApplication.prefs.getString(this.name, null);

        //If the state is not null it means user has already played the puzzle. Else this is fresh selection
        if(state != null) {

            //Parse the string to get the last state of the puzzle
            String[] stringArray = state.split("\\|");

            //save the initial state of the puzzle
            this.initialPuzzleState = Integer.parseInt(stringArray[0]);

            //save the last selected dimension associated with this puzzle
            this.lastPlayedDimension = Integer.parseInt(stringArray[1]);

            //save the last state of the puzzle game
            this.lastPlayedPuzzleGameState = Integer.parseInt(stringArray[2]);

        }
        else {

            //save the initial state of the puzzle
            this.initialPuzzleState = 4;

            //save the state of the puzzle game
            this.lastPlayedPuzzleGameState = Constants.PUZZLE_STATE_NONE;

            //save current size index as 0
            this.lastPlayedDimension = 0;
        }
    }

    /**
     * The values go to the global current list item when one is set, not to this object's fields.
     * Storage is keyed by this item's name, so both must refer to the same puzzle for them to
     * agree.
     */
    public void saveListItemState(int puzzleInitialState, int puzzleLastPlayedDimension, int puzzleLastPlayedState) {

        //save the state of this puzzle globally
        if(UIApplication.currentSelectedListItem != null) {

            UIApplication.currentSelectedListItem.initialPuzzleState = puzzleInitialState;
            UIApplication.currentSelectedListItem.lastPlayedDimension = puzzleLastPlayedDimension;
            UIApplication.currentSelectedListItem.lastPlayedPuzzleGameState = puzzleLastPlayedState;
        }

        //Save this puzzle state so that next time when game is loaded then we have all the required information
        String stringState = String.valueOf(puzzleInitialState) + "|" + String.valueOf(puzzleLastPlayedDimension) + "|" +  String.valueOf(puzzleLastPlayedState);
        UIApplication.editor.putString(this.name, stringState);
        UIApplication.editor.apply();
    }
}
