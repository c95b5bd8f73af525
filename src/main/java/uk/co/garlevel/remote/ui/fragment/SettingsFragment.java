/*
 * Shows the app's preferences, stored in the "RemoteData" shared-preferences file, keeps each text
 * field's summary matched to its stored value, and offers logout and Kodi discovery. While the
 * fragment has resumed it listens for preference changes. Each change refreshes that field's
 * summary and rebuilds the Kodi player when a connection value differs from the last one recorded.
 * Discovery runs an mDNS query on a background thread under a Wi-Fi multicast lock. It then posts
 * back through a Handler to show a picker, and the picker writes the chosen host's address and
 * port into the same preferences, which sets off the change listener again.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceFragmentCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import app.kodi.KodiConnection;
import app.log.AppData;
import app.log.YouTubeAuth;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.ui.MenuActivity;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set true by the search progress dialog's dismiss listener and reset when a search starts;
     * the search thread checks it before posting its result and the posted runnable checks it
     * again.
     */
    private boolean dialogDismissed = false;
    /**
     * Held by the search thread around its check of dialogDismissed and its post, so both happen
     * as one step on that thread.
     */
    private final Object searchLock = new Object();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here, not in onPause, so changes made after the screen is paused still
        // update summaries until the fragment is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        KodiConnection.connectWebSocket();
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // go through all preferences and update this summary
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferences = (PreferenceGroup) preference;

                for (int j = 0; j < preferences.getPreferenceCount(); j++) {
                    Preference preference2 = preferences.getPreference(j);

                    updateSummary(preference2, preference2.getKey());
                }
            } else {
                updateSummary(preference, preference.getKey());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key that is not on this screen, and updateSummary
        // returns early on null.
        updateSummary(findPreference(key), key);
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        androidx.appcompat.app.ActionBar actionBar  = null;
        if(getActivity() != null)
            actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Settings));
        }
    }

    // Last seen value per key, used to detect changed connection settings
    private static HashMap<String, String> lastValues = new HashMap<>();

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Must come before the resource is inflated, so the preferences load from and save to
        // "RemoteData", the same file the device picker edits.
        this.getPreferenceManager().setSharedPreferencesName("RemoteData");
        this.setPreferencesFromResource(R.xml.preferences, rootKey);

        Preference button = findPreference("LOGOUT");

        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                if(getActivity() == null || getContext() == null) return true;

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle("Delete YouTube Data");
                builder.setMessage("Are you sure you wish to delete all your YouTube data?");
                // Confirming clears the account name and credential, signs out of YouTube, deletes
                // collections, the subscription and playlist caches and cached videos, and clears
                // the setup-ignored flag; the null cancel listener just closes the dialog.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppData.setAccountName(getContext(), null);
                        AppData.setCredential(getContext(), null);
                        YouTubeAuth.logout(getContext());
                        AppData.deleteAllCollections();
                        AppData.cacheSubscriptions(getContext(),null);
                        AppData.cachePlaylists(getContext(),null);

                        AppData.deleteCachedVideos();
                        AppData.setSetupIgnored(getContext(), false);
                        KodiConnection.showToast("Cleared data and logged out");
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), null);
                builder.create().show();
                return true;
            }
        });
        Preference scanKodi = findPreference("AUTO_DETECT");
        scanKodi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                searchKodiDevices();
                return true;
            }
        });

        // IP address field takes digits and dots
        ((EditTextPreference) findPreference("IP_ADDRESS")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // The key listener takes digits and every dot of an IPv4 address (a decimal number
                // takes one); the raw type keeps the number keyboard with its dot.
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        });

        ((EditTextPreference) findPreference("PORT")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // Plain number input with no decimal flag, so the port field offers digits only.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });
    }

    /**
     * Each row shows the service name and its first host address joined to the port with a colon,
     * or a placeholder text when the service lists no address.
     */
    private class KodiHostAdapter extends ArrayAdapter<ServiceInfo> {
        KodiHostAdapter(Context context, int resId, ServiceInfo[] services){
            super(context, resId, services);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Inflates only when the list hands in no recycled row; a recycled row keeps its
            // layout and has only its texts reset.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                rowView = inflater.inflate(R.layout.kodi_host_list, parent, false);
            }
            final ServiceInfo service = getItem(position);

            if (service != null) {
                TextView hostname = rowView.findViewById(R.id.host_name);
                hostname.setText(service.getName());

                String[] addresses = service.getHostAddresses();

                String address = "No address found for media center...";

                if (addresses.length > 0) {
                    address = addresses[0] + ":" + service.getPort();
                }

                TextView hostAddress = rowView.findViewById(R.id.host_address);
                hostAddress.setText(address);
            }

            return rowView;
        }
    }

    /**
     * Choosing a row stores that service's first address and port as strings under IP_ADDRESS and
     * PORT. While the change listener is registered, those writes refresh both summaries and can
     * reload the player.
     */
    private void showDevicePicker(final ServiceInfo[] services) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        builder.setTitle("Select Kodi Device:");

        String cancel = getString(R.string.Cancel);

        KodiHostAdapter adapter = new KodiHostAdapter(getActivity(), R.layout.kodi_host_list, services);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                // n is the row index, and the adapter was built from this same array, so it
                // selects the service shown in that row.
                ServiceInfo service = services[n];
                String[] addresses = service.getHostAddresses();

                // A service with no address saves nothing and leaves the stored host unchanged.
                if (addresses.length == 0) {
                    KodiConnection.showToast("Address not found...");
                    return;
                }

                String address = addresses[0];
                int port = service.getPort();

                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();

                editor.putString("IP_ADDRESS", address);
                editor.putString("PORT", String.valueOf(port));

                editor.apply();

                KodiConnection.showToast("Saved Kodi device...");
            }
        });

        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                d.dismiss();
            }
        });

        builder.show();
    }

    // Converts the little-endian int address from WifiInfo into an InetAddress
    private static InetAddress toInetAddress(final int addr) {
        // Zero means no Wi-Fi address. Returning null makes the search use JmDNS.create() instead
        // of binding to a local address.
        if (addr == 0) {
            return null;
        }

        // WifiInfo packs the first octet in the lowest byte, so the bytes are taken from low to
        // high; for example, 0x0A01A8C0 becomes C0 A8 01 0A, which is 192.168.1.10. Masking with
        // 0xff drops the sign bits that >> carries into the top byte.
        final byte[] bytes = new byte[]{
                (byte) (addr & 0xff),
                (byte) (addr >> 8 & 0xff),
                (byte) (addr >> 16 & 0xff),
                (byte) (addr >> 24 & 0xff)
        };

        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, and this array always has
            // four bytes.
            throw new AssertionError();
        }
    }


    private void searchKodiDevices(){
        // Created on the thread that starts the search, which is the preference click thread, so
        // the posted runnables run there and can touch the dialogs.
        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Searching for Kodi devices on local network. Please make sure your device is on and HTTP server is enabled...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogDismissed = true;
            }
        });

        progressDialog.show();
        // Reset after show() and before the thread starts, so a dismissal of an earlier search
        // dialog cannot cancel this search.
        dialogDismissed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached before the thread runs; the search then
                // stops and the dialog stays open until the user cancels it.
                if(getActivity() == null) return;

                WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.MulticastLock multicastLock = null;
                try {
                    // An IP address of zero makes local null, so JmDNS binds without a chosen
                    // interface.
                    InetAddress local = SettingsFragment.toInetAddress(wm.getConnectionInfo().getIpAddress());

                    multicastLock = wm.createMulticastLock("youqueue.multicastlock");
                    // Without reference counting, the single release in finally frees the lock
                    // however often acquire ran.
                    multicastLock.setReferenceCounted(false);
                    multicastLock.acquire();
                    final JmDNS mdns = local != null
                            ? JmDNS.create(local)
                            : JmDNS.create();


                    // Blocks for up to 5000 ms while it collects services of the Kodi JSON-RPC
                    // HTTP type; an empty result goes to the toast branch below.
                    final ServiceInfo[] infos = mdns.list("_xbmc-jsonrpc-h._tcp.local.", 5000L);
                    // Ends its sockets and threads; the infos found stay usable.
                    mdns.close();

                    synchronized (searchLock) {
                        // Nothing is posted when the user has cancelled the dialog or the fragment
                        // is no longer added, so no picker opens over a screen that has been left.
                        if (!dialogDismissed && SettingsFragment.this.isAdded()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancelled after the post: no picker.
                                    if (dialogDismissed) return;
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                    if (infos != null && infos.length != 0) {
                                        showDevicePicker(infos);
                                    } else {
                                        KodiConnection.showToast("No devices found, try again or adding manually...");
                                    }
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    AppData.logError("Got an IO Exception in Kodi search:");
                    e.printStackTrace();
                    // After an I/O failure only the dialog is closed, on the Handler's thread, and
                    // no picker or toast appears.
                    handler.post(progressDialog::dismiss);
                }finally {
                    if(multicastLock != null) {
                        multicastLock.release();
                    }
                }
            }
        }).start();
    }


    /**
     * Handles only EditTextPreference. An empty value shows a hint for the four known keys, and
     * other keys keep their summary. A non-empty value becomes the summary, and for a connection
     * key it reloads the player when it differs from the value recorded before. For example, if
     * PORT was recorded as "8080" and "9090" is saved, the player reloads and "9090" is recorded.
     * Empty values are recorded too, so going from "" to "9090" also reloads. The first value seen
     * for a key is only recorded, and because lastValues is static, the records outlast this
     * fragment.
     */
    private void updateSummary(Preference preference, String key) {
        if (preference == null) return;

        String value;

        if (preference instanceof EditTextPreference) {
            // The value is read through key, while the switches use the preference's own key; the
            // two are the same for every call shown.
            value = getPreferenceManager().getSharedPreferences().getString(key, "");

            if (value == null) return;

            String preferenceKey = preference.getKey();

            if (value.isEmpty()) {
                switch (preferenceKey) {
                    case "IP_ADDRESS":
                        preference.setSummary("Manually set your KODI IP Address");
                        break;
                    case "PORT":
                        preference.setSummary("Manually set your KODI Port (8080 Default)");
                        break;
                    case "USERNAME":
                    case "PASSWORD":
                        preference.setSummary("Optional");
                        break;
                }
            } else {
                preference.setSummary(value);
                switch (preferenceKey) {
                    case "USERNAME":
                    case "PASSWORD":
                    case "IP_ADDRESS":
                    case "PORT":
                        String lastValue = lastValues.get(key);
                        if (lastValue != null && !lastValue.equals(value)) {
                            reloadPlayer();
                        }
                        break;
                }
            }

            lastValues.put(key, value);
        }
    }

    /**
     * Acts only while the current player is a KodiFragment and the player sheet fragment exists.
     * It swaps in a fresh KodiFragment so the new connection settings are used, then expands the
     * bottom sheet when the host is a MenuActivity.
     */
    private void reloadPlayer(){
        if (PlayerFragment.getPlayer() instanceof KodiFragment) {
            if(getActivity() != null) {
                PlayerFragment playerFragment = (PlayerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.player_sheet);
                if (playerFragment != null) {
                    PlayerFragment.setPlayer(new KodiFragment());
                    playerFragment.updatePlayer();

                    if (getActivity() instanceof MenuActivity) {
                        ((MenuActivity) getActivity()).setBottomSheetExpanded(true);
                    }
                }
            }
        }
    }
}
