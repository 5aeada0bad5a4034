/*
 * Client facade for a leaderboard service. Each public call stores its arguments on a fresh
 * WorkTaskParser and runs it with an operation code. The task drives a WBGCParser off the main
 * thread, and onPostExecute passes the parser's status and data to the listener set through
 * setListener. Before it submits or fetches scores, the task resubmits every score stored as JSON
 * under wbgcprefScoreFail. Session values live in the wbgcpref shared preferences, which logOut
 * overwrites and getUserName reads.
 */
package com.ellavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavia.models.WBGCFailScore;
import com.ellavia.models.WBGCUser;
import com.ellavia.parsers.WBGCParser;

import java.util.ArrayList;
import java.util.List;

public class EllaVia {
	private Context mContext;
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor sharedEditor;
	/**
	 * Read only when a task finishes, so a listener set before then still gets that task's
	 * callback; while null, results are dropped.
	 */
	private EllaViaInterface mInterface;

	public interface EllaViaInterface {
		public void onRegisterFinish(boolean status);
		public void onChangeUsernameFinish(boolean status);
		public void onSubmitScoreFinish(boolean status, String currentRank);
		public void onGetScoreFinish(boolean status, ArrayList<WBGCUser> scores);
	}
	
	public EllaVia(Context context) {
		mContext = context;
		sharedPref = context.getSharedPreferences("wbgcpref",Context.MODE_PRIVATE);
		sharedEditor = sharedPref.edit();
	}
	
	public void setListener(EllaViaInterface listener) {
		mInterface = listener;
	}
	
	/**
	 * The username is taken only when exactly one extra argument is passed, so registerGuest(id)
	 * and registerGuest(id, "a", "b") both register with an empty name.
	 */
	public void registerGuest(String identityId, String... param) {
		String username = "";
		WorkTaskParser mTaskParser = new WorkTaskParser();
		mTaskParser.setFaceID("");
		
		if (param != null && param.length == 1) {
			username = param[0];
		}
		mTaskParser.setUserName(username);
		mTaskParser.setIdentityID(identityId);
		mTaskParser.execute(0);
	}
	
	public void registerFbUser(String faceID, String username, String identityId){
		// A null or empty faceID starts no task, so onRegisterFinish never fires for it.
		if(faceID != null && faceID.length() > 0){
			WorkTaskParser mTaskParser = new WorkTaskParser();
			mTaskParser.setFaceID(faceID);
			mTaskParser.setUserName(username);
			mTaskParser.setIdentityID(identityId);
			mTaskParser.execute(0);
		}
	}
	
	public void getScore(String disciplineID, String period, String identityId){
		
		WorkTaskParser mTaskParser = new WorkTaskParser();
		mTaskParser.setDisciplineID(disciplineID);
		mTaskParser.setIdentityID(identityId);
		mTaskParser.setPeriod(period);
		
		mTaskParser.execute(1);
		
	}
	
	public void submitScore(String disciplineID, String score, boolean save, String identityId) {
		
		WorkTaskParser mTaskParser = new WorkTaskParser();
		mTaskParser.setDisciplineID(disciplineID);
		mTaskParser.setScore(score);
		mTaskParser.setIdentityID(identityId);
		mTaskParser.setSave(save);
		
		// The second code 0 makes the final submitScore call pass false; submitScoreWithRank
		// passes 1 to make it true.
		mTaskParser.execute(2, 0);
	}
	
	public void submitScoreWithRank(String disciplineID, String score, boolean save, String identityId) {
		
		WorkTaskParser mTaskParser = new WorkTaskParser();
		mTaskParser.setDisciplineID(disciplineID);
		mTaskParser.setScore(score);
		mTaskParser.setIdentityID(identityId);
		mTaskParser.setSave(save);
		
		mTaskParser.execute(2, 1);
	}
	
	public void logOut() {
		// Putting null for the name removes that key, so getUserName returns the empty default
		// after logging out; commit writes synchronously.
		sharedEditor.putString("wbgcprefUserid", "0");
		sharedEditor.putString("wbgcprefFacebookid", "0");
		sharedEditor.putString("wbgcprefUserName", null);
		sharedEditor.commit();
	}
	
	public void changeUserName(String username){
		WorkTaskParser mTaskParser = new WorkTaskParser();
		mTaskParser.setUserName(username);
		mTaskParser.execute(3);
	}
	
	public String getUserName(){
		return sharedPref.getString("wbgcprefUserName", "");
	}
	
	/**
	 * Returns null when nothing is stored, otherwise the Gson-decoded list; callers treat null as
	 * no pending scores.
	 */
	private ArrayList<WBGCFailScore> listOfFailedScore(){
		
		String failedScore = sharedPref.getString("wbgcprefScoreFail", null);
		Gson gson = new Gson();
		ArrayList<WBGCFailScore> listOfFailedScore = null;
		
		if (failedScore != null){
			listOfFailedScore =  gson.fromJson(failedScore, new TypeToken<List<WBGCFailScore>>(){}.getType());
		}
		
		return listOfFailedScore;
	}
	
	/**
	 * An AsyncTask runs only once per instance, so every public call builds a new one; unset
	 * fields keep their empty, "0" or false defaults.
	 */
	private class WorkTaskParser extends AsyncTask<Integer, Integer, Integer> {
		
		private WBGCParser mParser;
		private String identityId="";
		private String faceID = "";
		private String userName = "";
		private String disciplineID = "0";
		private String period = "0";
		private String score = "0";
		private boolean save = false;
		
		public WorkTaskParser(){
			super();
			identityId = mContext.getPackageName();
			mParser = new WBGCParser(mContext);
		}
		
		public void setFaceID(String faceID) {
			this.faceID = faceID;
		}
		
		public void setUserName(String userName){
			this.userName = userName;
		}
		
		public void setDisciplineID(String disciplineID){
			this.disciplineID = disciplineID;
		}
		
		public void setPeriod(String period){
			this.period = period;
		}
		
		public void setScore(String score) {
			this.score = score;
		}
		
		public void setSave(boolean save){
			this.save = save;
		}
		
		public void setIdentityID(String identityId) {
			this.identityId = identityId;
		}
		
		// params[0]: 0 register, 1 get scores, 2 submit score, 3 change user name;
		// params[1] for submit: 1 requests the current rank
		@Override
		protected Integer doInBackground(Integer... params) {
		
			mParser.setStatus(false);
				
			switch (params[0]) {
			case 0:
				mParser.register(faceID, userName, identityId);
				break;
				
			case 2:
			{
				// Pending failed scores go first, each without a rank request, so they reach the
				// server before the new score.
				ArrayList<WBGCFailScore> list = listOfFailedScore();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						mParser.submitScore(list.get(i).getDisciplineID(), list.get(i).getScore(), list.get(i).isSave(), identityId, false);
					}
				}
				
				// A rank is requested only for execute(2, 1); execute(2) or execute(2, 0) submit
				// without it.
				if (params.length == 2 && params[1] == 1) {
					mParser.submitScore(disciplineID, score, save, identityId, true);
				}else{
					mParser.submitScore(disciplineID, score, save, identityId, false);
				}
			}
				break;
				
			case 1:
			{
				ArrayList<WBGCFailScore> list = listOfFailedScore();
				if (list != null){
					for (int i = 0; i < list.size(); i++) {
						mParser.submitScore(list.get(i).getDisciplineID(), list.get(i).getScore(), list.get(i).isSave(), identityId, false);
					}
				}
			}
				// Cleared again after the resubmissions so the reported status reflects only the
				// getScore fetch.
				mParser.setStatus(false);
				mParser.getScore(disciplineID, period, identityId);
				break;
				
			case 3:
				mParser.setStatus(false);
				mParser.changeUserName(userName);
				break;
			}
			
			// The returned code picks the callback in onPostExecute; an unknown code does no work
			// and hits the default case there.
			return params[0];
		}
		
		/**
		 * Runs on the main thread after doInBackground and passes the parser's status, plus the
		 * rank for submits or the score list for fetches.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			
		switch (result) {
		case 0:
			if (mInterface != null) {
				mInterface.onRegisterFinish(mParser.isStatus());
			}
			break;
			
		case 2:
			if (mInterface != null) {
				mInterface.onSubmitScoreFinish(mParser.isStatus(), mParser.getCurrentRank());
			}
			break;
			
		case 1:
			if (mInterface != null) {
				mInterface.onGetScoreFinish(mParser.isStatus(), mParser.getScores());
			}
			break;
			
		case 3:
			if (mInterface != null) {
				mInterface.onChangeUsernameFinish(mParser.isStatus());
			}
			
			break;

		default:
			break;
		}
		}
	}
}
