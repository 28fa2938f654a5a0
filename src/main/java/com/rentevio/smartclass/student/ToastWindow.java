/*
 * Shows a short message in a floating overlay window centred on the screen, using a positive or a
 * negative layout, and removes it five seconds after show. The window is built once in the
 * constructor; show adds it to the WindowManager and posts hide to a main-thread handler. The
 * isShowing flag keeps each add paired with one remove. The context is held only through a
 * SoftReference, so once it has been collected, show and hide do nothing.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;

import java.lang.ref.SoftReference;

public class ToastWindow {

  private boolean isShowing;
  private SoftReference<Context> contextRef;
  private Handler handler;
  private final WindowManager.LayoutParams layoutParams;
  private final View view;

  public ToastWindow(Context context, String tip, boolean positive) {
    contextRef = new SoftReference<>(context);
    handler = new Handler(Looper.getMainLooper());
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutParams = new WindowManager.LayoutParams();
    // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY, while older releases use
    // TYPE_PHONE; either way the overlay permission is needed, or addView throws and the catch in
    // show logs it.
    layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager
        .LayoutParams.TYPE_PHONE;
    layoutParams.format = PixelFormat.RGBA_8888;
    layoutParams.alpha = 1.0f;
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.x = 0;
    layoutParams.y = 0;
    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // Not focusable, so key input stays with the window behind the toast.
    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    layoutParams.windowAnimations = android.R.style.Animation_Toast;
    if(positive) {
      view = layoutInflater.inflate(R.layout.student_show_positive, null);
    } else {
      view = layoutInflater.inflate(R.layout.student_show_negative, null);
    }
    if(tip != null) {
      // The text view is found by the info id from the chatkit library's R, so both layouts need a
      // view with that id.
      TextView textView = view.findViewById(com.stfalcon.chatkit.R.id.info);
      textView.setText(tip);
    }
  }

  /**
   * 移除提示窗口
   */
  private void hide() {
    final Context context = contextRef.get();
    if(context != null && isShowing) {
      //移除View
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.removeView(view);
      isShowing = false;
    }
  }

  /**
   * 显示提示窗口，5 秒后自动移除
   */
  public void show() {
    final Context context = contextRef.get();
    if(context != null) {
      final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      // A second show while visible is ignored and does not extend the five seconds; if addView
      // throws, isShowing stays false and no hide is scheduled.
      if(!isShowing) {
        try {
          windowManager.addView(view, layoutParams);
          isShowing = true;
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              hide();
            }
          }, 5000);
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
