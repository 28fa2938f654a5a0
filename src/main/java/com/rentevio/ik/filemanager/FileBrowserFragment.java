/*
 * Browses a directory tree as a RecyclerView list or grid, letting the user open files, descend
 * into directories and pick entries in a multi-select mode. navigateTo lists a path, by default on
 * a background AsyncTask, and hands the entries to FileAdapter. A result that arrives while the
 * fragment is not resumed waits in pendingFiles until onResume. A stack of earlier paths backs the
 * back key. The hosting activity may implement the listener interfaces to take over opening and
 * long presses and to hear of selection and mode changes, while subclasses choose layout, loading
 * style and filter through the protected hooks.
 */
package com.rentevio.ik.filemanager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rentevio.remote.AppResources;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public abstract class FileBrowserFragment extends Fragment
        implements View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The activity is told after every change to the selected set, including clearSelection.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(FileBrowserFragment browser);
    }

    /**
     * Implemented by the host activity. Returning true from either method means the activity
     * handled the event, and the fragment's default is skipped.
     */
    public interface OnFileClickListener {
        boolean onOpenFile(Uri uri);

        boolean onItemLongPress(View view, FileEntry item);
    }


    public interface OnMultiSelectModeListener {
        void onEnterMultiSelect(FileBrowserFragment browser);

        void onExitMultiSelect(FileBrowserFragment browser);
    }

    /**
     * The activity gets the first chance to open the URI; otherwise FileUtils opens it.
     */
    private void openFile(Context context, Uri uri) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof OnFileClickListener) {
            if (((OnFileClickListener) activity).onOpenFile(uri)) return;
        }

        FileUtils.openUri(context, uri);
    }

    /**
     * Reached through a long press. It starts multi-select with this one entry as the only
     * selection, unless the activity consumes the press or the entry is a directory while only
     * files may be selected.
     */
    private void selectItem(View view, FileEntry entry) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof OnFileClickListener) {
            if (((OnFileClickListener) activity).onItemLongPress(view, entry)) return;
        }

        //长按文件夹，不响应选择模式
        if (entry.isDirectory() && adapter.isOnlyFileSelect()) return;

        setMultiSelectMode(true);
        // Entries selected before this press are unselected, so the rows match the selection.
        clearSelection();
        entry.setSelected(true);
        selectedItems.add(entry);
        notifySelectionChanged();
    }


    private FileAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FileFilter fileFilter;
    private int columns; // 网格显示时的列数
    /**
     * This is true from onPreExecute to onPostExecute of an async listing, and navigateTo refuses
     * new paths meanwhile.
     */
    private boolean loading;
    /**
     * Holds the paths navigateTo left behind, bottom first. The current path itself is not on the
     * stack.
     */
    private Stack<String> pathStack = new Stack<>();
    private String currentPath;
    private boolean multiSelectMode;
    /**
     * Holds the entries chosen in multi-select mode. listFiles marks a new entry as selected when
     * this list contains an equal one.
     */
    private List<FileEntry> selectedItems = new ArrayList<>();
    private List<FileEntry> pendingFiles; // 完成获取文件列表的时，Fragment 还没 resume，先不显示，等它 resume 了再显示


    /**
     * Subclasses override these hooks. setup reads them when it builds the adapter and the filter,
     * and navigateTo reads shouldLoadAsync on each call.
     */
    protected boolean isGridLayout() {
        return false;
    }

    protected boolean shouldLoadAsync() {
        return true; // 默认启用异步读取文件列表
    }

    protected FileFilter createFileFilter(String rootPath) {
        return null;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    /**
     * Does nothing before the first navigation sets a current path, or when the mode is unchanged.
     * Leaving the mode clears the selection before the adapter leaves select mode, and the
     * activity is told in both directions.
     */
    public void setMultiSelectMode(boolean multiSelect) {
        String currentPath = getCurrentPath();
        if (currentPath == null) return;
        if (multiSelectMode == multiSelect) return;

        if (multiSelect) {
            multiSelectMode = true;
            adapter.setSelectMode(true);
            if (getActivity() instanceof OnMultiSelectModeListener) {
                ((OnMultiSelectModeListener) getActivity()).onEnterMultiSelect(this);
            }
        } else {
            multiSelectMode = false;
            clearSelection();
            adapter.setSelectMode(false);
            if (getActivity() instanceof OnMultiSelectModeListener) {
                ((OnMultiSelectModeListener) getActivity()).onExitMultiSelect(this);
            }
        }
    }

    /**
     * Unmarks each selected entry, empties the list, tells the activity and redraws every row.
     */
    public void clearSelection() {
        for (FileEntry item : selectedItems) {
            item.setSelected(false);
        }
        selectedItems.clear();
        notifySelectionChanged();
        adapter.notifyDataSetChanged();
    }

    private void notifySelectionChanged() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof OnSelectionChangedListener) {
            ((OnSelectionChangedListener) activity).onSelectionChanged(this);
        }
    }

    /**
     * Copies each selected entry into a FileNode with its URI, directory flag, size and child
     * count.
     */
    public ArrayList<FileNode> getSelectedItems() {
        ArrayList<FileNode> uris = new ArrayList<>(selectedItems.size());
        for (FileEntry item : selectedItems) {
            FileNode node = new FileNode(item.getUri(), item.isDirectory());
            node.size = item.size;
            node.childCount = item.childCount;
            uris.add(node);
        }
        return uris;
    }

    private boolean isOnlyFileSelect() {
        return adapter.isOnlyFileSelect();
    }

    /**
     * Returns null rather than an empty array when there is no adapter, no item or no image among
     * the loaded items. Only items whose name extension is in FileUtils.IMAGE_EXTENSIONS are kept,
     * in list order.
     */
    public Uri[] getImageUris() {
        if (adapter == null) return null;
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) return null;

        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            FileEntry item = adapter.getItem(i);
            String ext = FileUtils.getExtension(item.getName());
            if (FileUtils.containsExtension(FileUtils.IMAGE_EXTENSIONS, ext)) {
                uris.add(item.getUri());
            }
        }
        if (uris.size() <= 0) return null;

        final Uri[] arr = new Uri[uris.size()];
        uris.toArray(arr);
        return arr;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The bottom of the stack is the first path shown; while nothing has been pushed, that is
     * the current path.
     */
    private String getRootPath() {
        return pathStack.empty() ? currentPath : pathStack.get(0);
    }

    private void setCurrentPath(String path) {
        currentPath = path;
    }

    /**
     * The current path is pushed before switching unless it equals the target, so reloading the
     * same directory leaves the stack alone. For example, at /a, navigateTo("/a/b") pushes /a and
     * makes /a/b current.
     */
    protected void navigateTo(String path) {
        if (loading) return;

        String curPath = getCurrentPath();
        if (curPath != null && !curPath.equals(path)) {
            pathStack.push(curPath);
        }
        setCurrentPath(path);
        if (shouldLoadAsync()) {
            // The old rows are cleared at once, so stale entries are not shown while the new
            // listing loads.
            adapter.clearItems();
            new AsyncTask<String, Void, List<FileEntry>>() {

                @Override
                protected List<FileEntry> doInBackground(String... paths) {
                    return listFiles(paths[0]);
                }

                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the main thread during execute, so loading is already
                    // true when navigateTo returns.
                    loading = true;
                    if (isResumed()) progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(List<FileEntry> result) {
                    loading = false;
                    // A null result changes nothing; the listFiles shown here always returns a
                    // list, which is empty when the directory cannot be read.
                    if (result == null) return;

                    if (isResumed()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        adapter.setItems(result);
                        pendingFiles = null;
                    } else {
                        // The result is kept for onResume to apply, and onDestroyView drops it.
                        pendingFiles = result;
                    }

                }
            }.execute(path);
        } else {
            // This is the synchronous route for subclasses that turn off async loading; it neither
            // sets the loading flag nor shows the progress bar.
            List<FileEntry> fileEntries = listFiles(path);
            if (fileEntries != null) {
                adapter.setItems(fileEntries);
                pendingFiles = null;
            }
        }
    }

    /**
     * Lists the direct children, through fileFilter when one is set. A directory is kept only with
     * at least one child passing the same filter, and its child count is that number. Files get a
     * child count of 1 and their modification time, and the result is sorted with
     * FileEntry.FileEntryComparator.
     */
    protected List<FileEntry> listFiles(String path) {
        File file = new File(path);
        File[] files = null;
        if (fileFilter != null) {
            files = file.listFiles(fileFilter);
        } else {
            files = file.listFiles();
        }
        if (files == null || files.length == 0) return new ArrayList<>();

        List<FileEntry> list = new ArrayList<>();
        for (File child : files) {
            FileEntry fileEntry = new FileEntry(Uri.fromFile(child), child.isDirectory());
            fileEntry.size = child.length();
            // Uses FileEntry's equals, so an entry counts as selected when the selected list holds
            // one equal to it.
            fileEntry.setSelected(selectedItems.contains(fileEntry));

            if (fileEntry.isDirectory()) {
                File[] childFiles = null;
                if (fileFilter != null) {
                    childFiles = child.listFiles(fileFilter);
                } else {
                    childFiles = child.listFiles();
                }
                if (childFiles != null) {
                    fileEntry.childCount = childFiles.length;
                }

                // Empty directories, and those whose every child is filtered out, are left out of
                // the list.
                if (fileEntry.childCount <= 0) continue;
                list.add(fileEntry);
            } else {
                fileEntry.childCount = 1; // file 的 childCount 固定为 1
                fileEntry.lastModified = child.lastModified();
                list.add(fileEntry);
            }
        }
        Collections.sort(list, new FileEntry.FileEntryComparator());
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();
        // A reused grid adapter keeps its columns.
        LinearLayoutManager layoutManager = adapter != null && adapter.isGridMode()
                ? new GridLayoutManager(context, columns) : new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        FrameLayout layout = new FrameLayout(getActivity());

        // recyclerView must exist before any setup call below, because setup installs its layout
        // manager and adapter.
        recyclerView = (RecyclerView) inflater.inflate(AppResources.LayoutRes.recyclerview, container,/*attachToRoot=*/false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnKeyListener(this);
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();
        // Saved state comes first, then a reused adapter, then the arguments. With none of these,
        // setup browses from the filesystem root.
        if (savedInstanceState != null) {
            setup(
                    savedInstanceState.getString("root_path"),
                    savedInstanceState.getString("init_path"),
                    savedInstanceState.getBoolean("multi_select_mode", false),
                    savedInstanceState.getBoolean("only_select_file", false),
                    savedInstanceState.getInt("columns", 0)
            );
        } else {
            if (this.currentPath != null && adapter != null) {
                // 复用 Adapter
                recyclerView.setAdapter(adapter);
                // The path equals the current one, so navigateTo reloads it without pushing onto
                // the stack.
                navigateTo(this.currentPath);
            } else {
                Bundle arguments = getArguments();
                if (arguments != null) {
                    setup(
                            arguments.getString("root_path"),
                            arguments.getString("init_path"),
                            arguments.getBoolean("multi_select_mode", false),
                            arguments.getBoolean("only_select_file", false),
                            arguments.getInt("columns", 0)
                    );
                } else {
                    setup(null, null, false, false, 0);
                }
            }
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.addView(recyclerView, layoutParams);

        // Created here and shown in onResume when a load is still running.
        progressBar = new ProgressBar(getActivity());
        progressBar.setVisibility(View.INVISIBLE);
        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.addView(progressBar, layoutParams);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A listing that arrives after the view is gone is not applied to a later view.
        pendingFiles = null;
    }

    /**
     * Builds a new adapter and filter for rootPath, which defaults to the separator, then
     * navigates. A columns value above zero turns on the adapter's grid mode. An initPath that is
     * an existing directory other than the root is opened with the root pushed beneath it, so back
     * returns to the root; otherwise the root is shown.
     */
    private void setup(String rootPath, String initPath,
                       boolean multiSelect, boolean onlySelectFile, int columns) {
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = File.separator;
        }
        fileFilter = createFileFilter(rootPath); // 创建文件名过滤器

        adapter = new FileAdapter(this, isGridLayout(), columns > 0);
        adapter.setOnlyFileSelect(onlySelectFile); // 只选择文件

        multiSelectMode = multiSelect;
        this.columns = columns;
        if (multiSelectMode) {
            adapter.setSelectMode(true);
            if (getActivity() instanceof OnMultiSelectModeListener) {
                ((OnMultiSelectModeListener) getActivity()).onEnterMultiSelect(this);
            }
        } else {
            adapter.setSelectMode(false);
        }

        if (adapter.isGridMode()) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), this.columns);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.setAdapter(adapter);

        if (TextUtils.isEmpty(initPath) || initPath.equals(rootPath)) {
            navigateTo(rootPath);
        } else {
            File file = new File(initPath);
            if (file.exists() && file.isDirectory()) {
                // For example, root /sdcard and init /sdcard/Download, an existing directory, give
                // a stack of [/sdcard] with /sdcard/Download current.
                pathStack.push(rootPath);
                navigateTo(initPath);
            } else {
                navigateTo(rootPath);
            }
        }
    }

    /**
     * Lists the current directory again; navigateTo's guard ignores this while a listing is
     * loading.
     */
    public void reload() {
        String curPath = getCurrentPath();
        if (curPath != null) navigateTo(curPath);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multi-select mode a click toggles the entry and redraws only its row. Otherwise a
        // directory is opened with navigateTo and a file through openFile.
        FileEntry entry = adapter.getItem(position);
        if (multiSelectMode) {
            // Directories cannot be toggled when only files may be selected.
            if (entry.isDirectory() && adapter.isOnlyFileSelect()) return;

            entry.setSelected(!entry.isSelected());
            if (entry.isSelected()) {
                selectedItems.add(entry);
            } else {
                selectedItems.remove(entry);
            }
            notifySelectionChanged();
            adapter.refreshItemView(view);
        } else {
            if (entry.isDirectory()) {
                navigateTo(entry.getUri().getPath());
            } else {
                openFile(view.getContext(), entry.getUri());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(view, adapter.getItem(position));
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (multiSelectMode) { // 多选模式，返回键取消选择
                setMultiSelectMode(false);
                return true;
            } else if (!pathStack.isEmpty()) { // 返回上一级目录
                // Swallowed while a listing loads, since navigateTo would drop the popped path.
                if (loading) return true;
                // The second pop is pushed back by navigateTo. For example, a stack of [/, /a] at
                // /a/b pops /a, makes / current and empties the stack, then navigateTo("/a")
                // pushes / again and shows /a. With a stack of [/], the current path becomes null,
                // so nothing is pushed.
                String toPath = pathStack.pop();
                if (pathStack.isEmpty()) {
                    setCurrentPath(null);
                } else {
                    setCurrentPath(pathStack.pop());
                }
                navigateTo(toPath);
                return true;
            }
        }
        // Returning false lets the back key reach other handlers when there is neither a selection
        // mode to leave nor a level to go up.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar is shown only on a resumed fragment, so its visibility is synced here with any
        // load still running.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        if (pendingFiles != null) {
            adapter.setItems(pendingFiles);
            pendingFiles = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the root and the current path are saved, so setup rebuilds the stack as just the
        // root below the current path.
        outState.putString("root_path", getRootPath());
        outState.putString("init_path", getCurrentPath());
        outState.putBoolean("multi_select_mode", isMultiSelectMode());
        outState.putBoolean("only_select_file", isOnlyFileSelect());
        outState.putInt("columns", columns);
    }
}
