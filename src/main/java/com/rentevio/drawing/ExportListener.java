/*
 * Callback for an export's outcome: failure, or completion with a File.
 */
package com.rentevio.drawing;

import java.io.File;

public interface ExportListener {
	void onExportFailed();

	void onExportComplete(File file);
}
