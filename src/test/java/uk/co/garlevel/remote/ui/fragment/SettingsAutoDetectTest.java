/*
 * Robolectric tests of SettingsFragment in a bare AppCompatActivity. The first points the Wi-Fi
 * connection info at the loopback address so the auto-detect search finds the advertised kodi over
 * mDNS. Picking the first found device writes its address and HTTP port to the "RemoteData"
 * preferences, and no search threads are left afterwards. The second checks that the address
 * dialog's field keeps a full dotted IPv4 address and asks for a decimal number keyboard.
 */
package uk.co.garlevel.remote.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import app.kodi.KodiTestBase;

/**
 * J3: Auto detect finds the stand-in over mDNS on the loopback address and saves its address and port.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAutoDetectTest extends KodiTestBase {

    @Test
    public void autoDetectSavesTheChosenKodi() throws Exception {
        // Advertising before the search starts lets the first scan find the service.
        kodi.advertise();
        // Both values start empty, so the saved ones can only come from the detection.
        settings("IP_ADDRESS", "", "PORT", "");
        // The search binds to the Wi-Fi address: the loopback address here, never the real network.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The search reads its bind address from WifiManager's connection info, so that info must
        // be in place before the fragment is created.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();

        settings.findPreference("AUTO_DETECT").performClick();
        // The picker opens only after the search finds a device, so the test waits for it instead
        // of checking right away.
        waitFor("the device picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is the first found device, and no row view is needed to trigger the click.
        picker.getListView().performItemClick(null, 0, 0);

        // Mode 0 is Context.MODE_PRIVATE, the same store the fragment writes to.
        SharedPreferences saved = app.getSharedPreferences("RemoteData", 0);
        assertEquals("127.0.0.1", saved.getString("IP_ADDRESS", null));
        // The port is stored as text, so the int HTTP port is compared as a string.
        assertEquals(String.valueOf(kodi.getHttpPort()), saved.getString("PORT", null));
        // The preference's summary must also refresh to show the new address.
        assertEquals("127.0.0.1", settings.findPreference("IP_ADDRESS").getSummary().toString());
        // The search's own mDNS instance is closed: only the stand-in's threads are left.
        waitFor("the search's mDNS threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> (t.getName().startsWith("JmDNS(") || t.getName().startsWith("SocketListener("))
                        && !t.getName().contains("kodi-standin")));
    }

    /** The address field takes every dot of an IPv4 address. */
    @Test
    public void addressFieldTakesAWholeIpv4Address() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();

        settings.findPreference("IP_ADDRESS").performClick();
        waitFor("the address dialog", () -> ShadowDialog.getLatestDialog() != null);
        EditText field = ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
        String typed = "192.168.1.20";
        CharSequence kept = ((InputFilter) field.getKeyListener()).filter(typed, 0, typed.length(), new SpannableStringBuilder(), 0, 0);
        assertEquals(typed, kept == null ? typed : kept.toString());
        // Decimal digits with no signed flag, so the keyboard offers digits and a point.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, field.getInputType());
    }
}
