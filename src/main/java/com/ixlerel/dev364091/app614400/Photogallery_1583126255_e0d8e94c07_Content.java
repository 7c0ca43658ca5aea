/*
 * Shows the gallery's photos as swipeable pages, one fragment per entry in the photo file array,
 * and offers caption toggling, sharing and set-as-wallpaper from the options and context menus.
 * Caption visibility lives in captionsShown, which is saved under "CaptionState", handed to each
 * new fragment, and pushed to fragments that are still alive through the adapter's weak reference
 * map. Sharing copies the asset into the app's files directory and sends it through a provider
 * URI. Setting a wallpaper first checks the storage write permission, then copies the asset to the
 * public pictures folder and opens an attach-data chooser, or writes the asset straight to
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy shows a toast
 * when a direct wallpaper write was pending.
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

public class Photogallery_1583126255_e0d8e94c07_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static and shared by every instance; isParentReachable asks it about the "material" target.
     */
    private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Created in onCreate; the menu, page and permission callbacks all assume onCreate has run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int lastPosition = -1;
    /**
     * When true, onCreate opens the page given by the "index_position" intent extra.
     */
    private boolean useIndexExtra = true;
    /**
     * Together with shareEnabled, this gates both the menu entries and the actions behind them;
     * neither flag changes anywhere in this class.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Starting caption state when there is no saved state; when false, the captions options item
     * is also removed.
     */
    private boolean captionsDefault = true;
    /**
     * One receiver object per activity, so the same instance can be both registered and
     * unregistered.
     */
    private final BroadcastReceiver wallpaperReceiver = new Photogallery_1583126255_e0d8e94c07_Content.WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on IOException or after the
     * receiver shows its success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Read by the adapter's getItem, so pages built later start in the current caption state.
     */
    private boolean captionsShown;
    private AppSettings appSettings;
    /**
     * Set to 2 before a permission request and read by the rationale dialog callback; it must
     * match the case 2 handled in onRequestPermissionsResult.
     */
    private int requestCode;

    public Photogallery_1583126255_e0d8e94c07_Content() {
        // Gives captionsShown a value before onCreate restores or resets it.
        this.captionsShown = this.captionsDefault;
        this.appSettings = null;
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart and passes any other style
     * through, e.g. UnpinnedNoImage becomes PinnedNoImage.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    protected void setContentView() {
        // The layout must hold the pager and the contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.photo_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Photogallery_1583126255_e0d8e94c07_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Order matters: captionsShown must be settled before the adapter exists, because getItem
     * reads it, and the adapter must be attached before setCurrentItem can jump to a page.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Photogallery_1583126255_e0d8e94c07_activity_title);
        // With saved state the default is true rather than captionsDefault; without it
        // captionsDefault applies.
        this.captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.appSettings = AppSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(this.wallpaperReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager) this.findViewById(R.id.pager);
        float pageMargin = 16.0F;
        // 16 dp becomes 32 px on a screen of density 2.0.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMargin, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        // The activity itself listens, so captions follow swipes and page changes.
        this.pager.setOnPageChangeListener(this);
        if (this.useIndexExtra) {
            Bundle extras = this.getIntent().getExtras();
            int positionExtra = -1;
            if (null != extras) {
                // -1 marks a missing extra; e.g. index_position 3 opens the fourth photo, and
                // passing false skips the smooth scroll.
                positionExtra = extras.getInt("index_position", -1);
            }

            if (positionExtra != -1) {
                this.pager.setCurrentItem(positionExtra, false);
            }
        }

        // Loads the banner into the layout's ad container; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Uses the same key and default as onCreate, so the value stays in line with what
            // onSaveInstanceState wrote.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved so that a recreated activity and its rebuilt fragments keep the user's caption
            // choice.
            outState.putBoolean("CaptionState", this.captionsShown);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The group id carries the action: group 1 is wallpaper and group 3 is share, both with item
     * id 0, and onContextItemSelected switches on the group.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        // Both actions work on the page showing now, not on the view that opened the menu.
        int pos = this.pager.getCurrentItem();
        if (pos != -1) {
            Intent chooser;
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        this.requestWallpaperPermission();
                    }

                    return true;
                case 2:
                    // Group 2 is consumed without any action; unknown groups go to the superclass.
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        chooser = this.createShareChooser(pos);
                        if (chooser != null) {
                            this.startActivity(chooser);
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the standard menu, drops the captions and wallpaper items when their flags are off,
     * then adds a share item with id R.id.share, which onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (null != menu) {
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (this.shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        int current;
        switch (itemId) {
            case R.id.captions:
                // Flips the shared state first, so pages built later by getItem use the new value.
                this.captionsShown = !this.captionsShown;
                current = this.pager.getCurrentItem();
                // Only the visible page animates its change.
                this.updateFragmentCaption(current, this.captionsShown, true);

                // Update the other pages that are still alive, without animation
                for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment cached = null;
                    // An entry can be missing, cleared by destroyItem, or collected; each of these
                    // gives null and is skipped.
                    WeakReference<Fragment> fragmentRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        cached = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != current && null != fragment) {
                        fragment.setCaptionsVisible(this.captionsShown, false);
                    }
                }

                return true;
            case R.id.share:
                // As on the context menu path, a null chooser (sharing off or the copy failed)
                // starts nothing.
                Intent chooser = this.createShareChooser(this.pager.getCurrentItem());
                if(chooser != null) {
                    this.startActivity(chooser);
                }
                return true;
            case R.id.set_as_wallpaper:
                this.requestWallpaperPermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPageScrollStateChanged(int position) {
    }

    /**
     * While dragging, the page at position and the one to its right are both on screen; at the
     * last page position + 1 is out of range and updateFragmentCaption ignores it, e.g. with 5
     * photos, position 4 leads to 5, which is skipped.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.updateFragmentCaption(position, this.captionsShown, false);
        this.updateFragmentCaption(position + 1, this.captionsShown, false);
    }

    public void onPageSelected(int position) {
        // Resets the pager's activeItem before syncing the caption of the newly selected page.
        this.pager.activeItem = null;
        this.updateFragmentCaption(position, this.captionsShown, false);
    }

    /**
     * Out-of-range positions are ignored; instantiateItem returns the existing fragment or makes
     * one, and the adapter override records it in fragmentRefs.
     */
    private void updateFragmentCaption(int position, boolean captionVisible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (null != fragment) {
                fragment.setCaptionsVisible(captionVisible, animate);
            }
        }

    }

    private void requestWallpaperPermission() {
        // Stored so the rationale dialog callback asks with the same code that
        // onRequestPermissionsResult expects.
        this.requestCode = 2;
        // Without the permission storage writes are not yet allowed, so the wallpaper copy must
        // wait.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a dialog explains the request first, and only its OK
            // button asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Cancel dismisses with no request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1583126255_e0d8e94c07_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Photogallery_1583126255_e0d8e94c07_Content.this.requestCode);
                        }

                    }
                });
            } else {
                // Same code 2 as requestCode, so the result reaches the wallpaper case.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            // Permission is already held, so the current page goes straight to the wallpaper step.
            this.setWallpaper(this.pager.getCurrentItem());
        }

    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the button argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener callback) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback);
        builder.create().show();
    }

    /**
     * Copies the photo's asset into the app's files directory under a name made of the current
     * millisecond time plus the original extension, e.g. "a.jpg" becomes "12345.jpg", then
     * attaches it as a stream through the provider whose authority is the package name plus
     * ".provider".
     */
    private Intent createShareIntent(int position) {
        if (this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String photoPath = this.getPhotoPath(position);
            if (photoPath != "") {
                // The extension keeps its leading dot, taken from the last dot in the path.
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;
                File file = new File(this.getFilesDir(), filename);

                try {
                    InputStream inputStream = this.getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    FileOutputStream outputStream = new FileOutputStream(file);

                    int bytesRead;
                    // Copies 1024-byte chunks until read returns no more bytes.
                    while ((bytesRead = inputStream.read(buffer, 0, 1024)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.close();
                    inputStream.close();
                    Uri uri = com.ixlerel.dev364091.app614400.FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);
                    // Grants the receiving app read access to the provider URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception ignored) {
                    // Any failure in the copy or the URI lookup gives null, so callers start
                    // nothing.
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using, or returns null when sharing is
     * off or the intent could not be built.
     */
    private Intent createShareChooser(int position) {
        if (this.shareEnabled) {
            Intent shareIntent = this.createShareIntent(position);
            if (shareIntent != null) {
                String shareWith = this.getString(R.string.share_using);
                return Intent.createChooser(shareIntent, shareWith);
            }
        }

        return null;
    }

    /**
     * Turns a page index into an asset path under the gallery folder, e.g. index 0 with entry
     * "a.jpg" gives ".../gallery_3/a.jpg"; an index outside the array gives "".
     */
    private String getPhotoPath(int position) {
        String[] photoPaths = this.getResources().getStringArray(R.array.Photogallery_1583126255_e0d8e94c07_photo_files);
        return position >= 0 && position < photoPaths.length && photoPaths[position] != "" ? "Photogallery_1583126255_e0d8e94c07/gallery_3/" + photoPaths[position] : "";
    }

    private void setWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // On Gingerbread and later, or when WallpaperSupport asks for it, the chooser route is
            // used; only older builds without that request write the stream directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useSetAsChooser()) {
                this.setWallpaperViaIntent(position);
                return;
            }

            String assetPath = this.getPhotoPath(position);
            if (assetPath != "") {
                try {
                    // Set before the write so the WALLPAPER_CHANGED broadcast that follows is
                    // recognised as ours.
                    this.wallpaperPending = true;
                    InputStream inputStream = this.getResources().getAssets().open(assetPath);
                    WallpaperManager wpm = WallpaperManager.getInstance(this);
                    wpm.setStream(inputStream);
                    this.getActivityTitleForAnalytics();
                } catch (IOException ioex) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Copies the photo into the public pictures folder, finds or creates its MediaStore entry, and
     * offers it to apps that handle ATTACH_DATA; if none exists it falls back to WallpaperSupport
     * or to a direct WallpaperManager write.
     */
    private void setWallpaperViaIntent(int position) {
        if (this.wallpaperEnabled) {
            String photoPath = this.getPhotoPath(position);
            if (photoPath == "") {
                return;
            }

            // With the wallpaper flag the copy is named "wallpaper" plus the asset's extension,
            // made unique in the folder.
            Uri copiedFileUri = this.copyImageToGallery(position, this.wallpaperEnabled);
            File file = new File(copiedFileUri.getPath());
            // A content URI from MediaStore is passed to the receiving app rather than the file
            // path.
            Uri uri = findMediaUri(this, file);
            if (uri != null) {
                Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // Grant write and read access to the content URI for the handling app.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String chooserTitle = this.getString(R.string.set_as_chooser_title);
                Intent chooser = Intent.createChooser(intent, chooserTitle);
                // The chooser starts in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getActivityTitleForAnalytics();

                try {
                    this.startActivity(chooser);
                    return;
                } catch (ActivityNotFoundException e) {
                    // A fallback supplied by WallpaperSupport takes priority over writing the
                    // stream here.
                    if (WallpaperSupport.hasFallback()) {
                        WallpaperSupport.openFallback(this);
                        return;
                    }

                    // No app handles "set as": write the asset straight to the wallpaper
                    try {
                        String assetPath = this.getPhotoPath(position);
                        if (assetPath != "") {
                            try {
                                this.wallpaperPending = true;
                                InputStream inputStream = this.getResources().getAssets().open(assetPath);
                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                wpm.setStream(inputStream);
                                this.getActivityTitleForAnalytics();
                            } catch (IOException ioex) {
                                this.wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }

                        return;
                    } catch (NullPointerException ignored) {
                        return;
                    }
                }
            }
        }

    }

    // Copies the asset into the public pictures folder and asks the media scanner to index it
    private Uri copyImageToGallery(int position, boolean forWallpaper) {
        String photoPath = this.getPhotoPath(position);
        File outputFile = null;
        Uri outputUri = null;
        if (photoPath != "") {
            Uri inputUri = Uri.parse(photoPath);
            if (null != inputUri) {
                String inputFileName = inputUri.getLastPathSegment();
                String inputFileExt = inputFileName.substring(inputFileName.lastIndexOf("."));
                String outputFileName;
                String outputFileExt;
                // For a wallpaper, "sunset.jpg" gives the base name "wallpaper" and extension
                // ".jpg".
                if (forWallpaper) {
                    if (inputFileName != null && !"".equals(inputFileName)) {
                        outputFileName = "wallpaper";
                        outputFileExt = inputFileName.substring(inputFileName.lastIndexOf("."));
                    } else {
                        outputFileName = "wallpaper";
                        outputFileExt = ".jpg";
                    }
                } else if (inputFileName != null && !"".equals(inputFileName)) {
                    outputFileName = inputFileName;
                    outputFileExt = inputFileExt;
                } else {
                    outputFileName = "image";
                    outputFileExt = ".jpg";
                }

                File targetFolder;
                // Froyo and later ask for the public pictures directory; older builds build the
                // same path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "EPS Skill Test");
                } else {
                    targetFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EPS Skill Test");
                }

                if (!targetFolder.exists()) {
                    // Creates the folder and any missing parents on first use.
                    targetFolder.mkdirs();
                }

                String dstFileUri = targetFolder.getAbsolutePath();
                if (dstFileUri != null) {
                    // Picks a name that does not clash with files already in the folder.
                    dstFileUri = uniqueFileUri(dstFileUri, outputFileName, outputFileExt);
                }

                if (dstFileUri != null) {
                    outputUri = Uri.parse(dstFileUri);
                    if (null != outputUri) {
                        outputFile = new File(outputUri.getPath());
                    }
                }

                if (outputFile != null) {
                    try {
                        AssetFileDescriptor afd = this.getResources().getAssets().openFd(photoPath);
                        copyAsset(afd, outputFile);
                        // Asks the media scanner to index the new file so gallery apps can see it.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", outputUri));
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }
        }

        return outputUri;
    }

    // Looks up the MediaStore entry for the file, inserting one if it is missing
    private static Uri findMediaUri(Context context, File imageFile) {
        // Matches the MediaStore row on the _data column, which holds the absolute path.
        String filePath = imageFile.getAbsolutePath();
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex("_id"));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    private static String uniqueFileUri(String absoluteDirPath, String preferredName, String preferredFileExt) {
        String uniqueFileName = preferredName + preferredFileExt;
        File file = new File(absoluteDirPath, uniqueFileName);

        int counter;
        for (counter = 0; file.exists(); file = new File(absoluteDirPath, uniqueFileName)) {
            ++counter;
            uniqueFileName = preferredName + counter + preferredFileExt;
        }

        return "file://" + absoluteDirPath + File.separator + uniqueFileName;
    }

    /**
     * Copies through 8192-byte buffered streams, closes both streams in the finally block and
     * rethrows any IOException after printing it.
     */
    private static void copyAsset(AssetFileDescriptor afd, File dst) throws IOException {
        OutputStream os = null;
        InputStream is = null;

        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dst));

            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw ioex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                throw ioex;
            }

        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result means the request was cancelled and nothing is done.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setWallpaper(this.pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A state-saving adapter, so offscreen fragments can be destroyed; fragmentRefs keeps weak
     * references so the activity can reach live pages without holding them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Uses one index across three parallel arrays, so the titles and captions arrays must be
         * at least as long as the files array that getCount uses.
         */
        public final Fragment getItem(int position) {
            Resources resources = Photogallery_1583126255_e0d8e94c07_Content.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Photogallery_1583126255_e0d8e94c07_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Photogallery_1583126255_e0d8e94c07_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Photogallery_1583126255_e0d8e94c07_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String filename = "Photogallery_1583126255_e0d8e94c07/gallery_3/" + photoFiles[position];
                    // Each new page takes the activity's current caption state and shared
                    // settings.
                    return PhotoViewerFragment.newInstance(filename, photoTitles[position], photoCaptions[position], Photogallery_1583126255_e0d8e94c07_Content.this.captionsShown, Photogallery_1583126255_e0d8e94c07_Content.this.appSettings);
                }
            }

            return null;
        }

        public final int getCount() {
            // The page count is the number of photo file entries.
            return Photogallery_1583126255_e0d8e94c07_Content.this.getResources().getStringArray(R.array.Photogallery_1583126255_e0d8e94c07_photo_files).length;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (null != object) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Clears any older reference for this position before recording the current
                // fragment.
                WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
                if (null != fragmentRef) {
                    fragmentRef.clear();
                }

                this.fragmentRefs.put(position, new WeakReference(fragment));
            }

            return object;
        }

        /**
         * Clears the reference but keeps its key, so a later get on this position yields null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            if (null != fragmentRef) {
                fragmentRef.clear();
            }

        }
    }

    /**
     * Reacts only to changes this activity started: it shows the success toast while
     * wallpaperPending is set, then clears the flag so a later, unrelated change shows nothing.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (Photogallery_1583126255_e0d8e94c07_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Photogallery_1583126255_e0d8e94c07_Content.this.wallpaperPending = false;
            }

        }
    }
}
