/*
 * Represents one stage: a named group of puzzle games at one level, linked to the stages before
 * and after it. Stage progress comes from counting completed games, and a stage unlocks once the
 * previous stage has at least 60% of its games solved. The locked, completed and unlock-next flags
 * are cached, so once they change they do not change back.
 */
package nutzen.photopuzzle.core.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nutzen.photopuzzle.core.utils.Utils;

public class Stage
{
	/**
	 * A static counter gives each Stage a sequential id in the order stages are built.
	 */
	private static int COUNT_ID = 0;								
	private static double MIN_SOLVED_RATIO = 0.6;
	Context cn;
	private int mId;												//id generado automatico
	private String mName;
	private Integer mNameId = null;									//MODEL
	private int mLevel; 											//levels
	private Stage mBefore;											//MODEL
	private Stage mNext;											//MODEL
	private List<Game> mGames;	
	private boolean mLocked = true;									//VIEW
	private boolean mCompleted = false;								//VIEW
	private String mTranslatedName = null;							//VIEW
	private boolean unlockedNext = false;

	public Stage(String name, int level, Stage stage)
	{
		mId = COUNT_ID++;
		mName = name;
		mLevel = level;
		mBefore = stage;
		mNext = null;
		mGames = new ArrayList<Game>();
	}
	
	public int getId()
	{
		return mId;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public int getNameId()
	{
		Context context = Utils.getContext();
		
		if (mNameId == null)
			mNameId = context.getResources().getIdentifier(mName, "string", context.getPackageName());
		return mNameId;
	}

	public String getTranslatedName()
	{
		if (mTranslatedName == null)
			mTranslatedName = Utils.getContext().getString(getNameId());
		return mTranslatedName;
	}
	
	public int getLevel()
	{
		return mLevel;
	}
	
	public Stage getBefore()
	{
		return mBefore;
	}
	
	public Stage getNext()
	{
		return mNext;
	}
	
	public void setNext(Stage next)
	{
		mNext = next;
	}
	
	public int getTotal()
	{
		return mGames.size();
	}
	
	public int getSolved()
	{
		int count = 0;
		for(Game g : mGames)
				count += g.isComplete() ? 1 : 0;
		return count;
	}

	public String getProgress()
	{
		return getSolved() + "/" + getTotal();
	}
	
	public void setGames(List<Game> games)
	{
		mGames = games;
	}
	
	public void addGame(Game g)
	{
		mGames.add(g);
	}
	
	public List<Game> getGames()
	{
		return mGames;
	}
	
	public Game getGame(int id)
	{
		for(Game g : mGames)
			if (g.getId() == id) 
				return g;		
		return null;
	}
	
	private boolean isLocked()
	{
		if (mLocked)
			mLocked = (mBefore != null) && (mBefore.getSolved() < (mBefore.getTotal()*MIN_SOLVED_RATIO));
		
		return mLocked;
	}
	
	public boolean hasToUnlockNextStage()
	{
		// Returns true at most once, on the first call where the solved ratio reaches 60%, and
		// false on every later call.
		if (!unlockedNext)
			unlockedNext = getSolved() >= getTotal() * MIN_SOLVED_RATIO;
		else
			return false;
		return unlockedNext;
	}
	
	public boolean available()
	{
		return !isLocked();
	}
	
	public boolean isComplete()
	{
		// A stage with no games counts as complete, and once true the result is never recomputed.
		if (!mCompleted)
		{
			mCompleted = true;
			for(Game game : mGames)
				mCompleted &= game.isComplete();
		}
		return mCompleted;
	}
}
