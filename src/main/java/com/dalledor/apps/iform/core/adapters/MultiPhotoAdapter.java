/*
 * Grid adapter over local image file paths that loads each picture with Glide, skipping both the
 * disk and the memory cache so a file rewritten at the same path is shown fresh. Each cell's
 * checkbox adds its path to or removes it from the public pathToDel list, which the caller reads
 * and clears through resetDel.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalledor.apps.iform.core.R;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class MultiPhotoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> imageUrls;

    /**
     * Stores paths, not positions; add checks contains, so a repeated path is stored once and
     * checking one copy shows every copy checked.
     */
    public ArrayList<String> pathToDel = new ArrayList<>();

    public MultiPhotoAdapter(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public String getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item id is 0, so ids can't tell items apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.editor_multiphoto_grid_item, parent, false);
        }

        TextView temp = view.findViewById(R.id.text);
        ImageView temp1 = view.findViewById(R.id.btn_edit_caption);
        ImageView imageView = view.findViewById(R.id.picture);
        CheckBox cb = view.findViewById(R.id.checkbox);
        cb.setBackgroundColor(Color.BLACK);


        String url = imageUrls.get(position);
        Timber.e("img@" + position + "=>" + url);
        if (url != null)
            Glide.with(context).load(new File(url)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
        // Labels count from one: position 0 shows "Image_1".
        temp.setText("Image_" + (position + 1));

        // A recycled view shows this position's own selection.
        cb.setChecked(pathToDel.contains(url));

        // A click listener, not a checked-change listener, so the setChecked above doesn't trigger
        // it; it is set again on each call so it uses this position.
        cb.setOnClickListener((View v) -> {
            if (((CheckBox) v).isChecked()) {
                if (!pathToDel.contains(imageUrls.get(position)))
                    pathToDel.add(imageUrls.get(position));
            } else {
                pathToDel.remove(imageUrls.get(position));
            }
        });

        return view;
    }

    /**
     * notifyDataSetChanged redraws the cells so every checkbox shows unchecked.
     */
    public void resetDel() {
        pathToDel.clear();
        notifyDataSetChanged();
    }

}
