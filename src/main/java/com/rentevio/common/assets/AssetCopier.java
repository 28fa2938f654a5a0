/*
 * Copies files from the app's assets tree into a directory on disk, keeping each file's relative
 * path. A caller gets an instance from the factory, sets the asset dir, target dir and listener
 * through the chained setters, then calls copy. copyAssets first walks the assets tree recursively
 * to collect file paths, then writes them one by one through writeStream, which creates missing
 * parent folders. The optional listener is the only error channel: each IOException goes to
 * onError instead of being thrown, and start, per-file progress and finish are reported through it
 * too.
 */
package com.rentevio.common.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * assets资源拷贝类
 */
public final class AssetCopier {
    private final Context context;

    /** 资源目录 */
    private String assetDir;
    /** 目标目录 */
    private String targetDir;
    /** 监听器 */
    private CopyListener listener;


    /**
     * Package-private, so code outside the package gets instances from AssetCopierFactory.
     */
    AssetCopier(Context context) {
        this.context = context;
    }

    /**
     * Depth-first walk that appends to one list, created on the first call and passed down each
     * recursive call, so the result is flat. On an IOException the error goes to the listener and
     * the paths found so far are returned.
     */
    private ArrayList<String> listAssets(Context context, String path, ArrayList<String> assetPaths) {
        if (assetPaths == null) {
            assetPaths = new ArrayList<String>();
        }
        AssetManager assetManager = context.getAssets();
        try {
            String relativePath = path;
            String[] names = assetManager.list(relativePath);
            for (int i = 0, len = names.length; i < len; i++) {
                String name = names[i];
                // The root path "" gets no separator, so "a.txt" at the root stays "a.txt" while
                // under "web" it becomes "web/a.txt".
                String subPath = relativePath.equals("") ? "" : relativePath + "/";
                name = subPath + name;
                // An entry counts as a folder only when listing it yields at least one child; an
                // entry whose listing is empty is added as a file.
                boolean dir = assetManager.list(name).length > 0;
                if (dir/* 是目录 */) {
                    listAssets(context, name, assetPaths);
                } else {
                    assetPaths.add(name);
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(this, e);
            }
        }
        return assetPaths;
    }

    private void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        if (listener != null) {
                            listener.onError(this, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for an existing regular file or a newly created one, and false for an existing
     * directory, a null file, or when the parent folders cannot be made.
     */
    private boolean createFileIfAbsent(File file) {
        boolean result = false;
        if (file != null) {
            if (file.exists()) {
                result = file.isFile();
            } else if (ensureDirectory(file.getParentFile())) {
                try {
                    result = file.createNewFile();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onError(this, e);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Copies in 1 KB chunks. The input stream is closed here whether or not the copy succeeds; the
     * copy succeeds only once the last bytes are flushed to the file.
     */
    private boolean writeStream(File file, InputStream in) {
        boolean success = false;
        if (file != null && in != null && createFileIfAbsent(file)) {
            OutputStream out = null;
            try {
                // FileOutputStream opens in overwrite mode, so an existing target is truncated
                // before the copy.
                out = new BufferedOutputStream(new FileOutputStream(file));
                int len;
                byte[] buf = new byte[1024];

                while ((len = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                success = true;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(this, e);
                }
            } finally {
                // Closes in and out whether the loop ended or threw; close errors go to onError
                // but do not change success.
                closeQuietly(in, out);
            }
        } else {
            // The input stream is closed even when nothing is written, so the caller never has to
            // close it.
            closeQuietly(in);
        }
        return success;
    }

    /**
     * True when dir already is a directory or mkdirs creates it with its parents; false for null
     * or an existing non-directory.
     */
    private boolean ensureDirectory(File dir) {
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    /**
     * Null or blank paths yield null so the caller can stop early.
     */
    private File toFile(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        return new File(path);
    }


    public AssetCopier setListener(CopyListener listener) {
        this.listener = listener;
        return this;
    }

    public AssetCopier setAssetDir(String assetDir) {
        this.assetDir = assetDir;
        return this;
    }

    public AssetCopier setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public boolean copy() {
        return copyAssets(context, assetDir, targetDir);
    }

    /**
     * 将assets中的资源按原有相对路径拷贝到目标目录，已存在的文件会被覆盖
     *
     * @param assetPath assets中的路径，为null时拷贝全部资源
     * @param targetDir 目标目录，为null时使用应用的files目录
     * @return 全部拷贝成功返回true，否则返回false
     */
    public boolean copyAssets(Context context, String assetPath, String targetDir) {
        // Null means the whole assets tree (root "") and the app's files directory.
        assetPath = assetPath == null ? "" : assetPath;
        targetDir = targetDir == null ? context.getFilesDir().getAbsolutePath() : targetDir;

        final ArrayList<String> assetFiles = listAssets(context, assetPath, null);

        if (listener != null) {
            listener.onCopyStart(this, assetPath, targetDir, assetFiles);
        }

        Map<File, Boolean> copiedFiles = new HashMap<File, Boolean>();
        // Stops at the first failure and returns false without onCopyFinished; files already
        // written stay on disk.
        for (int i = 0, len = assetFiles.size(); i < len; i++) {
            String assetFile = assetFiles.get(i);
            File targetFile = toFile(targetDir + "/" + assetFile);
            if (targetFile == null) {
                return false;
            }
            try {
                boolean result = writeStream(targetFile, context.getAssets().open(assetFile));
                if (!result) {
                    return false;
                }
                if (listener != null) {
                    // Multiplying before the integer division keeps precision: with 4 files the
                    // third gives (2+1)*100/4 = 75 and the last gives 100.
                    int progress = (i + 1) * 100 / len;
                    listener.onFileCopied(this, targetFile, progress);
                }
            } catch (FileNotFoundException e) {
                if (listener != null) {
                    listener.onError(this, e);
                }
                return false;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(this, e);
                }
                return false;
            }
            copiedFiles.put(targetFile, true);
        }
        // With an empty asset list the loop is skipped, onCopyFinished gets an empty map and the
        // method returns true.
        if (listener != null) {
            listener.onCopyFinished(this, copiedFiles);
        }
        return true;
    }
}
