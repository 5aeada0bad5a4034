package com.ellavia.models;

/**
 * One row of a leaderboard: the rank, the player's name and score, and whether the row
 * belongs to the player of this install.
 */
public class WBGCUser {
	/**
	 * Values are kept as the server sent them. The parser checks that rank is an integer but never
	 * checks score.
	 */
	private String rank;
	private String name;
	private String score;
	/**
	 * True for the ME row, and for a ROW whose user id matches the registered id of this install.
	 */
	private boolean localUser;

	public WBGCUser(String rank, String name, String score, boolean localUser) {
		this.rank = rank;
		this.name = name;
		this.score = score;
		this.localUser = localUser;
	}

	public String getRank() {
		return rank;
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public boolean isLocalUser() {
		return localUser;
	}
}
