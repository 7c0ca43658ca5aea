package com.ixlerel.dev364091.app614400;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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

/**
 * Paged photo viewer for the gallery.
 */
public class Photogallery_1583127374_37040b3504_Content extends AndromoActivity implements
    ViewPager.OnPageChangeListener {

  // Shared navigation helper
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  PhotoPagerAdapter adapter;
  PhotoViewPager photoViewPager;
  int lastIndex = -1;
  // If FALSE, the Activity ignores the extra called "index_position".
  private boolean useIndexExtra = true;
  // Enables the "Set as wallpaper" feature
  private boolean canSetWallpaper = false;
  // Enables sharing photos/images
  private boolean canShare = false;
  // Whether captions can be toggled; also the default caption state
  private boolean showCaptionsDefault = true;
  // Current captions visibility
  private boolean captionsVisible = showCaptionsDefault;
  // User preferences passed to each photo fragment
  private AppSettings appSettings = null;
  // Request code used when asking for the storage permission
  private int permissionRequestCode;
  @Override
  public void onPageScrollStateChanged(int state) {
  }
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // While scrolling, both the page leaving and the page coming in are kept in step with the
    // current caption state.
    updateFragment(position, captionsVisible, false);
    updateFragment(position + 1, captionsVisible, false);
  }
  @Override
  public void onPageSelected(int position) {
    // Clears the pager's active item when a new page is selected, before that page's caption is
    // updated.
    photoViewPager.activeItem = null;
    updateFragment(position, captionsVisible, false);
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Photogallery_1583127374_37040b3504_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }
  @Override
  protected int getDetailOverridesResId() {
    int res = super.getDetailOverridesResId();

    // Unpinned detail styles are switched to their pinned forms, with or without the background
    // image; any other style passes through unchanged.
    if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      res = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
      res = R.style.DetailOverrides_PinnedNoImage;
    }

    return res;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    return true;
  }
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int index = photoViewPager.getCurrentItem();
    if (index == -1) {
      // No current page, so default to super
      return super.onContextItemSelected(menuItem);
    }
    // Group ids 1 and 3 match the items added in onCreateContextMenu; the flags are checked again
    // in case they change after the menu was built.
    switch (menuItem.getGroupId()) {
      case 1: {
        // "Set as wallpaper" option
        if (!canSetWallpaper) break;
        setWallpaperWithPermission();
        break;
      }
      case 2: {
        // No action for this group.
        break;
      }
      case 3: {
        // "Share" option
        if (!canShare) break;
        Intent chooser = createShareChooser(index);

        if (chooser != null) {
          startActivity(chooser);
        }

        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }
    return true;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the title in the toolbar
    setToolbarTitle(R.string.Photogallery_1583127374_37040b3504_activity_title);

    // Load captions visibility state
    captionsVisible = savedInstanceState != null ?
        savedInstanceState.getBoolean("CaptionState", true) : showCaptionsDefault;

    // Initialize the AppSettings object
    appSettings = AppSettings.getInstance(this);

    // Listen for wallpaper changes to confirm a wallpaper set by this Activity
    final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy, so the receiver lives for the whole Activity.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    // Attach the pager adapter to the pager
    adapter = new PhotoPagerAdapter(getSupportFragmentManager());

    photoViewPager = (PhotoViewPager) findViewById(R.id.pager);
    // Set margin between pages.
    photoViewPager.setPageMargin(
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    photoViewPager.setAdapter(adapter);

    // Listen for page changes to update the captions
    photoViewPager.setOnPageChangeListener(this);

    // Start the ViewPager at the position passed in the "index_position" extra.
    if (useIndexExtra) {
      int index = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        // The page is set without animation; an index past the end is left to the pager.
        photoViewPager.setCurrentItem(index, false);
      }
    }
    // Initialize and show the adView.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Call super to prepare
    super.onCreateContextMenu(menu, v, menuInfo);

    // Set the menu title
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    // Add items to the context menu based on the enabled or disabled features
    if (canSetWallpaper) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (canShare) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // This is called when the Options Menu is first created. We inflate our desired XML layout
    // into the provided Menu object.
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    // Prepare the menu based on the current configuration
    if (menu != null) {
      // The captions item is shown only when captions can be toggled.
      if (!showCaptionsDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!canSetWallpaper) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (canShare) {
      // Add the share item dynamically
      MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // This repeats the check above and adds the share icon to the item.
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Init the ad view.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  @Override
  public void onDestroy() {
    // Call the superclass
    super.onDestroy();

    // Unregister the Wallpaper Changed BroadcastReceiver
    unregisterReceiver(wallpaperReceiver);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.set_as_wallpaper:
        setWallpaperWithPermission();
        return true;

      case R.id.captions:
        // Fetch and store visibility state for current and future fragments
        captionsVisible = !captionsVisible;
        final int currentPosition = photoViewPager.getCurrentItem();
        // Update the current photo caption
        updateFragment(currentPosition, captionsVisible, true);

        // Off-screen fragments are reached through weak references; those already collected are
        // skipped and get the new state from captionsVisible when getItem builds them again.
        for (int i = 0; i < adapter.getCount(); i++) {
          WeakReference<Fragment> refItem = adapter.fragments.get(i);
          Fragment fragment = refItem == null ? null : refItem.get();
          // Every page the adapter creates is a PhotoViewerFragment, so this cast holds for any
          // reference that is still alive.
          final PhotoViewerFragment f = (PhotoViewerFragment) fragment;

          // Ignore the current position since we already took care of it.
          if (i != currentPosition && f != null) {
            f.setCaptionsVisible(captionsVisible, false);
          }
        }
        return true;
      case R.id.share:
        // Create a chooser for a share intent of the current photo
        Intent sendIntent = createShareChooser(photoViewPager.getCurrentItem());
        if (sendIntent != null) {
          startActivity(sendIntent);
        }
        return true;

      default:
        return super.onOptionsItemSelected(menuItem);
    }

  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission granted
          setWallpaper(photoViewPager.getCurrentItem());
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Remember the captions visibility state
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }

    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Call the base method
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putBoolean("CaptionState", captionsVisible);
    }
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
  protected void setContentView() {
    // Set the paged content view
    setContentView(R.layout.photo_main);
  }
  private Uri saveToPictures(final int index, boolean inWallpaperSet) {
    String filePath = getPhotoPath(index);
    // getPhotoPath returns the same "" literal on every miss, so this reference check matches its
    // own "no photo" result.
    if (filePath == "") {
      return null;
    }
    final File savedImageFile;
    Uri originImageUri = Uri.parse(filePath);
    if (originImageUri == null) {
      return null;
    }
    String fileName = originImageUri.getLastPathSegment();
    // The extension keeps its leading dot, for example ".jpg", so uniqueFileUri can append it
    // straight after the base name.
    String extention = fileName.substring(fileName.lastIndexOf("."));
    // When saving for a wallpaper the base name is always "wallpaper" and only the source
    // extension is kept, so repeated saves become wallpaper.jpg, wallpaper1.jpg and so on.
    if (inWallpaperSet) {
      if (fileName != null && !"".equals(fileName)) {
        extention = fileName.substring(fileName.lastIndexOf("."));
        fileName = "wallpaper";
      } else {
        fileName = "wallpaper";
        extention = ".jpg";
      }
    } else if (fileName == null || "".equals(fileName)) {
      fileName = "image";
      extention = ".jpg";
    }

    File dirFile = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      dirFile = new File(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES), java.io.File.separator + "EPS Skill Test");
    } else {
      dirFile = new File(
          Environment.getExternalStorageDirectory() + java.io.File.separator + "Pictures" +
              java.io.File.separator + "EPS Skill Test");
    }
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }
    String SAVE_DIR = dirFile.getAbsolutePath();
    if (SAVE_DIR != null) {
      String imgFilePathStr = uniqueFileUri(SAVE_DIR, fileName, extention);
      Uri newImageUri = imgFilePathStr != null ? Uri.parse(imgFilePathStr) : null;
      savedImageFile = newImageUri == null ? null : new File(newImageUri.getPath());
      if (savedImageFile != null) {
        try {
          // The asset path from getPhotoPath is opened by file descriptor; on an IOException the
          // stack trace is printed and the URI is still returned below, so callers cannot tell a
          // failed copy from a good one.
          copyAsset(getResources().getAssets().openFd(filePath), savedImageFile);
          //sending media scanner intent to scan the file for display
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newImageUri));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // This is the target file URI even when the copy did not complete.
      return newImageUri;
    }

    return null;
  }
  /**
   * Looks up the MediaStore row whose DATA column equals the absolute path, and falls back to
   * inserting a new row only when the file exists on disk. The result is null when there is no row
   * and no file.
   */
  private static Uri findMediaUri(Context context, File file) {
    String path = file.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID },
        MediaStore.MediaColumns.DATA + "=? ",
        new String[] { path }, null);
    if (cursor != null && cursor.moveToFirst()) {
      int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    } else {
      if (file.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values);
      } else {
        return null;
      }
    }
  }
  private static String uniqueFileUri(String saveDir, String fileName, String extention) {
    int cnt = 0;
    String uniqueName = fileName + extention;
    File file = new File(saveDir, uniqueName);
    // Each existing name moves the counter by one, so the loop always ends on the first free name;
    // the check and the later write are separate steps.
    while (file.exists()) {
      cnt++;
      uniqueName = fileName + cnt + extention;
      file = new File(saveDir, uniqueName);
    }

    return "file://" + saveDir + java.io.File.separator + uniqueName;
  }
  private void setWallpaperWithPermission() {
    // Request code 2 must match the case handled in onRequestPermissionsResult, which then sets
    // the wallpaper for the current page.
    permissionRequestCode = 2;
    int hasWriteExtPermission =
        ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (hasWriteExtPermission != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the request is made only after the user presses OK; pressing
      // Cancel does nothing.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(
                      Photogallery_1583127374_37040b3504_Content.this,
                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequestCode);
                }
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    } else {
      setWallpaper(photoViewPager.getCurrentItem());
    }
  }
  private void updateFragment(int position, boolean showCaption, boolean forceUpdate) {
    // Out-of-range positions are ignored, so the scroll callback can safely pass position + 1 on
    // the last page.
    if (position < 0 || position >= adapter.getCount()) {
      return;
    }
    // Locate the Fragment in the Adapter by its position in the ViewPager
    PhotoViewerFragment f = (PhotoViewerFragment) adapter.instantiateItem(photoViewPager, position);

    if (f != null) {
      f.setCaptionsVisible(showCaption, forceUpdate);
    }
  }
  private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File localFile)
      throws IOException
  {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buf = new byte[8192];
      in = new BufferedInputStream(assetFileDescriptor.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(localFile));

      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // The error is rethrown after logging so saveToPictures can skip the media scan.
      throw e;
    } finally {
      // If closing the input throws, the output is not closed.
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
        throw ioe;
      }
    }
  }
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .create().show();
  }
  private Intent createShareIntent(int index) {
    if (!canShare) return null;

    // Create a new intent
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("image/*");

    // Resolve the current photo path in the Activity
    String filePath = getPhotoPath(index);

    if (filePath == "") {
      return null;
    }

    String fileName;
    // Naming the temporary copy by the current time plus the source extension keeps earlier shared
    // copies from being overwritten.
    String extension = filePath.substring(filePath.lastIndexOf("."));
    fileName = System.currentTimeMillis() + extension;
    // Temporary copy in the app's files directory, shared through the FileProvider.
    File file = new File(getFilesDir(), fileName);

    // Open the source asset
    InputStream inStream = null;
    try {
      inStream = getAssets().open(filePath);

      // Create the stream for the destination temp file
      byte[] buf = new byte[1024];
      FileOutputStream fos = new FileOutputStream(file);

      // Copy the asset to the temp destination file
      int len = 0;
      while ((len = inStream.read(buf, 0, buf.length)) > 0) {
        fos.write(buf, 0, len);
      }

      // Close the streams
      fos.close();
      inStream.close();

      // The authority must match the provider declared as the package name plus ".provider", or
      // the URI cannot be built.
      Uri imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
          getPackageName() + ".provider", file);

      // Apply the image stream to the intent
      sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
    } catch (Exception e) {
      return null;
    }

    return sharingIntent;
  }
  private Intent createShareChooser(int index) {
    if (!canShare) return null;

    // Create an intent for sharing the photo
    Intent shareIntent = createShareIntent(index);
    if (shareIntent != null) {
      // Return a new intent based on the previous intent, forcing the user to select
      // his/her sharing preference
      return Intent.createChooser(shareIntent, getString(R.string.share_using));
    }

    return null;
  }
  private String getPhotoPath(int index) {
    final String FOLDER_NAME = "Photogallery_1583127374_37040b3504";
    final String GALLERY_NAME = "gallery_11";
    String[] fileNames_arr =
        getResources().getStringArray(R.array.Photogallery_1583127374_37040b3504_photo_files);
    // The result is "" for an out-of-range index or an empty entry, and callers test for exactly
    // that literal.
    String file_name = index >= 0 && index < fileNames_arr.length && fileNames_arr[index] != "" ?
        fileNames_arr[index] : "";
    if (file_name != "") {
      file_name = FOLDER_NAME + "/" + GALLERY_NAME + "/" + file_name;
    }

    return file_name;
  }
  private void setWallpaper(int index) {

    if (!canSetWallpaper) {
      return;
    }

    // Below Gingerbread the wallpaper is set directly from the asset, unless the
    // wallpaper helper asks for the chooser; otherwise a "Set as" chooser is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useSetAsChooser()) {
      setWallpaperViaChooser(index);
      return;
    }
    String filePath = getPhotoPath(index);
    if (filePath == "") {
      return;
    }

    try {
      // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows finds the flag
      // already set; it is cleared again on failure so an unrelated change shows no toast.
      wallpaperPending = true;
      // Set the wallpaper with a static asset
      InputStream stream = getResources().getAssets().open(filePath);
      WallpaperManager.getInstance(this).setStream(stream);

      getActivityTitleForAnalytics();
    } catch (IOException e) {
      // Display an error toast
      wallpaperPending = false;
      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }
  }
  private void setWallpaperViaChooser(int index) {

    if (!canSetWallpaper) {
      return;
    }

    String filePath = getPhotoPath(index);
    if (filePath == "") {
      return;
    }
    // Passes canSetWallpaper as the wallpaper flag; it is always true here because of the early
    // return above, so the copy is named "wallpaper".
    Uri newImageUri = saveToPictures(index, canSetWallpaper);
    // newImageUri is null when the copy could not be placed; the chooser path relies on
    // saveToPictures returning a URI.
    Uri imageUri = findMediaUri(this, new File(newImageUri.getPath()));
    if (imageUri != null) {
      Intent intent = new Intent("android.intent.action.ATTACH_DATA");
      intent.setDataAndType(imageUri, "image/*");
      intent.putExtra("mimeType", "image/*");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
      // NEW_TASK lets the chooser start in a task of its own rather than on top of this one.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivityTitleForAnalytics();
      try {
        startActivity(chooser);
      } catch (ActivityNotFoundException anf) {
        // No app can handle the chooser: let the wallpaper helper handle it if it can,
        // otherwise set the wallpaper directly
        if (WallpaperSupport.hasFallback()) {
          WallpaperSupport.openFallback(this);
        } else {
          if (filePath == "") {
            return;
          }

          try {
            wallpaperPending = true;
            // Set the wallpaper with a static asset
            InputStream stream = getResources().getAssets().open(filePath);
            WallpaperManager.getInstance(this).setStream(stream);

            getActivityTitleForAnalytics();
          } catch (IOException e) {
            // Display an error toast
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          } catch (NullPointerException npe) {
            return;
          }
        }
      }
    }
  }
  // Confirms a wallpaper change started by this Activity
  private final BroadcastReceiver wallpaperReceiver = new Photogallery_1583127374_37040b3504_Content.WallpaperReceiver();
  private boolean wallpaperPending = false;
  final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The flag is checked so that changes made by other apps while this Activity is open stay
      // silent; it is reset after one toast.
      if (wallpaperPending) {
        // Display a toast to inform the user that the wallpaper was successfully set,
        // then toggle wallpaperPending
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * FragmentStatePagerAdapter that builds a PhotoViewerFragment for each photo. getCount() returns
   * the total number of photos while getItem() builds and returns each PhotoViewerFragment with
   * that photo's file, title and caption.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    // Stores the Fragments in the format: [position, weak reference to the Fragment]
    Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      // Clear the stored reference to the Fragment
      WeakReference<Fragment> refItem = fragments.get(position);
      if (refItem != null) {
        refItem.clear();
      }
    }
    @Override
    public int getCount() {
      return getResources().getStringArray(
          R.array.Photogallery_1583127374_37040b3504_photo_files).length;
    }
    @Override
    public Fragment getItem(int index) {
      Resources res = getResources();
      if (res != null) {
        String[] photos = res.getStringArray(R.array.Photogallery_1583127374_37040b3504_photo_files);
        String[] titles = res.getStringArray(R.array.Photogallery_1583127374_37040b3504_photo_titles);
        String[] captions =
            res.getStringArray(R.array.Photogallery_1583127374_37040b3504_photo_captions);

        if (photos != null && titles != null && captions != null) {
          final String FOLDER_NAME = "Photogallery_1583127374_37040b3504";
          final String GALLERY_NAME = "gallery_11";
          // Photo, title and caption arrays are read by the same index, so they must have the same
          // length as the photo array used by getCount.
          String filename = FOLDER_NAME + "/" + GALLERY_NAME + "/" + photos[index];

          return PhotoViewerFragment.newInstance(
              filename, titles[index], captions[index], captionsVisible, appSettings);
        }
      }
      return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Get the existing fragment (if any) and remember it
      Object item = super.instantiateItem(container, position);
      if (item != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) item;
        WeakReference<Fragment> refItem = fragments.get(position);
        if (refItem != null) {
          refItem.clear();
        }
        // Add the fragment back to the list
        fragments.put(position, new WeakReference<Fragment>(fragment));
      }

      return item;
    }
  }
}
