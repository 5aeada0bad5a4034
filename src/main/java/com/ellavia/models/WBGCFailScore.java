package com.ellavia.models;

/**
 * A score submission that did not reach the server. These are kept as a Gson list in the
 * "wbgcpref" preferences and sent again before the next submission or board fetch.
 */
public class WBGCFailScore {
	/**
	 * Field names are the JSON keys of the stored list, so renaming one makes entries already
	 * saved unreadable.
	 */
	private String disciplineID;
	private String score;
	private boolean save;

	public WBGCFailScore(String disciplineID, String score, boolean save) {
		this.disciplineID = disciplineID;
		this.score = score;
		this.save = save;
	}

	public String getDisciplineID() {
		return disciplineID;
	}

	public String getScore() {
		return score;
	}

	public boolean isSave() {
		return save;
	}
}
