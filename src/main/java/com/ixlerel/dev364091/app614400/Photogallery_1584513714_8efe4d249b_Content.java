/*
 * Shows a swipeable gallery of photos bundled as assets, one viewer fragment per page, with menu
 * and context actions to toggle captions, share the current photo and set it as wallpaper. Asset
 * paths come from a string-array resource joined to a fixed folder prefix, and the pager adapter
 * keeps weak references to the fragments it creates so a caption change can reach every live page.
 * Sharing copies the asset into internal storage and hands it out through a file provider URI.
 * Setting the wallpaper first checks write-storage permission, then either streams the asset to
 * WallpaperManager or exports it to public Pictures storage, resolves a MediaStore URI and opens a
 * "set as" chooser. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast when a change arrives while wallpaperPending is set.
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
import android.view.MenuInflater;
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

public class Photogallery_1584513714_8efe4d249b_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so the wallpaper
     * action resumes once the user grants access.
     */
    private static final int RC_WRITE_STORAGE_SET_WALLPAPER = 2;

    private static NavigationHelper navigationHelper = new NavigationHelper();

    PhotoPagerAdapter pagerAdapter;

    int selectedPosition = -1;
    PhotoViewPager viewPager;
    /**
     * When true, onCreate opens the pager at the launching intent's "index_position" extra.
     */
    private boolean restoreIndex = true;
    /**
     * Gate the wallpaper and share entries in both menus and the methods behind them. While false,
     * those entries are not added and the methods return early or return null.
     */
    private boolean wallpaperAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by the rationale dialog's listener when it requests permission, so it is assigned
     * before any permission check.
     */
    private int permissionRequestCode;
    /**
     * Caption visibility used when there is no saved state. When false, the captions toggle is
     * also removed from the options menu.
     */
    private boolean captionsDefault = true;

    private Uri exportPhotoToStorage(int index, boolean isWallpaper) {
        Uri uri = null;
        File photoFile = null;
        String path = getPhotoPath(index);
        if(path != "")
            uri = Uri.parse(path);
        if(uri != null) {
            String lastSegment = uri.getLastPathSegment();
            // The extension runs from the last dot to the end, so "beach.png" gives ".png".
            String ext = lastSegment.substring(lastSegment.lastIndexOf("."));

            String fileNameNoExtension = "image";
            if(isWallpaper) {
                fileNameNoExtension = "wallpaper";
                if(lastSegment != null && !"".equals(lastSegment)) {
                    ext = lastSegment.substring(lastSegment.lastIndexOf("."));
                    fileNameNoExtension = "wallpaper";
                } else {
                    ext = ".jpg";
                }
            } else {
                if(lastSegment == null || "".equals(lastSegment)) {
                    fileNameNoExtension = "image";
                    ext = ".jpg";
                } else {
                    fileNameNoExtension = lastSegment;
                }
            }
            File dir = null;
            // API 8 and later use the public Pictures directory call. Older builds assemble the
            // same location from the storage root.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                dir =  new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), File.separator + "EPS Skill Test");
            else
                dir = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Pictures" +
                        File.separator + "EPS Skill Test");

            // Creates the folder so that the FileOutputStream in copyAssetToFile has a parent
            // directory to write into.
            if(!dir.exists())
                dir.mkdirs();

            String filePath = dir.getAbsolutePath();
            if(filePath != null)
                filePath = uniqueFileUrl(filePath, fileNameNoExtension, ext);
            if(filePath != null) {
                uri = Uri.parse(filePath);
                if(uri != null)
                    photoFile = new File(uri.getPath());
            } else {
                uri = null;
            }

            if(photoFile != null) {
                try {
                    copyAssetToFile(
                            getResources().getAssets().openFd(path),
                            photoFile
                    );
                    // The scan broadcast is sent only after the copy succeeds, so gallery apps
                    // pick up the finished file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns the images content URI with that _ID appended. If no row matches and the file
     * exists, it inserts a row holding only DATA and returns the URI the resolver gives back. In
     * any other case it returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File photoFile) {
        Uri imageUri = null;
        String photoId = "";
        String absolutePath = photoFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            photoId = String.valueOf(cursor.getInt(idIndex));

            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            imageUri = Uri.withAppendedPath(baseUri, photoId);
        } else {
            if (photoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absolutePath);
                imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return imageUri;
    }

    private static String uniqueFileUrl(String basePath, String fileNameNoExt, String ext) {
        File file;
        int counter = 0;
        String fileUrl = fileNameNoExt + ext;
        file = new File(basePath, fileUrl);
        while (file.exists()) {
            counter++;
            fileUrl = fileNameNoExt + counter + ext;
            file = new File(basePath, fileUrl);
        }
        return "file://" + basePath + File.separator + fileUrl;
    }

    /**
     * If write access is already granted, sets the current page as wallpaper at once. Otherwise it
     * requests the permission, first showing a rationale dialog when the system asks for one. The
     * grant then arrives in onRequestPermissionsResult, which calls setWallpaperAt again.
     */
    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = RC_WRITE_STORAGE_SET_WALLPAPER;
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(writePermission == PackageManager.PERMISSION_GRANTED) {
            setWallpaperAt(viewPager.getCurrentItem());
        } else {
            String msg = getString(R.string.file_save_permission_request);
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )) {
                showPermissionRationale(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button requests permission. Cancel closes the dialog and
                        // nothing else happens.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1584513714_8efe4d249b_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Photogallery_1584513714_8efe4d249b_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_STORAGE_SET_WALLPAPER);
            }
        }
        return;
    }

    /**
     * Applies caption visibility to the fragment at position. Positions outside the adapter's
     * range are ignored, for example position + 1 on the last page during a scroll.
     * instantiateItem returns the fragment the adapter already holds for that position, and it
     * also refreshes that position's weak cache entry.
     */
    private void updateFragmentState(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (photoFragment != null) {
                photoFragment.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    /**
     * Streams the descriptor into the file in 8 KB chunks. Any IOException is printed and rethrown
     * to the caller, and the finally block closes whichever streams were opened, even after a
     * failure.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The same listener is attached to both buttons, so the listener tells them apart by the which
     * argument.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * Copies the asset into the app's internal files directory under a name made of the current
     * time in milliseconds plus the asset's extension, such as "<millis>.png". It then exposes the
     * copy through the file provider with authority package name plus ".provider" and grants the
     * receiving app read access. It returns null when sharing is off, when the index has no photo,
     * or when any step throws.
     */
    private Intent buildShareIntent(int index) {
        Intent intent = null;

        if(shareAllowed) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            String assetPath = getPhotoPath(index);
            if(assetPath != "") {
                String ext = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = (System.currentTimeMillis()) + ext;

                File photoFile = new File(getFilesDir(), fileName); //Creating file in internal storage

                try {
                    InputStream is = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];

                    FileOutputStream fout = new FileOutputStream(photoFile); //Opening OutputStream to write into file.
                    int length;
                    while ((length = is.read(buffer, 0, 1024)) > 0) {
                        fout.write(buffer, 0, length); //Writing file chunk by chunk
                    }

                    fout.close();
                    is.close();

                    Uri sharedUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoFile);

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
                } catch (Exception e) {
                    intent = null;
                }
            } else {
                intent = null;
            }
        }

        return intent;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using. A null share intent gives a
     * null result.
     */
    private Intent buildShareChooser(int index) {
        Intent intent = null;

        if(shareAllowed) {
            Intent sendIntent = buildShareIntent(index);

            if(sendIntent != null) {
                intent = Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }

        return intent;
    }

    /**
     * Maps a page index to an asset path by prefixing the resource entry with the gallery folder.
     * For example, entry "a.jpg" at index 0 gives
     * "Photogallery_1584513714_8efe4d249b/gallery_10/a.jpg". An out-of-range index returns "",
     * which callers treat as "no photo".
     */
    private String getPhotoPath(int index) {
        String result = "";
        Resources res = getResources();
        String[] photos = res.getStringArray(R.array.Photogallery_1584513714_8efe4d249b_photo_files);
        if(index >= 0 && index < photos.length) {
            if(photos[index] != "")
                result = "Photogallery_1584513714_8efe4d249b" + "/gallery_10/" + photos[index];
        }
        return result;
    }

    /**
     * Below API 9, unless WallpaperSupport asks for the chooser, the asset is streamed straight to
     * WallpaperManager. All other cases go through launchSetAsIntent. wallpaperPending is set
     * before setStream so the receiver can show its toast, and it is cleared again with an error
     * toast if the asset cannot be opened or written.
     */
    private void setWallpaperAt(int index) {
        if(wallpaperAllowed) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useSetAsChooser()) {
                String assetPath = getPhotoPath(index);
                if(assetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                launchSetAsIntent(index);
            }
        }
    }

    /**
     * Exports the photo to public storage, resolves its MediaStore URI and starts an
     * ACTION_ATTACH_DATA chooser in a new task with read and write grants. If no activity can
     * handle the chooser, it opens the WallpaperSupport fallback when one exists. Otherwise it
     * streams the asset directly to WallpaperManager, as setWallpaperAt does.
     */
    private void launchSetAsIntent(int index) {
        if(wallpaperAllowed) {
            String assetPath = getPhotoPath(index);
            if(assetPath != "") {
                // Put file into external storage then get its media uri
                Uri fileUri = exportPhotoToStorage(index, wallpaperAllowed);
                Uri wallpaperUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                if(wallpaperUri != null) {
                    final Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);

                    } catch (ActivityNotFoundException e) {
                        if(WallpaperSupport.hasFallback())
                            WallpaperSupport.openFallback(this);
                        else {
                            try {
                                String path = getPhotoPath(index);
                                if(path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(path);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(is);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the initial caption state, then registers the wallpaper receiver before any wallpaper
     * action can run. It then builds the adapter and pager and opens the requested page without
     * animation.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Photogallery_1584513714_8efe4d249b_activity_title);

        // The saved "CaptionState" value wins over the default. A saved bundle without that key
        // yields true.
        if(state != null)
            captionsVisible = state.getBoolean("CaptionState", true);
        else
            captionsVisible = captionsDefault;
        // Assigned before the adapter is created below, so getItem always hands fragments the
        // loaded settings rather than null.
        appSettings = AppSettings.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen density, for example 32 px at density
        // 2.0.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if(restoreIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int imageIndex = -1;
            if(extras != null)
                imageIndex = extras.getInt("index_position", -1);
            // -1 means the extra was absent, and the pager then stays on its default first page.
            if(imageIndex != -1)
                viewPager.setCurrentItem(imageIndex, false);
        }

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContent);


    }

    /**
     * When ad loading is deferred, loads the banner into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContent);
    }

    /**
     * Inflates the viewer menu, removes the captions and wallpaper entries when those features are
     * off, and appends a share action that is shown in the bar if there is room.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if(!wallpaperAllowed)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if(shareAllowed) {
            MenuItem menuShare = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share: {
                int currentPosition = viewPager.getCurrentItem();
                Intent sendIntent = buildShareChooser(currentPosition);
                // buildShareChooser may return null, and then nothing is started.
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                checkPermissionThenSetWallpaper();
                return true;
            }
            // Flips the shared flag and animates the change on the current page. It then applies
            // the flag without animation to every other page whose fragment is still reachable
            // through the weak cache. Pages created later read captionsVisible in getItem.
            case R.id.captions: {
                captionsVisible = !captionsVisible;
                int currentPosition = viewPager.getCurrentItem();
                updateFragmentState(currentPosition, captionsVisible, true);
                for(int i = 0; i < pagerAdapter.getCount(); ++i) {
                    // A cache entry may be missing, cleared by destroyItem or collected, and each
                    // of these yields null, so the page is skipped.
                    PhotoViewerFragment frag = (PhotoViewerFragment)(pagerAdapter.fragmentCache.get(i) != null ? pagerAdapter.fragmentCache.get(i).get() : null);
                    if(frag != null && i != currentPosition)
                        frag.setCaptionsVisible(captionsVisible, false);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The context menu identifies its actions by group id: 1 is wallpaper and 3 is share. Every
     * item id is 0, so onContextItemSelected switches on the group id.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(wallpaperAllowed)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if(shareAllowed)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Acts on the page currently shown. Group 2 is consumed with no action, and any other group
     * falls through to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int position = viewPager.getCurrentItem();
        if(position != -1)
            switch (item.getGroupId()) {

                case 1: {
                    if(wallpaperAllowed) {
                        checkPermissionThenSetWallpaper();
                    }
                    return true;
                }

                case 2: {
                    return true;
                }

                case 3: {
                    if(shareAllowed) {
                        Intent sendIntent = buildShareChooser(position);
                        if(sendIntent != null)
                            startActivity(sendIntent);
                    }
                    return true;
                }
            }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The saved flag is read back both in onCreate and in onRestoreInstanceState.
     */
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if(out != null)
            out.putBoolean("CaptionState", captionsVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The flag is restored before super so that state is already current when the superclass
        // restores the views.
        if(state != null)
            captionsVisible = state.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag, the page at position and the page to its right are both visible, so both get
     * the current caption state. Past the last page, position + 1 is ignored by the range check in
     * updateFragmentState.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentState(position, captionsVisible, false);
        int nextPosition = position + 1;
        updateFragmentState(nextPosition, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's active item on each page selection.
        if(viewPager.activeItem != null) {
            viewPager.activeItem = null;
        }
        updateFragmentState(position, captionsVisible, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the wallpaper request is handled here, and only a granted first result re-runs the
        // action on the current page. A denial does nothing, and other request codes go to the
        // superclass.
        if(requestCode == RC_WRITE_STORAGE_SET_WALLPAPER) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperAt(viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1584513714_8efe4d249b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared helper, with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Replaces unpinned detail styles with their pinned counterparts, keeping the
        // background-image choice. Any other style is returned unchanged.
        int res = super.getDetailOverridesResId();
        if(res == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            res = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if(res == R.style.DetailOverrides_UnpinnedNoImage)
            res = R.style.DetailOverrides_PinnedNoImage;
        return res;
    }

    /**
     * Set just before a direct setStream call and cleared on failure or after the success toast. A
     * wallpaper change made elsewhere therefore shows no toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * An inner class, so it reads and resets the activity's own wallpaperPending flag on the main
     * thread.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if(wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * The page count equals the length of the photo file array. Each page's fragment is built from
     * the entries at the same index in the file, title and caption arrays, together with the
     * current caption state and appSettings. fragmentCache maps each position to a weak reference
     * to the fragment last instantiated there.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public final int getCount() {
            return getResources().getStringArray(R.array.Photogallery_1584513714_8efe4d249b_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Resources res = getResources();
            if(res != null) {
                String[] photos = res.getStringArray(R.array.Photogallery_1584513714_8efe4d249b_photo_files);
                String[] titles = res.getStringArray(R.array.Photogallery_1584513714_8efe4d249b_photo_titles);
                String[] captions = res.getStringArray(R.array.Photogallery_1584513714_8efe4d249b_photo_captions);
                // The title and caption arrays must have at least as many entries as the photo
                // array, because the same position indexes all three.
                if(photos != null && titles != null && captions != null)
                    return PhotoViewerFragment.newInstance("Photogallery_1584513714_8efe4d249b" + "/gallery_10/" + photos[position], titles[position], captions[position], captionsVisible, appSettings);
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> refFrag = fragmentCache.get(position);
                if (refFrag != null) {
                    // The old reference is cleared before being replaced, so a fragment that has
                    // since been replaced can no longer be reached through the cache.
                    refFrag.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry is kept but its reference is cleared, so readers get null from get()
            // and skip that page.
            WeakReference<Fragment> refFrag = fragmentCache.get(position);
            if (refFrag != null) {
                refFrag.clear();
            }
        }
    }

    /**
     * Shared by the menu toggle, the page callbacks, getItem and the state saving. onCreate
     * overwrites this initial value before any page is built.
     */
    private boolean captionsVisible = captionsDefault;
    private AppSettings appSettings = null;
}
