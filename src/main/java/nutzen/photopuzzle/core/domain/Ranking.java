/*
 * Reads locally stored rankings filtered by level, a time window and a source, and runs network
 * sync on background threads. Each send or download call starts a new thread with one of the
 * nested Runnables. Sent games get their remote id saved back, pending local games are marked sent
 * from the server's reply, and downloaded entries are stored before a broadcast tells listeners
 * whether the update worked.
 */
package nutzen.photopuzzle.core.domain;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import nutzen.photopuzzle.core.manager.DBManager;
import nutzen.photopuzzle.core.manager.NetManager;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

public class Ranking
{
	//constantes
	public static final String LIMIT_DEFAULT = "25";
	public static final String NO_LIMIT = null;
	private static final int DAY_SECS 	= 86400;
	private static final int WEEK_SECS 	= 86400*7;
	private static final int MONTH_SECS 	= 86400*30;
	
	//fuentes
	public static final int SOURCE_GLOBAL = 0;
	public static final int SOURCE_LOCAL = 1;
	public static final int SOURCE_REMOTE = 2;
	public static final int SOURCE_DEFAULT = SOURCE_GLOBAL; 
	
	//periodos
	public static final int PERIOD_ALL = 0;
	public static final int PERIOD_DAILY = 1;
	public static final int PERIOD_WEEKLY = 2;
	public static final int PERIOD_MONTHLY = 3;
	public static final int PERIOD_DEFAULT = PERIOD_WEEKLY;
	
	
	public static List<RankingEntry> getRanking(int level, int period, int source, String limit)
	{
		// The period becomes a cutoff in epoch seconds, so a weekly ranking uses now - 604800.
		long start = getStart(period);
		return DBManager.getInstance().getRanking(level, start, source, limit);
	}

	private static long getStart(int period)
	{
		long nowSec = System.currentTimeMillis() / 1000;
		long start = 0;
		switch(period)
		{
		// All-time and unknown periods use 1 as the cutoff.
		case PERIOD_ALL: start = 1;break;
		case PERIOD_DAILY:start = nowSec - DAY_SECS; break;
		case PERIOD_WEEKLY:start = nowSec - WEEK_SECS;break;
		case PERIOD_MONTHLY:start = nowSec - MONTH_SECS;break;
		default: start = 1;
		}
		return start;
	}
		
	public static void sendGame(PlayGame game)
	{
		new Thread(new GameSender(game)).start();
	}
	
	public static void sendPendingGames()
	{
		new Thread(new PendingGamesSender()).start();
	}
	
	public static void downloadRanking(boolean excludeOwn, boolean wholeRanking)
	{
		new Thread(new RankingDownloader(wholeRanking, excludeOwn)).start();
	}

	static class GameSender implements Runnable
	{
		private final PlayGame game; 
		GameSender(PlayGame g)
		{
			game = g;
		}
		
		@Override
		public void run()
		{
			long rid = NetManager.getInstance().sendGame(game);
			// A negative remote id means sending failed, and the game is left as it was.
			if (rid >= 0)
			{
				game.setRemoteId(rid);
				game.save();
			}
		}
	}
	
	static class PendingGamesSender implements Runnable
	{
		PendingGamesSender()
		{
		}
		
		@Override
		public void run()
		{
			List<PlayGame> games = DBManager.getInstance().getLocalGames();
			if (games != null && games.size() != 0)
			{
				// The server's result array goes straight to markSent, and nothing is marked when
				// it is null.
				long[][] sent = NetManager.getInstance().sendGames(games);
				if (sent != null)
					DBManager.getInstance().markSent(sent);
			}
		}
	}
	

	static class RankingDownloader implements Runnable
	{
		private final boolean wholeRanking, excludeOwn;
		RankingDownloader(boolean whole, boolean exclude)
		{
			wholeRanking = whole;
			excludeOwn = exclude;
		}
		
		@Override
		public void run()
		{
			Context context = Utils.getContext();
			DBManager database = DBManager.getInstance();

			// An incremental download starts after the last stored remote id, while a whole
			// download passes -1.
			long lastRemoteId = (wholeRanking) ? -1 : database.getLastRemoteId();
			List<RankingEntry> rank = NetManager.getInstance().getRanking(lastRemoteId, excludeOwn);
			
			if (rank != null)
			{
				// Old entries are deleted only after a download succeeds, so a failed refresh
				// keeps the current ranking.
				if (wholeRanking)
					database.deleteRanking();
				
				for (RankingEntry e : rank)
					e.save();
				context.sendBroadcast(new Intent(Constants.RANKING_UPDATED));
			}
			else
				context.sendBroadcast(new Intent(Constants.RANKING_ERROR));
		}
	}
}
