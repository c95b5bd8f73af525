package uk.co.garlevel.remote.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.g_2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import app.kodi.KodiConnection;
import app.log.AppData;
import app.log.YouTubeAuth;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.ui.MenuActivity;

public class SettingsFragment extends g_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean dialogDismissed = false;
    private final Object searchLock = new Object();

    @Override
    public void Z() {
        super.Z();
        A0().q().unregisterOnSharedPreferenceChangeListener(this);
        KodiConnection.connectWebSocket();
    }

    @Override
    public void e0() {
        super.e0();

        A0().q().registerOnSharedPreferenceChangeListener(this);
        // go through all preferences and update this summary
        for (int i = 0; i < A0().M(); i++) {
            Preference preference = A0().g(i);

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferences = (PreferenceGroup) preference;

                for (int j = 0; j < preferences.M(); j++) {
                    Preference preference2 = preferences.g(j);

                    // This also seeds lastValues with current values, so later edits have
                    // something to compare against.
                    updateSummary(preference2, preference2.k());
                }
            } else {
                updateSummary(preference, preference.k());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummary(a(key), key);
    }

    @Override
    public void c(Bundle savedInstances) {
        super.c(savedInstances);
        androidx.appcompat.app.a actionBar  = null;
        if(q() != null)
            actionBar = ((androidx.appcompat.app.d_2) q()).l();

        if (actionBar != null) {
            actionBar.a(b(R.string.Settings));
        }
    }

    // Last seen value per key, used to detect changed connection settings
    private static HashMap<String, String> lastValues = new HashMap<>();

    @Override
    public void a(Bundle bundle, String rootKey) {
        this.z0().a("RemoteData");
        this.a(R.xml.preferences, rootKey);

        Preference button = a("LOGOUT");

        button.a(new Preference.e_2() {
            public boolean a(Preference arg0) {
                // When not attached, the click counts as handled and no dialog is shown.
                if(q() == null || x() == null) return true;

                androidx.appcompat.app.c_2.a alertDialog = new androidx.appcompat.app.c_2.a(q());
                alertDialog.b("Delete YouTube Data");
                alertDialog.a("Are you sure you wish to delete all your YouTube data?");
                alertDialog.b(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppData.a(x(), (String) null);
                        AppData.a(x(), (e.b.b.a.a.a.g_2) null);
                        YouTubeAuth.a(x());
                        AppData.b();
                        AppData.c(x(),null);
                        AppData.b(x(),null);

                        AppData.a();
                        AppData.a(x(), false);
                        KodiConnection.showToast("Cleared data and logged out");
                    }
                });
                alertDialog.a(b(R.string.Cancel), null);
                alertDialog.a().show();
                return true;
            }
        });
        Preference scanKodi = a("AUTO_DETECT");
        scanKodi.a(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                searchKodiDevices();
                return true;
            }
        });

        // IP address field takes digits and dots
        ((EditTextPreference) a("IP_ADDRESS")).a(new EditTextPreference.a() {
            @Override
            public void a(EditText editText) {
                // The decimal flag lets the number keyboard enter the dots of an IPv4 address.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        });

        ((EditTextPreference) a("PORT")).a(new EditTextPreference.a() {
            @Override
            public void a(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });
    }

    private class KodiHostAdapter extends ArrayAdapter<g.a.d_2> {
        KodiHostAdapter(Context context, int resId, g.a.d_2[] services){
            super(context, resId, services);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(q());
                rowView = inflater.inflate(R.layout.kodi_host_list, parent, false);
            }
            final g.a.d_2 service = getItem(position);

            if (service != null) {
                TextView hostname = rowView.findViewById(R.id.host_name);
                hostname.setText(service.g());

                String[] addresses = service.c();

                String address = "No address found for media center...";

                // A service with no address shows placeholder text. Otherwise only the first
                // address is shown.
                if (addresses.length > 0) {
                    address = addresses[0] + ":" + service.h();
                }

                TextView hostAddress = rowView.findViewById(R.id.host_address);
                hostAddress.setText(address);
            }

            return rowView;
        }
    }

    private void showDevicePicker(final g.a.d_2[] services) {
        androidx.appcompat.app.c_2.a builder = new androidx.appcompat.app.c_2.a(q());

        builder.b("Select Kodi Device:");

        String cancel = b(R.string.Cancel);

        KodiHostAdapter adapter = new KodiHostAdapter(q(), R.layout.kodi_host_list, services);

        builder.a(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                g.a.d_2 service = services[n];
                String[] addresses = service.c();

                // A service with no address is not saved, and the existing settings stay as they
                // are.
                if (addresses.length == 0) {
                    KodiConnection.showToast("Address not found...");
                    return;
                }

                service.g();
                String hostname = addresses[0];
                int port = service.h();

                SharedPreferences.Editor editor = z0().h().edit();

                // While this fragment is registered, these writes trigger
                // onSharedPreferenceChanged, which updates the summaries and may call
                // reloadPlayer.
                editor.putString("IP_ADDRESS", hostname);
                // PORT is stored as a string because updateSummary reads it with getString.
                editor.putString("PORT", String.valueOf(port));

                editor.apply();

                KodiConnection.showToast("Saved Kodi device...");
            }
        });

        builder.a(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                d.dismiss();
            }
        });

        builder.c();
    }

    // Converts the little-endian int address from WifiInfo into an InetAddress
    private static InetAddress toInetAddress(final int addr) {
        // Zero means no Wi-Fi address. Returning null makes the search use g.a.a.B() instead of
        // binding to a local address.
        if (addr == 0) {
            return null;
        }

        // Low byte first, e.g. 0x0100A8C0 gives bytes C0 A8 00 01, which is 192.168.0.1.
        final byte[] bytes = new byte[]{
                (byte) (addr & 0xff),
                (byte) (addr >> 8 & 0xff),
                (byte) (addr >> 16 & 0xff),
                (byte) (addr >> 24 & 0xff)
        };

        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an illegal array length, and four bytes is always
            // valid.
            throw new AssertionError();
        }
    }


    private void searchKodiDevices(){
        // new Handler() binds to the calling thread's Looper, so the posted Runnable runs on the
        // UI thread.
        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(q());
        progressDialog.setMessage("Searching for Kodi devices on local network. Please make sure your device is on and HTTP server is enabled...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogDismissed = true;
            }
        });

        progressDialog.show();
        // The flag is reset after show, so it reflects only this search.
        dialogDismissed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(q() == null) return;

                WifiManager wm = (WifiManager) q().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.MulticastLock multicastLock = null;
                try {
                    InetAddress local = SettingsFragment.toInetAddress(wm.getConnectionInfo().getIpAddress());

                    multicastLock = wm.createMulticastLock("youqueue.multicastlock");
                    // The lock is not reference counted, so the single release in finally undoes
                    // the acquire.
                    multicastLock.setReferenceCounted(false);
                    // Android filters incoming multicast without this lock, so mDNS replies would
                    // not arrive.
                    multicastLock.acquire();
                    final g.a.a mdns = local != null
                            ? g.a.a.a(local)
                            : g.a.a.B();


                    // This waits up to 5000 ms for Kodi JSON-RPC HTTP services.
                    final g.a.d_2[] infos = mdns.a("_xbmc-jsonrpc-h._tcp.local.", 5000L);

                    // The dismissed check and the post happen together under the lock. A search
                    // the user cancelled during the 5 s wait then opens no picker.
                    synchronized (searchLock) {
                        if (!dialogDismissed && SettingsFragment.this.S()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // dismiss fires the dismiss listener, which sets
                                    // dialogDismissed to true.
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                    // A null or empty result shows a toast instead of the picker.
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
                    AppData.d("Got an IO Exception in Kodi search:");
                    e.printStackTrace();
                }finally {
                    // The lock is released on every path, including after an IOException.
                    if(multicastLock != null) {
                        multicastLock.release();
                    }
                }
            }
        }).start();
    }


    private void updateSummary(Preference preference, String key) {
        if (preference == null) return;

        String value;

        if (preference instanceof EditTextPreference) {
            value = z0().h().getString(key, "");

            if (value == null) return;

            String preferenceKey = preference.k();

            // Empty values get a hint summary. Keys not listed keep their current summary.
            if (value.isEmpty()) {
                switch (preferenceKey) {
                    case "IP_ADDRESS":
                        preference.a("Manually set your KODI IP Address");
                        break;
                    case "PORT":
                        preference.a("Manually set your KODI Port (8080 Default)");
                        break;
                    case "USERNAME":
                    case "PASSWORD":
                        preference.a("Optional");
                        break;
                }
            } else {
                preference.a(value);
                switch (preferenceKey) {
                    case "USERNAME":
                    case "PASSWORD":
                    case "IP_ADDRESS":
                    case "PORT":
                        String lastValue = lastValues.get(key);
                        // reloadPlayer runs only when a value differs from one seen before. The
                        // first value seen for a key is only recorded.
                        if (lastValue != null && !lastValue.equals(value)) {
                            reloadPlayer();
                        }
                        break;
                }
            }

            // Empty values are recorded too, so changing a key from empty to a value also triggers
            // reloadPlayer. lastValues is static and outlives this fragment.
            lastValues.put(key, value);
        }
    }

    private void reloadPlayer(){
        // A fresh KodiFragment is set only when the current player is already a KodiFragment and
        // the player sheet exists.
        if (PlayerFragment.getPlayer() instanceof KodiFragment) {
            if(q() != null) {
                PlayerFragment playerFragment = (PlayerFragment) q().g().a(R.id.player_sheet);
                if (playerFragment != null) {
                    PlayerFragment.setPlayer(new KodiFragment());
                    playerFragment.updatePlayer();

                    if (q() instanceof MenuActivity) {
                        ((MenuActivity) q()).setBottomSheetExpanded(true);
                    }
                }
            }
        }
    }
}
