/*
 * Keeps the user's favorite files as one in-memory list of path and name pairs and persists it as
 * a JSON array in a file named favorites in the app's files directory. The first getInstance call
 * builds the instance, which loads the file once. After that, each change rewrites the whole file
 * from the list. add, remove, removeAt, clear and contains are synchronized on the instance, while
 * getFavorites hands out the live list itself, which FavoritesAdapter reads directly.
 */
package com.rentevio.ik.filemanager;

import android.util.JsonWriter;

import com.rentevio.remote.AppGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FavoritesManager {

    private static FavoritesManager instance;

    /**
     * The lock is only taken while no instance exists, and the second null check inside it keeps
     * two threads from both creating one.
     */
    public static FavoritesManager getInstance() {
        if (instance == null) {
            synchronized (FavoritesManager.class) {
                if (instance == null) {
                    instance = new FavoritesManager();
                }
            }
        }
        return instance;
    }

    public static class Favorite {
        public String path;
        public String name;

        /**
         * The constructor is private, so entries are made only by this manager, either from the
         * file or from a FileEntry.
         */
        private Favorite(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private List<Favorite> favorites = new ArrayList<>();
    private File filesDir;
    private File favoritesFile;

    private FavoritesManager() {
        filesDir = AppGlobals.getApplication().getFilesDir();
        favoritesFile = new File(filesDir, "favorites");
        load();
    }

    private void load() {
        // A missing or empty file leaves the list empty.
        if (!favoritesFile.exists() || favoritesFile.length() <= 0) return;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(favoritesFile);
            // The buffer is sized to the whole file, which is decoded as UTF-8 and parsed as one
            // array.
            byte[] bytes = new byte[(int) favoritesFile.length()];
            fis.read(bytes);
            String json = new String(bytes, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);
            // The list is cleared only after the array parses. If a later object lacks path or
            // name, the entries added before it stay in the list and the error is only printed.
            favorites.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Favorite favorite = new Favorite(jsonObject.getString("path"), jsonObject.getString("name"));
                favorites.add(favorite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void save() {
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        OutputStreamWriter osw = null;
        JsonWriter jsonWriter = null;
        try {
            // The file is overwritten with every favorite in list order, each as an object with
            // path and name keys; an I/O failure is only printed.
            osw = new OutputStreamWriter(new FileOutputStream(favoritesFile), "UTF-8");
            jsonWriter = new JsonWriter(osw);
            jsonWriter.beginArray();

            for (Favorite favorite : favorites) {
                jsonWriter.beginObject();
                jsonWriter.name("path").value(favorite.path);
                jsonWriter.name("name").value(favorite.name);
                jsonWriter.endObject();
            }

            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized void removeAt(int position) {
        this.favorites.remove(position);
        save();
    }

    public synchronized void add(FileEntry entry) {
        for (Favorite favorite : favorites) {
            // Favorites are matched by the path of the entry's URI, so a path already present is
            // never added a second time.
            if (favorite.path.equals(entry.getUri().getPath())) {
                return; //此文件已存在收藏夹，直接返回
            }
        }

        Favorite favorite = new Favorite(entry.getUri().getPath(), entry.getName());
        this.favorites.add(favorite);
        save();
    }

    public synchronized void clear() {
        // Skips rewriting the file when nothing is stored.
        if (this.favorites.size() > 0) {
            this.favorites.clear();
            save();
        }
    }

    public synchronized boolean contains(FileEntry entry) {
        for (Favorite favorite : favorites) {
            if (favorite.path.equals(entry.getUri().getPath())) {
                return true; //此文件已存在收藏夹
            }
        }
        return false;
    }

    public synchronized void remove(FileEntry entry) {
        // The index is counted alongside the loop so that only the first matching favorite is
        // removed. Breaking right after the removal stops iteration over a list that has just
        // changed.
        int i = 0;
        for (Favorite favorite : favorites) {
            if (favorite.path.equals(entry.getUri().getPath())) {
                this.favorites.remove(i);
                save();
                break;
            }
            i++;
        }
    }

    public List<Favorite> getFavorites() {
        // This is the live list, not a copy, and changes made through it are neither locked nor
        // written to the file.
        return favorites;
    }
}
