/*
 * Receives drawing events: transform Matrix changes, stroke start and finish, drawn and erased
 * strokes, color and size changes, undo and redo.
 */
package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.model.Action;

public interface DrawingListener {
	void onTransformChanged(Matrix matrix);

	void onDrawStroke(Action stroke);

	void onEraseStroke(Action erase);

	void onStrokeStarted(Action action);

	void onStrokeFinished(Action action);

	void onColorChanged(int lastColor);

	void onSizeChanged(int brushSize);

	void onUndo();

	void onRedo();
}
