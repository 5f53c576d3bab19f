/*
 * Binds a list of Game objects to square thumbnail cells, recycling cells through a view holder.
 * Each cell shows the game's image and a star rating, in colour with stars once the game has a
 * recorded best result and greyed out with stars hidden otherwise. Completion and star values are
 * read from the database each time a cell is bound.
 */
package nutzen.photopuzzle.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.CoreApplication;
import nutzen.photopuzzle.core.domain.Game;
import nutzen.photopuzzle.core.utils.Utils;

public class GameAdapter extends ArrayAdapter<Game> {

	// members
	private List<Game> mGames;


	// //////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	// //////////////////////////////////////////////////////////////////////////
	public GameAdapter(Context context, int r, List<Game> games) {
		super(context, r, games);
		this.mGames = games;
	}


	@Override
	public int getCount() {
		return mGames.size();
	}


	@Override
	public Game getItem(int index) {
		return mGames.get(index);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Context context = CoreApplication.getContext();
		GameHolder holder = null;
		LayoutInflater inflater = null;
		// getDimension returns pixels as a float, truncated here and used both for the image and
		// for the whole cell.
		int size = (int) context.getResources().getDimension(R.dimen.game_thumb);
		
		// retrieve level
		Game game = getItem(position);		

		// Inflate and look up child views only for a new cell; a recycled cell reuses the holder
		// stored in its tag.
		if (convertView == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.game_icon, null);

			holder = new GameHolder();
			holder.stars = (ImageView) convertView.findViewById(R.id.game_stars);
            holder.image = (ImageView) convertView.findViewById(R.id.game_image);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(size, size));           
			
            convertView.setTag(holder);
		} else {
			holder = (GameHolder) convertView.getTag();
		}

		holder.image.setImageResource(game.getDrawableId());
        convertView.setId((int)game.getId());
        // Set on every bind so recycled cells also take the square size.
        convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));        
        // The star drawable is found by name, e.g. 2 stars resolves to the drawable named stars2.
        holder.stars.setImageResource(context.getResources().getIdentifier("stars"+game.getStars(), "drawable", context.getPackageName()));        
        
		// Both branches set the filter and visibility because a recycled cell keeps whatever the
		// previous game left; INVISIBLE keeps the stars' space in the layout.
		if(game.isComplete()) {
			holder.image.setColorFilter(null);
			holder.stars.setVisibility(View.VISIBLE);
		} else {
			holder.image.setColorFilter(Utils.getGrayscaleFilter());
			holder.stars.setVisibility(View.INVISIBLE);
		}		

		return convertView;
	}	
	
	// //////////////////////////////////////////////////////////////////////////
	// Static classes
	// //////////////////////////////////////////////////////////////////////////

	static class GameHolder {
		ImageView image;
		ImageView stars;
	}	
}
