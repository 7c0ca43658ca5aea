/*
 * Shows a two-column grid of tiles, one for each entry of SCREENS, labelled with the string at the
 * same index of SCREEN_TITLES. Tapping a tile starts that screen's activity. The two arrays are
 * read side by side, so they must keep the same length and order.
 */
package com.ixlerel.dev364091.app614400;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen, parent of all others: one tile a screen.
 */
public class HomeActivity extends AndromoActivity {

    /** The screens shown on the home screen, each with its title. */
    static final Class<?>[] SCREENS = {
            Photogallery_1583126255_e0d8e94c07_Content.class,
            Photogallery_1583127374_37040b3504_Content.class,
            Photogallery_1583133424_28e3b3101f_Content.class,
            Photogallery_1584513349_763c9038fe_Content.class,
            Photogallery_1584513480_cbdc326511_Content.class,
            Photogallery_1584513714_8efe4d249b_Content.class,
            Audioplayer_1583068743_3d27795cb7.class,
            Audioplayer_1583124317_56633e38d8.class,
            Audioplayer_1586397157_3523e616ae.class,
    };
    /**
     * Index i here labels the tile that opens SCREENS[i]; if this array is shorter, binding the
     * last tiles throws ArrayIndexOutOfBoundsException.
     */
    static final int[] SCREEN_TITLES = {
            R.string.Photogallery_1583126255_e0d8e94c07_activity_title,
            R.string.Photogallery_1583127374_37040b3504_activity_title,
            R.string.Photogallery_1583133424_28e3b3101f_activity_title,
            R.string.Photogallery_1584513349_763c9038fe_activity_title,
            R.string.Photogallery_1584513480_cbdc326511_activity_title,
            R.string.Photogallery_1584513714_8efe4d249b_activity_title,
            R.string.Audioplayer_1583068743_3d27795cb7_activity_title,
            R.string.Audioplayer_1583124317_56633e38d8_activity_title,
            R.string.Audioplayer_1586397157_3523e616ae_activity_title,
    };

    /**
     * Provides the layout containing R.id.recycler, which onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.home_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recycler.setAdapter(new TileAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * An inner class, so that a tile click can start screens through HomeActivity.this. It keeps
     * no state and reads both static arrays by position.
     */
    private class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_tile, parent, false);
            // Anonymous subclass, because RecyclerView.ViewHolder is abstract; the inflated tile
            // itself serves as the holder's view.
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        /**
         * The root view of home_tile must be a TextView, or the cast below throws
         * ClassCastException.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(SCREEN_TITLES[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's position at click time instead of keeping the bound one,
                    // so a recycled holder opens the screen it currently shows.
                    startActivity(new Intent(HomeActivity.this, SCREENS[holder.getAdapterPosition()]));
                }
            });
        }

        @Override
        public int getItemCount() {
            return SCREENS.length;
        }
    }
}
