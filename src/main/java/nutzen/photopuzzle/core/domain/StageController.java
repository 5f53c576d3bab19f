/*
 * Builds every Stage once into a singleton doubly linked chain and looks up stages and games by
 * walking it from head. Stages are made for each level in turn, and within a level for each
 * configured name, so all names of the first level come before any of the next. Each stage is
 * filled with as many games as drawables lists for its name.
 */
package nutzen.photopuzzle.core.domain;

import java.util.ArrayList;
import java.util.List;

public class StageController
{
	private static StageController instance = null;
	private static final String PREFIX_STRING = "st_";
	private static final String PREFIX_DRAWABLE = "draw_";
	private Stage head = null;
	private String[] names;
	private int[] levels;
	private int[] drawables;

	private StageController()
	{
		// names and drawables are parallel arrays indexed by b, and drawables[b] is the game count
		// for names[b].
		BaseGameConfiguration conf = new BaseGameConfiguration();
		levels = conf.levels;
		names = conf.names;
		drawables = conf.drawables;
		loadStages();
	}

	public static StageController getInstance()
	{
		if (instance == null)
			instance = new StageController();
		return instance;
	}

	private void loadStages()
	{
		Stage before = null;
		for(int lvl : levels)
		{
			for(int b = 0; b < names.length; b++)
			{
				// Stage names get the "st_" prefix, which Stage.getNameId uses as a string
				// resource name.
				Stage stage = new Stage(PREFIX_STRING+names[b], lvl, before);
				// Linking both directions lets a stage consult mBefore for locking and lets
				// lookups walk mNext.
				if (before != null) before.setNext(stage);
				before = stage;
				if (head == null) head = stage;
				for(int index = 0; index < drawables[b]; index++)
					stage.addGame(new Game(stage, PREFIX_DRAWABLE + names[b] + index));
			}
		}
	}

	public List<Stage> getStages()
	{
		if (head == null) loadStages();

		List<Stage> stages = new ArrayList<Stage>();
		Stage stage = head;
		while(stage != null)
		{
			stages.add(stage);
			stage = stage.getNext();
		}

		return stages;
	}
	
	public List<Stage> getAllowedStages()
	{
		List<Stage> allowed = new ArrayList<Stage>();
		Stage stage = head;
		while(stage != null)
		{
			// Stages are filtered in chain order through Stage.available, which also caches their
			// unlock state.
			if (stage.available())
				allowed.add(stage);
			stage = stage.getNext();
			
		}
		return allowed;
	}
	
	public Stage getStage(int id)
	{
		Stage stage = head;
		while(stage != null)
		{
			if (stage.getId() == id)
				return stage;
			else
				stage = stage.getNext();
		}
		return null;
	}

	public Game getGame(long id)
	{
		Stage stage = head;
		while(stage != null)
		{
			for(Game g : stage.getGames())
			{
				// Every stage is searched in chain order, and the first game with a matching id is
				// returned.
				if (g.getId() == id)
					return g;
			}
			stage = stage.getNext();
		}
		return null;
	}
}
