/*
 * Binds Stage objects to list rows inflated from the layout id given to the constructor, using a
 * view holder to reuse rows. Each row gets a background chosen by the stage's grid size, its name,
 * a size label, a progress text and a thumbnail that is either the first game's image or a lock
 * icon when the stage is not available.
 */
package nutzen.photopuzzle.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.CoreApplication;
import nutzen.photopuzzle.core.domain.Stage;

public class StageAdapter extends ArrayAdapter<Stage> {

	// members
	private List<Stage> mStages;
	/**
	 * The layout resource passed to the constructor, used for every inflated row.
	 */
	private int mLayout;
	Context cn;

	// //////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	// //////////////////////////////////////////////////////////////////////////
	public StageAdapter(Context context, int r, List<Stage> st) {
		super(context, r, st);
		this.mLayout = r;
		this.mStages = st;
		cn = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Stage s = mStages.get(position);
		Context context = CoreApplication.getContext();
		StageHolder holder = null;
		LayoutInflater inflater = null;

		// Child lookups happen once per new row; recycled rows return the holder from their tag.
		if (convertView == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayout, null);

			holder = new StageHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
			holder.name = (TextView) convertView.findViewById(R.id.stage_name);
			holder.level = (TextView) convertView.findViewById(R.id.stage_level);
			holder.progress = (TextView) convertView.findViewById(R.id.stage_progress);
			convertView.setTag(holder);
		} else {
			holder = (StageHolder) convertView.getTag();
		}

		// Grid sizes 3 to 6 map to stage_item1 to stage_item4; any other size falls back to
		// stage_item.
		switch(s.getLevel()){
			case 3: convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stage_item1));break;
			case 4: convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stage_item2));break;
			case 5: convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stage_item3));break;
			case 6: convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stage_item4));break;
			default: convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stage_item));break;
		}
		holder.name.setText(context.getResources().getString(s.getNameId()));
		// Shows the grid as a square, e.g. level 4 gives "4x4".
		holder.level.setText(s.getLevel() + "x" + s.getLevel());		
		holder.progress.setText( s.getProgress() );
		// An available stage needs at least one game, since its thumbnail comes from the first
		// game's image.
		if(s.available() ) {
			holder.thumb.setImageResource(s.getGames().get(0).getDrawableId());
		} else {
			holder.thumb.setImageResource(R.drawable.locked);
		}
        convertView.setId(s.getId());
		return convertView;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Static classes
	// //////////////////////////////////////////////////////////////////////////
	static class StageHolder {
		ImageView thumb;
		TextView name;
		TextView level;
		TextView progress;
	}

}
