/*
 * Replacement for the Luban image compressor's listener (top.zibin:Luban is not served).
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
