/*
 * Measures frames per second on a background thread. Every five seconds it divides the frame count
 * by the elapsed time and stores the result for getFps. It then zeroes both its own count and
 * PuzzleSurface's count.
 */
package nutzen.photopuzzle.core.utils;

import nutzen.photopuzzle.core.PuzzleSurface;

public class FpsThread extends Thread {
	private static final long SLEEP_TIME = 5000;
	private volatile boolean mRun = true;
	private int mFrames = 0;
	private int mLastFps = 60;

	public void setRunning(boolean run) {
		mRun = run;
	}

	public void run() {
		mRun = true;
		while (mRun) {
			try {
				// Verificar tiempos
				final long timeIni = System.currentTimeMillis();
				sleep(SLEEP_TIME);
				final long timeFin = System.currentTimeMillis();

				if (timeFin > timeIni) {
					// Leer con getFps
					// se actualiza cada SLEEP_TIME con un cuadro de demora...				
					mLastFps = (int) (mFrames * 1000L / (timeFin - timeIni));
				}
				setFrames(0);
				PuzzleSurface.resetFrames();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public synchronized void setFrames(int frames) {
		mFrames = frames;
	}

	public synchronized int getFrames() {
		return mFrames;

	}
	
	public int getFps(){
		return mLastFps;
	}
}
