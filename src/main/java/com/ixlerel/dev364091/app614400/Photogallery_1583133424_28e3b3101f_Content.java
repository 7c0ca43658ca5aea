/*
 * Shows the photos bundled as app assets in a swipeable pager, one fragment per entry of a string
 * array of file names, and lets the user toggle captions, share the current photo or use it as
 * wallpaper. The caption flag survives recreation through the saved state and is pushed into live
 * fragments as pages scroll or the option is toggled; the adapter keeps weak references to its
 * fragments by position so every live page can be reached. Wallpaper runs from a menu through a
 * storage-permission check to applyWallpaper, which either copies the asset into the public
 * Pictures folder and offers a "set as" chooser on its media store entry, or hands the asset
 * stream to WallpaperManager. A WALLPAPER_CHANGED receiver, registered in onCreate and
 * unregistered in onDestroy, toasts success only while wallpaperPending is set. Sharing copies the
 * asset into internal files and sends it as a content URI from FileProviderWrapper.
 */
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
import android.support.v4.view.ViewPager;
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

public class Photogallery_1583133424_28e3b3101f_Content extends AndromoActivity
	implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean honorIntentIndex = true;
    /**
     * Gates every wallpaper path: the menu entries, applyWallpaper and setImageAs all do nothing
     * while this is false.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share menu entries, createShareIntent and createShareChooser; while false they add
     * nothing or return null.
     */
    private boolean shareEnabled = false;
    /**
     * Caption visibility used when there is no saved state; when false, the captions toggle is
     * also removed from the options menu.
     */
    private boolean captionsDefault = true;
    /**
     * One receiver instance per activity, so the same object can be registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager call and cleared on failure or by the receiver, so
     * the success toast appears only for a change this screen started.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state: saved under "CaptionState", read by getItem for every newly created
     * page and applied to live pages on scroll and toggle.
     */
    private boolean captionsShown = captionsDefault;
    private AppSettings photoSettings = null;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches it against the
     * literal 2.
     */
    private int permissionRequestCode;

    // Copies the photo asset to the public pictures folder and returns its file URI.
    private Uri exportPhoto(int index, boolean asWallpaper) {
        // For example, asset "…/gallery_7/sunset.png" exported as wallpaper gets base "wallpaper"
        // and extension ".png", so the copy becomes wallpaper.png, or wallpaper1.png if that name
        // is taken. Returns null when the index has no photo path.
        String assetPath = this.getPhotoPath(index);
        File targetFile = null;
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                String baseName = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, so it can be appended directly to the base
                // name.
                String extension = baseName.substring(baseName.lastIndexOf("."));
                if(asWallpaper) {
                    if(baseName != null && !"".equals(baseName)) {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if(baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    extension = ".jpg";
                }

                File directory;
                // From API 8 the platform gives the public Pictures directory; older builds join
                // the external storage root and "Pictures" by hand.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "EPS Skill Test");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EPS Skill Test");
                }

                if(!directory.exists()) {
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, baseName, extension);
                }

                Uri targetUri;
                if(targetPath != null) {
                    targetUri = Uri.parse(targetPath);
                    if(targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                } else {
                    targetUri = null;
                }

                if(targetFile != null) {
                    try {
                        // The asset is opened as a file descriptor and streamed into the new file.
                        copyAssetToFile(this.getResources().getAssets().openFd(assetPath), targetFile);
                        // Asks the media scanner to index the new file so it can appear in the
                        // media store that getMediaUri queries.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
                    } catch (IOException e) {
                        // A failed copy is only logged; the target URI is still returned to the
                        // caller.
                        e.printStackTrace();
                    }
                }

                return targetUri;
            }
        }
        return null;
    }

    /**
     * Looks up the media store row whose "_data" column equals the file's absolute path and
     * returns the images content URI with that row id appended. If no row matches but the file
     * exists, it inserts a row holding only the path and returns the new row's URI; otherwise it
     * returns null. A null cursor is allowed by try-with-resources and falls through to the
     * existence check.
     */
    private static Uri getMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        try(Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null)) {
            if(cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if(file.exists()) {
                ContentValues values = new ContentValues();
                values.put("_data", absolutePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    // Appends a counter to the name until no file of that name exists in the directory.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        int counter = 0;

        for(File file = new File(directory, fileName); file.exists(); file = new File(directory, fileName)) {
            counter++;
            fileName = baseName + counter + extension;
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * If storage write access is already granted, the wallpaper flow runs at once for the current
     * page. Otherwise it requests the permission, first showing a rationale dialog when the
     * platform asks for one; the answer comes back in onRequestPermissionsResult under code 2,
     * which then calls applyWallpaper.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        // Storage write access is needed because exportPhoto copies into shared external storage
        // before "set as".
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The cancel button shares this listener and makes no request.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1583133424_28e3b3101f_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Photogallery_1583133424_28e3b3101f_Content.this.permissionRequestCode);
                        }

                    }
                });
            } else {
                // The literal 2 is the same code that permissionRequestCode holds and that
                // onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.applyWallpaper(this.pager.getCurrentItem());
        }

    }

    /**
     * instantiateItem returns the fragment the adapter already holds for this position or creates
     * one through getItem, so a caption change reaches pages that are not yet attached too. The
     * range check skips positions such as the one after the last page.
     */
    private void updateFragmentState(int position, boolean showCaption, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if(fragment != null) {
                fragment.setCaptionsVisible(showCaption, animate);
            }
        }

    }

    /**
     * Streams the descriptor into the file in 8 KB chunks until read returns -1. Any IOException
     * is logged and rethrown, and the finally block closes the input before the output, rethrowing
     * a close failure the same way.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            while(true) {
                int read = input.read(buffer);
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * OK and Cancel share one listener, so the listener must check which button was pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's internal files directory under the current time in
     * milliseconds plus the asset's extension, for example "<millis>.jpg", so repeated shares get
     * new names. It returns an ACTION_SEND intent carrying that file, or null when sharing is off,
     * the index has no path, or any exception occurs during the copy or URI lookup.
     */
    private Intent createShareIntent(int index) {
        if(this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = this.getPhotoPath(index);
            if(assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(this.getFilesDir(), fileName);

                try(InputStream input = this.getAssets().open(assetPath);
                    FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];

                    while(true) {
                        // Reading stops on any non-positive count, not only at end of stream.
                        int read = input.read(buffer, 0, 1024);
                        if(read <= 0) {
                            break;
                        }

                        output.write(buffer, 0, read);
                    }

                    // The content URI uses the authority "<package>.provider", which must match
                    // the provider the app declares.
                    Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);
                    // Lets the target app read the provider URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; a null share intent gives a
     * null result, which callers treat as "start nothing".
     */
    private Intent createShareChooser(int index) {
        if(this.shareEnabled) {
            Intent intent = this.createShareIntent(index);
            if(intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Returns the asset path under "Photogallery_1583133424_28e3b3101f/gallery_7/" for an in-range
     * index with a non-empty file entry. Any other index, such as -1 or one past the end, gives an
     * empty string, which every caller checks before using the path.
     */
    private String getPhotoPath(int index) {
        String[] files = this.getResources().getStringArray(R.array.Photogallery_1583133424_28e3b3101f_photo_files);
        return index >= 0 && index < files.length && !"".equals(files[index])?"Photogallery_1583133424_28e3b3101f/gallery_7/" + files[index]:"";
    }

    /**
     * Does nothing while wallpaper is disabled.
     */
    private void applyWallpaper(int index) {
        if(this.wallpaperEnabled) {
            // From API 9, or where WallpaperSupport reports "set as" support, the user picks the
            // target through a chooser. Only older platforms set the wallpaper here directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useSetAsChooser()) {
                this.setImageAs(index);
                return;
            }

            // Only reached below API 9 when WallpaperSupport reports no chooser support; the asset
            // stream goes straight to WallpaperManager.
            String assetPath = this.getPhotoPath(index);
            if(assetPath == "") {
                return;
            }

            try {
                // Set before the call so the WALLPAPER_CHANGED broadcast that follows it finds the
                // flag and shows the success toast.
                this.wallpaperPending = true;
                try(InputStream stream = this.getResources().getAssets().open(assetPath)) {
                    WallpaperManager.getInstance(this).setStream(stream);
                }
                this.getActivityTitleForAnalytics();
            } catch (IOException e) {
                // Cleared on failure so a later wallpaper change from elsewhere does not show a
                // success toast.
                this.wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Exports the photo, resolves its media store URI and offers an ATTACH_DATA ("set as") chooser
     * for it. If no activity handles the chooser, it opens WallpaperSupport's fallback when there
     * is one, else sets the wallpaper directly from the asset.
     */
    private void setImageAs(int index) {
        if(this.wallpaperEnabled) {
            String assetPath = this.getPhotoPath(index);
            if(assetPath != "") {
                // wallpaperEnabled is true inside this branch, so the exported copy is always
                // named from the "wallpaper" base.
                Uri fileUri = this.exportPhoto(index, this.wallpaperEnabled);
                Uri mediaUri = getMediaUri(this, new File(fileUri.getPath()));
                // With no media store entry, no chooser is started and nothing else happens.
                if(mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Read and write URI permission grants, so the receiving app can open the
                    // media store entry.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    // Starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // Both the fallback and the direct path return at once, so only one of
                        // them runs.
                        if(WallpaperSupport.hasFallback()) {
                            WallpaperSupport.openFallback(this);
                            return;
                        }

                        // No "set as" handler: set the wallpaper directly.
                        try {
                            if(assetPath != "") {
                                try {
                                    // Same pending-flag handling as applyWallpaper, so the
                                    // receiver toasts once on success.
                                    this.wallpaperPending = true;
                                    try(InputStream stream = this.getResources().getAssets().open(assetPath)) {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    }
                                    this.getActivityTitleForAnalytics();
                                    return;
                                } catch (IOException ioException) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            return;
                        } catch (NullPointerException nullPointerException) {
                            return;
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // While a drag is in progress the current page and the one to its right are both on
        // screen, so both get the caption state without animation; the range check in
        // updateFragmentState ignores the position after the last page.
        this.updateFragmentState(position, this.captionsShown, false);
        this.updateFragmentState(position + 1, this.captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's active item on every page selection.
        this.pager.activeItem = null;
        // Reapplies the caption state to the newly selected page, again without animation.
        this.updateFragmentState(position, this.captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Photogallery_1583133424_28e3b3101f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts, so this screen always
        // uses a pinned variant of whichever style the base class chose; any other style id passes
        // through unchanged.
        int resId = super.getDetailOverridesResId();
        if(resId == com.ixlerel.dev364091.app614400.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = com.ixlerel.dev364091.app614400.R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == com.ixlerel.dev364091.app614400.R.style.DetailOverrides_UnpinnedNoImage) {
            resId = com.ixlerel.dev364091.app614400.R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    public boolean onContextItemSelected(MenuItem item) {
        // The group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
        // Group 2 is consumed with no action; any other group goes to the base class.
        int currentItem = this.pager.getCurrentItem();
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        // Goes through the permission check because the wallpaper flow writes to
                        // shared external storage.
                        this.setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if(this.shareEnabled) {
                        Intent intent = this.createShareChooser(currentItem);
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Photogallery_1583133424_28e3b3101f_activity_title);
        if(savedState != null) {
            // A saved "CaptionState" wins over the default; if the key is missing, captions are
            // shown.
            this.captionsShown = savedState.getBoolean("CaptionState", true);
        } else {
            this.captionsShown = this.captionsDefault;
        }

        this.photoSettings = AppSettings.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered before the pager is built; the matching unregister is in onDestroy.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new Photogallery_1583133424_28e3b3101f_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // 16 dp converted to pixels for the current density.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.honorIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            int startIndex = -1;
            if(extras != null) {
                // -1 is both the default and the "no index given" value, so the pager stays on its
                // first page unless the extra is present.
                startIndex = extras.getInt("index_position", -1);
            }

            if(startIndex != -1) {
                // false jumps without a scroll animation.
                this.pager.setCurrentItem(startIndex, false);
            }
        }

        // Loads a banner into the content layout once the view is built.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            // Group id 1 is what onContextItemSelected reads to start the wallpaper flow.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            // Group id 3 routes this entry to the share branch of onContextItemSelected.
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            // The captions toggle only appears when captions start out shown.
            if(!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            // Added with id R.id.share so onOptionsItemSelected handles it like an inflated item.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                // Share sits in the toolbar instead of the overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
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
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag first so every later update, and every page getItem
                // creates afterwards, uses the new value.
                this.captionsShown = !this.captionsShown;
                int currentItem = this.pager.getCurrentItem();
                // The visible page animates its caption change; the loop below updates the others
                // without animation.
                this.updateFragmentState(currentItem, this.captionsShown, true);

                for(int position = 0; position < this.pagerAdapter.getCount(); ++position) {
                    Fragment fragment = null;
                    // Entries for destroyed or collected fragments give null and are skipped;
                    // those pages pick up the current flag from getItem when they are recreated.
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(position);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(position != currentItem && photoFragment != null) {
                        photoFragment.setCaptionsVisible(this.captionsShown, false);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                // Same permission-guarded path as the context menu's wallpaper entry.
                this.setWallpaperWithPermission();
                return true;
            case R.id.share:
                // createShareChooser returns null when sharing is off or the copy failed, and then
                // nothing is started; this item is only added to the menu when shareEnabled is
                // true.
                Intent chooser = this.createShareChooser(this.pager.getCurrentItem());
                if(chooser != null) {
                    this.startActivity(chooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, the storage request made by setWallpaperWithPermission, is handled here;
        // everything else goes to the base class.
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // A denial or an empty result, as when the request is interrupted, leaves the
            // wallpaper unchanged without a message.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Applies the wallpaper for the page current when the answer arrives, which may
                // differ from the page where the request started.
                this.applyWallpaper(this.pager.getCurrentItem());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if(savedState != null) {
            // Same key and default as onCreate, so both restore paths agree.
            this.captionsShown = savedState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", this.captionsShown);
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
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Pager adapter whose page count and content come from the photo file array. It also remembers
     * the fragment it handed out for each position so the activity can reach live pages.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Position to weak reference, so this map never keeps a destroyed fragment alive; a null
         * from get means the page is gone.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the map entry; instantiateItem replaces it if the
            // page comes back.
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }

        }

        @Override
        public final int getCount() {
            // The array is read again on every call, so the page count always matches the current
            // resources.
            return Photogallery_1583133424_28e3b3101f_Content.this.getResources().getStringArray(R.array.Photogallery_1583133424_28e3b3101f_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Photogallery_1583133424_28e3b3101f_Content.this.getResources();
            if(resources != null) {
                String[] files = resources.getStringArray(R.array.Photogallery_1583133424_28e3b3101f_photo_files);
                String[] titles = resources.getStringArray(R.array.Photogallery_1583133424_28e3b3101f_photo_titles);
                String[] captions = resources.getStringArray(R.array.Photogallery_1583133424_28e3b3101f_photo_captions);
                if(files != null && titles != null && captions != null) {
                    // The titles and captions arrays are indexed with the same position as files,
                    // so both must have at least as many entries as files. Each new page starts
                    // with the activity's current caption state.
                    return PhotoViewerFragment.newInstance("Photogallery_1583133424_28e3b3101f/gallery_7/" + files[position], titles[position], captions[position], Photogallery_1583133424_28e3b3101f_Content.this.captionsShown, Photogallery_1583133424_28e3b3101f_Content.this.photoSettings);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position or creates
            // one through getItem; either way the map then points at it.
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if(reference != null) {
                    // Any older reference for this position is cleared before being replaced.
                    reference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }
    }

    /**
     * Turns a WALLPAPER_CHANGED broadcast into a success toast, but only when this activity set
     * the wallpaper itself.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if(Photogallery_1583133424_28e3b3101f_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the toast, so one wallpaper request gives at most one message.
                Photogallery_1583133424_28e3b3101f_Content.this.wallpaperPending = false;
            }

        }
    }
}
