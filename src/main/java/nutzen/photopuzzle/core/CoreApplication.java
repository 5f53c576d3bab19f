/*
 * Runs once at process start: keeps a static application context, starts ACRA crash reporting,
 * gives Utils its context, then asks Ranking to send pending games.
 */
package nutzen.photopuzzle.core;

import android.app.Application;
import android.content.Context;

import nutzen.photopuzzle.core.domain.Ranking;
import nutzen.photopuzzle.core.utils.Utils;

import org.acra.ACRA;

public class CoreApplication extends Application {
	private static Context context;
	
    public void onCreate() {
        super.onCreate();
        context = this;
        ACRA.init(this);

        Utils.setContext(this);
        Ranking.sendPendingGames();
    }

	public static Context getContext() {
		return context;
	}
}
