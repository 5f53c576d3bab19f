package nutzen.photopuzzle.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nutzen.photopuzzle.core.CoreApplication;
import nutzen.photopuzzle.core.manager.LogManager;

public class Utils {
	private static final String FILENAME = "puzzle.jpg";
	private static Context context = null;

	public static void setContext(Context context) {
	}

	public static Context getContext() {
		// acceder al contexto global de la app
		return CoreApplication.getContext();
	}

	/**
	 * Obtiene un drawable y lo pone en grises
	 */
	protected static Drawable convertToGrayscale(Drawable drawable) {
		drawable.setColorFilter(getGrayscaleFilter());
		return drawable;
	}

	/**
	 * @return ColorMatrixColorFilter que convierte una imagen a escala de grises.
	 */
	public static ColorMatrixColorFilter getGrayscaleFilter(){
		// Pasar el color a grises
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		return new ColorMatrixColorFilter(matrix);
	}


	/** Functions */
	
	/**
	 * Scales down a bitmap whose largest side is at least the largest screen dimension,
	 * so that its largest side matches that screen dimension, keeping the aspect ratio.
	 */
	private static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int maxScreenDimension = 0;
		if (metrics.heightPixels > metrics.widthPixels) {
			maxScreenDimension = metrics.heightPixels;
		} else {
			maxScreenDimension = metrics.widthPixels;
		}
		if (maxScreenDimension <= Math.max(bitmap.getWidth(), bitmap.getHeight())) {
			// Downscaling
			double widthHeightRatio = bitmap.getWidth() * 1.0 / bitmap.getHeight() * 1.0;
			if (widthHeightRatio < 1) {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(maxScreenDimension * widthHeightRatio), maxScreenDimension, false );
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, maxScreenDimension, (int)(maxScreenDimension/widthHeightRatio), false );
			}
		}
		return bitmap;
	}

	/** Data **/

	/**
	 * Copies the given stream into the puzzle image file in internal storage.
	 * The stream is closed afterwards.
	 * 
	 * @return false if writing or closing failed
	 */
	public static boolean writeInputStream(Context context, InputStream input) {
		FileOutputStream output = null;
		boolean ret = true;
		try {
			File f = new File(context.getFilesDir() + File.separator + FILENAME);
			if(!f.exists()) {
				f.createNewFile();
			} 
			output = new FileOutputStream(f);

			byte[] buffer = new byte[10240]; 
			int read; 

			while ((read = input.read(buffer)) != -1) { 
				output.write(buffer, 0, read); 
			}
		} catch (IOException e) {
			ret = false;
		} finally {
			if (input != null) {
				try { 
					input.close(); 
				} catch (IOException e) {
					ret = false;
				}
			}	

			if (output != null) {
				try { 
					output.close(); 
				} catch (IOException e) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Scales the bitmap down to the screen size and persists it as a JPEG
	 * in the puzzle image file in internal storage.
	 * 
	 * @return false if writing or closing failed
	 */
	public static boolean writeBitmap(Context context, Bitmap bitmap) {
		FileOutputStream fos = null;	
		boolean ret = true;
		try {
			bitmap =  scaleBitmap(context, bitmap);
			File f = new File(context.getFilesDir() + File.separator + FILENAME);
			if(!f.exists()) {
				f.createNewFile();
			}
			// Obtener bytes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			baos.close();
			fos = new FileOutputStream(f);
			fos.write(baos.toByteArray());

		} catch (IOException e) {
			ret = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Reads the puzzle image file from internal storage, downsampled to the screen size.
	 */
	public static Bitmap readBitmap(Context context) {
		String filepath = context.getFilesDir() + File.separator + FILENAME;
		return readBitmap(filepath);
	}

	/**
	 * Reads an image file downsampled to the screen size.
	 * 
	 * @return null if the file is too large or cannot be decoded
	 */
	public static Bitmap readBitmap(String path) {
		Bitmap bitmap = null;
		File f = new File(path);
		if(f.length() > Constants.MAX_FILE_SIZE) {
			LogManager.log("Tamano muy grande");
			return null;
		}		

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Obtener dimensiones
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth != -1) {
			Point ptScreen = getScreenSize();			
			int scaleFactor = getScaleFactor(options.outWidth, options.outHeight,ptScreen.x, ptScreen.y);
			// Set some options for image display
			options = new BitmapFactory.Options();
			options.inSampleSize = scaleFactor;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}
	
	public static Bitmap readBitmap(int resid) {
		final Resources res = (getContext() == null) ? null : getContext().getResources();
		Bitmap bitmap = null;
		if(res != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Obtener dimensiones
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resid, options);
			if (options.outWidth != -1) {
				Point ptScreen = getScreenSize();			
				int scaleFactor = getScaleFactor(options.outWidth, options.outHeight, ptScreen.x, ptScreen.y);
				// Set some options for image display
				options = new BitmapFactory.Options();
				options.inSampleSize = scaleFactor;
				bitmap = BitmapFactory.decodeResource(res, resid, options);	
			}
		}
		return bitmap;
	}


	private static Point getScreenSize() {
		final Context ctx = getContext();
		Point ptScreen = null;
		if(ctx != null) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			ptScreen = new Point(display.getWidth(), display.getHeight());
		}
		return ptScreen;		
	}

	private static int getScaleFactor(int w, int h, int newW, int newH) {
		int nScaleFactor = 0;
		if(newW < newH) {
			// Lo hago por las dudas
			newW = newW + newH;
			newH = newW - newH;
			newW = newW - newH;
		}

		if(w < h) {
			// Lo hago por las dudas
			w = w + h;
			h = w - h;
			w = w - h;
		}

		if(newW < w && newH < h) { //solo redimensiona si la imagen original es mas grande
			// factor de escala en potencia de 2
			nScaleFactor = 1;
			while(w > newW && h > newH) {
				w /= 2;
				h /= 2;
				nScaleFactor *= 2;
			}
		}
		return nScaleFactor;
	}

	/** Time **/
	public static int positionToLevel(int position) {	
		return position + 3;
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatTime(long secs, String format) {
		SimpleDateFormat sdf;
		if (format == null || format.equals(""))
			sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy");
		else
			sdf = new SimpleDateFormat(format);
		Date dt = new Date(secs * 1000);
		return sdf.format(dt);
	}

	//Display data
	public static int dipsToPixels(Context context, float dips) {
		float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dips * scale + 0.5f);
		return pixels;
	}

	public static String getVersion(Context context){
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {			
		}
		return (pInfo == null) ? null : pInfo.versionName;
	}

	// AUTENTICACION

	private static final String PK1 = "PK1_PLACEHOLDER";
	private static final String PK2 = "PK2_PLACEHOLDER";
	private static final String PK3 = "PK3_PLACEHOLDER";

	public static String getUniqueId() {
		final String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Pseudo randomize the ID a bit by appending digits derived from Android's builtin Build fields.
		return md5(id + "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 +
				Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
				Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
				Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
				Build.USER.length() % 10);
	}

	/**
	 * Token de seguridad
	 * @return Token
	 */
	public static String getToken(String param) {
		if(param == null) {
			return null;
		} else {
			String dkey1 = md5(param);			

			String result = PK1 + dkey1 + PK2 + dkey1 + PK3;
			// vuelvo a md5
			return md5(result);
		}
	}
	
	public static String md5(final String string) {
		try {
			final byte[] buffer = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			final StringBuilder result = new StringBuilder(buffer.length * 2);
			for (final byte b : buffer) {
				final int i = b & 0xFF;
				if (i < 0x10) {
					result.append('0');
				}
				result.append(Integer.toHexString(i));
			}
			return result.toString();
		}
		catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		catch (final UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
	
	// FIN AUTENTICACION

	/**
	 * Retorna la fecha en el formato por defecto
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate(long stmp) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(new Date(stmp * 1000));
	}

}
