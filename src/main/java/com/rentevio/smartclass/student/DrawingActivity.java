/*
 * Hosts a DrawingFragment over the image given as the intent's data URI. With the static_frame
 * extra set, the image is stretched to fill a white canvas, four tools are hidden and the back key
 * is ignored; otherwise the image is shown as is and back works normally.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.rentevio.bdwmzz.student.R;

public class DrawingActivity extends BaseActivity{
    private boolean staticFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_drawing);

        DrawingFragment drawingFragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        Intent intent = getIntent();
        staticFrame = intent.getBooleanExtra("static_frame", false);
        if(staticFrame){
            drawingFragment.setCanvasBackground(android.R.color.white);
            drawingFragment.showImageScaled(intent.getData(), ImageView.ScaleType.FIT_XY);
            drawingFragment.hideToolViews(DrawingFragment.DrawingTool.IMAGE, DrawingFragment.DrawingTool.ERASER,
                    DrawingFragment.DrawingTool.UNDO, DrawingFragment.DrawingTool.REDO);
        }else {
            drawingFragment.showImage(intent.getData());
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the screen only outside static-frame mode.
        if(!staticFrame) {
            super.onBackPressed();
        }
    }
}
