package com.branozo.monsters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test: `mvn -Pstart test` runs the app under Robolectric as Android does (the
 * manifest's Application, then its launcher activity) with the BI server stand-in beside it. It
 * agrees to the privacy dialog, follows GameActivity through its splash and health-advice panels,
 * and prints each screen's texts and writes a PNG of each under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File outDir = new File("target/start");
    private int screens = 0;

    @Test
    public void start() throws Exception {
        Process biServer = startBiServer();
        try {
            run();
        } finally {
            // Keeps the server up 1.5 s longer, so output it prints in that time still reaches the
            // echo thread.
            Thread.sleep(1500);
            biServer.destroy();
        }
    }

    private void run() throws Exception {
        outDir.mkdirs();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Resolves the manifest's launcher activity; its class is then loaded by name, and setup()
        // drives it through create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the work due within the next 500 ms of looper time before the latest dialog is
        // read.
        idle(500);
        Dialog privacy = ShadowDialog.getLatestDialog();
        show("splash with the privacy dialog", splash, privacy);

        int agreeId = splash.getResources().getIdentifier("positive_button_ysbh", "id", packageName);
        privacy.findViewById(agreeId).performClick();
        idle(100);
        // Robolectric only records the started intent, so the next activity is built by hand
        // below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("agreed; the splash starts " + next.getComponent().getClassName());

        Activity game = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(100);
        show("game: splash", game, null);
        // With 100 ms already past, 2600 ms in shows the advice panel, and 5600 ms in is past the
        // 5500 ms by which GameActivityTest sees the splash gone.
        idle(2500);
        show("game: health advice", game, null);
        idle(3000);
        show("game: splash gone", game, null);
    }

    private void idle(long millis) {
        // Advances the paused looper's clock and runs the tasks due in that window at once,
        // instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private void show(String name, Activity activity, Dialog dialog) throws Exception {
        screens++;
        System.out.println("=== screen " + screens + ": " + name);
        printTexts(activity.getWindow().getDecorView());
        // Lowercase letters are kept and every other run of characters becomes a dash: screen 3,
        // "game: health advice", gives 3-game-health-advice.png.
        writePng(activity.getWindow().getDecorView(), screens + "-" + name.replaceAll("[^a-z]+", "-") + ".png");
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- its dialog");
            printTexts(dialog.getWindow().getDecorView());
            writePng(dialog.getWindow().getDecorView(), screens + "-dialog.png");
        }
    }

    private void printTexts(View view) {
        // Returning here skips the whole subtree, so children of a hidden group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void writePng(View view, String fileName) throws Exception {
        // A width of 0 means the view was never laid out, so it is first measured at exactly 480
        // px wide and at most 800 px high.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(outDir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file.getPath());
    }

    /** Runs the BI server stand-in on the port of httpsUrl in assets/onesdk.properties and echoes what it prints. */
    private Process startBiServer() throws Exception {
        Properties properties = new Properties();
        properties.load(RuntimeEnvironment.getApplication().getAssets().open("onesdk.properties"));
        // URL.getPort gives -1 when the URL names no port, so the property has to carry one.
        int port = new URL(properties.getProperty("httpsUrl")).getPort();
        // Runs the server as a single source file through the java launcher, with the path
        // relative to the working directory; stderr is merged into stdout so one thread echoes
        // both.
        Process process = new ProcessBuilder("java", "stubs/bi-server/BiServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread echo = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    System.out.println("[BI server] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so this thread cannot keep the JVM from exiting.
        echo.setDaemon(true);
        echo.start();
        // Polls up to 100 times, 100 ms apart (about 10 s). A connection that opens shows the
        // server is listening and is closed at once; after the last try, the process is returned
        // anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        return process;
    }
}
