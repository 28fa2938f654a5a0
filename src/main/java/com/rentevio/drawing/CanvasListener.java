/*
 * Callback reporting that a DrawingView changed, with whether undo and redo should be enabled.
 */
package com.rentevio.drawing;

public interface CanvasListener {
	void onCanvasChanged(DrawingView view, boolean enableUndo, boolean enableRedo);
}
