/*
 * Writes a bitmap through Utils on a background thread, bracketing the work with broadcasts that
 * show and hide a progress dialog and then ask for the level dialog.
 */
package nutzen.photopuzzle.core.background;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

public class ImageThread extends Thread {
	private Context mContext = null;
	private Bitmap mBitmap = null;

	public ImageThread(Context ctx, Bitmap bmp) {
		mContext = ctx;
		mBitmap = bmp;
	}

	@Override
	public void run() {
		mContext.sendBroadcast(new Intent(Constants.SHOW_PROGRESS_DIALOG));
		if (null != mBitmap) {
			Utils.writeBitmap(mContext, mBitmap);
		}
		mContext.sendBroadcast(new Intent(Constants.HIDE_PROGRESS_DIALOG));
		// Sent even when the bitmap was null and nothing was written.
		mContext.sendBroadcast(new Intent(Constants.SHOW_LEVEL_DIALOG));
	}
}
