/*
 * Shows equalizer presets as text rows in the theme color with a small black drop shadow. While a
 * preset is active, the row whose item reports itself selected is drawn in red instead. The
 * constructor supplies no list, so presets are added afterwards through ArrayAdapter's own
 * methods.
 */
package com.ixlefen.music_player01.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlefen.music_player01.model.EqualizerItem;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

public class EqualizerAdapter extends ArrayAdapter<EqualizerItem>
{
    protected static int rowLayout = R.layout.row_equalizer;
    protected AbsListView listView;
    protected LayoutInflater inflater;
    protected RotateAnimation spinAnimation;

    private int highlightColor;

    private Context context;

    /**
     * The item list starts empty here.
     */
    public EqualizerAdapter(Activity context, AbsListView listView, int ignoreMe)
    {
        super(context, rowLayout);

        this.listView  = listView;
        this.context   = context;
        // Resolved once from resources, so later row bindings reuse the same color value.
        this.highlightColor = this.context.getResources().getColor(R.color.red);
        inflater    = LayoutInflater.from(context);
        spinAnimation = (RotateAnimation)AnimationUtils.loadAnimation(context, R.anim.rotate);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void applyTextShadow(TextView tv)
    {
        // The guard stops setLayerType from being called on releases before Honeycomb, which lack
        // it; the software layer is what lets the shadow render on the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            tv.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each call inflates a fresh row and ignores convertView, so text color and shadow are
        // applied from scratch every time.
        View row = inflater.inflate(rowLayout, parent, false);
        TextView txt      = (TextView)row.findViewById(R.id.title);
        EqualizerItem item     = getItem(position);

        txt.setText(item.getName());
        txt.setTextColor(PlayerSettings.themeColor);
        applyTextShadow(txt);

        // Highlight the selected preset only when a preset is active
        if (PlayerSettings.getEqPreset() != -1)
        {
            if (item.isSelected())
            {
                // This runs after the theme color was set above, so the highlight replaces it;
                // reversing the order would hide the selection.
                txt.setTextColor(this.highlightColor);
            }
        }

        return row;
    }
}
