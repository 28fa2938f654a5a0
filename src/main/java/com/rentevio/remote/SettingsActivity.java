/*
 * Settings screen built from three parts: a dialog based on the SimpleDialogFragment library class
 * whose body is the dialog_settings layout, a preference fragment, and static readers for the
 * stored display options. SettingsFragment picks its preference XML once, from the standalone flag
 * and whether a session is running. It wires the disconnect and connection entries and keeps the
 * connection entry's title in step with the session while it is resumed. Both entry click handlers
 * close the hosting activity after acting.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Exists only to show the settings dialog. It finishes when onCancelled arrives.
 */
public class SettingsActivity extends AppCompatActivity implements com.avast.android.dialogs.iface.ISimpleDialogCancelListener {

    public static class SettingsDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {


        /**
         * self() returns this typed as the subclass, so chained builder calls keep the
         * SettingsDialogBuilder type.
         */
        public static class SettingsDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
            SettingsDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
                super(context, fragmentManager, dialogClass);
            }

            @Override
            protected SettingsDialogBuilder self() {
                return this;
            }
        }

        public static SettingsDialogBuilder create(Context context, FragmentManager fragmentManager) {
            return new SettingsDialogBuilder(context, fragmentManager, SettingsDialog.class);
        }

        @Override
        protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder) {
            // The library builder is filled in first, then the inflated layout is set as the
            // dialog's view and its title TextView gets the settings string.
            builder = super.build(builder);
            View view = getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.dialog_settings, null);
            builder.setView(view);
            TextView titleView = view.findViewById(AppResources.IdRes.title);
            titleView.setText(AppResources.StringRes.settings);
            return builder;
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        // The check keeps finish from being requested again when the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created on the first onCreate; a recreated activity gets it back from
        // the fragment manager.
        if (savedInstanceState == null) {
            SettingsDialog.create(this, getSupportFragmentManager()).show();
        }
    }

    // ================================================= Static Methods ================================================= //

    public static boolean isTabletMode() {
        // Both stored options read true when the preference was never saved.
        SharedPreferences prefs = AppGlobals.getPrefs();
        return prefs.getBoolean("tablet_mode", true);
    }

    public static boolean keepDisplayRatio() {
        SharedPreferences prefs = AppGlobals.getPrefs();
        return prefs.getBoolean("keep_display_ratio", true);
    }

    /**
     * Returns false whatever the stored preferences hold.
     */
    public static boolean isLegacyMode() {
        return false;
    }

    // ================================================= Settings ================================================= //

    public static class SettingsFragment extends PreferenceFragment implements LiveListener {

        private Preference connectionPref;

        /**
         * connectionPref is null when the loaded XML has no connection key, and then title updates
         * are skipped. Otherwise the title shows the device name while a session runs and the
         * connect prompt when none does.
         */
        private void refreshTitle() {
            if (connectionPref != null) {
                RemoteSession session = AppGlobals.getRemoteService();
                if (session != null && session.isRunning()) {
                    connectionPref.setTitle(session.getDeviceName());
                } else {
                    connectionPref.setTitle(AppResources.StringRes.connect);
                }
            }
        }

        private void finishActivity() {
            if (getActivity() != null) getActivity().finish();
        }

        @Override
        public void onRemoteConnected(RemoteSession session) {
            refreshTitle();
        }

        @Override
        public void onRemoteDisconnected(RemoteSession session) {
            refreshTitle();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The online or offline XML is chosen only here. A later connect or disconnect changes
            // the connection title through refreshTitle, but not which entries are listed.
            if (AppGlobals.isStandaloneApp()) {
                RemoteSession remote = AppGlobals.getRemoteService();
                addPreferencesFromResource(remote != null && remote.isRunning() ? AppResources.XmlRes.pref_default_online : AppResources.XmlRes.pref_default_offline);
            } else {
                addPreferencesFromResource(AppResources.XmlRes.pref_library);
            }

            Preference disPref = findPreference("disconnect");
            if (disPref != null) {// Set listener
                disPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        RemoteSession session = AppGlobals.getRemoteService();
                        // With no bound session the click does nothing but still reports itself
                        // handled, and the activity stays open.
                        if (session != null) {
                            session.disconnectAll();
                            finishActivity();
                        }
                        return true;
                    }
                });
            }

            connectionPref = findPreference("connection");
            if (connectionPref != null) {
                connectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Context context = preference.getContext();
                        context.startActivity(new Intent(context, FindServerActivity.class));
                        finishActivity();// Finish self when open another activity
                        return true;
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            ListView listView = view.findViewById(android.R.id.list);
            // The list padding set by PreferenceFragment is removed so entries reach the container
            // edges.
            listView.setPadding(0, 0, 0, 0);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            RemoteSession session = AppGlobals.getRemoteService();
            if (session != null) {
                // Registered only if a session is bound at resume time. refreshTitle is not called
                // here or in onCreate, so the title comes from the XML until the first connect or
                // disconnect event.
                session.setConnectionListener(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            RemoteSession session = AppGlobals.getRemoteService();
            if (session != null) {
                // Cleared on pause so the session stops calling into a fragment that is no longer
                // shown; onResume registers it again.
                session.setConnectionListener(null);
            }
        }
    }
}
