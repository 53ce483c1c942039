/*
 * Downloads media for pending items into per-user folders under SGI.getDirectory(), and builds
 * bitmaps with a centred play icon. downloadItem picks file names and URLs and starts background
 * threads. Each thread ends in resourseToFile, which does the HTTP GET and writes the file. After
 * a main download, downloadImage removes the item from the main activity's adapter on the UI
 * thread. downloadImageThread then refreshes the main pager and user list if that activity is
 * still alive. The overlay helpers share one lazily decoded icon kept in SGI.overlay.
 */
package com.alnonia.instadownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

	public static String TAG = "InstaDownload";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Runs downloadImage off the UI thread. Whether or not the download succeeded, it then
	 * refreshes the main pager on the UI thread, and skips this when the main activity is gone or
	 * destroyed.
	 */
	public static void downloadImageThread(final String urlstr,
			final String filename, final String userId, final String id,
			final MainActivity activity) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				downloadImage(urlstr, filename, userId, id, activity);
				if (SGI.main != null && SGI.main.viewPager != null
						&& !SGI.main.taDestroyed())
					SGI.main.runOnUiThread(new Runnable() {

						public void run() {
							try {
								SGI.main.viewPager.getAdapter()
										.notifyDataSetChanged();

								if (SGI.usrsAdapter != null)
									SGI.main.refreshUsers();

							} catch (Exception ex) {
								log("CATCH UTILS DOWNLOAD IMAGE THREAD "
										+ ex.toString());
							}
						}
					});
			}
		});
		t.start();

	}

	/**
	 * Fetches a video's thumbnail in the background with no UI callback.
	 */
	public static void downloadImageThumbnailThread(final String urlstr,
			final String filename, final String userId) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				downloadThumbnail(urlstr, filename, userId);
			}
		});
		t.start();
	}

	/**
	 * Same file steps as downloadImage, but errors are only logged and nothing is reported back.
	 */
	public static void downloadThumbnail(String urlstr, String filename,
			String userId) {

		try {

			log("Comienza downloadThumbnail");

			File SDCardRoot = new File(SGI.getDirectory());

			File file = new File(SDCardRoot, userId);
			// Creates the user's folder if needed; an existing folder is fine.
			file.mkdirs();

			file = new File(SDCardRoot + "/" + userId, filename);

			log("El archivo sera " + file.getAbsolutePath());

			// createNewFile returns false for an existing file; the content is overwritten anyway.
			file.createNewFile();

			resourseToFile(file, urlstr);

			log("+++++END method DOWNLOAD-----------------------------------------------------------");

		} catch (FileNotFoundException e) {
			log("catch 1 downloadImage");
			e.printStackTrace();
		} catch (IOException e) {
			log("catch 2 downloadImage");
			e.printStackTrace();
		}

	}

	/**
	 * Returns true once the file is there; on an IO error the item stays pending and false is
	 * returned.
	 */
	public static boolean downloadImage(String urlstr, String filename,
			String userId, final String id, final MainActivity activity) {

		try {

			log("Comienza downloadImage");

			File SDCardRoot = new File(SGI.getDirectory());

			File file = new File(SDCardRoot, userId);
			file.mkdirs();

			file = new File(SDCardRoot + "/" + userId, filename);
			file.createNewFile();
			resourseToFile(file, urlstr);

			log("+++++END method DOWNLOAD-----------------------------------------------------------");

			// With a null activity, only the file is written.
			if (activity != null)
				activity.runOnUiThread(new Runnable() {

					public void run() {
						if (activity.adapter != null) {
							activity.adapter.removeById(id);

						}
					}
				});
			return true;

		} catch (FileNotFoundException e) {
			log("catch 1 downloadImage");
			e.printStackTrace();
		} catch (IOException e) {
			log("catch 2 downloadImage");
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Downloads one pending item on new threads. Photos are saved as <id>.jpg from the thumbnail
	 * URL. Videos also fetch the thumbnail as <id>.jpg and save the video as <id>.mp4, so id "abc"
	 * yields abc.jpg and abc.mp4.
	 */
	public static void downloadItem(ItemDownload item, MainActivity activity) {
		String filenameTitle = item.getId();
		String filename = null;
		String Url=null;

		// An empty video URL means a photo.
		if( item.getVideourl().equals("")) {
			filename = filenameTitle + ".jpg";
			Url=item.getThumbnailUrl();
		}
		else
		{
			// The thumbnail thread and the video thread run independently, with no order between
			// them.
			Utils.downloadImageThumbnailThread(item.getThumbnailUrl(),
					filenameTitle + ".jpg", item.getOwnerid());
			filename = filenameTitle + ".mp4";
			Url=item.getVideourl();
		}
		Utils.downloadImageThread(Url,
				filename, item.getOwnerid(),
				item.getId(),activity);
	}

/**
 * Makes one GET and copies the body byte by byte. FileOutputStream truncates any existing file. A
 * null entity leaves the file as createNewFile made it. On an IO error the file is deleted and the
 * error is passed on.
 */
public static void resourseToFile(File file,String url) throws IOException {
		
		HttpClient httpclient = new DefaultHttpClient();
		try {
		HttpGet httpget = new HttpGet(url);
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();

		if (entity != null) {

			InputStream instream = entity.getContent();

			BufferedInputStream bis = new BufferedInputStream(instream);

			log("El archivo sera " + file.getAbsolutePath());

			file.createNewFile();

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			int inByte;

			boolean state = false;

			try {
			// Each read goes through the buffer, so copying byte by byte does not mean one system
			// call per byte.
			while ((inByte = bis.read()) != -1) {
				bos.write(inByte);

				if (!state) {
					log("descargandooo");
					state = true;
				}
			}

			} finally {
			bos.close();
			bis.close();
			}

		} else {
			log("Entity is nulle");
		}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			throw e;
		} finally {
			// A fresh client is made and shut down per call, on success and on error.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of bmp1 with the icon centred. For a 200x100 image
	 * and a 40x40 icon, the icon lands at (80, 30). The first call needs SGI.main to decode the
	 * icon.
	 */
	public static Bitmap putNaturalOverlay(Bitmap bmp1) {

		if (SGI.overlay == null)
			SGI.overlay = BitmapFactory.decodeResource(SGI.main.getResources(),
					R.drawable.play);

		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
				bmp1.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmOverlay);

		canvas.drawBitmap(bmp1, 0, 0, null);

		canvas.drawBitmap(SGI.overlay, bmp1.getWidth() / 2
				- SGI.overlay.getWidth() / 2, bmp1.getHeight() / 2
				- SGI.overlay.getHeight() / 2, null);

		return bmOverlay;

	}

	/**
	 * Produces the same pixels as putNaturalOverlay.
	 */
	public static Bitmap putOverlay2(Bitmap bmp1) {

		if (SGI.overlay == null)
			SGI.overlay = BitmapFactory.decodeResource(SGI.main.getResources(),
					R.drawable.play);

		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
				bmp1.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmOverlay);

		canvas.drawBitmap(bmp1, 0, 0, null);

		canvas.drawBitmap(SGI.overlay, bmp1.getWidth() / 2
				- SGI.overlay.getWidth() / 2, bmp1.getHeight() / 2
				- SGI.overlay.getHeight() / 2, null);

		return bmOverlay;

	}

	/**
	 * Uses a fixed 200x200 canvas: bmp1 is drawn from the top-left corner and clipped if larger,
	 * and the icon is centred on (100, 100).
	 */
	public static Bitmap putOverlay(Bitmap bmp1) {

		if (SGI.overlay == null)
			SGI.overlay = BitmapFactory.decodeResource(SGI.main.getResources(),
					R.drawable.play);

		Bitmap bmOverlay = Bitmap
				.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmOverlay);

		canvas.drawBitmap(bmp1, 0, 0, null);

		canvas.drawBitmap(SGI.overlay, 100 - SGI.overlay.getWidth() / 2,
				100 - SGI.overlay.getHeight() / 2, null);

		return bmOverlay;

	}

}
