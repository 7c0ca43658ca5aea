package com.ixlerel.dev364091.app614400;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host, Robolectric: the home screen, or the screen whose class name
 * is the first argument. Prints the texts that the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore passes no arguments to a test, so the screen name travels in a system
        // property.
        System.setProperty("start.screen", args.length > 0 ? args[0] : "HomeActivity");
        // Bound services are created and bound as on a device (the audio screens bind theirs).
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only if the test passed, and with 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.screen", "HomeActivity");
        // The name is taken relative to this package. asSubclass throws if the class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(Start.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Gives the screen's background loads (e.g. the galleries' photos) time to post their results.
        for (int i = 0; i < 20; i++) {
            runStartedIntentServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + activity.getTitle());
        printTexts(root);
        // createBitmap throws if the decor view was laid out with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }

    /** Runs the intent services that the screen started (e.g. a playlist manager), as the device would. */
    private static void runStartedIntentServices() throws ClassNotFoundException {
        // Empties the queue of started services. Services that are not IntentServices are taken
        // off the queue without being run.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            }
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all of its children.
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
}
