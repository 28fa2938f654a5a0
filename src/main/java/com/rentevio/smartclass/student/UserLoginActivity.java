/*
 * Login screen: the user enters an account and password, and attemptLogin checks that both are
 * non-empty after trimming before handing them to SmartClassApi.login with this activity as the
 * callback. onStart shows a non-cancelable progress dialog and onSuccess or onFailure dismiss it,
 * all through runWhenResumed so dialog fragments are only touched while the activity is resumed. A
 * response that parses without an error closes the screen. The settings view opens
 * ServerDialogFragment, which lists SmartClassApi.servers sorted, re-reads them every second while
 * shown and stores the tapped entry with SmartClassApi.saveServer. The login button's activated
 * state follows whether both fields hold text.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.smartclass.student.api.ServerEntry;
import com.rentevio.smartclass.student.api.SmartClassApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserLoginActivity extends BaseActivity implements TextWatcher, SmartClassApi.ApiCallback {

    /**
     * Held so only one progress dialog exists at a time; null means none is showing.
     */
    private DialogFragment progressDialog;

    private EditText userNameEdit;
    private EditText passwordEdit;
    private View loginButton;

    public static class ServerDialogFragment extends com.avast.android.dialogs.fragment.SimpleDialogFragment {

        public static ServerDialogBuilder newInstance(Context context, FragmentManager fragmentManager) {
            return new ServerDialogBuilder(context, fragmentManager, ServerDialogFragment.class);
        }

        private ServerListAdapter serverAdapter;

        /**
         * Re-reads the server list every second by re-posting its own message; onResume starts the
         * loop and onPause removes message 1 to stop it. The list is only replaced while the
         * fragment is resumed and attached, but the message is re-posted either way.
         */
        private final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (isResumed() && isAdded() && serverAdapter != null) {
                    serverAdapter.servers.clear();
                    serverAdapter.servers.addAll(loadServers());
                    serverAdapter.notifyDataSetChanged();
                }
                sendEmptyMessageDelayed(msg.what, 1000);
            }
        };

        private static List<ServerEntry> loadServers() {
            // The shared list is copied before sorting so SmartClassApi.servers keeps its own
            // order; sorting relies on ServerEntry's natural ordering.
            List<ServerEntry> servers = new ArrayList<>(SmartClassApi.servers);
            Collections.sort(servers);
            return servers;
        }

        @Override
        protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder) {
            builder = super.build(builder);
            View view = getActivity().getLayoutInflater().inflate(R.layout.user_login_dialog_servers, null);
            builder.setView(view)
                    .setTitle(R.string.select_server);
            ListView listView = view.findViewById(R.id.listView);
            serverAdapter = new ServerListAdapter(getActivity().getLayoutInflater());
            // The list is filled before the adapter is attached, so the first layout already shows
            // it, and the saved server is then marked as the selection.
            serverAdapter.servers.addAll(loadServers());

            // 获取当前服务器配置
            serverAdapter.setSelectedServer(SmartClassApi.loadServer());

            listView.setAdapter(serverAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Skips AdapterView's invalid position (-1).
                    if (position != -1) {
                        ServerEntry server = serverAdapter.servers.get(position);
                        // Compared by reference: only a tap on a different entry object updates
                        // the mark and saves; the dialog closes in either case.
                        if (serverAdapter.getSelectedServer() != server) {
                            serverAdapter.setSelectedServer(server);
                            SmartClassApi.saveServer(server);
                        }
                        dismiss(); // 关闭对话框
                    }
                }
            });
            return builder;
        }

        @Override
        public void onPause() {
            super.onPause();
            refreshHandler.removeMessages(1);
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshHandler.sendEmptyMessage(1);
        }

        static class ServerDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {

            /**
             * The fragment class passed here is the one the builder is given to create, so show()
             * yields a ServerDialogFragment.
             */
            ServerDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> fragmentClass) {
                super(context, fragmentManager, fragmentClass);
            }

            @Override
            protected ServerDialogBuilder self() {
                // Returning this subtype keeps chained builder calls typed as ServerDialogBuilder.
                return this;
            }
        }
    }

    private static class ServerListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ServerEntry selectedServer;
        /**
         * Package-visible and changed directly by the dialog; any code that changes it must call
         * notifyDataSetChanged afterwards, as the refresh handler does.
         */
        List<ServerEntry> servers;

        ServerListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            servers = new ArrayList<>(4);
        }

        ServerEntry getSelectedServer() {
            return selectedServer;
        }

        public ServerEntry getServer(int position) {
            return servers.get(position);
        }

        /**
         * Redraws at once so the check mark moves to the new entry.
         */
        void setSelectedServer(ServerEntry selectedServer) {
            this.selectedServer = selectedServer;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return getServer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // The TextView is stored as the row's tag so recycled rows skip findViewById.
                view = inflater.inflate(R.layout.list_item_text1, null);
                view.setTag(view.findViewById(R.id.text));
            }
            ServerEntry server = getServer(position);
            TextView textView = (TextView) view.getTag();
            textView.setText(server.toString());
            // Matched with equals, so the saved server is still marked when it is a different
            // object from the list entry.
            if (selectedServer != null && selectedServer.equals(server)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_list_check, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return view;
        }
    }

    private void showServerDialog() {
        // 显示对话框
        ServerDialogFragment.newInstance(this, getSupportFragmentManager()).show();
    }

    private void showLoginProgress() {
        if (progressDialog == null) {
            // Non-cancelable, so it stays until dismissLoginProgress runs; it is built only when
            // none is showing, so repeated onStart calls don't stack dialogs.
            progressDialog = com.avast.android.dialogs.fragment.ProgressDialogFragment
                    .createBuilder(this, getSupportFragmentManager())
                    .setMessage(R.string.logining)
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .show();
        }
    }

    private void dismissLoginProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next onStart builds a fresh dialog.
            progressDialog = null;
        }
    }

    private void attemptLogin() {
        // Both fields are trimmed: input of only spaces counts as empty, and the password is sent
        // without leading or trailing spaces.
        String username = userNameEdit.getText().toString().trim();
        if (username.length() == 0) {
            userNameEdit.setError(getString(R.string.hint_enter_account));
        } else {
            // The password is checked only after the account passes, so at most one field shows an
            // error at a time.
            String password = passwordEdit.getText().toString().trim();
            if (password.length() == 0) {
                passwordEdit.setError(getString(R.string.hint_enter_password));
            } else {
                // 登录
                SmartClassApi.getInstance().login(1, username, password, this);
            }
        }
    }

    @Override
    public void onFailure(int requestCode, String message) {
        // Only the dismissal waits for the resumed state; the failure toast below is shown at
        // once.
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                dismissLoginProgress();
            }
        });
        Toast.makeText(this, R.string.toast_login_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onSuccess(int requestCode, String message) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                dismissLoginProgress();
            }
        });
        // A null result means the response parsed as a successful login. Any other value is error
        // text that is shown, and the screen stays open for another try.
        String errMsg = SmartClassApi.getInstance().parseLoginResponse(message);
        if (errMsg != null) {
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        } else {
            // On success this screen closes and control returns to whatever launched it.
            finish();
        }
    }

    @Override
    public void onStart(int requestCode) {
        // Showing a dialog fragment needs a resumed activity, so the request is queued until then.
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                showLoginProgress();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_user_login);
        userNameEdit = findViewById(R.id.account);
        passwordEdit = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);

        // 登录点击事件
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // 填充输入框图标
        Drawable accountIcon = PasswordEncoder.getTintedDrawable(this, R.mipmap.ic_login_account, R.color.login_edit);
        // Both icons are tinted with the login_edit color and placed at the start of their fields.
        userNameEdit.setCompoundDrawablesWithIntrinsicBounds(accountIcon, null, null, null);
        Drawable passwordIcon = PasswordEncoder.getTintedDrawable(this, R.mipmap.ic_login_password, R.color.login_edit);
        passwordEdit.setCompoundDrawablesWithIntrinsicBounds(passwordIcon, null, null, null);

        // 自动填充用户名和密码
        SmartClassApi smartClassApi = SmartClassApi.getInstance();
        String account = smartClassApi.getAccount();
        // Stored credentials are filled in with the cursor at the end. The password field requests
        // focus last, so it ends up focused when both are stored.
        if (account != null) {
            userNameEdit.setText(account);
            userNameEdit.requestFocus();
            userNameEdit.setSelection(account.length());
        }
        String password = smartClassApi.getPassword();
        if (password != null) {
            passwordEdit.setText(password);
            passwordEdit.requestFocus();
            passwordEdit.setSelection(password.length());
        }
        // 清空登录状态
        smartClassApi.setLoggedIn(false).saveSession();
        // The button is activated only when both stored values exist, even if one of them is
        // empty; after that, onTextChanged decides from the trimmed text.
        loginButton.setActivated(account != null && password != null);

        // 回车点击事件
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the password field, including Enter, submits, and returning
                // true consumes it.
                attemptLogin();
                return true;
            }
        });

        // 选择服务器
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerDialog();
            }
        });

        // 监测文本变化
        userNameEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);

        // 初始化 copyright
        int copyrightResId = PasswordEncoder.getResourceId(this, "copyright_bdwmzz", "string");
        if (copyrightResId > 0) {
            TextView textView = findViewById(R.id.copyright);
            textView.setText(copyrightResId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields share this activity as their watcher, so both listeners are removed.
        userNameEdit.removeTextChangedListener(this);
        passwordEdit.removeTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads both fields instead of s, because one watcher serves both fields and s is only the
        // one that changed. Example: account "ab" with password " " leaves the button inactive.
        String username = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        loginButton.setActivated(username.length() > 0 && password.length() > 0);
    }
}
