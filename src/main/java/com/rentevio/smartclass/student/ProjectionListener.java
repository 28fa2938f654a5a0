/*
 * Callback that receives a MediaProjection through onProjectionReady.
 */
package com.rentevio.smartclass.student;

import android.media.projection.MediaProjection;

public interface ProjectionListener {
  void onProjectionReady(MediaProjection projection);
}
