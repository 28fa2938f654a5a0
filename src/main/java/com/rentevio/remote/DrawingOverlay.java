/*
 * Shows a full-screen drawing layer as an overlay window above other apps, with close, palette and
 * clear buttons, and a popup panel for brush width and color. All state is static, so only one
 * overlay and one palette exist at a time. show builds the window only when none is up, and hide
 * tears down the window, the palette and the callback together. Brush width and color are mirrored
 * into the RemoteSession when it is connected, so the overlay reopens with the last chosen values.
 * Slider steps are in dp while the session stores pixels, and the display density converts between
 * them.
 */
package com.rentevio.remote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.SeekBar;

import com.rentevio.common.widget.ColorSwatchView;
import com.rentevio.common.widget.PopupPanel;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;

public final class DrawingOverlay {
    private static View overlayView;
    private static DrawingView drawingView;
    private static PopupPanel palettePanel;
    /**
     * Called once from hide, then cleared.
     */
    private static PopupPanel.PanelCallback dismissCallback;

    public static void show(PopupPanel.PanelCallback callback) {
        // A second show while the overlay is visible does nothing, and its callback is ignored.
        if (overlayView == null) {
            dismissCallback = callback;
            Context context = AppGlobals.getApplication();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // TYPE_APPLICATION_OVERLAY is required from Android O; earlier releases use
            // TYPE_SYSTEM_ALERT. Both need the app to hold the draw-over-other-apps permission.
            lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            lp.format = PixelFormat.RGBA_8888;
            lp.alpha = 1.0f;
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.x = 0;
            lp.y = 0;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // FLAG_NOT_FOCUSABLE sends key input to the window below while the overlay still
            // receives touches. FLAG_LAYOUT_IN_SCREEN lays it out against the whole screen.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            overlayView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.view_drawing, null);
            overlayView.findViewById(AppResources.IdRes.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                }
            });
            overlayView.findViewById(AppResources.IdRes.palette).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPalette(view);
                }
            });
            overlayView.findViewById(AppResources.IdRes.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawingView != null) {
                        drawingView.clear();
                    }
                }
            });
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(overlayView, lp);
            // Looked up in the inflated layout once the window is attached.
            drawingView = overlayView.findViewById(AppResources.IdRes.drawingView);
            drawingView.setMarkMode(true);
            // The brush starts from the values the session holds: size in pixels and color. The
            // palette writes them back.
            RemoteSession service = AppGlobals.getRemoteService();
            if (service != null) {
                Brush brush = drawingView.getBrush();
                brush.setSize(service.getBrushWidth());
                brush.setColor(service.getBrushColor());
            }
        }
    }

    public static boolean isShowing() {
        return overlayView != null;
    }

    public static void hide() {
        if (overlayView != null) {
            Context context = AppGlobals.getApplication();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The fields are cleared after removeView so that the next show builds a fresh window.
            wm.removeView(overlayView);
            overlayView = null;
            drawingView = null;
            if (palettePanel != null) {
                palettePanel.dismiss();
                palettePanel = null;
            }
            // The caller is told only after the window and the palette are gone.
            if (dismissCallback != null) {
                dismissCallback.onDismissed();
                dismissCallback = null;
            }
        }
    }

    /**
     * Builds a new brush panel on each open. The slider counts dp steps from 0 to 24, while the
     * session width is in pixels.
     */
    private static void showPalette(View anchor) {
        final float density = anchor.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View root = inflater.inflate(AppResources.LayoutRes.view_brush_config, null);
        SeekBar seekBar = root.findViewById(AppResources.IdRes.seekBar);
        seekBar.setMax(24);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releases below 2 snap to 2, so the width runs from 2 to 24 dp. Example at
                // density 1.5: step 5 gives a 7.5 px brush and stores round(7.5) = 8 px in the
                // session.
                int value = Math.max(2, seekBar.getProgress()); // [2, MAX]
                seekBar.setProgress(value);
                if (drawingView != null) {
                    Brush pen = drawingView.getBrush();
                    pen.setSize(value * density);
                }
                RemoteSession service = AppGlobals.getRemoteService();
                if (service != null) {
                    service.setBrushWidth(Math.round(value * density));
                }
            }
        });
        RemoteSession service = AppGlobals.getRemoteService();
        if (service != null) {
            // Converts back: 8 px at density 1.5 is 5.33, rounded to step 5. This setProgress does
            // not write to the session, because only onStopTrackingTouch does.
            seekBar.setProgress(Math.round(service.getBrushWidth() / density));
        }
        View.OnClickListener onSwatchClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each swatch carries its color as the Integer tag set in the loop below.
                int value = (Integer) view.getTag();
                if (drawingView != null) {
                    drawingView.getBrush().setColor(value);
                }
                RemoteSession service = AppGlobals.getRemoteService();
                if (service != null) {
                    service.setBrushColor(value);
                }
                // Picking a color closes the panel; width changes leave it open.
                if (palettePanel != null) {
                    palettePanel.dismiss();
                    palettePanel = null;
                }
            }
        };
        GridLayout palette = root.findViewById(AppResources.IdRes.presetColors);
        final int[] swatches = anchor.getResources().getIntArray(AppResources.ArrayRes.brush_preset);
        final int swatchSize = anchor.getResources().getDimensionPixelSize(AppResources.DimenRes.circle_button_size);
        Context context = inflater.getContext();
        for (int color : swatches) {
            ColorSwatchView item = new ColorSwatchView(context);
            item.setImageDrawable(new ColorDrawable(color));
            // A transparent 4 dp border.
            item.setBorderWidth(Math.round(4 * density));
            item.setBorderColor(Color.TRANSPARENT);
            item.setTag(color);
            item.setOnClickListener(onSwatchClick);
            palette.addView(item, new ViewGroup.LayoutParams(swatchSize, swatchSize));
        }
        // The panel is 320 by 256 dp.
        final int paletteWidth = Math.round(320 * density);
        final int paletteHeight = Math.round(256 * density);
        palettePanel = new PopupPanel(root, paletteWidth, paletteHeight);
        palettePanel.setup();
        palettePanel.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        palettePanel.setBackgroundResource(AppResources.DrawableRes.bg_palette);
        palettePanel.setArrowPosition(PopupPanel.Position.BOTTOM);
        // x centres the panel horizontally on the anchor: a 96 px anchor and a 640 px panel give
        // -272. y is the panel height plus its arrow height, negated, to go with the arrow placed
        // at the bottom.
        int x = (anchor.getWidth() - paletteWidth) / 2;
        int y = -paletteHeight - palettePanel.getArrowHeight();
        palettePanel.show(anchor, x, y);
    }
}
