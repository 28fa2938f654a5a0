/*
 * Talks to a school portal's HTTP API from one shared instance, and keeps the logged-in user's
 * details between runs. A session map lives in memory and is written to shared preferences as
 * JSON. Cookies are kept per host in memory and sent with every request through one OkHttp client.
 * Every call goes through sendRequest, which calls onStart on the caller's thread, runs the
 * request in the background and posts onSuccess or onFailure to the app's handler. Login saves the
 * account and password, and parseLoginResponse then turns the reply into the rest of the session.
 * The session setters change only memory until saveSession or clearSession writes it out.
 */
package com.rentevio.smartclass.student.api;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.TimeRange;
import com.rentevio.smartclass.student.album.AlbumItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmartClassApi {
    /**
     * Filled by the static block below with at most one entry, the stored server; when loadServer
     * returns null the list starts empty.
     */
    public final static List<ServerEntry> servers = Collections.synchronizedList(new ArrayList<ServerEntry>());
    private static SmartClassApi instance;

    static {
        ServerEntry server = loadServer();
        if (server != null) {
            servers.add(server);
        }
    }

    /**
     * Creates the instance on first use, and that first call does the work of reading the stored
     * session and building the HTTP client on whatever thread makes it.
     */
    public static SmartClassApi getInstance() {
        if (instance == null) {
            synchronized (SmartClassApi.class) {
                if (instance == null) {
                    instance = new SmartClassApi();
                }
            }
        }
        return instance;
    }

    /**
     * Writes under the same keys that loadServer and getServerApi read; apply() returns before the
     * data reaches disk, and the servers list is not changed here.
     */
    public static void saveServer(ServerEntry server) {
        App.getPrefs().edit().putString("smartclass_server_api", server.getUrl())
                .putString("smartclass_server_name", server.getName())
                .apply();
    }

    /**
     * Pairs the stored API URL with the stored name, which is empty when no name was saved; the
     * URL has already lost any trailing separator in getServerApi.
     */
    public static ServerEntry loadServer() {
        String url = getServerApi();
        ServerEntry server = null;
        if (url != null) {
            SharedPreferences prefs = App.getPrefs();
            server = new ServerEntry(prefs.getString("smartclass_server_name", ""), url);
        }
        return server;
    }

    private static String getServerApi() {
        // When no server was saved, a built-in default is used; then one trailing separator is
        // removed, because every caller appends a path that starts with a slash, so ".../api/"
        // becomes ".../api" and the joined URL has no double slash.
        String apiUrl = App.getPrefs().getString("smartclass_server_api", "http://api.learning-portal.example");
        if(!TextUtils.isEmpty(apiUrl) && apiUrl.endsWith(File.separator)){
            apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
        }
        return apiUrl;
    }

    /** Base of the portal's web pages; the preference points it at another portal. */
    private static String getServerWeb() {
        return App.getPrefs().getString("smartclass_server_web", "http://www.learning-portal.example");
    }

    /**
     * Keeps cookies only in memory, keyed by host name alone, so they are gone when the process
     * ends and are shared by every path and scheme on that host.
     */
    private static class CookieJarImpl implements CookieJar {
        private final HashMap<String, List<Cookie>> mMapCookies = new HashMap<>();

        /**
         * Used by getCookieHeader with a plain URL string; unlike loadForRequest it returns null,
         * not an empty list, for a malformed URL, a URL HttpUrl won't take, or a host with no
         * cookies.
         */
        private synchronized List<Cookie> loadCookies(String url) {
            try {
                HttpUrl httpUrl = HttpUrl.get(new java.net.URL(url));
                if (httpUrl != null) {
                    return mMapCookies.get(httpUrl.host());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            // Every request to a host gets the same stored list; a host with nothing stored gets a
            // fresh empty list, which OkHttp treats as no Cookie header.
            List<Cookie> cookies = mMapCookies.get(url.host());
            if (cookies == null) {
                cookies = new ArrayList<Cookie>();
            }
            return cookies;
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            Log.e(url.toString(), "Set-Cookie");
            if(cookies != null){
                for (Cookie cookie : cookies) {
                    Log.e("-->", cookie.name());
                }
            }
            // 新的 cookie 替换同名（同域、同路径）的旧 cookie，其余旧 cookie 保留
            List<Cookie> stored = new ArrayList<>();
            List<Cookie> previous = mMapCookies.get(url.host());
            if (previous != null) {
                for (Cookie old : previous) {
                    // An old cookie survives only if no incoming cookie matches it on all three of
                    // name, domain and path; e.g. stored [A, B] plus incoming [B'] with B'
                    // matching B gives [A, B'], with new cookies always placed last.
                    boolean replaced = false;
                    for (Cookie cookie : cookies) {
                        replaced |= cookie.name().equals(old.name()) && cookie.domain().equals(old.domain()) && cookie.path().equals(old.path());
                    }
                    if (!replaced) {
                        stored.add(old);
                    }
                }
            }
            stored.addAll(cookies);
            // A new list is stored each time, so a list already handed to a running request by
            // loadForRequest is never changed under it.
            mMapCookies.put(url.host(), stored);
        }
    }

    /**
     * Keeps the user's fields as string pairs; put, get and clear touch only memory, and nothing
     * reaches preferences until persist runs.
     */
    private static class SessionStore {
        private final SharedPreferences prefs;
        private final HashMap<String, String> values;

        SessionStore(SharedPreferences prefs) {
            this.prefs = prefs;
            String json = prefs.getString("smartclass_session", null);
            if (json != null) {
                // The anonymous TypeToken subclass carries the generic type, so Gson builds a map
                // of strings rather than untyped values.
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                values = new Gson().fromJson(json, type);
            } else {
                values = new HashMap<>();
            }
        }

        SessionStore put(String key, String val) {
            values.put(key, val);
            return this;
        }

        String get(String key) {
            return values.get(key);
        }

        void clear() {
            values.clear();
        }

        void persist() {
            synchronized (this) {
                // Writes the whole map in one go, replacing the earlier JSON; apply() returns
                // before the write reaches disk.
                prefs.edit().putString("smartclass_session", new Gson().toJson(values)).apply();
            }
        }
    }

    private final SessionStore session;
    private final Handler handler;
    private final CookieJarImpl cookieJar;
    /**
     * One client serves every request, so all of them share this cookie jar, the 10-second connect
     * and read timeouts, and the cookies that any response sets.
     */
    private final OkHttpClient client;

    private SmartClassApi() {
        session = new SessionStore(App.getPrefs());
        cookieJar = new CookieJarImpl();
        // sendRequest posts results to this handler, so onSuccess and onFailure run on its thread
        // while onStart runs on the thread that started the request.
        handler = App.getMainHandler();
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    private void sendRequest(final String url, RequestBody body, final int requestId, final ApiCallback callback) {
        final Request request;
        // A null body means a GET; any body makes the request a POST.
        if(body == null){
            request = new Request.Builder()
                    .url(url).build();
        }else{
            request = new Request.Builder()
                    .url(url).post(body).build();
        }

        // Told before the request goes out, so whatever onStart shows is in place before
        // onSuccess or onFailure (posted from the network thread) can take it down.
        if (callback != null) {
            callback.onStart(requestId);
        }

        // enqueue returns at once and runs the call on OkHttp's own threads, so the callbacks
        // below run off the handler thread until they post.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Timeouts and connection errors all reach the callback the same way, as onFailure
                // with a null body; the exception is only printed.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(requestId, null);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every HTTP status, 404 and 500 included, ends up in onSuccess with whatever body
                // came back, so callers judge success from the JSON. The body is read here on the
                // network thread before posting, and a missing body becomes "".
                final String result = response.body() != null ? response.body().string() : "";
                Log.i("response", result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuccess(requestId, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * The requestId given to a request is handed back unchanged, so one callback object can serve
     * several requests and tell them apart.
     */
    public interface ApiCallback {
        void onStart(int requestId);
        void onSuccess(int requestId, String body);
        void onFailure(int requestId, String body);
    }

    /** The callback of {@link #upload}: the same three calls as ApiCallback. */
    public interface UploadCallback extends ApiCallback {
    }

    /**
     * Like the setters below, this changes only the in-memory session and returns this so calls
     * can be chained, usually ending in saveSession.
     */
    public SmartClassApi setAlias(String alias) {
        session.put("alias", alias);
        return this;
    }

    private SmartClassApi setAccount(String account) {
        session.put("account", account);
        return this;
    }

    public SmartClassApi setPhoto(String photo) {
        session.put("photo", photo);
        return this;
    }

    private SmartClassApi setPassword(String pwd) {
        session.put("password", pwd);
        return this;
    }

    private SmartClassApi setUserId(String userId) {
        session.put("userID", userId);
        return this;
    }

    private SmartClassApi setClassId(String classId) {
        session.put("classID", classId);
        return this;
    }

    private SmartClassApi setClassName(String className) {
        session.put("className", className);
        return this;
    }

    private SmartClassApi setSchoolId(String schoolId) {
        session.put("schoolID", schoolId);
        return this;
    }

    private SmartClassApi setSchoolName(String schoolName) {
        session.put("schoolName", schoolName);
        return this;
    }

    private SmartClassApi setAccessToken(String token) {
        session.put("accessToken", token);
        return this;
    }

    public String getAlias() {
        return session.get("alias");
    }

    public String getAccount() {
        return session.get("account");
    }

    public String getAvatar() {
        return session.get("photo");
    }

    public String getPassword() {
        return session.get("password");
    }

    public String getClassId() {
        return session.get("classID");
    }

    public String getClassName() {
        return session.get("className");
    }

    private String getSchoolId() {
        return session.get("schoolID");
    }

    public String getAccessToken() {
        return session.get("accessToken");
    }

    public String getUserId() {
        return session.get("userID");
    }

    public SmartClassApi setLoggedIn(boolean loggedIn) {
        session.put("login", String.valueOf(loggedIn));
        // Logging out also drops the cached timetable, so fetchTimetable's fallback after a
        // network failure cannot show the lessons of the user who was logged in before.
        if (!loggedIn) {
            setTimetableData(null);
        }
        return this;
    }

    private String getTimetableData() {
        String json = session.get("timetableData");
        // A missing cache becomes "", which JSONObject rejects, so parseTimetable then reports
        // (null, null).
        if (json == null) {
            json = "";
        }
        return json;
    }

    private void setTimetableData(String json) {
        session.put("timetableData", json);
    }

    public String getAutoLoginUrl(){
        // Account and password are each passed through Uri.encode, so characters such as & or
        // spaces cannot break the query string.
        return getServerWeb() + "/JumpPageByApp.aspx?LoginName=" + Uri.encode(getAccount()) + "&Password=" + Uri.encode(getPassword()) + "&code=0000&isfromapp=1";
    }

    public String getWrongQuestionUrl(){
        // The user and school IDs are appended as they are, without encoding.
        return getServerWeb() + "/Views/Api/WrongMain.aspx?UserID=" + getUserId() + "&OAID=" + getSchoolId();
    }

    public String getWorkListUrl(){
        return getServerWeb() + "/Views/Api/MyWorkList.aspx?UserID=" + getUserId() + "&OAID=" + getSchoolId();
    }

    public boolean isLoggedIn() {
        String isLoggedIn = session.get("login");
        // Only the string "true", in any letter case, counts as logged in; a missing key counts as
        // logged out.
        return isLoggedIn != null ? Boolean.valueOf(isLoggedIn) : false;
    }

    public void clearSession() {
        // Writes an empty map, which also removes the cached timetable; the cookie jar and the
        // servers list stay as they are.
        session.clear();
        session.persist();
    }

    public void saveSession() {
        session.persist();
    }

    /**
     * Joins the host's cookies into one Cookie header value, e.g. a=1 and b=2 give "a=1; b=2";
     * returns null when the URL can't be parsed or the host has no cookies, so callers must check
     * before using it.
     */
    public String getCookieHeader(String url) {
        List<Cookie> cookies = cookieJar.loadCookies(url);
        String cookieHeader = null;
        if (cookies != null && cookies.size() > 0) {
            cookieHeader = "";
            for (Cookie cookie : cookies) {
                cookieHeader += (cookieHeader.isEmpty() ? "" : "; ") + cookie.name() + "=" + cookie.value();
            }
        }
        return cookieHeader;
    }

    public void login(final int requestId, final String account, final String password, final ApiCallback callback) {
        // The account and password are stored before the request goes out, so they stay saved even
        // if the login fails; the raw reply goes to the callback, and parseLoginResponse is what
        // turns it into the rest of the session.
        setAccount(account).setPassword(password);
        saveSession();
        sendRequest(getServerApi() + "/Home/GetUserInfo?loginName=" + Uri.encode(account) + "&password=" + PasswordEncoder.encode(password), null, requestId, callback);
    }

    public interface TimetableCallback {
        void onLoaded(TimeRange[] timeRanges, String[][] timetable);
    }

    public void fetchTimetable(final TimetableCallback callback) {
        // Runs with requestId 0 and an empty onStart. On success the raw body is cached before
        // parsing, whatever its success field says. After a network failure the last cached body
        // is parsed instead, or "" when nothing was cached.
        sendRequest(getServerApi() + "/Home/GetLessonTable?orgID=" + getClassId() + "&OAID=" + getSchoolId() + "&UserID=" + getUserId(), null, 0, new ApiCallback() {
            @Override
            public void onStart(int requestId) {
                // do nothing
            }

            @Override
            public void onFailure(int requestId, String body) {
                parseTimetable(getTimetableData(), callback);
            }

            @Override
            public void onSuccess(int requestId, String body) {
                setTimetableData(body);
                parseTimetable(body, callback);
            }
        });
    }

    /**
     * Calls back with (null, null) both when the JSON is malformed and when the success field is
     * not "10000", so the callback cannot tell these two cases apart.
     */
    private void parseTimetable(String body, TimetableCallback callback) {
        try {
            JSONObject json = new JSONObject(body);
            TimeRange[] timeRanges = null;
            String[][] timetable = null;
            if ("10000".equals(json.getString("success"))) {
                final JSONArray timeTables = json.getJSONArray("Data");
                // There is one TimeRange per Data row. The grid is indexed as timetable[day][row],
                // with Monday at 0 through Sunday at 6, and every cell starts as "" so a day the
                // JSON leaves null stays blank.
                timeRanges = new TimeRange[timeTables.length()];
                timetable = new String[7][];
                for (int i = 0; i < timetable.length; i++) {
                    timetable[i] = new String[timeRanges.length];
                    for (int j = 0; j < timetable[i].length; j++) {
                        timetable[i][j] = "";
                    }
                }
                // Row i of Data fills column i of every day, with its start and end times going
                // into timeRanges[i].
                for (int i = 0; i < timeTables.length(); i++) {
                    JSONObject row = timeTables.getJSONObject(i);
                    timeRanges[i] = new TimeRange(row.getString("StartTime"), row.getString("EndTime"));
                    if (!row.isNull("Monday")) {
                        timetable[0][i] = row.getString("Monday");
                    }
                    if (!row.isNull("Tuesday")) {
                        timetable[1][i] = row.getString("Tuesday");
                    }
                    if (!row.isNull("Wednesday")) {
                        timetable[2][i] = row.getString("Wednesday");
                    }
                    if (!row.isNull("Thursday")) {
                        timetable[3][i] = row.getString("Thursday");
                    }
                    if (!row.isNull("Friday")) {
                        timetable[4][i] = row.getString("Friday");
                    }
                    if (!row.isNull("Saturday")) {
                        timetable[5][i] = row.getString("Saturday");
                    }
                    if (!row.isNull("Sunday")) {
                        timetable[6][i] = row.getString("Sunday");
                    }
                }

                // drop empty weekend days from the end
                int lastRow = timetable.length - 1;
                // Only Sunday and Saturday (indexes 6 and 5) can be dropped, and only from the
                // end. If Saturday has a lesson and Sunday is blank, lastRow becomes 5 and six
                // days remain. If both are blank, lastRow becomes 4 and five remain. A blank
                // Saturday before a Sunday with lessons is kept.
                for (int i = timetable.length - 1; i >= 5; i--) {
                    String[] row = timetable[i];
                    if (isBlankRow(row)) {
                        lastRow = i - 1;
                    } else {
                        break;
                    }
                }

                int rowCount = lastRow + 1;
                if (timetable.length != rowCount) {
                    String[][] newRows = new String[rowCount][];
                    // Copies references to the day arrays, so the shorter grid shares its rows
                    // with the one it replaces.
                    System.arraycopy(timetable, 0, newRows, 0, rowCount);
                    timetable = newRows;
                }
            }
            callback.onLoaded(timeRanges, timetable);
        } catch (JSONException ex) {
            ex.printStackTrace();
            callback.onLoaded(null, null);
        }
    }

    /**
     * A null or zero-length array, or one whose cells are all null or empty, counts as blank; an
     * empty Data list therefore makes both weekend days blank.
     */
    private boolean isBlankRow(String[] strings) {
        if (strings == null || strings.length == 0) {
            return true;
        }
        for (String s : strings) {
            if (!TextUtils.isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on success, and otherwise a message. The message is ErrorMsg when the Success
     * flag inside Data is false, errormsg (lower case) when the outer success field is not
     * "10000", and the parsing-error string for malformed JSON or a missing field.
     */
    public String parseLoginResponse(String body) {
        try{
            JSONObject json = new JSONObject(body);
            String errMsg = null;
            if ("10000".equals(json.getString("success"))) {
                json = json.getJSONObject("Data");
                if (json.getBoolean("Success")) {
                    json = json.getJSONObject("UserInfo");
                    String userId = json.getString("UserID");
                    String realName = json.getString("RealName");
                    // The current time is appended as a query parameter, so each login gives a
                    // different photo URL even when the picture ID has not changed.
                    String photoUrl = json.getString("PictureFileID") + "?time=" + System.currentTimeMillis();
                    String schoolId = null;
                    String schoolName = null;
                    String classID = null;
                    String className = null;
                    JSONArray dataList = json.getJSONArray("DataList");
                    // School and class come from the first entry whose GroupRoleID is 1, and from
                    // its first organization only. If no entry matches, all four stay null and are
                    // stored as null. An entry with an empty OrganizationList throws, which
                    // returns the parsing-error string.
                    for (int i = 0; i < dataList.length(); i++) {
                        json = dataList.getJSONObject(i);
                        if (json.getInt("GroupRoleID") == 1) {
                            schoolId = json.getString("OAID");
                            schoolName = json.getString("SchoolName");
                            JSONArray organizationList = json.getJSONArray("OrganizationList");
                            JSONObject organization = organizationList.getJSONObject(0);
                            classID = organization.getString("OrganizationID");
                            className = organization.getString("OrganizationName");
                            break;
                        }
                    }
                    // Nothing is written until every lookup above has succeeded, so a JSON error
                    // part-way through leaves the session unchanged. The access token is cleared,
                    // and the chain ends by persisting.
                    setUserId(userId)
                            .setSchoolId(schoolId)
                            .setSchoolName(schoolName)
                            .setClassId(classID)
                            .setClassName(className)
                            .setAccessToken(null)
                            .setAlias(realName)
                            .setPhoto(photoUrl)
                            .setLoggedIn(true)
                            .saveSession();
                } else {
                    errMsg = json.getString("ErrorMsg");
                }
            } else {
                errMsg = json.getString("errormsg");
            }
            return errMsg;
        }catch (JSONException ex){
            ex.printStackTrace();
            return App.getInstance().getString(R.string.toast_parsing_error);
        }
    }

    public void saveUser(String account, String realName, String photoUrl, String classID, String className) {
        // The account is stored as the user ID too, while the school ID and school name are left
        // as they were.
        setAccount(account)
                .setUserId(account)
                .setAlias(realName)
                .setPhoto(photoUrl)
                .setClassId(classID)
                .setClassName(className)
                .saveSession();
    }

    /**
     * On success the returned Url becomes the stored photo and is saved, and null is returned;
     * otherwise the result is ErrorMsg or the parsing-error string.
     */
    public String applyAvatar(String body) {
        try{
            JSONObject json = new JSONObject(body);
            String errMsg = null;
            if ("10000".equals(json.getString("success"))) {
                json = json.getJSONObject("Data");
                String avatar = json.getString("Url");
                setPhoto(avatar).saveSession();
            } else {
                errMsg = json.getString("ErrorMsg");
            }
            return errMsg;
        }catch (JSONException ex){
            ex.printStackTrace();
            return App.getInstance().getString(R.string.toast_parsing_error);
        }
    }

    public void fetchClassFiles(final int requestId, String fileType, final ApiCallback callback){
        // The class ID and fileType are appended without encoding.
        String url = getServerApi() + "/File/GetClassFiles?orgID=" + getClassId() + "&FileType=" + fileType;
        sendRequest(url, null, requestId, callback);
    }

    public void upload(final int requestId, File photoFile, final ApiCallback callback){
        // When the path is not an existing regular file, the method returns without calling the
        // callback at all, not even onStart.
        if(!photoFile.isFile() || !photoFile.exists()){
            return;
        }

        String name = photoFile.getName();
        String suffix = "";
        // Splits at the last dot: "IMG_01.JPG" gives suffix "jpg" and name "IMG_01", a name with
        // no dot gives suffix "" and keeps the whole name, and ".png" gives suffix "png" with an
        // empty name.
        int index = name.lastIndexOf('.');
        if(index != -1){
            suffix = name.substring(index + 1).toLowerCase();
            name = name.substring(0, index);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The file is read from disk only when the request body is written, so it has to stay in
        // place until the call runs.
        final RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), photoFile);
        // The file part is sent with the full original name including the extension, while
        // FileName carries the name without it.
        builder.addFormDataPart("file", photoFile.getName(), requestBody);
        builder.addFormDataPart("OAID", getSchoolId());
        builder.addFormDataPart("CreateUID", getUserId());
        builder.addFormDataPart("FileExt", suffix);
        builder.addFormDataPart("FileName", name);
        builder.addFormDataPart("FileSize", String.valueOf(photoFile.length()));
        builder.addFormDataPart("RealName", getAlias());

        String url = getServerApi() + "/Home/UpdateMyProfile";
        sendRequest(url, builder.build(), requestId, callback);
    }

    public void changePassword(final int requestId, final String newPassword, final ApiCallback callback){
        // The old password is the stored one passed through PasswordEncoder, while the new one is
        // sent and later stored exactly as given.
        RequestBody requestBody = new FormBody.Builder()
                .add("UserID", getUserId())
                .add("oldPassWord", PasswordEncoder.encode(getPassword()))
                .add("newPassWord", newPassword)
                .build();
        String url = getServerApi() + "/Home/UpdateApiPassWord";
        // Wraps the caller's callback. A reply whose success field is "10000" becomes onSuccess
        // with a null body, and any other reply becomes onFailure with a message. Network failures
        // pass straight through with a null body.
        sendRequest(url, requestBody, requestId, new ApiCallback() {
            @Override
            public void onStart(int requestId) {
                if(callback != null){
                    callback.onStart(requestId);
                }
            }

            @Override
            public void onSuccess(int requestId, String body) {
                String errorMsg = null;
                try{
                    JSONObject json = new JSONObject(body);
                    if (!"10000".equals(json.getString("success"))) {
                        errorMsg = json.getString("errormsg");
                    }else{
                        // The stored password changes only after the server accepts the change, so
                        // a failed attempt keeps the old one for the next login.
                        setPassword(newPassword).saveSession();
                    }
                }catch (Exception ex){
                    // Catches every exception, not only JSON errors, so any problem reading the
                    // reply is reported as the parsing-error message.
                    ex.printStackTrace();
                    errorMsg = App.getInstance().getString(R.string.toast_parsing_error);
                }
                if(callback != null){
                    if(errorMsg != null){
                        callback.onFailure(requestId, errorMsg);
                    }else{
                        callback.onSuccess(requestId, null);
                    }
                }
            }

            @Override
            public void onFailure(int requestId, String body) {
                if(callback != null){
                    callback.onFailure(requestId, body);
                }
            }
        });
    }

    /**
     * Requests made with this client share the same cookie jar and timeouts as the calls above.
     */
    public OkHttpClient getHttpClient(){
        return client;
    }

    /**
     * Adds to the caller's list rather than replacing it, and returns null on success. A JSON
     * error part-way through leaves the items parsed so far in the list while returning the
     * parsing-error string.
     */
    public String parseAlbum(String body, List<AlbumItem> items) {
        String errorMsg;
        try {
            JSONObject json = new JSONObject(body);
            if("10000".equals(json.getString("success"))){
                JSONArray array = json.getJSONArray("Data");
                for (int i = 0; i < array.length(); i++) {
                    json = array.getJSONObject(i);
                    String fileName = json.getString("FileName");
                    // The MIME type is worked out from FileExt, not from the file's content.
                    String mime = FileOpener.getMimeType(json.getString("FileExt"));
                    String fileUrl = json.getString("FileUrl");
                    String imageUrl = json.getString("ThumbnailUploadFileUrl");
                    String timeDesc = json.getString("DateTime");
                    String clipDuration = json.getString("Duration");
                    items.add(new AlbumItem(fileName, mime, fileUrl, imageUrl, timeDesc, clipDuration));
                }
                errorMsg = null;
            }else{
                errorMsg = json.getString("ErrorMsg");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            errorMsg = App.getInstance().getString(R.string.toast_parsing_error);
        }
        return errorMsg;
    }
}
