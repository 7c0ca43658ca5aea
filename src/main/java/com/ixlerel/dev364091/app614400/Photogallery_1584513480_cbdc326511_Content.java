/*
 * Shows a swipeable gallery of bundled asset photos, one page per entry of a file-name string
 * array, with titles and captions taken from parallel arrays at the same index. The pager adapter
 * builds each page's fragment and keeps weak references to the live ones by position, so the
 * activity can push caption visibility to them when the user toggles captions or scrolls. Sharing
 * copies the current asset into app-private storage and exposes it through a file provider.
 * Setting a wallpaper first checks the storage write permission, then either writes the asset
 * stream to WallpaperManager or copies it into the public Pictures folder, resolves its MediaStore
 * entry and hands it to a "set as" chooser. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, shows a success toast only when this activity started the wallpaper
 * change itself.
 */
package com.ixlerel.dev364091.app614400;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1584513480_cbdc326511_Content extends AndromoActivity
	implements ViewPager.OnPageChangeListener
{

	/**
	 * Static, so it is shared by every instance of this activity; here it is used only for the
	 * parent reachability check.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	PhotoPagerAdapter adapter;
	PhotoViewPager viewPager;
	int currentIndex = -1;
	/**
	 * When true, onCreate opens the pager on the page given by the "index_position" intent extra.
	 */
	private boolean restoreIndex = true;
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true just before a direct setStream call and cleared on IOException or by the
	 * receiver, so the receiver toasts only for changes made from this screen.
	 */
	private boolean wallpaperJustSet = false;
	/**
	 * Read by the adapter's getItem when it builds a page, so fragments created later start with
	 * the current caption state; onCreate and onRestoreInstanceState overwrite it.
	 */
	private boolean captionsVisible = captionsEnabled;
	private AppSettings appSettings = null;
	/**
	 * Set to 2 before each permission request; onRequestPermissionsResult matches the same value
	 * in its case 2.
	 */
	private int storagePermissionRequestCode;

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart; any other style id is
		// returned unchanged.
		int detailOverridesResId = super.getDetailOverridesResId();
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverridesResId;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Photogallery_1584513480_cbdc326511_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Photogallery_1584513480_cbdc326511_activity_title);
		// A restored bundle without the key defaults to visible captions; a fresh start uses
		// captionsEnabled.
		if(savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabled;
		}
		appSettings = AppSettings.getInstance(this);
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must stay paired with the unregisterReceiver call in onDestroy; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperChangeReceiver, intentFilter);
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the current density; at density 2.0 this gives a 32 px gap
		// between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		// The adapter must be attached before setCurrentItem below, or the pager would have no
		// pages to jump to.
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		if (restoreIndex) {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			int position = -1;
			if (bundle != null) {
				position = bundle.getInt("index_position", -1);
			}
			// -1 means no extra was passed; otherwise the pager jumps there without animation so
			// the requested photo shows first.
			if (position != -1) {
				viewPager.setCurrentItem(position, false);
			}
		}
		// onDelayedAdLoad repeats this same banner load into the same layout.
		final LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, parent);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// The group id encodes the action (1 wallpaper, 3 share) while every item id is 0, so
		// onContextItemSelected switches on the group id.
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = viewPager.getCurrentItem();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Wallpaper
		case 1:
			if (wallpaperEnabled) {
				checkPermissionAndSetWallpaper();
			}
			return true;
		// Group 2 is consumed without any action; no item with that group is added in
		// onCreateContextMenu.
		case 2:
			return true;
		// Share
		case 3:
			if (shareEnabled) {
				final Intent intent = createShareChooser(position);
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if(menu != null) {
			if(!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if(!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// The share item is added in code with group 0 and id R.id.share, pinned to the toolbar
		// with a share icon; onOptionsItemSelected handles it by id.
		if(shareEnabled) {
			final MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.share:
			final Intent chooser = createShareChooser(viewPager.getCurrentItem());
			if (chooser != null) {
				startActivity(chooser);
			}
			return true;
		case R.id.set_as_wallpaper:
			checkPermissionAndSetWallpaper();
			return true;
		case R.id.captions:
			// Only the current page animates; every other live fragment is switched without
			// animation in the loop below.
			captionsVisible = !captionsVisible;
			final int position = viewPager.getCurrentItem();
			updateFragmentCaptions(position, captionsVisible, true);
			// Positions whose weak reference is missing or already cleared are skipped; those
			// pages pick up captionsVisible in getItem when they are next built.
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment fragment = null;
				final WeakReference<Fragment> reference = adapter.fragmentRefs.get(i);
				if (reference != null) {
					fragment = reference.get();
				}
				final PhotoViewerFragment f = (PhotoViewerFragment) fragment;
				if ((i != position) &&  (f != null)) {
					f.setCaptionsVisible(captionsVisible, false);
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// On denial or an empty result array (a cancelled request) nothing happens.
			case 2:
			{
				// If request is not accepted, do nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the page showing when the result arrives, which may differ from the
					// page shown when the request was made.
					int photoIndex = viewPager.getCurrentItem();
					setWallpaperForIndex(photoIndex);
				}
				return;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Three outcomes: if permission is already granted the wallpaper is set at once; if a
	 * rationale should be shown, a dialog asks first and its OK button makes the request;
	 * otherwise the request is made directly, and the wallpaper is set later in
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionAndSetWallpaper() {
		storagePermissionRequestCode = 2; // write external storage
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel uses this same listener, so only the positive button leads to a
						// request.
						if(which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Photogallery_1584513480_cbdc326511_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									storagePermissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			int photoIndex = viewPager.getCurrentItem();
			setWallpaperForIndex(photoIndex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			// The "CaptionState" key must match the one read in onCreate and
			// onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate and re-reads the same saved value before the superclass restores
		// view state.
		if(savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inner (non-static) class so it can read and clear the activity's wallpaperJustSet flag;
	 * wallpaper broadcasts arriving while the flag is false are ignored.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(wallpaperJustSet) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperJustSet = false;
			}
		}
	}

	/**
	 * Maps an index to an asset path under the gallery folder, or to an empty string when the
	 * index is outside the array; with entry 0 being "a.jpg", index 0 gives
	 * "Photogallery_1584513480_cbdc326511/gallery_9/a.jpg", and index -1 or the array length gives
	 * "".
	 */
	private String getPhotoAssetPath(final int index) {
		final String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1584513480_cbdc326511_photo_files);
		String resultPath = "";
		if(index >= 0 && index < photoFiles.length && photoFiles[index] != "") {
			resultPath = "Photogallery_1584513480_cbdc326511/gallery_9/" + photoFiles[index];
		}
		return resultPath;
	}

	/**
	 * Copies the asset into the app's files directory under a millisecond timestamp name that
	 * keeps the original extension, e.g. "a.png" becomes "12345.png", then wraps it in a
	 * file-provider URI with authority packageName + ".provider" and a read grant.
	 */
	private Intent createShareIntent(final int index) {
		if(shareEnabled) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			File file;
			final String path = getPhotoAssetPath(index);
			if(path != "") {
				final String extension = path.substring(path.lastIndexOf("."));
				final long millis = System.currentTimeMillis();
				final String filename = millis + extension;
				file = new File(getFilesDir(), filename);
				try{
					InputStream inputStream = getAssets().open(path);
					byte[] buffer = new byte[1024];
					int count;
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					// Copies in 1 KB chunks until read returns 0 or -1.
					while ((count = inputStream.read(buffer, 0, buffer.length)) > 0) {
						fileOutputStream.write(buffer, 0, count );
					}
					fileOutputStream.close();
					inputStream.close();
					Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, contentUri);
					return intent;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a system chooser; a null share intent is passed back as null.
	 */
	private Intent createShareChooser(final int index) {
		if (shareEnabled) {
			final Intent shareIntent = createShareIntent(index);
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Copies the photo into the public Pictures folder, finds or creates its MediaStore entry, and
	 * sends ATTACH_DATA through a chooser so the user picks which app sets it as wallpaper.
	 */
	private void setWallpaperViaChooser(final int index) {
		if (wallpaperEnabled) {
			final String path = getPhotoAssetPath(index);
			if (path != "") {
				final Uri uri = copyImageToPictures(index, wallpaperEnabled);
				final Uri mediaPictureUri = findMediaStoreUri(this, new File(uri.getPath()));
				if (mediaPictureUri != null) {
					final Intent intent = new Intent("android.intent.action.ATTACH_DATA");
					intent.setDataAndType(mediaPictureUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION |
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {
						if(WallpaperSupport.hasFallback()) {
							WallpaperSupport.openFallback(this);
						} else {
							// No chooser available: set the wallpaper directly
							try {
								if (path != "") {
									try {
										wallpaperJustSet = true;
										InputStream stream = getResources().getAssets().open(path);
										WallpaperManager.getInstance(this).setStream(stream);
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperJustSet = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e2) {
								// if that fails there is nothing more we can do...
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The direct setStream route is used only below Gingerbread and when WallpaperSupport does not
	 * require the chooser; every other case goes through setWallpaperViaChooser.
	 */
	private void setWallpaperForIndex(final int index) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useSetAsChooser()) {
				final String path = getPhotoAssetPath(index);
				if (path != "") {
					try {
						// The flag must be true before setStream, because the wallpaper-changed
						// broadcast that the receiver toasts on follows the change.
						wallpaperJustSet = true;
						InputStream stream = getResources().getAssets().open(path);
						WallpaperManager.getInstance(Photogallery_1584513480_cbdc326511_Content.this).setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperJustSet = false;
						Toast.makeText(Photogallery_1584513480_cbdc326511_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				setWallpaperViaChooser(index);
			}
		}
	}

	/**
	 * Names the copy from the asset: for a wallpaper it is "wallpaper" plus the asset's extension,
	 * so "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken.
	 */
	private Uri copyImageToPictures(final int index, final boolean isWallpaper) {
		Uri picturesUri = null;
		final String path = getPhotoAssetPath(index);
		File destFile = null;
		if(path != "") {
			final Uri assetUri = Uri.parse(path);
			if(assetUri != null) {
				String assetFilename = assetUri.getLastPathSegment();
				String fileExtension = assetFilename.substring(assetFilename.lastIndexOf("."));
				String fileNamePart = "image";
				if(isWallpaper) {
					fileNamePart = "wallpaper";
					if(assetFilename == null || "".equals(assetFilename)) {
						fileExtension = ".jpg";
					} else {
						fileExtension = assetFilename.substring(assetFilename.lastIndexOf("."));
					}
				} else {
					if(assetFilename != null && !"".equals(assetFilename)) {
						fileNamePart = assetFilename;
					} else {
						fileExtension = ".jpg";
					}
				}
				File destDirectory = null;
				// From Froyo on the system public Pictures directory is used; older builds build
				// the same "Pictures" path under the external storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					destDirectory = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "EPS Skill Test");
				} else {
					destDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EPS Skill Test");
				}
				if (!destDirectory.exists()) {
					destDirectory.mkdirs();
				}
				String destUriString = destDirectory.getAbsolutePath();
				if(destUriString != null) {
					destUriString = buildUniqueFileUri(destUriString, fileNamePart, fileExtension);
				}
				if(destUriString != null) {
					picturesUri = Uri.parse(destUriString);
					if(picturesUri != null) {
						destFile = new File(picturesUri.getPath());
					}
				}
				if(destFile != null) {
					try {
						copyDescriptor(getResources().getAssets().openFd(path), destFile);
						// The media-scan broadcast asks the system to index the new file, which
						// findMediaStoreUri then queries by path.
						final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, picturesUri);
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Null only when the index had no asset path.
		return picturesUri;
	}

	/**
	 * Looks up the image row whose DATA column equals the file's absolute path and returns a
	 * content URI ending in its _ID, e.g. id 42 gives ".../images/media/42"; if no row matches but
	 * the file exists, a new row with that path is inserted and its URI returned, otherwise null.
	 */
	private static Uri findMediaStoreUri(final Context context, final File mediaFile) {
		Uri toReturn = null;
		final String absolutePath = mediaFile.getAbsolutePath();
		final ContentResolver cr = context.getContentResolver();
		final String[] proj = { MediaStore.Images.Media._ID };
		final String selection = MediaStore.Images.Media.DATA + "=? ";
		final String[] selectionArgs = new String[] { absolutePath };
		final String orderBy = null;

		final Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, orderBy);
		if ((imageCursor != null) && imageCursor.moveToFirst()) {
		    final int mediaId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
		    toReturn = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
		} else if (mediaFile.exists()) {
		    final ContentValues values = new ContentValues();
		    values.put(MediaStore.Images.Media.DATA, absolutePath);
		    toReturn = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return toReturn;
	}

	private static String buildUniqueFileUri(final String destUriString, final String fileNamePart, final String fileExtension) {
		String fileName = fileNamePart + fileExtension;
		File file = new File(destUriString, fileName);
		int count = 0;
		while(file.exists()) {
			fileName = fileNamePart + ++count + fileExtension;
			file = new File(destUriString, fileName);
		}
		return "file://" + destUriString + File.separator + fileName;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, parent);
	}

	/**
	 * Streams the asset through an 8 KB buffer to the target file until read returns -1; errors
	 * are printed and rethrown to the caller.
	 */
	private static void copyDescriptor(AssetFileDescriptor assetFileDescriptor, File targetFile)
			throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        byte[] buf = new byte[8192];
	        in = new BufferedInputStream(assetFileDescriptor.createInputStream());
	        out = new BufferedOutputStream(new FileOutputStream(targetFile));
	        int len;
	        while ((len = in.read(buf)) != -1) {
	            out.write(buf, 0, len);
	        }
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        throw ex;
	    } finally {
	    	try {
		        if (in != null) {
		            in.close();
		        }
		        // Closing the buffered output flushes its final partial buffer; without the close
		        // the tail of the file would be lost.
		        if (out != null) {
		            out.close();
		        }
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		throw ex;
	    	}
	    }
	}

	/**
	 * The same listener serves OK and Cancel, so it must check which button was pressed.
	 */
	private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener listener)
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage(rationale)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.create();
		alertDialog.show();
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// While a drag is in progress both this page and the next are partly visible, so both get
		// the current caption state; a position past the last page is ignored by
		// updateFragmentCaptions.
		updateFragmentCaptions(position, captionsVisible, false);
		updateFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Resets the pager's activeItem whenever a new page becomes selected.
		viewPager.activeItem = null;
		updateFragmentCaptions(position, captionsVisible, false);
	}

	/**
	 * Out-of-range positions return quietly; instantiateItem returns the fragment already attached
	 * at that position or builds one through getItem, refreshing the weak-reference map either
	 * way.
	 */
	private void updateFragmentCaptions(final int position, final boolean showCaption, final boolean animate) {
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}
		final PhotoViewerFragment f = (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);
		if (f != null) {
			f.setCaptionsVisible(showCaption, animate);
		}
	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and saves their state, so only pages
	 * near the current one are alive at any time; fragmentRefs tracks which are.
	 */
	public final class PhotoPagerAdapter extends
			FragmentStatePagerAdapter {
		/**
		 * Keyed by page position; destroyed pages keep a cleared reference rather than being
		 * removed, so get() on one returns null.
		 */
		Map<Integer,WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * Clearing the reference after the superclass detaches the fragment makes the caption loop
		 * skip this page.
		 */
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> reference = fragmentRefs.get(position);
			if (reference != null) {
				reference.clear();
			}
		}

		/**
		 * Reads the file-name array on every call, so the page count always equals that array's
		 * length.
		 */
		public final int getCount() {
			Resources resources = getResources();
			return resources.getStringArray(R.array.Photogallery_1584513480_cbdc326511_photo_files).length;
		}

		/**
		 * Title and caption come from the same index as the file, so the title and caption arrays
		 * must be at least as long as the file array.
		 */
		public final Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources != null) {
				String photoFiles[] = resources.getStringArray(R.array.Photogallery_1584513480_cbdc326511_photo_files);
				String photoTitles[] = resources.getStringArray(R.array.Photogallery_1584513480_cbdc326511_photo_titles);
				String photoCaptions[] = resources.getStringArray(R.array.Photogallery_1584513480_cbdc326511_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					return PhotoViewerFragment.newInstance(
							"Photogallery_1584513480_cbdc326511/gallery_9/" + photoFiles[position],
							photoTitles[position],
							photoCaptions[position],
							captionsVisible,
							appSettings);
				}
			}
			return null;
		}

		/**
		 * Replaces any earlier reference for this position so the map points at the fragment
		 * currently attached there.
		 */
		public final Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> reference = fragmentRefs.get(position);
				if (reference != null) {
					reference.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
	}

}
