/*
 * Holds one ranking row as received or stored: player name, level, move count, game id, device and
 * finish time in seconds. save hands the entry to the database manager and reports success when it
 * returns a non-negative id, and toString gives a short debug form that leaves out the device.
 */
package nutzen.photopuzzle.core.domain;

import nutzen.photopuzzle.core.manager.DBManager;
import nutzen.photopuzzle.core.utils.Utils;

public class RankingEntry
{
	private long mRemoteId;
	private String mName;
	private int mLevel;
	private int mMovements;
	private long mGameId;
	private String mDevice;
	private long mFinish;
	
	public long getRemoteId()
	{
		return mRemoteId;
	}
	
	public void setRemoteId(long id)
	{
		mRemoteId = id;
	}	
	
	public String getName()
	{
		return mName;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public int getLevel()
	{
		return mLevel;
	}
	
	public void setLevel(int level)
	{
		mLevel = level;
	}
	
	public int getMovements()
	{
		return mMovements;
	}
	
	public void setMovements(int movements)
	{
		mMovements = movements;
	}
	
	public long getGameId()
	{
		return mGameId;
	}
	
	public void setGameId(long id)
	{
		mGameId = id;
	}
	
	public String getDevice()
	{
		return mDevice;
	}
	
	public void setDevice(String device)
	{
		mDevice = device;
	}
	
	public long getFinish()
	{
		return mFinish;
	}
	
	public void setFinish(long finish)
	{
		mFinish = finish;
	}
	
	public boolean save()
	{
		// The database manager signals failure with a negative id.
		return DBManager.getInstance().saveEntry(this) >= 0;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("[rid:").append(mRemoteId).append("]");
		sb.append("[nme:").append(mName).append("]");
		sb.append("[lvl:").append(mLevel).append("]");
		sb.append("[mov:").append(mMovements).append("]");
		sb.append("[gid:").append(mGameId).append("]");
		// The finish time is shown through Utils.getDate.
		sb.append("[finish:").append(Utils.getDate(mFinish)).append("]");
		
		return sb.toString();
	}	
}
