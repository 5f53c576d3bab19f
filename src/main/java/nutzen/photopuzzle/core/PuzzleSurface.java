/*
 * A sliding-tile photo puzzle view that draws an image cut into a level×level grid from a
 * background render thread and lets the player drag tiles into the empty cell. The constructor
 * stores the game and context in static fields, loads the image through doCreate and registers
 * itself for surface callbacks. surfaceChanged scales and slices the image, surfaceCreated starts
 * a DrawThread loop, and surfaceDestroyed stops and joins that loop. Touches go to doTouch, which
 * holds a dragged tile in a TouchedImage and swaps it with the empty cell on release. Almost all
 * state is static and shared between the UI thread and the draw thread, so the game constructor
 * must run before any callback or touch.
 */
package nutzen.photopuzzle.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.FpsThread;
import nutzen.photopuzzle.core.utils.Utils;

public class PuzzleSurface extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * These statics are shared by every PuzzleSurface and read directly by DrawThread; the
	 * one-argument constructor sets none of them.
	 */
	private static PlayGame mGame;
	private static DrawThread mDrawThread;
	private static SurfaceHolder mSurfaceHolder;
	private static FpsThread mFpsThread;
	private static Context mContext;
	/**
	 * Incremented once per drawn frame in drawCanvas and pushed to mFpsThread; initObjects and
	 * resetFrames set it back to zero.
	 */
	private static int mFrames = 0;

	public PuzzleSurface(Context context)
	{
		super(context);
	}

	public PuzzleSurface(Context context, PlayGame game)
	{
		super(context);

		mGame = game;
		mContext = context;
		setFocusable(true); 
		setFocusableInTouchMode(true);
		mDrawThread = new DrawThread();
		mFpsThread = new FpsThread();
		// doCreate loads the source bitmap and allocates the slice array, and setSurfaceSize later
		// writes into that array.
		mDrawThread.doCreate();
		
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		// The super result is discarded and doTouch always returns true, so the view claims every
		// gesture and keeps receiving MOVE and UP after DOWN.
		return mDrawThread.doTouch(event);
	}
	
	public static boolean showHints()
	{
		return SettingsActivity.showHints(mContext);
	}
	
	public static void resetFrames()
	{
		mFrames = 0;
	}
	
	public void reset()
	{
		mDrawThread.reset();
	}
	
	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (width > 0 && height > 0)
			mDrawThread.setSurfaceSize(width, height);
	}

	/* Callback invoked when the Surface has been created and is ready to be used. */
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!mDrawThread.isRunning())
		{
			// A Thread can be started only once, so a fresh one replaces the unstarted or stopped
			// thread; images and sizes are static, so the new thread sees what doCreate and
			// setSurfaceSize stored.
			mDrawThread = new DrawThread();
			mDrawThread.start();
		}
	}
	
	/* Callback invoked when the Surface has been destroyed and must no longer be touched. */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		boolean retry = true;
		// Clearing the flag ends the run loop after its current frame, and the join, retried on
		// interrupt, keeps drawing from outliving the surface.
		mDrawThread.setRunning(false);
		while (retry)
		{
			try
			{
				mDrawThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	static class DrawThread extends Thread
	{
		/**
		 * Holds the tile being dragged: its bitmap and cell, the current finger position, the
		 * finger's offset inside the cell so the tile does not jump when drawn, the allowed
		 * direction and the one-axis drag bounds.
		 */
		static class TouchedImage
		{
			public Bitmap image;
			public int cellX;
			public int cellY;
			public float touchX;
			public float touchY;
			public float relX;
			public float relY;
			public int direction;
			public float bound1x;
			public float bound1y;
			public float bound2x;
			public float bound2y;
			public float origX;
			public float origY;
			
			public TouchedImage(float touchX, float touchY, int selectedX, int selectedY)
			{
				// A touch index at or beyond the grid size leaves every field at its default,
				// including a null image.
				if (selectedX >= mImages.length || selectedY >= mImages[0].length)
					return;
				this.image = mImages[selectedY][selectedX];
				this.cellX = selectedX;
				this.cellY = selectedY;
				this.touchX = touchX;
				this.touchY = touchY;
				// Example: with 100 px cells, a touch at x=250 lands in column 2 and gives
				// relX=50.
				this.relX = touchX - (selectedX * mCellWidth);
				this.relY = touchY - (selectedY * mCellHeight);
				this.direction = mGame.getMovementDirection(selectedX, selectedY);
				this.origX = touchX;
				this.origY = touchY;
				calcBounds();				
			}
			
			/* Limits the drag to one cell along the movement direction */
			public void calcBounds()
			{
				// Example: for DIRECTION_UP with 200 px cells and a press at y=430, the bounds
				// become 230 and 430; only the axis of the direction gets bounds.
				if (direction == Constants.DIRECTION_UP)
				{
					bound1y = origY - mCellHeight;
					bound2y = origY;
				}
				else if (direction == Constants.DIRECTION_DOWN)
				{
					bound1y = origY;
					bound2y = origY + mCellHeight;
				}
				else if (direction == Constants.DIRECTION_LEFT)
				{
					bound1x = origX - mCellWidth;
					bound2x = origX; 
				}
				else if (direction == Constants.DIRECTION_RIGHT)
				{
					bound1x = origX;
					bound2x = origX + mCellWidth; 
				}
			}
			
			public boolean isHorizontal()
			{
				return direction == Constants.DIRECTION_RIGHT || direction == Constants.DIRECTION_LEFT;
			}
		}
		
		/**
		 * Volatile because the UI thread writes it through setRunning and doTouch while the draw
		 * loop reads it.
		 */
		private volatile boolean mRun = false;
		private static int mWidth = 0;
		private static int mHeight = 0;
		private static float mCellWidth = 0.0F;
		private static float mCellHeight = 0.0F;
		private static int mHalfWidth;
		private static int mHalfHeight;
		/**
		 * Null whenever no tile is being dragged; the UI thread writes it and the draw thread
		 * reads it.
		 */
		private static TouchedImage mTouchImg = null;
		/**
		 * mSource keeps the unscaled image so each resize scales from it, mImage is the scaled
		 * copy, and drawLines fills mLines.
		 */
		private static Bitmap mImage = null, mLines, mSource;
		private static Bitmap[][] mImages;
		private Paint mText, mDkGray, mLtGray;
		private Rect mRect;
		private Paint mBackground;
		private static int mTextSize;
		
		public DrawThread()
		{			
		}
		
		public void doCreate()
		{
			mImage = Utils.readBitmap(mContext);
			if (mImage == null)
				mImage = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.draw_animals0)).getBitmap();
			mSource = mImage;
			mImages = new Bitmap[mGame.getLevel()][mGame.getLevel()];
		}

		public boolean doTouch(MotionEvent event)
		{
			if (!mGame.isCompleted())
			{
				float touchX = event.getX();
				float touchY = event.getY();
				// Dividing by the cell size and truncating gives the column and row, e.g. 250 /
				// 100 → column 2.
				int selectedX = (int)(touchX / mCellWidth), selectedY = (int)(touchY / mCellHeight);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Only a cell the game reports as movable starts a drag; pressing anywhere
					// else drops any earlier drag.
					if (mGame.isMovable(selectedX, selectedY))
						mTouchImg = new TouchedImage(touchX, touchY, selectedX, selectedY);						
					else
						mTouchImg = null;
				}
				else if (event.getAction() != MotionEvent.ACTION_UP)
				{
					// Positions outside the one-cell band are ignored, so the tile stays at its
					// last valid spot, and only the coordinate along the allowed axis follows the
					// finger.
					if (mTouchImg != null && isValidMovement(touchX, touchY))
					{
						if (mTouchImg.isHorizontal())
							mTouchImg.touchX = touchX;
						else
							mTouchImg.touchY = touchY;						
					}								
				}
				else
				{
					// A release over the empty cell, or over a cell whose direction
					// PlayGame.areOpposites pairs with the dragged tile's, commits the move;
					// otherwise the drag is dropped and the tile is drawn back in its grid cell.
					if (mTouchImg != null && (mGame.isEmpty(selectedX, selectedY) || PlayGame.areOpposites(mGame.getMovementDirection(selectedX, selectedY), mTouchImg.direction)))
					{
						// The swap target is always the game's empty cell, not the cell under the
						// finger.
						swapCells(mTouchImg.cellX, mTouchImg.cellY, mGame.getEmptyX(), mGame.getEmptyY());
						mGame.incrementMovements();
						PuzzleActivity.getContext().setMovements(mGame.getMovements());
						mTouchImg = null;
					}
					else
						mTouchImg = null;	
				}
								
				// Checked after each event so the win is reported right after the winning move.
				if (mGame.isCompleted())
					PuzzleActivity.getContext().completeGame();
			}
			else
			{
				// A touch on a finished game stops the draw loop, waits for it and closes the
				// activity.
				if (mGame.isCompleted())
				{					
					try
					{
						mRun = false;
						join(); 
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					PuzzleActivity.getContext().finish();
				}
				else
					PuzzleActivity.getContext().completeGame();
			}
			return true;
		}		
		
		public void setSurfaceSize(int width, int height)
		{
			mWidth = width;
			mHeight = height;			
			// The image read at creation is scaled to the surface so that slices cut at cell size
			// line up with the drawn grid.
			mImage = Bitmap.createScaledBitmap(mSource, mWidth, mHeight, false);
			int level = mGame.getLevel();
			// updateCells then rebuilds every slot from the game's layout.
			mImages[level - 1][level - 1] = null;
			// Integer division floors the cell size, e.g. 1000 / 3 = 333, leaving a one-pixel
			// strip unused.
			mCellWidth = width / level;
			mCellHeight = height / level;
			// The half sizes centre the hint number inside each cell.
			mHalfWidth = (int)(mCellWidth / 2);
			mHalfHeight = (int)(mCellHeight / 2);
			updateCells();
			initObjects();
		}
		
		private void initObjects()
		{
			mRect = new Rect();
			mBackground = new Paint();
			mDkGray = new Paint();
			mLtGray = new Paint();
			mText = new Paint();
			mBackground.setColor(SettingsActivity.getColorBackground(mContext));
			mLtGray.setColor(0xFFBBBBBC);
			mDkGray.setColor(0xFF333334);
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.font_size);
			mText.setStyle(Paint.Style.FILL);
			mText.setAntiAlias(true); 
			mText.setFakeBoldText(true);
			mText.setTextSize(mTextSize);
			// The draw thread starts before the surface has a size, and a bitmap needs one.
			if (mWidth > 0)
				drawLines();
			mFrames = 0;
			mFpsThread.setFrames(mFrames);
		}

		/**
		 * Each occupied cell gets the slice for its position value v at column v % level and row v
		 * / level; at level 3, v=5 takes column 2, row 1.
		 */
		private void updateCells()
		{
			int level = mGame.getLevel();
			for (int y = 0; y < level; y++)			
				for (int x = 0; x < level; x++)
					if (mGame.isEmpty(x, y))
						mImages[y][x] = null;
					else
					{
						int v = mGame.getPosition(x, y);
						mImages[y][x] = Bitmap.createBitmap(mImage,
								(int)((v % level) * mCellWidth),
								(int)((v / level) * mCellHeight),
								(int)mCellWidth,
								(int)mCellHeight);
					}								
		}
		
		public void reset()
		{			
			// The game is reset first so the rebuilt slices follow the new layout, and then the
			// activity shows the reset move count.
			mGame.reset();
			updateCells();
			initObjects();
			PuzzleActivity.getContext().setMovements(mGame.getMovements());
		}
		
		private void swapCells(int x1, int y1, int x2, int y2)
		{
			// Swapping a cell with itself is skipped; otherwise bitmaps and game swap together,
			// and whichever slot now holds null is recorded as the empty cell.
			if (x1 != x2 || y1 != y2)
			{
				Bitmap aux = mImages[y1][x1];
				mImages[y1][x1] = mImages[y2][x2];
				mImages[y2][x2] = aux; 
				mGame.swapCells(x1, y1, x2, y2);
				if (mImages[y1][x1] == null)
					mGame.updateEmptyCell(x1, y1);
				else if (mImages[y2][x2] == null)
					mGame.updateEmptyCell(x2, y2);
			}
		}
		
		private boolean isValidMovement(float x, float y)
		{
			if (mTouchImg.direction == Constants.DIRECTION_UP || mTouchImg.direction == Constants.DIRECTION_DOWN)
				return isBetween(y, mTouchImg.bound1y, mTouchImg.bound2y);
			else
				return isBetween(x, mTouchImg.bound1x, mTouchImg.bound2x);				
		}
		
		private boolean isBetween(float pix, float bound1, float bound2)
		{
			// Both bounds are inclusive, and either order is accepted.
			return (bound1 <= pix && pix <= bound2) || (bound2 <= pix && pix <= bound1);
		}
		
		private void drawLines()
		{
			int level = mGame.getLevel();
			// For each of the level+1 grid positions this draws a light line with a dark line one
			// pixel to its right or below it.
			mLines = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mLines);
			int dy = 0, dx = 0;
			Paint p1 = new Paint(), p2 = new Paint();
			p1.setColor(0xFFBBBBBC);
			p2.setColor(0xFF333334);
			for (int x = 0; x <= level; x++)
			{
				canvas.drawLine(dx, 0, dx, mHeight, p1);
				canvas.drawLine(dx + 1, 0, dx + 1, mHeight, p2);
				dx += mCellWidth;
			}
			for (int y = 0; y <= level; y++)
			{
				canvas.drawLine(0, dy, mWidth, dy, p1);
				canvas.drawLine(0, dy + 1, mWidth, dy + 1, p2);
				dy += mCellHeight;
			}				
		}
		
		private void drawCanvas(Canvas canvas)
		{
			int level = mGame.getLevel();
			++mFrames;
			mFpsThread.setFrames(mFrames);
			float dx, dy = 0;
			if (mGame != null && mImage != null && mImages != null)
			{
				// A finished game shows the whole scaled image with no grid.
				if (mGame.isCompleted())				
					canvas.drawBitmap(mImage, 0, 0, mBackground);
				else
				{
					/* Dibujo de cada celda */
					if (mImages != null)
						for (int y = 0; y < level; y++)
						{
							dx = 0;
							for (int x = 0; x < level; x++)
							{
								// The empty cell, a missing slice and the dragged tile's home cell
								// are painted as background, so the dragged tile appears only
								// where it is drawn under the finger.
								if (mGame.isEmpty(x, y) || mImages[y][x] == null || (mTouchImg != null && mTouchImg.cellX == x && mTouchImg.cellY == y))
								{
									mRect.set((int)dx, (int)dy, (int)(dx + mCellWidth), (int)(dy + mCellHeight));
									canvas.drawRect(mRect, mBackground);
								}
								else								
								{
									canvas.drawBitmap(mImages[y][x], dx, dy, mBackground);
									if (showHints())
									{
										mText.setColor(SettingsActivity.getColorHints(mContext));
										mText.setTextAlign(Paint.Align.CENTER);
										canvas.drawText(String.valueOf(mGame.getPosition(x, y) + 1),
												dx + mHalfWidth, 
												dy + mHalfHeight,
												mText);
									}
								}										
								// Vertical and horizontal lines are drawn after the tiles and the
								// dragged tile, so they lie on top of both.
								dx += mCellWidth;
							}
							dy += mCellHeight;
						}
	
					/* Dibujo de celda arrastrada */
					if (mTouchImg != null && mBackground != null)
						canvas.drawBitmap(mTouchImg.image, mTouchImg.touchX - mTouchImg.relX, mTouchImg.touchY - mTouchImg.relY, mBackground);
	
					/* Lineas */
					if (SettingsActivity.showLines(mContext))
					{
						dx = 0; 
						for (int x = 0; x <= level; x++)
						{
							canvas.drawLine(dx, 0, dx, mHeight, mLtGray);
							canvas.drawLine(dx + 1, 0, dx + 1, mHeight, mDkGray);
							dx += mCellWidth;
						}
						
						dy = 0;
						for (int y = 0; y <= level; y++)
						{
							canvas.drawLine(0, dy, mWidth, dy, mLtGray);
							canvas.drawLine(0, dy + 1, mWidth, dy + 1, mDkGray);
							dy += mCellHeight;
						}				
					}
				}
				
				/* Actualiza la region de la celda vacia reciente */
				mRect.set(
						(int)(Math.min(mGame.getEmptyX(), mGame.getLastEmptyX()) * mCellWidth),
						(int)(Math.min(mGame.getEmptyY(), mGame.getLastEmptyY()) * mCellHeight),
						(int)(Math.max(mGame.getEmptyX(), mGame.getLastEmptyX()) * mCellWidth + mCellWidth),
						(int)(Math.max(mGame.getEmptyY(), mGame.getLastEmptyY()) * mCellHeight + mCellHeight));
			}			
		}
	    
		@Override
	    public void run()
	    {
			mRun = true;
			// Paints are rebuilt here because this may be a new thread object; the grid bitmap
			// waits until a width is known.
			initObjects();
			while (mRun)
			{
				if (mSurfaceHolder.getSurface().isValid())
				{
					Canvas c = mSurfaceHolder.lockCanvas();
		    		if (c != null)
		    		{
			            // Exceptions from drawCanvas are swallowed so that the canvas is still
			            // unlocked and posted each frame.
			            synchronized (mSurfaceHolder)
			            {
			            	try
			            	{
			            		drawCanvas(c);
			            	}
			            	catch (Exception e)
			            	{
			            	}	
						}
		    			mSurfaceHolder.unlockCanvasAndPost(c);
		    		}
				}
			}
	    }
	   
		public void setRunning(boolean run)
		{
			mRun = run;
		}

		public boolean isRunning()
		{
			return mRun;
		}
	}

}
