/*
 * Talks to the leaderboard service over blocking HTTP GETs and keeps the player's id, social id,
 * name and a queue of unsent scores in private preferences. Each public call first clears status,
 * sends one request through request(), checks the tab-separated answer line by line, and sets
 * status true only when the whole answer was valid. Results are read afterwards through isStatus,
 * getCurrentRank and getScores. A successful register is needed before submitScore sends anything
 * or changeUserName does anything, since both need a stored id other than "0".
 */
package com.ellavia.parsers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavia.R;
import com.ellavia.models.WBGCFailScore;
import com.ellavia.models.WBGCUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking client for the leaderboard service. Every call runs on the caller's (background)
 * thread, sets the status of the last call and keeps the user state in the "wbgcpref"
 * preferences.
 *
 * Protocol: plain HTTP GET to the base address (string resource wbgcLink) plus an operation
 * name, parameters in the query string (UTF-8, URL encoded). The answer is UTF-8 text, one
 * record a line, fields separated by tabs. A successful answer starts with the line "OK",
 * a refused one with "ERR".
 *
 *   register?userid=&faceid=&name=&identity=       OK\tuserid\tname
 *   changename?userid=&name=                        OK\tname
 *   submit?userid=&identity=&discipline=&score=&save=0|1&withrank=0|1
 *                                                   OK\trank
 *   scores?userid=&identity=&discipline=&period=    OK
 *                                                   ME\trank\tscore\tname
 *                                                   ROW\trank\tuserid\tscore\tname   (best first)
 *                                                   END
 */
public class WBGCParser {
	private static final String PREF_NAME = "wbgcpref";
	private static final String PREF_USER_ID = "wbgcprefUserid";
	private static final String PREF_FACEBOOK_ID = "wbgcprefFacebookid";
	private static final String PREF_USER_NAME = "wbgcprefUserName";
	private static final String PREF_SCORE_FAIL = "wbgcprefScoreFail";
	private static final int TIMEOUT_MS = 3000;

	private Context mContext;
	private SharedPreferences sharedPref;
	/**
	 * Cleared at the start of every public call and set true only at its end on full success, so
	 * it describes the last call only.
	 */
	private boolean status = false;
	/**
	 * Stays "0" until a submitScore with withRank succeeds; a failing call keeps the previous
	 * rank.
	 */
	private String currentRank = "0";
	/**
	 * Replaced by a new list at every getScore call, so it is empty after a failed fetch;
	 * getScores hands out this field itself.
	 */
	private ArrayList<WBGCUser> scores = new ArrayList<WBGCUser>();

	public WBGCParser(Context context) {
		mContext = context;
		sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}

	public String getCurrentRank() {
		return currentRank;
	}

	public ArrayList<WBGCUser> getScores() {
		return scores;
	}

	public void register(String faceID, String userName, String identityId) {
		status = false;
		String[] lines = request("register",
				"userid", storedUserId(),
				"faceid", faceID,
				"name", userName,
				"identity", identityId);
		if (lines == null || lines.length < 1) {
			return;
		}
		// Limit 3 keeps any tabs inside the name in fields[2]; e.g. "OK\t42\tPlayer One" gives
		// ["OK", "42", "Player One"].
		String[] fields = lines[0].split("\t", 3);
		// An id of "0" or an empty id from the server counts as failure, so nothing is stored and
		// the install stays unregistered.
		if (fields.length < 3 || !fields[0].equals("OK") || !isRegisteredId(fields[1])) {
			return;
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREF_USER_ID, fields[1]);
		// The social id and the name are each stored only when the caller passed a non-empty
		// value; the name stored is the server's echo, not the argument.
		if (faceID != null && faceID.length() > 0) {
			editor.putString(PREF_FACEBOOK_ID, faceID);
		}
		if (userName != null && userName.length() > 0) {
			editor.putString(PREF_USER_NAME, fields[2]);
		}
		// commit writes synchronously, so the id is on disk before status reports success.
		editor.commit();
		status = true;
	}

	public void changeUserName(String userName) {
		status = false;
		String userId = storedUserId();
		// Without a registered id no request is made and status stays false.
		if (!isRegisteredId(userId) || userName == null) {
			return;
		}
		String[] lines = request("changename", "userid", userId, "name", userName);
		if (lines == null || lines.length < 1) {
			return;
		}
		// Limit 2 keeps the whole rest of the line, tabs included, as the new name.
		String[] fields = lines[0].split("\t", 2);
		if (fields.length < 2 || !fields[0].equals("OK")) {
			return;
		}
		sharedPref.edit().putString(PREF_USER_NAME, fields[1]).commit();
		status = true;
	}

	public void submitScore(String disciplineID, String score, boolean save, String identityId, boolean withRank) {
		status = false;
		String userId = storedUserId();
		String[] lines = null;
		// With no registered id no request is sent; lines stays null, so the score below is
		// treated as failed and queued.
		if (isRegisteredId(userId)) {
			lines = request("submit",
					"userid", userId,
					"identity", identityId,
					"discipline", disciplineID,
					"score", score,
					"save", save ? "1" : "0",
					"withrank", withRank ? "1" : "0");
		}
		String rank = null;
		if (lines != null && lines.length >= 1) {
			// Limit -1 keeps trailing empty fields, so "OK\t5\t" splits into three and is
			// rejected; only exactly two fields are accepted.
			String[] fields = lines[0].split("\t", -1);
			if (fields.length == 2 && fields[0].equals("OK") && isInteger(fields[1])) {
				rank = fields[1];
			}
		}

		// Entries match on discipline, score and save together. A failure adds the entry only if
		// no equal one is queued, and a success removes one equal entry, so sending a queued score
		// again through this method clears it.
		List<WBGCFailScore> failed = readFailedScores();
		int index = indexOf(failed, disciplineID, score, save);
		if (rank == null) {
			if (index < 0) {
				failed.add(new WBGCFailScore(disciplineID, score, save));
				writeFailedScores(failed);
			}
			return;
		}
		if (index >= 0) {
			failed.remove(index);
			writeFailedScores(failed);
		}
		// The rank is kept only when one was asked for, but status is true either way.
		if (withRank) {
			currentRank = rank;
		}
		status = true;
	}

	public void getScore(String disciplineID, String period, String identityId) {
		status = false;
		// Cleared before the request so a failed fetch leaves an empty list rather than the
		// previous board.
		scores = new ArrayList<WBGCUser>();
		String userId = storedUserId();
		String[] lines = request("scores",
				"userid", userId,
				"identity", identityId,
				"discipline", disciplineID,
				"period", period);
		// The answer needs at least the OK, ME and END lines; a reply without END as its last line
		// is rejected as a whole.
		if (lines == null || lines.length < 3 || !lines[0].equals("OK") || !lines[lines.length - 1].equals("END")) {
			return;
		}
		ArrayList<WBGCUser> result = new ArrayList<WBGCUser>();
		String[] me = lines[1].split("\t", 4);
		if (me.length < 4 || !me[0].equals("ME") || !isInteger(me[1])) {
			return;
		}
		// ME fields are rank, score, name, while WBGCUser takes rank, name, score; the player's
		// own row always comes first and is marked local.
		result.add(new WBGCUser(me[1], me[3], me[2], true));
		for (int i = 2; i < lines.length - 1; i++) {
			String[] row = lines[i].split("\t", 5);
			// One malformed row drops the whole answer; scores stays empty and status false.
			if (row.length < 5 || !row[0].equals("ROW") || !isInteger(row[1])) {
				return;
			}
			// An unregistered install sends "0", and the isRegisteredId check keeps a row with id
			// "0" from being marked as this player.
			boolean local = isRegisteredId(userId) && row[2].equals(userId);
			result.add(new WBGCUser(row[1], row[4], row[3], local));
		}
		scores = result;
		status = true;
	}

	private String storedUserId() {
		String userId = sharedPref.getString(PREF_USER_ID, null);
		// Null, empty and "0" all come back as "0", the value sent when no id is registered.
		return isRegisteredId(userId) ? userId : "0";
	}

	private static boolean isRegisteredId(String userId) {
		return userId != null && userId.length() > 0 && !userId.equals("0");
	}

	private static boolean isInteger(String value) {
		// Long.parseLong also accepts a leading sign, so "-1" passes.
		if (value == null || value.length() == 0) {
			return false;
		}
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private List<WBGCFailScore> readFailedScores() {
		String json = sharedPref.getString(PREF_SCORE_FAIL, null);
		List<WBGCFailScore> list = null;
		if (json != null) {
			try {
				// Unparsable JSON is treated as an empty queue; the next write then replaces it.
				list = new Gson().fromJson(json, new TypeToken<List<WBGCFailScore>>(){}.getType());
			} catch (RuntimeException e) {
				list = null;
			}
		}
		// Copied into an ArrayList so callers can add and remove whatever list type Gson returned.
		return list != null ? new ArrayList<WBGCFailScore>(list) : new ArrayList<WBGCFailScore>();
	}

	private void writeFailedScores(List<WBGCFailScore> list) {
		sharedPref.edit().putString(PREF_SCORE_FAIL, new Gson().toJson(list)).commit();
	}

	private static int indexOf(List<WBGCFailScore> list, String disciplineID, String score, boolean save) {
		for (int i = 0; i < list.size(); i++) {
			WBGCFailScore item = list.get(i);
			if (item != null && item.isSave() == save
					&& same(item.getDisciplineID(), disciplineID) && same(item.getScore(), score)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Sends one GET request; returns the answer's lines, or null on any failure or non-200 code. */
	private String[] request(String operation, String... keyValues) {
		HttpURLConnection connection = null;
		try {
			String base = mContext.getString(R.string.wbgcLink);
			StringBuilder url = new StringBuilder(base);
			// The separator is added only when the base lacks it, so a base with or without a
			// trailing slash gives exactly one.
			if (!base.endsWith("/")) {
				url.append('/');
			}
			url.append(operation);
			// Arguments are key, value pairs; a trailing key without a value is skipped and a null
			// value is sent as empty. Keys go in unencoded, values URL-encoded, e.g. ("submit",
			// "score", "12 5") gives base/submit?score=12+5.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				url.append(i == 0 ? '?' : '&');
				url.append(keyValues[i]).append('=');
				url.append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod("GET");
			// The connect and each read wait at most 3000 ms before throwing.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			// Any code other than 200 counts as failure without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				reader.close();
			}
			return lines.toArray(new String[0]);
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, after the reader has been closed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
