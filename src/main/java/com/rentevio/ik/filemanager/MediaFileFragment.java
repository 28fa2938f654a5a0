package com.rentevio.ik.filemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaFileFragment extends FileBrowserFragment {

    /**
     * Accepts files by extension and rejects hidden ones; a null extension list accepts every
     * visible entry.
     */
    private static class FileTypeFilter implements FileFilter {

        private final String[] extensions;
        private boolean skipDirectories;

        public FileTypeFilter() {
            this(null);
        }

        public FileTypeFilter(String[] extensions) {
            if (extensions != null) {
                this.extensions = extensions;
            } else {
                this.extensions = null;
            }
        }

        /**
         * A directory counts as hidden if it contains a ".nomedia" file; any entry whose name
         * starts with a dot is hidden too.
         */
        public static boolean isHiddenFile(File file) {
            if (file.isDirectory()) {
                File mediaFlag = new File(file, ".nomedia");
                if (mediaFlag.exists()) {
                    return true;
                }
            }
            return file.getName().startsWith(".");
        }

        public void setSkipDirectories(boolean skipDirectories) {
            this.skipDirectories = skipDirectories;
        }

        @Override
        public boolean accept(File file) {
            // Missing and hidden entries are rejected first, so a hidden directory is excluded
            // even when skipDirectories is false.
            if (!file.exists() || isHiddenFile(file)) {
                return false;
            }
            if (file.isDirectory()) {
                return !skipDirectories;
            }
            // For example, with IMAGE_EXTENSIONS, "Photo.JPG" is accepted because its extension is
            // lowercased to "jpg", while "clip.mp4" is rejected.
            if (extensions != null) {
                String ext = FileUtils.getExtension(file.getName());
                return FileUtils.containsExtension(extensions, ext);
            }
            return true;
        }

    }

    /**
     * Builds one directory entry per parent folder, counting the cursor rows under it. Rows
     * /a/x.jpg, /a/y.jpg and /b/z.jpg give /a with 2 and /b with 1. Null paths and files no longer
     * on disk are skipped, and an empty cursor gives an empty collection. HashMap order is
     * unspecified, so callers sort the result.
     */
    private static Collection<FileEntry> groupByFolder(Cursor cursor) {
        Map<File, FileEntry> folderTable = new HashMap<>();
        if (cursor.moveToFirst()) {
            final int dataIndex = cursor.getColumnIndex("_data");
            do {
                String dataPath = cursor.getString(dataIndex);
                if (dataPath != null) {
                    File file = new File(dataPath);
                    if (file.exists()) {
                        File parentDir = file.getParentFile();
                        FileEntry entry = folderTable.get(parentDir);
                        if (entry == null) {
                            entry = new FileEntry(Uri.fromFile(parentDir), true);
                            folderTable.put(parentDir, entry);
                        }
                        entry.childCount++;
                    }
                }
            } while (cursor.moveToNext());
        }
        return folderTable.values();
    }

    /**
     * Finds folders through MediaStore rows with one of four document MIME types. Unlike
     * groupByFolder, each folder's count comes from listing it on disk once, when it is first
     * seen. For example, a folder holding a.pdf, b.txt and .c.doc counts 2, because txt is in
     * DOCUMENT_EXTENSIONS and dot-files are skipped. Folders with a count of 0 are dropped, and a
     * null cursor gives an empty list.
     */
    private static List<FileEntry> queryDocuments(Context context) {
        List<FileEntry> result = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{"_data"};
        // These are the MIME strings getMimeType produces for pdf, doc, ppt and xls files.
        String selection = "(mime_type='application/pdf' or mime_type='application/msword' or mime_type='application/mspowerpoint' or mime_type='application/vnd.ms-excel')";
        String sortOrder = "_size DESC";
        Cursor cursor = cr.query(contentUri, projection, selection, null, sortOrder);
        if (cursor != null) {
            Map<File, FileEntry> folders = new HashMap<>();
            if (cursor.moveToFirst()) {
                final int dataIdx = cursor.getColumnIndex("_data");
                do {
                    String dataPath = cursor.getString(dataIdx);
                    if (dataPath != null) {
                        File file = new File(dataPath);
                        if (file.exists()) {
                            // 记录文档所在的文件夹
                            File parentFolder = file.getParentFile();
                            FileEntry folderEntry = folders.get(parentFolder);
                            if (folderEntry == null) {
                                folderEntry = new FileEntry(Uri.fromFile(parentFolder), true);
                                folders.put(parentFolder, folderEntry);
                                // 统计文件夹中非隐藏的文档数量
                                File[] childFiles = parentFolder.listFiles();
                                if (childFiles != null) {
                                    for (int i = 0; i < childFiles.length; i++) {
                                        String fileName = childFiles[i].getName();
                                        if (childFiles[i].isFile() && FileUtils.containsExtension(FileUtils.DOCUMENT_EXTENSIONS, FileUtils.getExtension(fileName)) && !fileName.startsWith(".")) {
                                            folderEntry.childCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // 只保留包含文档的文件夹
            for (FileEntry folderEntry : folders.values()) {
                if (folderEntry.childCount > 0) {
                    result.add(folderEntry);
                }
            }
            // Results pass through a map, so the size ordering from the query is lost and this
            // sort decides the final order.
            Collections.sort(result, new FileEntry.FileEntryComparator());
        }
        return result;
    }

    private static List<FileEntry> queryMedia(Context context, int mediaType) {
        List<FileEntry> result = new ArrayList<>();
        Cursor cursor = null;
        // Type 0 is images, 1 video and 2 audio, queried with no selection so that every row is
        // returned; any other value switches to the document scan.
        if (mediaType == 0) {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_data"},
                    null,
                    null,
                    null
            );
        } else if (mediaType == 1) {
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_data"},
                    null,
                    null,
                    null
            );
        } else if (mediaType == 2) {
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_data"},
                    null,
                    null,
                    null
            );
        } else {
            // 其它类型按文档扫描
            return queryDocuments(context);
        }
        // A null cursor leaves the result empty rather than failing.
        if (cursor != null) {
            result.addAll(groupByFolder(cursor));
            Collections.sort(result, new FileEntry.FileEntryComparator());
            cursor.close();
        }
        return result;
    }

    @Override
    protected FileFilter createFileFilter(String pattern) {
        FileTypeFilter filter;
        if ("image/*".equals(pattern)) {
            filter = new FileTypeFilter(FileUtils.IMAGE_EXTENSIONS);
            filter.setSkipDirectories(true);
        } else if ("audio/*".equals(pattern)) {
            filter = new FileTypeFilter(FileUtils.AUDIO_EXTENSIONS);
            filter.setSkipDirectories(true);
        } else if ("video/*".equals(pattern)) {
            filter = new FileTypeFilter(FileUtils.VIDEO_EXTENSIONS);
            filter.setSkipDirectories(true);
        } else if ("document/*".equals(pattern)) {
            filter = new FileTypeFilter(FileUtils.DOCUMENT_EXTENSIONS);
            filter.setSkipDirectories(true);
        } else {
            filter = new FileTypeFilter();
        }
        return filter;
    }

    @Override
    protected List<FileEntry> listFiles(String filePath) {
        List<FileEntry> result = null;
        boolean mediaPattern = false;
        FragmentActivity activity = getActivity();
        if (filePath.equals("image/*")) { // 图片
            result = queryMedia(activity, 0);
            mediaPattern = true;
        } else if (filePath.equals("video/*")) { // 视频
            result = queryMedia(activity, 1);
            mediaPattern = true;
        } else if (filePath.equals("audio/*")) { // 音频
            result = queryMedia(activity, 2);
            mediaPattern = true;
        } else if (filePath.equals("document/*")) { // 文档
            result = queryMedia(activity, 3);
            mediaPattern = true;
        } else {
            result = super.listFiles(filePath);
        }
        // 只有一个文件夹时直接列出该文件夹的内容
        if (mediaPattern && result.size() == 1 && result.get(0).isDirectory()) {
            Uri uri = result.get(0).getUri();
            String path = uri.getPath();
            result = super.listFiles(path);
        }
        return result;
    }

    @Override
    protected boolean shouldLoadAsync() {
        return false;
    }

    @Override
    protected boolean isGridLayout() {
        return true;
    }

    @Override
    public ArrayList<FileNode> getSelectedItems() {
        String currentPath = getCurrentPath();
        // An absolute path means a real folder is open, so the selection needs no expansion.
        if (currentPath == null || currentPath.startsWith(File.separator)) {
            return super.getSelectedItems();
        }
        ArrayList<FileNode> expanded = new ArrayList<>();
        ArrayList<FileNode> selectedItems = super.getSelectedItems();
        final FileFilter fileFilter = getFileFilter();
        for (FileNode item : selectedItems) {
            // Only the folder's direct children are expanded; for category filters directories are
            // rejected anyway.
            if (item.isDirectory()) { // 文件夹展开为其中的文件
                File folder = new File(item.getUri().getPath());
                File[] children = folder.listFiles(fileFilter);
                if (children != null) {
                    for (File file : children) {
                        if (file.isFile() && file.exists()) {
                            // 保持remoteUri相同
                            Uri localUri = Uri.fromFile(file);
                            FileNode fileNode = new FileNode(localUri, false);
                            fileNode.setRemoteUri(item.getRemoteUri());
                            expanded.add(fileNode);
                        }
                    }
                }
            } else {
                expanded.add(item);
            }
        }
        return expanded;
    }

}
