/*
 * Shows a ranking table filtered by a level, a period and a source, all three read from and
 * written back through FilterActivity. onCreate starts a background thread that asks Ranking to
 * download, and the outcome comes back as a RANKING_UPDATED or RANKING_ERROR broadcast.
 * RankingReceiver handles those broadcasts only while the activity is between onResume and
 * onPause. Tapping any of the three filter texts opens a list dialog whose listener stores the
 * choice and calls showRanking, which rebuilds the whole table from Ranking's stored entries. The
 * refresh menu item starts another download with its flag set to true.
 */
package nutzen.photopuzzle.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.Ranking;
import nutzen.photopuzzle.core.domain.RankingEntry;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

public class RankingActivity extends SherlockActivity implements Constants, View.OnClickListener {
	
	private AdView adView = null;

	/**
	 * Final and created with the activity, so the same instance is registered in onResume and
	 * unregistered in onPause; unregistering an instance that was never registered would throw.
	 */
	private final BroadcastReceiver mReceiver = new RankingReceiver();
	
	private TextView levelText;
	private TextView periodText;
	private TextView sourceText;
	
	/**
	 * Entries drawn by the last showRanking call, replaced on each call.
	 */
	private List<RankingEntry> ranking;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);
		
		adView = (AdView) this.findViewById(R.id.adMob);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		levelText = (TextView) findViewById(R.id.level);
		levelText.setOnClickListener(this);
		
		periodText = (TextView) findViewById(R.id.period);
		periodText.setOnClickListener(this);
		
		sourceText = (TextView) findViewById(R.id.source);
		sourceText.setOnClickListener(this);

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The download runs off the main thread and nothing waits for it here; the table is first
		// drawn by onResume from whatever Ranking already holds.
		new Thread(new RankingDownloader()).start();
		
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        	case DIALOG_CHOOSE_LEVEL:
        		builder.setTitle(R.string.level);
        		builder.setItems(R.array.levels, new LevelClickListener());
        		break;
        	
            case DIALOG_CHOOSE_PERIOD:
                builder.setTitle(R.string.period);
                builder.setItems(R.array.period, new PeriodClickListener());
                break;
                
            case DIALOG_CHOOSE_SOURCE:
                builder.setTitle(R.string.source);
                builder.setItems(R.array.source, new SourceClickListener());
                break;
                
            default:
            	return null;
        }
        
        return builder.create();
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Listening only while resumed means broadcasts sent while paused reach no one, so
	    // showRanking runs on every resume to draw whatever Ranking holds at that moment.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(RANKING_UPDATED);
	    filter.addAction(RANKING_ERROR);
	    registerReceiver(mReceiver, filter);
	    showRanking();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	unregisterReceiver(mReceiver);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getSupportMenuInflater().inflate(R.menu.ranking_menu, menu);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			
		} else if (item.getItemId() == R.id.refresh) {
			// Refresh shows the toast at once and downloads with the flag true, while the
			// automatic download from onCreate passes false; both report completion through the
			// same broadcasts.
			Toast.makeText(RankingActivity.this, getString(R.string.ranking_updating), Toast.LENGTH_LONG).show();
			downloadRanking(true);
			
		} else if (item.getItemId() == R.id.settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), 0);
			
		} else if (item.getItemId() == R.id.filter) {
			startActivityForResult(new Intent(this, FilterActivity.class), 0);
		}
		
		return false;
	}

	/**
	 * Always passes false as Ranking.downloadRanking's first argument and forwards wholeRanking as
	 * the second; it is called from the worker thread in RankingDownloader as well as from the
	 * main thread.
	 */
	private void downloadRanking(boolean wholeRanking) {
		Ranking.downloadRanking(false, wholeRanking);
	}
	
	/**
	 * Reads the three stored filters, writes them into the header texts and rebuilds the table in
	 * R.id.tlayout from scratch, so it can run again after any filter change or download. It
	 * touches views, so it must run on the main thread.
	 */
	private void showRanking() {
		int level = FilterActivity.getLevel(this);
		int period = FilterActivity.getPeriod(this);
		int source = FilterActivity.getSource(this);
		
		// A stored level of 4 shows as "4x4".
		levelText.setText(level + "x" + level);
		// Period and source are stored as positions into these arrays, so they must stay in range
		// or the lookup throws ArrayIndexOutOfBoundsException.
		periodText.setText(getResources().getStringArray(R.array.period)[period]);
		sourceText.setText(getResources().getStringArray(R.array.source)[source]);
		
		ranking = Ranking.getRanking(level, period, source, Ranking.LIMIT_DEFAULT);
		
		ViewGroup layout = (ViewGroup) findViewById(R.id.tlayout);
		// Clears the rows from the previous call; without it each redraw would append a second
		// table below the first.
		layout.removeAllViews();
		
		// With no entries, a single centred message replaces the whole table, header included.
		if(ranking.size() == 0) {
			TextView emptyRank = new TextView(this);
    		emptyRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
    		emptyRank.setTextColor(getResources().getColor(R.color.main_text));
    		emptyRank.setText(getResources().getString(R.string.empty));
    		emptyRank.setGravity(Gravity.CENTER);
    		
    		layout.addView(emptyRank);
    		
		} else {
			int padding = getResources().getDimensionPixelSize(R.dimen.paddingrow);
			// Rows get a quarter of the row padding on their sides: with paddingrow at 20 px, each
			// row has 5 px left and right and 20 px top and bottom.
			int paddingcolumn = padding / 4;
			
			TableRow tableRow;
			TableRow.LayoutParams paramsName,
							paramsMovs,
							paramsDate;
	    	
	    	tableRow = new TableRow(this);
	    	tableRow.setPadding(paddingcolumn, padding, paddingcolumn, padding);
						    	
	    	// This one LayoutParams instance is set on the header and on every entry row, and the
	    	// three cell params below are likewise shared by the matching cell of each row, so
	    	// changing any of them changes all rows at once. Margins are in pixels.
	    	TableLayout.LayoutParams paramsRow = new TableLayout.LayoutParams();
	    	paramsRow.setMargins(15,1,15,1);
	    	paramsRow.gravity = Gravity.CENTER;
	    	paramsRow.width = TableLayout.LayoutParams.FILL_PARENT;
    		tableRow.setLayoutParams(paramsRow);
	    	
	    	paramsName = new TableRow.LayoutParams();
			paramsMovs = new TableRow.LayoutParams();
			paramsDate = new TableRow.LayoutParams();
			
			paramsName.span = 1;
			// Columns are placed by index: the name in column 1, and each next column starts at
			// the previous column plus its span, giving 2 for movements and 3 for the date. Only
			// the name column has a weight, so it takes the spare width.
			paramsName.column = 1;
			paramsName.weight = 0.5f; 
			paramsName.width = TableRow.LayoutParams.WRAP_CONTENT;
	    	
			paramsMovs.span = 1;
			paramsMovs.column = paramsName.column + paramsName.span;
			paramsMovs.width = TableRow.LayoutParams.WRAP_CONTENT;  
			
			paramsDate.span = 1;
			paramsDate.column = paramsMovs.column + paramsMovs.span;
			paramsDate.width = TableRow.LayoutParams.WRAP_CONTENT;  
			
			// The header row uses the same text size and colour as the entry rows but gets no
			// background colour.
			int textColor = getResources().getColor(R.color.main_text);
	    	TextView name = new TextView(this);
	    	name.setText(getResources().getString(R.string.name));
	    	name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
	    	name.setGravity(Gravity.LEFT);
	    	name.setTextColor(textColor);
			name.setLayoutParams(paramsName);
	    	
	    	TextView movs = new TextView(this);
	    	movs.setText(getResources().getString(R.string.movs_abrev));
	    	movs.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
	    	movs.setGravity(Gravity.CENTER);
	    	movs.setTextColor(textColor);
	    	movs.setLayoutParams(paramsMovs);
	    	
	    	TextView date = new TextView(this);
	    	date.setText(getResources().getString(R.string.date));
	    	date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
	    	date.setGravity(Gravity.CENTER);
	    	date.setTextColor(textColor);
			date.setLayoutParams(paramsDate);
			
			tableRow.addView(name);
			tableRow.addView(movs);
			tableRow.addView(date);
			
			layout.addView(tableRow);
			
			// Counts the rows drawn so far. Its parity picks the background before it is
			// incremented, so the first entry gets bgcolor1, the second bgcolor2, and so on,
			// alternating.
			int posicion = 0;
			int bgcolor1 = getResources().getColor(R.color.buton_bg_1);
			int bgcolor2 = getResources().getColor(R.color.buton_bg_2);
			
			for (RankingEntry entry : ranking) {
				tableRow = new TableRow(this);
				
				if (posicion%2 == 0) tableRow.setBackgroundColor(bgcolor1);
	    		else tableRow.setBackgroundColor(bgcolor2);
				
				tableRow.setPadding(paddingcolumn, padding, paddingcolumn, padding);
				
				tableRow.setLayoutParams(paramsRow);
				
				name = new TextView(this);
		    	// The pre-increment makes the shown rank one-based: the first entry reads "1. "
		    	// followed by its name.
		    	name.setText(++posicion + ". " + entry.getName());
		    	name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
		    	name.setTextColor(textColor);
		    	name.setLayoutParams(paramsName);
		    	// Keeps a long name on one line instead of wrapping it.
		    	name.setHorizontallyScrolling(true);
		    	
		    	movs = new TextView(this);
		    	movs.setText(String.valueOf(entry.getMovements()));
		    	movs.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
				movs.setGravity(Gravity.CENTER);
				movs.setTextColor(textColor);
				movs.setLayoutParams(paramsMovs);
				
				date = new TextView(this);
		    	// The finish time is rendered through Utils.formatTime with the shared DATE_FORMAT
		    	// constant.
		    	date.setText(Utils.formatTime(entry.getFinish(), DATE_FORMAT));
		    	date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ranking_text));
		    	date.setGravity(Gravity.RIGHT);
		    	date.setTextColor(textColor);
				date.setLayoutParams(paramsDate);
				
				tableRow.addView(name);
				tableRow.addView(movs);
				tableRow.addView(date);
				
				layout.addView(tableRow);
			}
		}
	}
	
	/**
	 * Runs the first download on the worker thread started in onCreate, with the whole-ranking
	 * flag false.
	 */
	class RankingDownloader implements Runnable {

		@Override
		public void run() {
			downloadRanking(false);
		} 
    }
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.level) {
    		showDialog(DIALOG_CHOOSE_LEVEL);
    	} else if(v.getId() == R.id.period) {
    		showDialog(DIALOG_CHOOSE_PERIOD);
    	} else if(v.getId() == R.id.source) {
    		showDialog(DIALOG_CHOOSE_SOURCE);
    	}
	}


	/**
	 * Broadcast receiver that notifies of download status
	 * show Toasts
	 */
    class RankingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered from onResume without a handler, so onReceive runs on the main thread and
            // may call showRanking, which touches views. Only an update redraws the table; an
            // error shows a toast and keeps the current table.
            String action = intent.getAction();
            if (action != null) {
            	if (action.equals(RANKING_UPDATED)) {
                	Toast.makeText(context, context.getString(R.string.ranking_updated), Toast.LENGTH_LONG).show();
                	showRanking();
                	
            	} else if (action.equals(RANKING_ERROR)) {
            		Toast.makeText(context, context.getString(R.string.ranking_error), Toast.LENGTH_LONG).show();
            	}
            }
        }
    }
    
    class PeriodClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int select) {
			// The tapped position is stored as is, matching how showRanking indexes R.array.period
			// with it.
			FilterActivity.setPeriod(getApplicationContext(), select);
			showRanking();
        }
    }
    
    class SourceClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int select) {
			// Stored as the raw position, like the period, because showRanking uses it as an index
			// into R.array.source.
			FilterActivity.setSource(getApplicationContext(), select);
			showRanking();
        }
    }
    
    
	class LevelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int select) {
			// Unlike period and source, the level is stored as a level value converted from the
			// tapped position by Utils.positionToLevel, since showRanking prints it directly as
			// "NxN".
			FilterActivity.setLevel(getApplicationContext(), Utils.positionToLevel(select));
			showRanking();
        }
    }
	
}
