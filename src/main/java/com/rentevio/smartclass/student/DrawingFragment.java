/*
 * Hosts a drawing canvas with a tool bar of pen, eraser, undo, redo, clear, image and save
 * buttons, each wired to the DrawingView in onCreateView. The pen and eraser are two PenBrush
 * objects built there, and tapping the pen while it is active opens a palette popup whose seek bar
 * sets pen thickness and whose colour choice arrives through onColorPicked. A picked image goes
 * through the picker, an android-crop step and an EXIF rotation pass before it is shown on the
 * canvas. Undo slides the tool bar away and the expander button brings it back. The canvas is
 * handed to the StudentController while the fragment is resumed and taken back on pause.
 */
package com.rentevio.smartclass.student;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.ik.filemanager.FileUtils;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.common.widget.PopupPanel;
import com.rentevio.drawing.CanvasListener;
import com.rentevio.drawing.DrawingListener;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.ExportListener;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.model.Action;
import com.rentevio.drawing.util.DrawingUtils;
import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.PaletteFragment;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.api.FileOpener;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class DrawingFragment extends ResumeAwareFragment implements PaletteFragment.PresetColorListener {

    /**
     * Identifies the built-in tool buttons so a host can re-target or hide them; getToolView maps
     * each value to its ImageView.
     */
    public static enum DrawingTool {
        PEN, ERASER, UNDO, REDO, CLEAR, IMAGE, SAVE;
    }

    private DrawingView drawingView;
    /**
     * The palette popup currently open, or null; dismissPalette clears it, and onDestroyView calls
     * that so no popup outlives the views.
     */
    private PopupPanel palettePopup;

    /**
     * Holds both the tools panel and the expander button, so setEditingEnabled can hide them
     * together.
     */
    private FrameLayout toolsLayer;
    private ImageView penView, eraserView, imageView, undoView, redoView, clearView, saveView;
    /**
     * Both are created in onCreateView; the eraser is a copy of the pen with its own size and
     * eraser flag, so later pen size or colour changes never reach the eraser.
     */
    private PenBrush penBrush, eraserBrush;

    /**
     * The views are assigned in onCreateView, so before that this returns null and every caller
     * checks for it and does nothing.
     */
    private ImageView getToolView(DrawingTool tool) {
        switch (tool) {
            case PEN:
                return penView;
            case ERASER:
                return eraserView;
            case UNDO:
                return undoView;
            case REDO:
                return redoView;
            case CLEAR:
                return clearView;
            case IMAGE:
                return imageView;
            case SAVE:
                return saveView;
        }
        return null;
    }

    /**
     * Builds a new palette popup each time the active pen is tapped. The seek bar works in dp,
     * with a maximum of 24 and a starting value taken from the pen's pixel size converted back to
     * dp.
     */
    private void showPalette(View anchor) {
        final View root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.view_palette, null);
        final SeekBar seekBar = root.findViewById(R.id.seekBar);
        seekBar.setMax(24);
        seekBar.setProgress(Math.round(DrawingUtils.pxToDp(penBrush.getSize())));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The pen size changes only when the drag ends, not on every step. A release at 0 or 1
            // is raised to 2 and written back so the bar shows the size in use, then that dp value
            // is converted to pixels for the brush.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 画笔粗细最小为 2
                final int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);
                penBrush.setSize(DrawingUtils.dpToPx(progress));
            }
        });

        // The panel has a fixed size of 320 x 256 dp. The x offset centres it on the anchor, and
        // the y offset lifts it by its own height plus the arrow, so it sits above the button with
        // the arrow at its bottom edge.
        final int width = Math.round(DrawingUtils.dpToPx(320));
        final int height = Math.round(DrawingUtils.dpToPx(256));
        palettePopup = new PopupPanel(root, width, height);
        palettePopup.setBackgroundResource(R.drawable.bg_palette);
        palettePopup.setArrowPosition(PopupPanel.Position.BOTTOM);
        palettePopup.show(anchor, (anchor.getWidth() - width) / 2, -height - palettePopup.getArrowHeight());
    }

    /**
     * Re-tints the pen icon to the brush colour; mutate() gives this drawable its own state, so
     * tinting it does not change other drawables loaded from the same resource.
     */
    private void updatePenColor(int color) {
        Drawable drawable = DrawableCompat.wrap(penView.getContext().getResources().getDrawable(R.mipmap.ic_drawing_pen)).mutate();

        DrawableCompat.setTint(drawable, color);
        penView.setImageDrawable(drawable);
    }

    /**
     * Handles both a missing and an already dismissed popup, and always drops the reference.
     */
    private void dismissPalette() {
        if (palettePopup != null && palettePopup.isShowing()) {
            palettePopup.dismiss();
        }
        palettePopup = null;
    }

    /**
     * Slides the tools panel back in and fades the expander out. It runs only when the panel has
     * been laid out and is pushed down (y above 0), which is the state hideTools leaves it in.
     */
    private void showTools() {
        final View tools = toolsLayer.findViewById(R.id.tools);
        if (tools.getWidth() <= 0 || tools.getHeight() <= 0 || tools.getY() <= 0) {
            return;
        }
        final View expand = toolsLayer.findViewById(R.id.expand);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(150);

        ObjectAnimator drawingToolAlpha = ObjectAnimator.ofFloat(tools, "alpha", 0.8f, 1f);
        // The panel moves from one panel height down back to y 0, and its alpha returns to 1.
        ObjectAnimator drawingToolsY = ObjectAnimator.ofFloat(tools, "y", tools.getHeight(), 0f);

        ObjectAnimator expanderAlpha = ObjectAnimator.ofFloat(expand, "alpha", 1f, 0f);
        ObjectAnimator expanderY = ObjectAnimator.ofFloat(expand, "y", expand.getY(), tools.getHeight());

        // The expander fades and drops first, both at once, and then the panel fades in and slides
        // up, both at once.
        set.play(expanderAlpha).with(expanderY).before(drawingToolAlpha).with(drawingToolsY);
        set.start();
    }

    /**
     * The reverse of showTools, triggered by undo. It runs only when the panel and the expander
     * are laid out and the panel sits at y 0, so an undo while the panel is hidden or still moving
     * does nothing.
     */
    private void hideTools() {
        final View expand = toolsLayer.findViewById(R.id.expand);
        final View tools = toolsLayer.findViewById(R.id.tools);

        if (tools.getWidth() <= 0 || tools.getHeight() <= 0 || expand.getHeight() <= 0 || tools.getY() != 0) {
            return;
        }

        AnimatorSet set = new AnimatorSet();
        set.setDuration(150);

        ObjectAnimator drawingToolAlpha = ObjectAnimator.ofFloat(tools, "alpha", 1f, 0.8f);
        ObjectAnimator drawingToolsY = ObjectAnimator.ofFloat(tools, "y", 0f, tools.getHeight());

        ObjectAnimator expanderAlpha = ObjectAnimator.ofFloat(expand, "alpha", 0f, 1f);
        // The expander ends vertically centred in the band the panel occupied: with a 60 px panel
        // and a 20 px expander it stops at y 20.
        ObjectAnimator expanderY = ObjectAnimator.ofFloat(expand, "y", expand.getY(), (tools.getHeight() - expand.getHeight()) / 2);

        set.play(drawingToolAlpha).with(drawingToolsY).before(expanderAlpha).with(expanderY);
        set.start();
    }

    /**
     * Appends an extra button after the built-in ones, tinted the same way. Inflating with
     * attachToRoot false gives it the panel's layout parameters without attaching it, and addView
     * attaches it once. It must be called after onCreateView, because toolsLayer is assigned
     * there.
     */
    public ImageView addTool(int iconRes, View.OnClickListener clickListener) {
        LinearLayout panel = toolsLayer.findViewById(R.id.tools);
        ImageView toolView = (ImageView) LayoutInflater.from(panel.getContext()).inflate(R.layout.drawing_tool, panel, false);
        toolView.setImageDrawable(PasswordEncoder.getTintedDrawable(panel.getContext(), iconRes, R.color.drawing_tool));
        toolView.setOnClickListener(clickListener);
        panel.addView(toolView);
        return toolView;
    }

    public void requestScreenshot(int maxLength, ExportListener listener) {
        drawingView.capture(maxLength, listener);
    }

    public void showImage(Uri imageUri) {
        drawingView.setImageURI(imageUri);
    }

    public void showImageScaled(Uri imageUri, ImageView.ScaleType scaleType) {
        drawingView.setImage(imageUri, scaleType);
    }

    /**
     * Replaces the default click behaviour that onCreateView gave the tool, for example to make
     * SAVE do something else.
     */
    public void setToolClickListener(DrawingTool tool, View.OnClickListener listener) {
        ImageView toolView = getToolView(tool);
        if (toolView != null) toolView.setOnClickListener(listener);
    }

    public void hideToolViews(DrawingTool... tools) {
        for (DrawingTool tool : tools) {
            ImageView toolView = getToolView(tool);
            if (toolView != null) {
                // GONE takes the button out of the layout, so the remaining buttons close up in
                // the panel.
                toolView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onColorPicked(int color) {
        // 修改画笔颜色，并调整“笔”按钮中的笔的颜色
        penBrush.setColor(color);
        updatePenColor(color);
        dismissPalette(); // 关闭调色板弹出窗口
        return true;
    }

    public void setCanvasBackground(int resId) {
        drawingView.setBackgroundResource(resId);
    }

    /**
     * Turning editing off hides the whole tools layer, including the expander.
     */
    public void setEditingEnabled(boolean enabled) {
        drawingView.setDrawingEnabled(enabled);
        toolsLayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Mark mode leaves only the pen, clear and save buttons visible.
     */
    public void enableMarkMode() {
        drawingView.setMarkMode(true);
        hideToolViews(DrawingTool.IMAGE, DrawingTool.ERASER, DrawingTool.UNDO, DrawingTool.REDO);
    }

    // 处理图片选择和裁剪的结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the image picker started by the image button. Its result is passed to
        // android-crop, and the crop result comes back here under Crop.REQUEST_CROP.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // 图片选择成功

            Uri uri = data.getData();
            if (uri != null) {
                // If the temp directory is missing and cannot be created, the picked image is
                // shown uncropped.
                File cropDir = FileOpener.tempDir;
                if (!cropDir.isDirectory() && !cropDir.mkdirs()) {
                    drawingView.setImageURI(uri);
                    return;
                }
                // The crop output takes the picked URI's last path segment as its file name inside
                // the temp directory.
                File outputFile = new File(cropDir, uri.getLastPathSegment());

                // android-crop 裁切图片
                Crop.of(uri, Uri.fromFile(outputFile)).start(getActivity(), this);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // 图片裁剪结果
            if (resultCode == Activity.RESULT_OK) {
                // android-crop returns the URI of the cropped file in the MediaStore.EXTRA_OUTPUT
                // extra.
                Uri resultUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (resultUri != null) {
                    int rotation = 0;
                    // EXIF rotation is read only for file URIs, because it needs a filesystem
                    // path; URIs with other schemes are shown as they are.
                    if ("file".equals(resultUri.getScheme())) {
                        File imageFile = new File(resultUri.getPath());
                        rotation = ImageUtils.getExifRotation(imageFile.getAbsolutePath());
                        if (rotation != 0) {
                            Log.i("图片旋转了", rotation + "度");
                            // 真正地处理图片旋转
                            Bitmap bitmap = ImageUtils.decodeBitmap(AppGlobals.getApplication(), imageFile);
                            if (bitmap != null) {
                                Bitmap rotatedBitmap = ImageUtils.rotate(bitmap, rotation);
                                // A new file is written only when rotate returned a distinct
                                // bitmap. The format follows the file name, so photo.PNG is saved
                                // as PNG and anything else as JPEG. If the save fails, resultUri
                                // still points at the unrotated crop.
                                if (rotatedBitmap != null && bitmap != rotatedBitmap) {
                                    Bitmap.CompressFormat fmt = imageFile.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                                    File newImageFile = ImageUtils.saveBitmap(rotatedBitmap, FileOpener.tempDir, imageFile.getName(), fmt);
                                    if (newImageFile != null && newImageFile.exists()) {
                                        resultUri = Uri.fromFile(newImageFile);
                                    }
                                }
                                // Both bitmaps are released whatever the save outcome, since only
                                // the file is used from here on.
                                ImageUtils.recycle(rotatedBitmap);
                                ImageUtils.recycle(bitmap);
                            }
                        }
                    }
                    FileUtils.scanFile(getContext(), new File(resultUri.getPath()));
                    drawingView.setImageURI(resultUri);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // On a crop error only a log entry is written, and the canvas is left unchanged.
                Log.e("Crop photo", data.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        View root = inflater.inflate(R.layout.fragment_drawing, container, false);

        drawingView = root.findViewById(R.id.drawingView);
        drawingView.setBackgroundResource(R.color.drawingBackground);

        toolsLayer = root.findViewById(R.id.toolsLayer);

        penView = root.findViewById(R.id.pen);
        penView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_pen, R.color.drawing_tool));
        penView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果当前已经用的画笔，那么弹出画笔粗细或颜色调整调色板
                if (penView.isActivated()) {
                    showPalette(v);
                    return;
                }

                // setBrush reports whether the canvas took the brush, and the pen and eraser
                // highlights switch only when it did.
                if (drawingView.setBrush(penBrush)) {
                    penView.setActivated(true);
                    eraserView.setActivated(false);
                }
            }
        });
        eraserView = root.findViewById(R.id.eraser);
        eraserView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_eraser, R.color.drawing_tool));
        eraserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView.setBrush(eraserBrush)) {
                    eraserView.setActivated(true);
                    penView.setActivated(false);
                }
            }
        });
        undoView = root.findViewById(R.id.undo);
        undoView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_undo, R.color.drawing_tool));
        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.undo();
            }
        });
        redoView = root.findViewById(R.id.redo);
        redoView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_redo, R.color.drawing_tool));
        redoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.redo();
            }
        });
        clearView = root.findViewById(R.id.clear);
        clearView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_clear, R.color.drawing_tool));
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.clear();
            }
        });

        imageView = root.findViewById(R.id.image);
        imageView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_image, R.color.drawing_tool));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开图片列表进行选择
                Intent intent = new Intent(view.getContext(), ImagePicker.class);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        saveView = root.findViewById(R.id.save);
        saveView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_drawing_save, R.color.drawing_tool));
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each save gets a new name from PasswordEncoder.newFileName in drawingsDir and is
                // written as a JPEG at quality 90; a toast reports the outcome.
                File saveFile = new File(FileOpener.drawingsDir, PasswordEncoder.newFileName(null) + ".jpg");
                drawingView.saveToFile(saveFile, 90, new ExportListener() {
                    @Override
                    public void onExportFailed() {
                        Toast.makeText(drawingView.getContext(), R.string.drawing_screenshot_failure, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onExportComplete(File resultFile) {
                        Toast.makeText(drawingView.getContext(), R.string.drawing_screenshot_successful, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Keeps the undo and redo buttons enabled in step with the history; the immediate
        // notifyCanvasChanged call sets their initial state.
        drawingView.setCanvasListener(new CanvasListener() {
            @Override
            public void onCanvasChanged(DrawingView drawingView, boolean canUndo, boolean canRedo) {
                undoView.setEnabled(canUndo);
                redoView.setEnabled(canRedo);
            }
        }).notifyCanvasChanged();

        // The default pen is 3 dp wide; the eraser starts as a copy of it and is widened to 48 dp.
        penBrush = new PenBrush(DrawingUtils.dpToPx(3), Color.parseColor("#00FF00"));
        eraserBrush = (PenBrush) penBrush.copy().setSize(DrawingUtils.dpToPx(48)).setEraser(true);
        drawingView.setBrush(penBrush);
        penView.setActivated(true);
        // Makes the pen icon match the initial brush colour.
        updatePenColor(penBrush.getColor());

        ImageView expanderView = toolsLayer.findViewById(R.id.expand);
        // The expander starts invisible; hideTools fades it in and showTools fades it out again.
        expanderView.setAlpha(0);
        expanderView.setImageDrawable(PasswordEncoder.getTintedDrawable(context, R.mipmap.ic_expand_up, R.color.drawing_tool));
        expanderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTools();
            }
        });

        // Of the drawing events only undo is handled, and it hides the tools panel through
        // hideTools.
        drawingView.setOnDrawingStateListener(new DrawingListener() {
            @Override
            public void onColorChanged(int color) {
            }

            @Override
            public void onSizeChanged(int size) {
            }

            @Override
            public void onStrokeStarted(Action stroke) {
            }

            @Override
            public void onStrokeFinished(Action stroke) {
            }

            @Override
            public void onEraseStroke(Action stroke) {
            }

            @Override
            public void onDrawStroke(Action stroke) {
            }

            @Override
            public void onTransformChanged(Matrix matrix) {
            }

            @Override
            public void onUndo() {
                hideTools();
            }

            @Override
            public void onRedo() {
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is anchored to views that are being destroyed, so it is closed here.
        dismissPalette();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Takes the canvas back from the controller while the fragment is paused; onResume hands
        // it over again.
        StudentController remoteService = App.getRemoteService();
        if (remoteService != null) {
            remoteService.setDrawingView(null);
        }
    }

    @Override
    protected void onStudentReady(StudentController controller) {
        // the service may be bound after onResume: it gets the canvas when it appears
        controller.setDrawingView(drawingView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the service is not bound yet, onStudentReady delivers the canvas later.
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            controller.setDrawingView(drawingView);
        }
    }
}
