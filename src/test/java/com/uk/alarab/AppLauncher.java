/*
 * Drives one launch of MainActivity in a single test. It starts Picasso's provider and the
 * activity, and may tap a button of the latest dialog. It draws the window once so view animations
 * begin, then draws it again into a bitmap. Any prompt still open is dimmed and centred on top
 * before the PNG is written. AppTest.settle is called between the steps, and AppTest.texts
 * supplies the printed strings.
 */
package com.uk.alarab;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in Robolectric, its host here, against the news server at Api.baseUrl
 * (README: start the server first). -Danswer=Allow or -Danswer="Don't Allow" taps that button of
 * the first-run prompt. Prints the screen's texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Created before the activity, so Picasso has a context when the app first loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.settle(2000);
        String answer = System.getProperty("answer", "");
        Dialog prompt = ShadowDialog.getLatestDialog();
        // instanceof is false for a null dialog, so without a prompt nothing is tapped.
        if (!answer.isEmpty() && prompt instanceof AlertDialog && prompt.isShowing()) {
            AlertDialog alert = (AlertDialog) prompt;
            // Only Allow maps to the positive button; any other answer, such as Deny, picks the
            // negative one, and the label check then rejects it unless the text matches.
            int button = answer.equals("Allow") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
            if (!alert.getButton(button).getText().toString().equals(answer)) {
                throw new IllegalArgumentException("The prompt has no button " + answer);
            }
            alert.getButton(button).performClick();
            AppTest.settle(8000);
        }
        View window = main.getWindow().getDecorView();
        // The host draws no frames, so the app's view animations start on this first drawing.
        draw(window, new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        AppTest.settle(1500);
        System.out.println("=== The screen's texts");
        print(window);
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        draw(window, canvas);
        if (prompt != null && prompt.isShowing()) {
            View dialog = prompt.getWindow().getDecorView();
            print(dialog);
            // Alpha 128 of 255 dims the screen to about half, under the dialog.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog: a 400 px wide dialog on a 480 px screen is shifted 40 px right.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            draw(dialog, canvas);
        }
        // A relative path, so the file lands under the working directory's target folder.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved " + png.getAbsolutePath());
    }

    /** Draws a window as a frame of the device would, at the clock's time. */
    private static void draw(View window, Canvas canvas) {
        // View animations read the current time from the attach info's drawing time, so it is set
        // to the clock through reflection before drawing.
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(canvas);
    }

    private static void print(View window) {
        for (String text : AppTest.texts(window)) System.out.println(text);
    }
}
