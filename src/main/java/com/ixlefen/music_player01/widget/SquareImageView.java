package com.ixlefen.music_player01.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * An android ImageView which uses its width to set its height to ensure a square shape.
 */
public class SquareImageView extends ImageView {
    private Context context;

    public SquareImageView(Context context) {
        super(context);
        this.context = context;
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Sets two images on this view: first the cache-dir path artist_albumId using the stored
     * context, then the URI from ArtworkCache.getFileUri using the argument context.
     */
    public void loadCover(Context context, String artistName, String albumId) {
        Picasso.with(this.context).load(ArtworkCache.getCacheDir() + File.separator +
                artistName + "_" + albumId).into(this);
        String fileUri = ArtworkCache.getFileUri(artistName, albumId);
        Picasso.with(context).load(fileUri).into(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super must run first so the measured width exists. Height then copies width whatever the
        // height spec, e.g. width 240 px gives 240×240.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = this.getMeasuredWidth();
        this.setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
