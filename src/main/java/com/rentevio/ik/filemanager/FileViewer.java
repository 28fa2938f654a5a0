/*
 * Hosts a file browser activity whose category menu swaps one content fragment, tagged "content",
 * between favorites, local media and storage browsers, and FTP browsers for the remote peer. The
 * last chosen category id is stored in preferences. That id sets which menu item is activated,
 * which toolbar actions show and which icon the floating button carries. In multi-select mode the
 * floating button either returns the selected URIs to the caller or starts FTP transfers, whose
 * progress dialog reports back through the task callbacks. Static helpers hand a URI to the
 * running remote session, serving local files through an HTTP server.
 */
package com.rentevio.ik.filemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.LiveListener;
import com.rentevio.remote.R;
import com.rentevio.remote.RemoteSession;
import com.rentevio.ik.http.FileHttpServer;
import com.rentevio.ik.msg.MsgOpenEbook;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FileViewer extends BaseActivity
        implements View.OnClickListener,
        FileBrowserFragment.OnFileClickListener,
        FileBrowserFragment.OnMultiSelectModeListener,
        FavoritesFragment.OnFileSelectedListener,
        TaskProgressDialog.TaskListener {

    /**
     * Shared by all instances and created at most once by toPeerUri under the class lock; nothing
     * in this class stops it.
     */
    private static FileHttpServer httpServer;

    /**
     * Category buttons in a fixed order; initViews hides indexes 7 to 9 (computer, notes, synced
     * classroom) by position, so this order must match the array built there.
     */
    private View[] menuViews;
    private SharedPreferences prefs;
    private FloatingActionButton fab;
    /**
     * True while the content fragment is in multi-select mode; onPrepareOptionsMenu uses it to
     * choose the toolbar items and floating button state.
     */
    private boolean multiSelecting;

    /**
     * Read once from the local_storage extra in onCreate; when true, initViews hides the remote
     * categories.
     */
    private boolean localStorage;
    /**
     * Whether the remote session was running at onCreate; it is not updated when the session
     * connects or disconnects later.
     */
    private boolean connected;
    /**
     * When true, the floating button returns the selected URIs instead of transferring files, and
     * every browser receives it as only_select_file.
     */
    private boolean onlySelectFile;
    /**
     * When true, a single returned pick also carries a related_uris extra, which may be null.
     */
    private boolean getRelatedFiles;

    private void selectCategory(int category) {
        openCategory(category, null);
    }

    /**
     * Replaces the content fragment with the browser for the category; pathToOpen reaches only the
     * media and storage browsers, as init_path.
     */
    private void openCategory(int category, String pathToOpen) {
        RemoteSession rs = AppGlobals.getRemoteService();
        // The FTP browser being replaced stops following the connection.
        if (rs != null) {
            rs.setConnectionListener(null);
        }
        // Favorites
        if (R.id.favourite == category) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new FavoritesFragment(), "content").commit();
        }
        // Computer, notes, synced classroom
        else if (R.id.computer == category || R.id.note == category || R.id.syncClassroom == category) {
            final FtpFileBrowser fragment = new FtpFileBrowser();
            if (rs != null) {
                // Each connect or disconnect pushes the peer's FTP URL and version, or nulls, into
                // the new FTP browser; the session holds one listener, so opening another category
                // drops this one.
                rs.setConnectionListener(new LiveListener() {
                    @Override
                    public void onRemoteConnected(RemoteSession session) {
                        connectTo(fragment, session.getPeerFtpUrl(), session.getVersion());
                    }

                    @Override
                    public void onRemoteDisconnected(RemoteSession session) {
                        connectTo(fragment, null, null);
                    }
                });
            }
            Bundle args = new Bundle();
            args.putBoolean("only_select_file", onlySelectFile);
            if (R.id.note == category) {
                args.putString("root_path", "/Snapshot");
            } else if (R.id.syncClassroom == category) {
                args.putString("root_path", "/Record");
            } else {
                // The computer category browses from the peer's FTP root, while notes and synced
                // classroom start in fixed subfolders.
                args.putString("root_path", File.separator);
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "content").commit();
        }
        // Others
        else {
            FileBrowserFragment fragment = new MediaFileFragment();
            Bundle args = new Bundle();
            args.putBoolean("only_select_file", onlySelectFile);
            // Default root, overridden below; an id matching none of the listed categories keeps
            // the separator.
            args.putString("root_path", File.separator);
            args.putString("init_path", pathToOpen);
            if (R.id.image == category)
                args.putString("root_path", "image/*");
            else if (R.id.video == category)
                args.putString("root_path", "video/*");
            else if (R.id.audio == category)
                args.putString("root_path", "audio/*");
            else if (R.id.document == category)
                args.putString("root_path", "document/*");
            else if (R.id.internalSDCard == category)
                args.putString("root_path", "/sdcard");
            else if (R.id.externalSDCard == category)
                args.putString("root_path", "/storage");
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "content").commit();
        }
        // reset multi-select mode
        multiSelecting = false;
        // The new fragment starts outside multi-select, so the flag is cleared and the menu
        // rebuilt to hide the floating button and restore the toolbar items.
        getSupportActionBar().invalidateOptionsMenu();
    }

    /**
     * 分享URI
     *
     * @param uri URI
     * @param type 类型: 1 - 文档 ; 2 - 视频 ; 3 - 音频 ; 4 - 图片 ;
     */
    public static void sendUri(Uri uri, int type) {
        // With no running session the call does nothing, so the URI is not shared.
        final RemoteSession rs = AppGlobals.getRemoteService();
        if (rs != null && rs.isRunning()) {
            // File URIs become HTTP URLs the peer can fetch from this device; other schemes pass
            // through unchanged.
            uri = toPeerUri(uri);
            switch (type) {
                case 4: // 图片
                    rs.setSnapshotUri(uri);
                    break;
                case 3: // 音频
                    rs.setRecordUri(uri);
                    break;
                case 2: // 视频
                    rs.setOutputUri(uri);
                    break;
                default: // 文档及其他
                    rs.setThumbnailUri(uri);
                    break;
            }
        }
    }

    /**
     * The peer reaches a local file through this device's HTTP file server, started on first use.
     */
    public static synchronized Uri toPeerUri(Uri uri) {
        // Only file URIs are translated; content and http URIs go to the peer as given.
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        // The server field is set only after start succeeds, so a failed start is retried on the
        // next call, and the class lock keeps two callers from starting two servers.
        if (httpServer == null) {
            try {
                FileHttpServer server = new FileHttpServer();
                server.start();
                httpServer = server;
            } catch (IOException e) {
                Log.e(FileViewer.class.getSimpleName(), "HTTP file server not started", e);
                return uri;
            }
        }
        String url = FileHttpServer.toUrl(new File(uri.getPath()));
        // toUrl returns null when no local IP address is found, and the original URI is then
        // returned.
        return url != null ? Uri.parse(url) : uri;
    }

    private void saveMenuSelection(View view) {
        final int id = view.getId();
        // The stored id is what savedFileType, onClick and onPrepareOptionsMenu compare against
        // later.
        prefs.edit().putInt("file_type", id).commit();
        for (View it : menuViews) {
            // Exactly one menu view ends up activated, the one whose id was saved.
            it.setActivated(it.getId() == id);
        }
    }

    public static void connectTo(FtpFileBrowser fragment, String ftpUrl, String version) {
        fragment.setVersion(version);
        if (!TextUtils.isEmpty(ftpUrl)) {
            Uri uri = Uri.parse(ftpUrl);
            String host = uri.getHost();
            // Uri.getPort gives -1 when the URL has no port, and that value is passed on
            // unchanged.
            int port = uri.getPort();
            // These defaults apply when the URL has no user info; user info without a colon
            // replaces only the user name.
            String username = "anonymous";
            String password = "anonymous";
            String userInfo = uri.getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                String[] parts = userInfo.split(":");
                username = parts[0];
                if (parts.length > 1) {
                    password = parts[1];
                }
            }
            fragment.setServer(host, port, username, password);
        } else {
            fragment.setServer(null, 0, null, null);
        }
    }

    private boolean isConnected() {
        return connected;
    }

    private void finishWithSelection() {
        // Works for any browser fragment; with nothing selected no result is set, so the caller
        // receives the default canceled result.
        Fragment f = getSupportFragmentManager().findFragmentByTag("content");
        if (f != null && f instanceof FileBrowserFragment) {
            List<FileNode> checked = ((FileBrowserFragment) f).getSelectedItems();
            if (checked != null && checked.size() > 0) {
                Uri[] uris = new Uri[checked.size()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = checked.get(i).getUri();
                }
                Intent intent = new Intent();
                intent.putExtra("uris", uris);
                setResult(RESULT_OK, intent);
            }
        }
        // The activity finishes in every case, even when no result was set.
        finish();
    }

    /**
     * 分享URI
     *
     * @param uri URI
     */
    public static void sendUriAuto(Uri uri) {
        // An unknown extension maps to 0, which sendUri handles like a document.
        sendUri(uri, typeOf(uri));
    }

    /**
     * Lists every image in the same directory as an image file, the file itself included, in
     * listFiles order; returns null for non-images, missing files or an unlistable directory.
     */
    private Uri[] relatedUris(File file) {
        String suffix = FileUtils.getExtension(file.getName());
        if (FileUtils.containsExtension(FileUtils.IMAGE_EXTENSIONS, suffix) && file.exists()) {
            File[] files = file.getParentFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String suffix = FileUtils.getExtension(file.getName());
                    return FileUtils.containsExtension(FileUtils.IMAGE_EXTENSIONS, suffix);
                }
            });
            if (files != null) {
                Uri[] uris = new Uri[files.length];
                for (int i = 0; i < files.length; i++) {
                    uris[i] = Uri.fromFile(files[i]);
                }
                return uris;
            }
        }
        return null;
    }

    /**
     * Maps the last path segment's extension to the sendUri code: image 4, video 2, audio 3,
     * document 1, otherwise 0; checks run in that order, so an extension in two lists takes the
     * earlier type.
     */
    public static int typeOf(Uri uri) {
        String suffix = FileUtils.getExtension(uri.getLastPathSegment());
        if (FileUtils.containsExtension(FileUtils.IMAGE_EXTENSIONS, suffix)) {
            return 4;
        } else if (FileUtils.containsExtension(FileUtils.VIDEO_EXTENSIONS, suffix)) {
            return 2;
        } else if (FileUtils.containsExtension(FileUtils.AUDIO_EXTENSIONS, suffix)) {
            return 3;
        } else if (FileUtils.containsExtension(FileUtils.DOCUMENT_EXTENSIONS, suffix)) {
            return 1;
        }
        return 0;
    }

    /**
     * Acts only when the content is an FTP browser; it downloads the selection into the app's
     * Download folder and tracks the task in a dialog with request code 2.
     */
    private void startDownload() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("content");
        if (f != null && f instanceof FtpFileBrowser) {
            FtpFileBrowser ftpFragment = (FtpFileBrowser) f;
            List<FileNode> checked = ftpFragment.getSelectedItems();
            Uri dir = downloadDir();
            if (checked != null && checked.size() > 0 && dir != null) {
                // Sorts the selected list in place, so the task receives the nodes in
                // SortComparator order.
                Collections.sort(checked, new FileNode.SortComparator());
                long taskId = TransferManager.getInstance().download(checked, new FileNode(dir, true));
                // A non-positive id means no task was created, so no dialog is shown.
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, getSupportFragmentManager())
                            .setTaskId(taskId)
                            .setRequestCode(2)
                            .setTag("download_task")
                            .show();
                }
            }
            // Multi-select is left even when nothing was selected or the folder could not be made.
            ftpFragment.setMultiSelectMode(false);
        }
    }

    /**
     * Counterpart of startDownload for local media browsers: the sorted selection is uploaded into
     * Upload under the peer's FTP URL.
     */
    private void startUpload() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("content");
        if (f != null && f instanceof MediaFileFragment) {
            MediaFileFragment mediaFragment = (MediaFileFragment) f;
            List<FileNode> checked = mediaFragment.getSelectedItems();
            Uri dir = uploadDir();
            if (checked != null && checked.size() > 0 && dir != null) {
                Collections.sort(checked, new FileNode.SortComparator());
                long taskId = TransferManager.getInstance().upload(checked, new FileNode(dir, true));
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, getSupportFragmentManager())
                            .setTaskId(taskId)
                            .setRequestCode(TaskProgressDialog.REQUEST_UPLOAD)
                            .setTag("upload_task")
                            .show();
                }
            }
            mediaFragment.setMultiSelectMode(false);
        }
    }

    /**
     * For an image URI, asks the current browser for its image URIs; returns null for other file
     * types or when the content is not a browser.
     */
    private Uri[] relatedUrisOf(Uri uri) {
        String suffix = FileUtils.getExtension(uri.getLastPathSegment());
        if (FileUtils.containsExtension(FileUtils.IMAGE_EXTENSIONS, suffix)) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("content");
            if (f != null && f instanceof FileBrowserFragment) {
                FileBrowserFragment fragment = (FileBrowserFragment) f;
                return fragment.getImageUris();
            }
        }
        return null;
    }

    /**
     * Creates the Download folder under the app directory on demand; null when it cannot be made,
     * which stops startDownload.
     */
    private Uri downloadDir() {
        File dir = new File(AppGlobals.getAppDir(), "Download");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return Uri.fromFile(dir);
    }

    private Uri uploadDir() {
        final RemoteSession rs = AppGlobals.getRemoteService();
        if (rs != null && rs.isRunning()) {
            final String ftpUrl = rs.getPeerFtpUrl();
            if (ftpUrl != null) {
                return Uri.withAppendedPath(Uri.parse(ftpUrl), "Upload");
            }
        }
        return null;
    }

    private void enableMultiSelect() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("content");
        if (f != null && f instanceof FileBrowserFragment) {
            FileBrowserFragment fragment = (FileBrowserFragment) f;
            // Has no effect while the content is not a FileBrowserFragment.
            fragment.setMultiSelectMode(true);
        }
    }

    private void refresh() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("content");
        if (f != null && f instanceof FileBrowserFragment) {
            FileBrowserFragment fragment = (FileBrowserFragment) f;
            fragment.reload();
        }
    }

    private void initViews() {
        fab = findViewById(R.id.fab);
        // Hidden until multi-select starts; onPrepareOptionsMenu shows it and sets its icon.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this);

        final View menuLayout = findViewById(R.id.menuLayout);
        menuViews = new View[]{
                menuLayout.findViewById(R.id.favourite),
                menuLayout.findViewById(R.id.image),
                menuLayout.findViewById(R.id.video),
                menuLayout.findViewById(R.id.audio),
                menuLayout.findViewById(R.id.document),
                menuLayout.findViewById(R.id.internalSDCard),
                menuLayout.findViewById(R.id.externalSDCard),
                menuLayout.findViewById(R.id.computer),
                menuLayout.findViewById(R.id.note),
                menuLayout.findViewById(R.id.syncClassroom)
        };

        // Only favorites and the four media categories are restored; a saved storage or remote
        // category falls back to favorites.
        int fileType = savedFileType();
        if (R.id.favourite != fileType
                && R.id.image != fileType
                && R.id.video != fileType
                && R.id.audio != fileType
                && R.id.document != fileType) {
            fileType = R.id.favourite;
        }

        // Every button gets this activity as click listener; the saved category is opened and
        // marked during the same loop.
        for (int i = 0; i < menuViews.length; i++) {
            menuViews[i].setOnClickListener(this);
            if (menuViews[i].getId() == fileType) {
                selectCategory(menuViews[i].getId());
                saveMenuSelection(menuViews[i]);
            }
        }

        if (localStorage) {
            // 仅本地存储
            menuViews[7].setVisibility(View.GONE);
            menuViews[8].setVisibility(View.GONE);
            menuViews[9].setVisibility(View.GONE);
        } else
        // 显示电子书
        if (AppGlobals.ebookLabel != 0) {
            TextView eBookView = menuLayout.findViewById(R.id.ebook);
            eBookView.setVisibility(View.VISIBLE);
            eBookView.setText(AppGlobals.ebookLabel);
            eBookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRequest(new MsgOpenEbook());
                }
            });
        }
    }

    private int savedFileType() {
        // Favorites is the default when nothing has been saved.
        return prefs.getInt("file_type", R.id.favourite);
    }

    @Override
    public void onEnterMultiSelect(FileBrowserFragment fragment) {
        multiSelecting = true;
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onDownloadFinished(TransferTask task) {
        // The cast requires every finished download to be an FtpDownloadTask.
        final File downloadedFile = ((FtpDownloadTask) task).getLocalFile();
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), R.string.download_successful, Snackbar.LENGTH_LONG);
        // The Open action is offered only if the local copy exists when the download finishes.
        if (downloadedFile.exists()) {
            snackbar.setAction(R.string.action_open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A downloaded folder opens in the internal storage browser at its path; the
                    // loop only finds that menu view so it can also be activated.
                    if (downloadedFile.isDirectory()) {
                        for (View view : menuViews) {
                            int id = view.getId();
                            if (id == R.id.internalSDCard) {
                                openCategory(view.getId(), downloadedFile.getAbsolutePath());
                                saveMenuSelection(view);
                            }
                        }
                    } else {
                        FileUtils.openPath(v.getContext(), downloadedFile.getAbsolutePath());
                    }
                }
            });
        }
        snackbar.show();
    }

    @Override
    public void onFileSelected(File file) {
        // With open_file the file opens and the activity stays; otherwise the file URI is returned
        // and the activity finishes.
        if (getIntent().getBooleanExtra("open_file", false)) {
            FileUtils.openFile(this, file);
        } else {
            Intent data = new Intent();
            data.putExtra("uri", Uri.fromFile(file));
            if (getRelatedFiles) {
                data.putExtra("related_uris", relatedUris(file));
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOpenFile(final Uri uri) {
        if (getIntent().getBooleanExtra("open_file", false)) {
            FileUtils.openUri(this, uri);
        } else {
            Intent data = new Intent();
            data.putExtra("uri", uri);
            if (getRelatedFiles) {
                data.putExtra("related_uris", relatedUrisOf(uri));
            }
            setResult(RESULT_OK, data);
            finish();
        }
        return true;
    }

    /**
     * A long press on a local file adds it to the favourites, or removes it when it is one.
     */
    @Override
    public boolean onItemLongPress(View view, FileEntry entry) {
        // handled is false only in a debug build while the session was running at onCreate; the
        // long press is then left to the fragment.
        boolean handled = !AppGlobals.isDebug() || !isConnected();
        // Directories and non-file entries, such as FTP items, are not toggled but still count as
        // handled.
        if (handled && !entry.isDirectory() && "file".equals(entry.getUri().getScheme())) {
            FavoritesManager favorites = FavoritesManager.getInstance();
            // The entry is added when absent and removed when present, so each long press flips
            // its favorite state.
            boolean add = !favorites.contains(entry);
            if (add) {
                favorites.add(entry);
            } else {
                favorites.remove(entry);
            }
            Snackbar.make(findViewById(android.R.id.content),
                    add ? R.string.favorite_added : R.string.favorite_removed, Snackbar.LENGTH_SHORT).show();
        }
        return handled;
    }

    @Override
    public void onExitMultiSelect(FileBrowserFragment f) {
        multiSelecting = false;
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onUploadFinished(TransferTask task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.upload_successful, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onDownloadCancelled(TransferTask task) {
        Snackbar
                .make(findViewById(android.R.id.content), R.string.download_canceled, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onUploadCancelled(TransferTask task) {
        Snackbar
                .make(findViewById(android.R.id.content), R.string.upload_canceled, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v == fab) {
            // Outside multi-select the floating button does nothing.
            if (multiSelecting) {
                if (onlySelectFile) {
                    finishWithSelection();
                } else {
                    // Both are called; each returns at once unless the content fragment is of its
                    // own type.
                    startDownload();
                    startUpload();
                }
            }
            return;
        }
        int id = v.getId();
        int fileType = savedFileType();
        // Reselecting the current category does nothing, which keeps the open folder and
        // selection.
        if (fileType != id) {
            selectCategory(id);
            saveMenuSelection(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.prepareDocumentDir();
        prefs = getPreferences(MODE_PRIVATE);
        localStorage = getIntent().getBooleanExtra("local_storage", false);
        onlySelectFile = getIntent().getBooleanExtra("select_files", false);
        getRelatedFiles = getIntent().getBooleanExtra("get_related_files", false);

        RemoteSession rs = AppGlobals.getRemoteService();
        // Taken once here; isConnected and the long-press and menu rules all use this snapshot.
        connected = rs != null && rs.isRunning();

        setContentView(R.layout.activity_file_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run after prefs and the intent flags are set, because it opens the saved category
        // and reads localStorage.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoteSession rs = AppGlobals.getRemoteService();
        if (rs != null) {
            // Detaches the listener so the session stops calling into the FTP browser after the
            // activity is destroyed.
            rs.setConnectionListener(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_refresh) {
            refresh();
        } else if (id == R.id.action_multi_select) {
            enableMultiSelect();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int id = savedFileType();
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        if (refresh != null) {
            // Refresh is hidden in favorites and during multi-select.
            refresh.setVisible(!multiSelecting && (R.id.favourite != id));
        }
        MenuItem multiSelect = menu.findItem(R.id.action_multi_select);
        if (multiSelect != null) {
            if (multiSelecting) {
                multiSelect.setVisible(false);
                if (onlySelectFile) {
                    fab.setImageResource(R.drawable.ic_action_done);
                } else if (R.id.computer == id || R.id.note == id || R.id.syncClassroom == id) {
                    fab.setImageResource(R.drawable.ic_download);
                } else {
                    fab.setImageResource(R.drawable.ic_upload);
                }
                fab.setVisibility(View.VISIBLE);
            } else {
                // Outside multi-select the action is offered only outside favorites and when the
                // session was running at onCreate.
                multiSelect.setVisible(R.id.favourite != id && isConnected());
                fab.setVisibility(View.GONE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
