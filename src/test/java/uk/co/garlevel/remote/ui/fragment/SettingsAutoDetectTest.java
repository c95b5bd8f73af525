package uk.co.garlevel.remote.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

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
        kodi.advertise();
        settings("IP_ADDRESS", "", "PORT", "");
        // The search binds to the Wi-Fi address: the loopback address here, never the real network.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();

        settings.findPreference("AUTO_DETECT").performClick();
        waitFor("the device picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);

        SharedPreferences saved = app.getSharedPreferences("RemoteData", 0);
        assertEquals("127.0.0.1", saved.getString("IP_ADDRESS", null));
        assertEquals(String.valueOf(kodi.getHttpPort()), saved.getString("PORT", null));
        assertEquals("127.0.0.1", settings.findPreference("IP_ADDRESS").getSummary().toString());
    }
}
