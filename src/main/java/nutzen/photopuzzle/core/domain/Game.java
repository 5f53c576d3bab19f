/*
 * Represents one puzzle image within a stage, resolving its drawable id by name on demand and
 * reading its best result from the database by id. Completion and the star rating are derived from
 * that best result against thresholds per grid size.
 */
package nutzen.photopuzzle.core.domain;

import android.content.Context;

import nutzen.photopuzzle.core.manager.DBManager;
import nutzen.photopuzzle.core.utils.Utils;

public class Game {
	
	// id counter
	private static long COUNT_ID = 0;	
	
	// members
	private long mId;
	private String mDrawable;
	private Integer mDrawableId = -1;
	private Stage mStage = null;
	private long mBestResult = -1;
	

	// //////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	// //////////////////////////////////////////////////////////////////////////
	public Game(Stage s, String d) {
		mId = COUNT_ID++;
		mDrawable = d;
		mDrawableId = null;
		mStage = s;
		mBestResult = -1;
	}
	

	// //////////////////////////////////////////////////////////////////////////
	// Getters
	// //////////////////////////////////////////////////////////////////////////
	public long getId() {
		return mId;
	}

	public String getDrawable() {
		return mDrawable;
	}
	
	public Integer getDrawableId() {
		Context context = Utils.getContext();
		// Resolved lazily by name; a name not found gives 0, which is kept and not looked up
		// again.
		if(mDrawableId == null || mDrawableId < 0 ){
			mDrawableId = context.getResources().getIdentifier(mDrawable, "drawable",  context.getPackageName());
		}
		return mDrawableId;
	}

	public Stage getStage() {
		return mStage;
	}
	
	public int getLevel() {
		return mStage.getLevel();
	}
	
	public boolean isComplete() {
		// A positive result is cached; while none is recorded the database is asked again on each
		// call.
		if (mBestResult <= 0) {
			mBestResult = getBestResult();
		}
		return (mBestResult > 0);
	}
	
	public long getBestResult() {
		return DBManager.getInstance().getBestResult(mId);
	}
	

	public int getStars() {
		mBestResult = getBestResult();
		int[] bad = new int[]{ (60 * 1) / 2, 100, 250, 600};
		int[] good = new int[]{ (60 * 3) / 4, 150, 350, 800};
		// Thresholds are indexed by grid size minus 3, so only levels 3 to 6 are covered; e.g.
		// level 4 with best 120 exceeds 100 but is within 150, giving 2 stars.
		if(mBestResult <= bad[getLevel() - 3]){
			return 3;
		}else if ( mBestResult <= good[getLevel() - 3]){
			return 2;
		}
		return 1;	
	}
}
