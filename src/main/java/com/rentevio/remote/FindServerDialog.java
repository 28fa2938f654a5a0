/*
 * A dialog that lists servers found by UDP discovery, with the running session's server pinned and
 * checked. Tapping a row, scanning a QR code, or auto-connecting to the stored last server all
 * post a connect to ServerHandler. The handler saves the host, points the session at it and
 * dismisses the dialog. Scanner results are also posted to the handler, which merges them into the
 * adapter's list. The handler's handling flag is the state they share: once a connect is handled,
 * later connects, list merges and new discovery are all ignored, and onResume performs any dismiss
 * that was skipped.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rentevio.ik.stream.ServerScanner;
import com.rentevio.ik.stream.UdpServerScanner;

public class FindServerDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment implements ServerScanner.ServerListener {
    /**
     * Backs the server list; the dialog and ServerHandler change the servers list directly and
     * then notify, and selectedServer marks the row that gets the check drawable.
     */
    private static class ServerListAdapter extends BaseAdapter {
        private List<ServerScanner.ServerEndpoint> servers;
        private LayoutInflater inflater;
        private ServerScanner.ServerEndpoint selectedServer;

        public ServerListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            servers = new ArrayList<>(4);
        }

        public ServerScanner.ServerEndpoint getSelectedServer() {
            return selectedServer;
        }

        public ServerScanner.ServerEndpoint getServerAt(int position) {
            return servers.get(position);
        }

        /**
         * Notifies at once so the check mark moves to the new row without waiting for another list
         * change.
         */
        public void setSelectedServer(ServerScanner.ServerEndpoint server) {
            this.selectedServer = server;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return getServerAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so it is not stable when message 3 adds or replaces
            // entries.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The TextView is stored as the tag, so findViewById runs only once for each inflated
            // row and recycled rows reuse it.
            if (convertView == null) {
                convertView = inflater.inflate(AppResources.LayoutRes.list_item_text1, null);
                convertView.setTag(convertView.findViewById(AppResources.IdRes.text));
            }
            ServerScanner.ServerEndpoint server = getServerAt(position);
            TextView textView = (TextView) convertView.getTag();
            textView.setText(server.getName());
            // The check follows ServerEndpoint.equals, so an entry that message 3 replaces with an
            // equal endpoint keeps its check.
            if (selectedServer != null && selectedServer.equals(server)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.DrawableRes2.ic_list_check, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return convertView;
        }
    }

    /**
     * Adds the auto_connect flag to the fragment arguments; build reads it back to decide whether
     * to try the last server.
     */
    public static class FindServerDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
        private boolean autoConnect;

        protected FindServerDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle bundle = super.prepareArguments();
            bundle.putBoolean("auto_connect", autoConnect);
            return bundle;
        }

        public FindServerDialogBuilder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /**
         * Returning this type keeps setAutoConnect chainable after the base builder's setters.
         */
        @Override
        protected FindServerDialogBuilder self() {
            return this;
        }
    }

    private ServerListAdapter adapter;
    private ServerScanner discovery;
    /**
     * Created in build before any listener or background thread can post to it.
     */
    private ServerHandler handler;

    public static FindServerDialogBuilder create(Context context, FragmentManager fragmentManager) {
        return new FindServerDialogBuilder(context, fragmentManager, FindServerDialog.class);
    }

    /**
     * An empty or missing last_server does nothing. Otherwise the server is probed on a new thread
     * so the network call stays off the calling thread. Only a non-null probe result posts a
     * connect, with false so the session name is left alone.
     */
    private void connectLastServer() {
        final String lastServer = AppGlobals.getPrefs().getString("last_server", "");
        if (!TextUtils.isEmpty(lastServer)) {
            new Thread() {
                @Override
                public void run() {
                    if (ServerScanner.probeServer(lastServer, AppGlobals.portSecondary) != null) {
                        Log.i("FindServerDialog", "连接最后一次使用的服务");
                        handler.sendConnect(lastServer, false);
                    }
                }
            }.start();
        }
    }

    /**
     * Stops the old scanner and clears its listener so it stops calling onServerFound. It then
     * rebuilds the list from the running session and starts a fresh scan unless a connect was
     * already handled.
     */
    private void refreshServers() {
        if (discovery != null) {
            discovery.stop(false);
            discovery.setListener(null);
            discovery = null;
        }
        adapter.servers.clear();
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isRunning()) {
            ServerScanner.ServerEndpoint server = new ServerScanner.ServerEndpoint(session.getServerAddress(), AppGlobals.portSecondary);
            server.setPlatform(session.getDeviceName());
            adapter.servers.add(server);
            adapter.setSelectedServer(server);
        } else {
            // In the other branch setSelectedServer already notifies, so this one only covers the
            // cleared list.
            adapter.notifyDataSetChanged();
        }
        if (!handler.handling) {
            discovery = new UdpServerScanner(AppGlobals.portSecondary);
            discovery.setListener(this);
            discovery.start();
        }
    }

    @Override
    protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder) {
        // The handler and adapter are created before the click listeners and connectLastServer,
        // since all of them use these fields.
        View view = getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.dialog_find_server, null);
        builder.setView(view);
        ((TextView) view.findViewById(AppResources.IdRes.title)).setText(AppResources.StringRes.useable_servers);
        handler = new ServerHandler(this);
        adapter = new ServerListAdapter(getActivity().getLayoutInflater());
        // Same pinned entry as refreshServers: the running session's server, using portSecondary
        // and the session's device name as its platform.
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isRunning()) {
            ServerScanner.ServerEndpoint server = new ServerScanner.ServerEndpoint(session.getServerAddress(), AppGlobals.portSecondary);
            server.setPlatform(session.getDeviceName());
            adapter.servers.add(server);
            adapter.setSelectedServer(server);
        }
        ListView listView = view.findViewById(AppResources.IdRes.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against the -1 invalid position before indexing the list.
                if (position != -1) {
                    ServerScanner.ServerEndpoint server = adapter.servers.get(position);
                    // Tapping the row that is already checked (an equal server) sends nothing.
                    if (!server.equals(adapter.getSelectedServer())) {
                        adapter.setSelectedServer(server);
                        handler.sendConnect(server.host, false);
                    }
                }
            }
        });
        view.findViewById(AppResources.IdRes.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServers();
            }
        });
        View button = view.findViewById(AppResources.IdRes.scanCode);
        // Activated state only changes how the scan button is drawn; the click listener below does
        // the work.
        button.setActivated(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built for the support fragment, so the scan result comes back to this fragment's
                // onActivityResult.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(FindServerDialog.this);
                integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                integrator.setOrientationLocked(false);
                integrator.setPrompt(getString(AppResources.StringRes.scan_qrcode_prompt));
                integrator.initiateScan();
            }
        });
        Bundle bundle = getArguments();
        // Auto-connect runs only when the builder set it; a missing bundle counts as false.
        if (bundle != null && bundle.getBoolean("auto_connect", false)) {
            connectLastServer();
        }
        return builder;
    }

    @Override
    public void onServerFound(ServerScanner.ServerEndpoint server) {
        handler.sendServerAdded(server);
    }

    /**
     * dismiss is only called when the fragment is both resumed and added; otherwise the handler
     * skips it and onResume catches up.
     */
    protected boolean isUiReady() {
        return isResumed() && isAdded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            String value = String.valueOf(result.getContents());
            try {
                JSONObject json = new JSONObject(value);
                if (json.has("action") && json.has("data")) {
                    if ("connect".equals(json.getString("action"))) {
                        Uri uri = Uri.parse(json.getString("data"));
                        if (uri != null && "tcp".equals(uri.getScheme())) {
                            String host = uri.getHost();
                            int port = uri.getPort();
                            // Only accepted when the port equals portSecondary. A missing host or
                            // another port is dropped without a toast. true also names the
                            // session after the host.
                            if (host != null && port == AppGlobals.portSecondary) {
                                handler.sendConnect(host, true);
                            }
                        } else {
                            Toast.makeText(getActivity(), AppResources.StringRes.toast_qr_code_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), AppResources.StringRes.toast_qr_code_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), AppResources.StringRes.toast_qr_code_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops discovery so no results arrive after the dialog is gone, then passes the dismiss on to
     * the activity if it listens for it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (discovery != null) {
            discovery.stop(false);
            discovery.setListener(null);
            discovery = null;
        }
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows entries that message 3 added while the UI was not ready, since it skipped
        // notifying then.
        adapter.notifyDataSetChanged();
        // If a connect was handled while the UI was not ready, the handler skipped dismiss(), so it is
        // called here.
        if (handler.handling) {
            dismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Discovery starts only while no connect has been handled, because message 3 drops results
        // after that.
        if (!handler.handling) {
            discovery = new UdpServerScanner(AppGlobals.portSecondary);
            discovery.setListener(this);
            discovery.start();
        }
    }

    /**
     * Holds the dialog weakly, so pending messages do not keep a dismissed dialog alive; cases 1
     * and 2 still act on the session if it was collected.
     */
    private static class ServerHandler extends Handler {
        private WeakReference<FindServerDialog> dialogRef;
        /**
         * Set by the first connect (1) or disconnect (2) and never cleared in this code, so a
         * handler acts on at most one of them.
         */
        private boolean handling;

        private ServerHandler(FindServerDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        private void sendServerAdded(ServerScanner.ServerEndpoint server) {
            Message message = Message.obtain();
            message.what = 3;
            message.obj = server;
            sendMessage(message);
        }

        private void sendConnect(String host, boolean nameAfterHost) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = host;
            // Both connect to the host (setServerHost); arg1 1 first names the session after it
            // (setDeviceName), as a scanned host comes without a platform name.
            message.arg1 = nameAfterHost ? 1 : 0;
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            // May be null once the dialog has been collected; each case checks before touching it.
            FindServerDialog dialog = dialogRef.get();
            switch (msg.what) {
                case 1: {
                    if (!handling) {
                        handling = true;
                        String host = (String) msg.obj;
                        SharedPreferences prefs = AppGlobals.getPrefs();
                        // commit writes synchronously, so the host is stored before the session is
                        // pointed at it and a later auto-connect finds it.
                        prefs.edit().putString("last_server", host).commit();
                        RemoteSession session = AppGlobals.getRemoteService();
                        if (session != null) {
                            if (msg.arg1 == 1) {
                                session.setDeviceName(host);
                            }
                            session.setServerHost(host);
                        }
                        if (dialog != null && dialog.isUiReady()) {
                            dialog.dismiss();
                        }
                    }
                    break;
                }
                case 2: {
                    // Ends the session's display and mirror through disconnectAll under the same
                    // one-shot flag, then dismisses like a connect.
                    if (!handling) {
                        handling = true;
                        RemoteSession session = AppGlobals.getRemoteService();
                        if (session != null) {
                            session.disconnectAll();
                        }
                        if (dialog != null && dialog.isUiReady()) {
                            dialog.dismiss();
                        }
                    }
                    break;
                }
                case 3: {
                    if (!handling && dialog != null) {
                        ServerScanner.ServerEndpoint server = (ServerScanner.ServerEndpoint) msg.obj;
                        // indexOf uses equals, so a rediscovered server replaces its old entry
                        // instead of being added twice; for example, the same endpoint found twice
                        // leaves the list at one entry.
                        int idx = dialog.adapter.servers.indexOf(server);
                        if (idx == -1) {
                            dialog.adapter.servers.add(server);
                        } else {
                            dialog.adapter.servers.set(idx, server);
                        }
                        // When the UI is not ready only the list changes; onResume notifies later.
                        if (dialog.isUiReady()) {
                            dialog.adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
            }
        }
    }
}
