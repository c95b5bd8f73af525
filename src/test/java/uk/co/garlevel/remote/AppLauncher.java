package uk.co.garlevel.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.kodi.KodiStandIn;
import stubs.youtube.YouTubeServer;
import uk.co.garlevel.remote.ui.MenuActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from the command line, with the Kodi and YouTube stand-ins running
 * on this machine: launches MenuActivity, prints its view tree and writes a PNG screenshot.
 * Not matched by Surefire's default includes, so plain `mvn test` does not run it:
 *   mvn -B -q test -Dtest=AppLauncher [-Dshot.file=target/launch.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        KodiStandIn kodi = KodiStandIn.start(0, null, null);
        kodi.advertise();
        YouTubeServer youTube = YouTubeServer.start(0);
        try {
            // The settings a user would enter: Kodi on this machine, the YouTube API at the stand-in
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("RemoteData", Context.MODE_PRIVATE).edit()
                    .putString("IP_ADDRESS", "127.0.0.1")
                    .putString("PORT", String.valueOf(kodi.getHttpPort())).commit();
            System.setProperty("youtube.api.root", youTube.getRootUrl());
            // Google Play services is installed on the device
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(context.getPackageManager()).installPackage(gms);

            MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            View root = a.getWindow().getDecorView();
            dump(root, "");
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            String out = System.getProperty("shot.file", "target/launch.png");
            try (OutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("launched " + a.getClass().getName() + ", screenshot " + out);
        } finally {
            System.clearProperty("youtube.api.root");
            youTube.stop();
            kodi.stop();
        }
    }

    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID && v.getId() != 0) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); }
            catch (RuntimeException e) { id = " #0x" + Integer.toHexString(v.getId()); }
        }
        System.out.println(indent + v.getClass().getSimpleName() + id
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
