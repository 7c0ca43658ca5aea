package com.ixlerel.dev364091.app614400;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of a gallery: a photo from the assets with its title and caption.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";

    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionVisible, AppSettings appSettings) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // The stored path is relative to the assets' root.
        Uri asset = Uri.parse("file:///android_asset/" + getArguments().getString(ARG_ASSET_PATH));
        // Tied to this fragment's lifecycle, so the load stops with the fragment.
        Glide.with(this).load(asset).into(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(getArguments().getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // Applies the stored visibility without animation each time the view is built, including
        // after re-creation.
        showCaptions(false);
        // The gallery's context menu (wallpaper, share) opens on a long press on the photo.
        getActivity().registerForContextMenu(photo);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setCaptionsVisible between onDestroyView and the next onCreateView only
        // stores the state.
        captionPanel = null;
    }

    /** Shows or hides the title and caption; the page may not have its views yet. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Kept in the arguments, so that the state is applied once the views exist and survives
        // re-creation.
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionPanel != null) {
            showCaptions(animate);
        }
    }

    /**
     * Needs captionPanel: callers run after onCreateView sets it, or check it first.
     */
    private void showCaptions(boolean animate) {
        boolean visible = getArguments().getBoolean(ARG_CAPTION_VISIBLE);
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (animate) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            // The platform's short animation time, in ms.
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            captionPanel.startAnimation(fade);
        }
    }
}
