/*
 * Shows one user's downloaded items in a grid and switches this same activity between that grid
 * and a viewer layout for a single photo or video. MODE records which screen is active (grid,
 * viewer, or multi-select sharing), and onBackPressed uses it to choose between leaving, clearing
 * the selection, or rebuilding the grid. iniciarVariables runs on every resume. It reloads the
 * user's items from DB, builds the adapter and publishes it as SGI.imagesAdapter, which the
 * selection and delete paths read back. In the viewer, LAST_MODE and draw decide when the
 * thumbnail slider is rebuilt. When a delete leaves the user with no items, SGI.main and the user
 * list are told and the activity finishes.
 */
package com.alnonia.instadownload;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UserPhotosActivity extends AppCompatActivity {

	private User user;
	private GridView gridView;
	private ArrayList<ItemDownload> data;
	private GridViewUserAdapter gridAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private DB db;

	/**
	 * Set to MODE_SHARING from outside this class; here it is only set to MODE_HOME or MODE_VIEW.
	 */
	public int MODE = MODE_HOME;

	public static final int MODE_HOME = 0;
	public static final int MODE_VIEW = 1;
	public static final int MODE_SHARING = 2;

	public View shareBtn;
	public View trashBtn;
	private File SDCardRoot;
	private Context context;
	private ImageView preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only registers the activity globally. The layout and data are set up in onResume through
		// iniciarVariables, which runs after onCreate.
		SGI.usrsActivity = this;
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity only from the grid; from sharing or the viewer it returns to
		// the grid first.
		if (MODE == MODE_HOME)
			super.onBackPressed();
		else if (MODE == MODE_SHARING) {
			// SGI.imagesAdapter is the gridAdapter published by iniciarVariables, so this clears
			// the grid's own selection and redraws it.
			SGI.imagesAdapter.sharing_ids = new ArrayList<HashMap<Integer, String>>();
			SGI.imagesAdapter.SHARING_MODE = GridViewUserAdapter.SHARING_NULL;
			SGI.imagesAdapter.notifyDataSetChanged();
			shareBtn.setVisibility(View.INVISIBLE);
			trashBtn.setVisibility(View.INVISIBLE);
			MODE = MODE_HOME;

		} else {
			// The viewer replaced the whole content view, so the grid layout is reinstalled and
			// its views and data are looked up again.
			MODE = MODE_HOME;
			LAST_MODE = LAST_NADA;
			setContentView(R.layout.activity_user_photos);
			iniciarVariables();
		}
	}

	/**
	 * Deletes each grid item whose id is the ITEM_ID value of any selection map. Every map must
	 * hold ITEM_ID. The break stops an item from being deleted twice when its id is selected twice.
	 */
	public void trashBtnSelected(View v) {
		boolean cambio = false;
		for (ItemDownload u : gridAdapter.data) {

			for (HashMap<Integer, String> map : gridAdapter.sharing_ids)
				if (map.get(GridViewUserAdapter.ITEM_ID).equals(u.getId())) {
					db.deleteEntry(u.getId(), u.getThumbnail(), u.getVideo());

					cambio = true;
					break;
				}
		}

		// The list is reloaded from DB instead of edited in place, so the grid shows exactly what
		// remains stored.
		if (cambio) {
			data = db.getUserItems(user.getId());

			// No items left for this user: the main screen and user list are updated before the
			// activity closes.
			if (data.isEmpty()) {
				if (SGI.main != null)
					SGI.main.erase(user.getId(), true);

				if (SGI.usrsAdapter != null) {
					log("Cambiando la lista porque borraron a un usuario");
					SGI.usrsAdapter.setData(db.getUsers());

					SGI.usrsAdapter.notifyDataSetChanged();
				}
				finish();
				return;
			}

			gridAdapter.setData(data);
			gridAdapter.generateYapa();

			// Clears the selection the same way onBackPressed does, so the grid leaves sharing
			// mode after a delete.
			SGI.imagesAdapter.sharing_ids = new ArrayList<HashMap<Integer, String>>();
			SGI.imagesAdapter.SHARING_MODE = GridViewUserAdapter.SHARING_NULL;
			SGI.imagesAdapter.notifyDataSetChanged();
			shareBtn.setVisibility(View.INVISIBLE);
			trashBtn.setVisibility(View.INVISIBLE);
			MODE = MODE_HOME;
			gridAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * SHARING_IMG sends the thumbnail files and SHARING_VID sends the video files. Any other mode
	 * sends an empty list. Files are added in grid order, not in the order they were selected.
	 */
	public void shareAction(View v) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);

		ArrayList<Uri> files = new ArrayList<Uri>();
		if (gridAdapter.SHARING_MODE == GridViewUserAdapter.SHARING_IMG) {
			intent.setType("image/*");

			for (ItemDownload u : gridAdapter.data) {

				for (HashMap<Integer, String> map : gridAdapter.sharing_ids)
					if (map.get(GridViewUserAdapter.ITEM_ID).equals(u.getId())) {
						files.add(Uri.fromFile(u.getThumbnail()));
						break;
					}
			}

		} else if (gridAdapter.SHARING_MODE == GridViewUserAdapter.SHARING_VID) {

			intent.setType("video/*");
			for (ItemDownload u : gridAdapter.data) {

				for (HashMap<Integer, String> map : gridAdapter.sharing_ids)
					if (map.get(GridViewUserAdapter.ITEM_ID).equals(u.getId())) {
						files.add(Uri.fromFile(u.getVideo()));
						break;
					}
			}
		}

		// Uses no chooser, unlike share; the system resolves the send-multiple intent directly.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		startActivity(intent);
	}

	/**
	 * Shows the viewer for a photo; setImageContent fills the layout this sets.
	 */
	public void setOnView(ItemDownload item) {

		MODE = MODE_VIEW;

		setContentView(R.layout.popup_video);
		setImageContent(item);

	}

	public void setOnViewVideo(ItemDownload item) {

		MODE = MODE_VIEW;

		setContentView(R.layout.popup_video);
		setVideoContent(item);

	}
	/**
	 * LAST_MODE records whether the viewer currently shows a photo or a video. LAST_NADA forces
	 * the next item shown to rebuild the viewer.
	 */
	private final int LAST_VIDEO = 2;
	private final int LAST_IMG = 1;
	private final int LAST_NADA = 0;
	private int LAST_MODE = LAST_NADA;

	/**
	 * True once the slider has been built for the current viewer layout; reset to false to force a
	 * rebuild.
	 */
	boolean draw = false;

	/**
	 * Runs only while draw is false. It reinstalls the viewer layout, so every view found later
	 * belongs to the fresh layout, and fills the horizontal row with one thumbnail per item in
	 * data. Photos load through Picasso with a placeholder; videos use the item's own bitmap. Each
	 * thumbnail's tap calls setImageContent or setVideoContent for that item.
	 */
	private void drawSlider() {

		if (!draw) {
			setContentView(R.layout.popup_video);
			draw = true;
			LinearLayout hsv = (LinearLayout) findViewById(R.id.linearphotoscontainer);
			hsv.removeAllViews();

			for (final ItemDownload scroolitem : data) {
				// Items with an empty owner id get no thumbnail.
				if (!scroolitem.getOwnerid().equals("")) {
					if (scroolitem.isPhoto()) {
						ImageView img = new ImageView(this);
						Picasso.with(this).load(scroolitem.getThumbnail())
								.placeholder(R.drawable.default_image).fit()
								.centerCrop().into(img);
						img.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								setImageContent(scroolitem);
							}
						});

						hsv.addView(img);

					} else {

						ImageView img = new ImageView(this);
						img.setImageBitmap(scroolitem.getBitmap());

						img.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								setVideoContent(scroolitem);

							}
						});

						hsv.addView(img);
					}
				}
			}
		}

	}

	/**
	 * Switching from a video, or opening fresh, hides the VideoView and rebuilds the slider;
	 * between photos only the content below is replaced. The thumbnail file is decoded at full
	 * size into the preview, and a tap opens it in an external viewer.
	 */
	public void setImageContent(final ItemDownload item) {
		if (LAST_MODE != LAST_IMG) {
			LAST_MODE = LAST_IMG;
			drawSlider();

			((VideoView) findViewById(R.id.videopopup)).setZOrderOnTop(true);
			findViewById(R.id.videopopup).setVisibility(View.INVISIBLE);

			// preview is assigned only by setVideoContent, so it stays null until a video has been
			// shown.
			if (preview != null)
				preview.setVisibility(View.VISIBLE);

		}
		ImageView img = (ImageView) findViewById(R.id.videopopupPreview);
		Bitmap btmp = BitmapFactory.decodeFile(item.getThumbnail()
				.getAbsolutePath());
		img.setImageBitmap(btmp);
		img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				open(item.getThumbnail(), true);
			}
		});

		EditText txt = (EditText) findViewById(R.id.contentData);
		txt.setText(item.getDescription());
		txt.setTypeface(SGI.typeface);
		// A long press copies the description to the clipboard, labelled with the owner's nick.
		txt.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// ClipData and android.content.ClipboardManager need Honeycomb, so older devices use
				// the text-only clipboard.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(item.getDescription());
				} else {
					// This is the new clipboard.
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(
							item.getOwnerNick(), item.getDescription());
					clipboard.setPrimaryClip(clip);
				}

				Toast.makeText(context, getString(R.string.toast_copiado),
						Toast.LENGTH_SHORT).show();

				return true;
			}
		});

		ImageView shareImg = (ImageView) findViewById(R.id.imgShare);
		shareImg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				share(item.getThumbnail(), true);
			}
		});

		ImageView deleteImg = (ImageView) findViewById(R.id.imgDelete);
		deleteImg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				delete(item.getId(), item.getThumbnail(), item.getVideo());
			}
		});

	}

	private VideoView video;
	private GestureDetector mGestureDetector;
	/**
	 * Reads the video and vidFile fields when a gesture fires, so it always acts on the video that
	 * setVideoContent set last.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap toggles playback

			if (video.isPlaying())
				video.pause();
			else
				video.start();

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press opens the current video file in an external player.
			open(vidFile, false);
		}
	};

	private File vidFile;

	/**
	 * Moving to a different video stops the old playback and makes the old view swallow touches
	 * before the field is replaced. The preview bitmap covers the VideoView until it is tapped,
	 * and that tap starts playback.
	 */
	public void setVideoContent(final ItemDownload item) {

		if (LAST_MODE != LAST_VIDEO) {
			LAST_MODE = LAST_VIDEO;
			drawSlider();

		} else {

			if (video != null) {

				video.stopPlayback();
				video.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				video = null;
			}

		}

		// A new detector is made per call, bound to the shared listener.
		mGestureDetector = new GestureDetector(this, mGestureListener);

		video = (VideoView) findViewById(R.id.videopopup);
		findViewById(R.id.videopopup).setVisibility(View.INVISIBLE);
		findViewById(R.id.videopopup).setVisibility(View.VISIBLE);

		vidFile = item.getVideo();
		video.setVideoURI(Uri.fromFile(vidFile));
		video.seekTo(100);
		// Touches go through mTouchListener to the gesture detector, which handles tap to toggle
		// and long press to open.
		video.setOnTouchListener(mTouchListener);
		video.setZOrderOnTop(true);

		EditText txt = (EditText) findViewById(R.id.contentData);
		txt.setText(item.getDescription());
		txt.setTypeface(SGI.typeface);

		txt.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(item.getDescription());
				} else {
					// This is the new clipboard.
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(
							item.getOwnerNick(), item.getDescription());
					clipboard.setPrimaryClip(clip);
				}

				Toast.makeText(context, getString(R.string.toast_copiado),
						Toast.LENGTH_SHORT).show();

				return true;
			}
		});

		preview = (ImageView) findViewById(R.id.videopopupPreview);
		Bitmap btmp = item.getNaturalBitmap();

		preview.setImageBitmap(btmp);
		// The preview must be visible again, since an earlier tap on it set it to GONE.
		preview.setVisibility(View.VISIBLE);

		preview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				preview.setVisibility(View.GONE);
				video.start();
				video.setZOrderOnTop(true);
			}
		});

		ImageView shareImg = (ImageView) findViewById(R.id.imgShare);
		shareImg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				share(item.getVideo(), false);
			}
		});

		ImageView deleteImg = (ImageView) findViewById(R.id.imgDelete);
		deleteImg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				delete(item.getId(), item.getThumbnail(), item.getVideo());
			}
		});

	}

	/**
	 * Returns true for every event, so the VideoView's own touch handling never runs.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Pass the event to our GestureDetector which handles the
			// detection of the single taps/long presses/etc.

			mGestureDetector.onTouchEvent(event);

			return true;
		}
	};

	/**
	 * Sends one file through a chooser titled share_via; isPhoto only picks the MIME type.
	 */
	public void share(File file, boolean isPhoto) {
		if (isPhoto) {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			Uri fileUri = Uri.fromFile(file);
			shareIntent.setData(fileUri);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_via)));
		} else {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			Uri fileUri = Uri.fromFile(file);
			shareIntent.setData(fileUri);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_via)));
		}

	}

	/**
	 * Opens the file with ACTION_VIEW and a file URI. There is no chooser, and no handling for a
	 * missing handler.
	 */
	public void open(File file, boolean isPhoto) {
		if (isPhoto) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "video/*");
			startActivity(intent);
		}

	}

	public void setOnHome() {

		MODE = MODE_HOME;

	}

	/**
	 * Acts only when DB reports the entry deleted. With items left, draw and LAST_MODE are reset
	 * so the viewer is rebuilt, and the first remaining item is shown.
	 */
	public void delete(String id, File foto, File video) {

		if (db.deleteEntry(id, foto, video)) {
			data = db.getUserItems(user.getId());

			if (data.isEmpty()) {
				if (SGI.main != null)
					SGI.main.erase(user.getId(), true);

				if (SGI.usrsAdapter != null) {
					log("Cambiando la lista porque borraron a un usuario");
					SGI.usrsAdapter.setData(db.getUsers());

					SGI.usrsAdapter.notifyDataSetChanged();
				}
				finish();
				return;
			} else {

				ItemDownload item = data.get(0);
				draw = false;
				LAST_MODE = LAST_NADA;

				// An empty video URL marks a photo, the same test downloadItem uses.
				if (item.getVideourl().equals(""))
					setImageContent(item);
				else
					setVideoContent(item);

				drawSlider();
			}

		}
	}

	/**
	 * Runs on the first start after onCreate and on every return, so the grid reloads from DB each
	 * time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		iniciarVariables();
	}

	private void iniciarVariables() {

		MODE = MODE_HOME;
		draw = false;
		LAST_MODE = LAST_NADA;
		setContentView(R.layout.activity_user_photos);
		SDCardRoot = new File(SGI.getDirectory());

		db = new DB(this);

		// The user is looked up from the intent's "id" extra only once and kept across resumes.
		if (user == null)
			user = db.getUser(getIntent().getStringExtra("id"));

		// An id with no stored user closes the activity before any view is touched.
		if (user == null) {
			finish();
			return;
		}

		TextView txt = (TextView) findViewById(R.id.txtNickname);

		shareBtn = findViewById(R.id.shareUserUp);
		shareBtn.setVisibility(View.INVISIBLE);
		trashBtn = findViewById(R.id.btndeletephotosuser);
		trashBtn.setVisibility(View.INVISIBLE);

		if (txt == null)
			log("TXT ES NULL USERPHOTO");

		final String nick = user.getName();
		txt.setText(user.getName().toUpperCase());
		txt.setTypeface(SGI.typeface);
		txt = (TextView) findViewById(R.id.txtAppName);
		txt.setTypeface(SGI.typeface);
		ImageView profile = (ImageView) findViewById(R.id.profileImgUserPageView);
		profile.setImageBitmap(user.getBitmap());

		// Tries the profile URL with the "_u/" path in the app package set below. If no activity
		// handles it, it opens the plain web profile URL instead.
		profile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Uri uri = Uri.parse("http://instagram.com/_u/" + nick);
				Intent profileInApp = new Intent(Intent.ACTION_VIEW, uri);

				profileInApp.setPackage("com.instagram.android");

				try {
					startActivity(profileInApp);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://instagram.com/" + nick)));
				}

			}
		});

		gridView = (GridView) findViewById(R.id.gridViewUser);

		data = db.getUserItems(user.getId());
		gridAdapter = new GridViewUserAdapter(this,
				R.layout.grid_item_user_layout, data, this);

		gridView.setAdapter(gridAdapter);

		// Passes the grid size to the adapter on every layout pass of the content root. The
		// window keeps the listener of an earlier resume, so that one is removed first.
		final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						gridAdapter.setDims(gridView.getWidth(),
								gridView.getHeight());
					}
				};
		content.getChildAt(0).getViewTreeObserver()
				.addOnGlobalLayoutListener(layoutListener);

		// Lets onBackPressed and trashBtnSelected reset the selection through SGI.
		SGI.imagesAdapter = gridAdapter;

		// Used by the viewer's clipboard Toasts.
		context = getApplicationContext();
	}

	static void log(String msg) {
		Utils.log(msg);
	}

}
