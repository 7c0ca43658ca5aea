/*
 * Shows a swipeable gallery of photos stored as app assets, one PhotoViewerFragment per page,
 * whose file names, titles and captions come from three parallel string-array resources. onCreate
 * wires up the pager, its adapter and a wallpaper-changed receiver; swipes and the captions menu
 * item then push the shared captionState into the fragments that are alive. Sharing copies the
 * current asset into internal storage and sends it through a content Uri. Setting a wallpaper
 * first secures the external-storage write permission, then either exports the photo to a public
 * Pictures folder for a "set as" chooser or streams it straight to WallpaperManager. The
 * wallpaperPending flag links that direct route to the receiver, which toasts only for changes
 * this activity started.
 */
package com.ixlerel.dev364091.app614400;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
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
 * Implements the page-change listener itself so that scrolling and page selection can keep each
 * fragment's caption visibility in step with captionState.
 */
public class Photogallery_1584513349_763c9038fe_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Matched in onRequestPermissionsResult. The rationale path passes storageRequestCode instead,
     * which setWallpaperForCurrentPhoto sets to this same value first, so both request routes end
     * up in the same case.
     */
    private static final int REQUEST_CODE_STORAGE = 2;

    /**
     * Static, so one helper is shared by every instance of this activity; here it is only
     * consulted by isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    int lastPosition = -1;
    /**
     * Both are created in onCreate, and every handler that reads the current item or a fragment
     * relies on that having happened.
     */
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    private int storageRequestCode;

    /**
     * When true, onCreate opens the pager at the page given by the launching intent's
     * "index_position" extra.
     */
    private boolean restorePosition = true;

    /**
     * These flags gate the wallpaper and share features in both menus and in the handlers behind
     * them; both start out false here.
     */
    private boolean canSetWallpaper = false;
    private boolean canShare = false;

    /**
     * Supplies the starting caption state, and when false the captions toggle is removed from the
     * options menu.
     */
    private boolean captionsEnabledDefault = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver leaks or the unregister throws.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager call and cleared either by the receiver or when
     * opening the asset fails, so only this activity's own wallpaper changes produce the success
     * toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Shared caption visibility: it is restored from the "CaptionState" key, toggled from the
     * options menu, and handed to every new fragment through getItem.
     */
    private boolean captionState = captionsEnabledDefault;

    /**
     * Obtained in onCreate and passed to each PhotoViewerFragment the adapter creates.
     */
    private AppSettings appSettings = null;

    @Override
    protected int getDetailOverridesResId() {
        // use the pinned variant of the detail overrides
        int detailResId =  super.getDetailOverridesResId();
        // For example, the unpinned style with a background image becomes the pinned style with a
        // background image; any other style id is returned unchanged.
        if (detailResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            detailResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (detailResId == R.style.DetailOverrides_UnpinnedNoImage)
            detailResId = R.style.DetailOverrides_PinnedNoImage;
        return detailResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names are read from a string-array resource rather than
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed "material" key.
        return navigationHelper.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private Uri exportPhoto(int position, boolean forWallpaper) {
        String photoPath = getPhotoPath(position);
        File dstFile = null;
        Uri dstUri = null;
        String sUri;
        String sExt;
        String sName;

        // getPhotoPath returns the empty literal for a bad index or an empty entry, and in that
        // case nothing is exported.
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String lastSegment = uri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. ".png" for a segment ending in
                // "sunset.png".
                sExt = lastSegment.substring(lastSegment.lastIndexOf("."));

                sName = "image";

                // Wallpaper exports all share the base name "wallpaper", so repeated exports land
                // as wallpaper.png, wallpaper1.png, wallpaper2.png and so on through
                // makeUniqueFileUri.
                if (forWallpaper) {
                    sName = "wallpaper";

                    if (lastSegment != null && !"".equals(lastSegment)) {
                        sExt = lastSegment.substring(lastSegment.lastIndexOf("."));
                    }
                    else {
                        sExt = ".jpg";
                    }
                }
                else {
                    if ((lastSegment != null) && (!"".equals(lastSegment))) {
                        if (lastSegment != null && !"".equals(lastSegment))
                            sName = lastSegment;
                    }
                    else {
                        sExt = ".jpg";
                    }
                }

                File dir;
                // From FROYO on, the platform supplies the public Pictures directory; older
                // releases build the same path from the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "EPS Skill Test");
                }
                else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "EPS Skill Test");
                }
                if (!dir.exists()){
                    dir.mkdirs();
                }

                sUri = dir.getAbsolutePath();
                if (sUri != null)
                    sUri = makeUniqueFileUri(sUri, sName, sExt);

                if (sUri != null) {
                    dstUri = Uri.parse(sUri);
                    if (dstUri != null) {
                        dstFile = new File(dstUri.getPath());
                    }
                }

                if (dstFile != null) {
                    try {
                        // The photo lives in the APK's assets, so it is read through an
                        // AssetFileDescriptor rather than as a plain file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                        copyFile(afd, dstFile);
                        // The scan broadcast makes the new file visible to gallery apps and to the
                        // MediaStore query in findOrInsertMediaUri.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return dstUri;
    }

    /**
     * Returns a MediaStore content Uri for the file: an existing row whose DATA column equals the
     * absolute path, for example id 42 giving EXTERNAL_CONTENT_URI/42. Otherwise a new row is
     * inserted if the file exists, and null is returned if it does not.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        Uri uri = null;
        String absolutePath = imageFile.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] { absolutePath },
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        }

        // Reached when the media scanner has not yet indexed the freshly exported file, so a row
        // is inserted directly instead.
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    private static String makeUniqueFileUri(String path, String name, String fileExt) {
        int count = 0;
        String filename = name + fileExt;
        File newFile = new File(path, filename);
        while (newFile.exists()) {
            count++;
            filename = name + count + fileExt;
            newFile = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE because the wallpaper route exports into public storage. With
     * the permission granted it applies the wallpaper at once; otherwise the request's outcome
     * arrives in onRequestPermissionsResult, which applies it to whichever page is current at that
     * time.
     */
    private void setWallpaperForCurrentPhoto() {
        storageRequestCode = REQUEST_CODE_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both dialog buttons, so only OK goes on to
                        // request the permission and Cancel leaves the wallpaper unset.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1584513349_763c9038fe_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storageRequestCode);
                        }
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_STORAGE);
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions are ignored; onPageScrolled passes position + 1, which on the last
     * page equals getCount and is dropped here.
     */
    private void updateFragmentCaption(int position, boolean state, boolean animated) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            // instantiateItem returns the fragment already held for this position or creates one
            // through getItem, and the override also records it in pages.
            PhotoViewerFragment fr = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
            if (fr != null) {
                fr.setCaptionsVisible(state, animated);
            }
        }
    }

    /**
     * Streams the asset into dst through an 8 KB buffer. Failures are printed and rethrown to the
     * caller, and the finally block closes both streams whether or not the copy succeeded.
     */
    private static void copyFile(AssetFileDescriptor afd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons receive the caller's listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dlg = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();

        dlg.show();
    }

    /**
     * Builds an ACTION_SEND intent for the photo at position, or returns null when sharing is off,
     * the position has no photo, or any step fails.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String path = getPhotoPath(position);
            if (path != "") { // file found
                String extension = path.substring(path.lastIndexOf("."));
                // Share it...
                String tempName = System.currentTimeMillis() + extension;
                File tempFile = new File(getFilesDir(), tempName);
                try {
                    InputStream inputStream = this.getAssets()
                            .open(path);
                    byte[] buffer = new byte[1024];// or other buffer size
                    int read;
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            tempFile);
                    while ((read = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    inputStream.close();

                    // and attach it to the share intent
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempFile);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception ex) {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the share intent in a system chooser; any null from createShareIntent is passed on as
     * null.
     */
    private Intent createShareChooser(int position) {
        Intent intent = null;
        if (canShare) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null)
                intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Maps a page index to its asset path by prefixing the file name with the fixed gallery
     * folder; for example, index 5 in a three-entry array yields the empty string.
     */
    private String getPhotoPath(int index) {
        String result = "";
        Resources r = getResources();
        String[] files = r.getStringArray(R.array.Photogallery_1584513349_763c9038fe_photo_files);
        if ((index >= 0) && (index < files.length) && (files[index] != ""))
            result = "Photogallery_1584513349_763c9038fe/gallery_8/" + files[index];
        return result;
    }

    /**
     * Sets the wallpaper for the photo at position, but only when canSetWallpaper is true.
     */
    private void applyWallpaper(int position) {
        if (canSetWallpaper) {
            // On GINGERBREAD and later, and wherever WallpaperSupport asks for it, wallpaper always
            // goes through the "set as" chooser. Calling WallpaperManager directly is the
            // remaining route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useSetAsChooser()) {
                setWallpaperViaIntent(position);
                return;
            }

            String path = getPhotoPath(position);
            if (path != "") {
                try {
                    // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows
                    // finds it set and shows the success toast.
                    wallpaperPending = true;
                    InputStream inputStream = this.getResources()
                            .getAssets().open(path);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(inputStream);
                    getActivityTitleForAnalytics();
                } catch (IOException ex) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exports the photo, looks up or inserts its MediaStore entry, and offers it through an
     * ACTION_ATTACH_DATA chooser. If no activity can take the chooser, it opens the
     * WallpaperSupport fallback when one exists, and otherwise streams the asset to
     * WallpaperManager as applyWallpaper does.
     */
    private void setWallpaperViaIntent(int position) {
        if (canSetWallpaper) {
            String path = getPhotoPath(position);
            if (path != "") {
                Uri dstUri = exportPhoto(position, canSetWallpaper);
                File dstFile = new File(dstUri.getPath());
                // The chooser receives a MediaStore content Uri rather than the raw file Uri; if
                // neither lookup nor insert produces one, nothing is started.
                Uri setDataUri = findOrInsertMediaUri(this, dstFile);
                if (setDataUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(setDataUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the picked app run in its own task rather than on top of this
                    // gallery.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        boolean fallbackOnDirectWallpaperSet = true;
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.openFallback(Photogallery_1584513349_763c9038fe_Content.this);
                            fallbackOnDirectWallpaperSet = false;
                        }
                        if (fallbackOnDirectWallpaperSet) {
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(path);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        wm.setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ex) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1584513349_763c9038fe_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids here match those given in onCreateContextMenu: 1 sets the wallpaper and 3 shares;
     * other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (canSetWallpaper) {
                        setWallpaperForCurrentPhoto();
                    }
                    break;
                case 2:
                    // Save
                    break;
                case 3:
                    // Share
                    if (canShare) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1584513349_763c9038fe_activity_title);
        // Read before the adapter is created so that the first fragments from getItem already use
        // the restored caption state; without a saved bundle the default applies.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledDefault;
        appSettings = AppSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregister call in onDestroy.
        registerReceiver(wallpaperChangedReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16 dp into pixels for the current screen, e.g. 32 px at a density of 2.0.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (restorePosition) {
            int indexPosition = -1;
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                indexPosition = extras.getInt("index_position", -1);
            }
            if (indexPosition != -1) {
                // Passing false jumps straight to the requested page without a scroll animation.
                pager.setCurrentItem(indexPosition, false);
            }
        }
        // show and load the content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Add menu items...
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            // The group id, not the item id, is what onContextItemSelected switches on, so these
            // values must stay in sync with it.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items the current flags do not allow are removed from the inflated menu, and the
            // share action is added in code only when sharing is on.
            if (!captionsEnabledDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            android.view.MenuItem mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (mi != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share as an icon in the toolbar rather than in the
                // overflow menu.
                mi.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * While dragging, both the page leaving and the page coming in get the current caption state
     * without animation, so the incoming page matches before it settles.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaption(position, captionState, false);
        updateFragmentCaption(position + 1, captionState, false);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        pager.activeItem = null;
        // A newly selected page gets the caption state without animation in case it was created
        // before the last toggle.
        updateFragmentCaption(position, captionState, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page animates the change, while every other live fragment reached
                // through the adapter's weak references switches instantly; positions with no
                // entry or a cleared reference are skipped.
                captionState = !captionState;
                int currentItem = pager.getCurrentItem();
                updateFragmentCaption(currentItem, captionState, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment page = null;
                    WeakReference<Fragment> pageReference = pagerAdapter.pages.get(i);
                    if (pageReference != null) {
                        page = pageReference.get();
                    }
                    PhotoViewerFragment fr = (PhotoViewerFragment) page;
                    if ((i != currentItem) && (fr != null)) {
                        fr.setCaptionsVisible(captionState, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                setWallpaperForCurrentPhoto();
                break;
            case R.id.share:
                // createShareChooser returns null when sharing fails, and nothing is started then.
                Intent chooser = createShareChooser(pager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // When the request is cancelled, the result arrays are empty, so the length check
            // avoids reading grantResults[0] then.
            case REQUEST_CODE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The wallpaper is applied to whichever page is current when the result
                    // arrives, not when the request was made.
                    applyWallpaper(pager.getCurrentItem());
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
            // Uses the same "CaptionState" key as onSaveInstanceState and onCreate, falling back
            // to true when it is missing.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved so that a recreated activity keeps the captions the user last chose.
            outState.putBoolean("CaptionState", captionState);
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

    /**
     * Keeps a weak reference to each instantiated fragment, keyed by position, so that the
     * captions toggle can reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> pages = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays in place with a cleared reference, which later lookups read as
            // null.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentWeakReference = pages.get(position);
            if (fragmentWeakReference != null) {
                fragmentWeakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo file array and is read from resources on
            // every call.
            Resources r = getResources();
            String[] files = r.getStringArray(R.array.Photogallery_1584513349_763c9038fe_photo_files);
            return files.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment f = null;

            Resources r = getResources();
            if (r != null) {
                // The three arrays are indexed by the same position, so titles and captions must
                // have at least as many entries as files.
                String[] files = r.getStringArray(R.array.Photogallery_1584513349_763c9038fe_photo_files);
                String[] titles = r.getStringArray(R.array.Photogallery_1584513349_763c9038fe_photo_titles);
                String[] captions = r.getStringArray(R.array.Photogallery_1584513349_763c9038fe_photo_captions);
                if ((files != null) && (titles != null) && (captions != null)) {
                    String path = "Photogallery_1584513349_763c9038fe/gallery_8/" + files[position];

                    // Each new fragment starts with the caption state current at creation time;
                    // later toggles reach it through setCaptionsVisible.
                    f = PhotoViewerFragment.newInstance(path, titles[position], captions[position], captionState, appSettings);
                }
            }

            return f;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> fragmentWeakReference = pages.get(position);
                if (fragmentWeakReference != null) {
                    fragmentWeakReference.clear();
                }
                // Any earlier reference for this position is replaced, so the map holds at most
                // one entry per page.
                pages.put(position, new WeakReference<>(fragment));
            }
            return item;
        }
    }

    /**
     * Listens for every wallpaper change on the device, but only toasts while wallpaperPending is
     * set.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The wallpaper has changed - toast if we were the originator
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the toast so that later wallpaper changes made by other apps stay
                // silent.
                wallpaperPending = false;
                return;
            }
        }
    }
}
