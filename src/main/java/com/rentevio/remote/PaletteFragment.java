/*
 * Shows the brush preset colors as a grid of swatches and hands a picked color to sibling
 * fragments. A click offers the color, in list order, to each fragment in the fragment manager
 * that implements PresetColorListener, until one returns true.
 */
package com.rentevio.remote;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.rentevio.common.widget.ColorSwatchView;

import java.util.List;

public class PaletteFragment extends ServiceAwareFragment implements View.OnClickListener {

    public interface PresetColorListener {
        boolean onColorPicked(int color);
    }

    private GridLayout presetGrid;
    private int[] presetColors;

    @Override
    public void onClick(View v) {
        int color = ((Integer) v.getTag());
        List<Fragment> list = getFragmentManager().getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment instanceof PresetColorListener) {
                    // A listener that returns true consumes the color; one that returns false lets
                    // later fragments receive it too.
                    if (((PresetColorListener) fragment).onColorPicked(color)) break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_palette, container, false);
        presetGrid = view.findViewById(AppResources.IdRes.presetColors);
        presetColors = getResources().getIntArray(AppResources.ArrayRes.brush_preset);
        int size = getResources().getDimensionPixelSize(AppResources.DimenRes.circle_button_size);
        Context context = inflater.getContext();
        for (int color : presetColors) {
            ColorSwatchView button = new ColorSwatchView(context);
            button.setImageDrawable(new ColorDrawable(color));
            // The border is 4 dp converted to pixels with the screen density, for example 8 px at
            // density 2, and it is drawn in color 0, which is fully transparent.
            button.setBorderWidth(Math.round(4 * getDensity()));
            button.setBorderColor(0);
            // The tag carries the color int that onClick reads back.
            button.setTag(color);
            button.setOnClickListener(this);

            presetGrid.addView(button, new ViewGroup.LayoutParams(size, size));
        }
        return view;
    }
}
