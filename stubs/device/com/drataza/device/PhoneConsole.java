// Stands in for the phone's screen and the app that calls the trim app: starts EntryActivity on
// the Phone, reads the user's actions from stdin, one a line, prints what the screen shows, and
// the result that EntryActivity hands back. Started by ./start.
package com.drataza.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.NullTextToast.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneConsole {
    private static final String TAG = "PhoneConsole";

    private Phone phone;
    private int toasts;

    /** ./start passes: TRIM|TRIM_SHARE clip [option]; they reach the sandbox as system properties. */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: PhoneConsole TRIM|TRIM_SHARE <clip file> [option]");
            System.exit(2);
        }
        System.setProperty("console.action", args[0]);
        System.setProperty("console.clip", args[1]);
        if (args.length > 2)
            System.setProperty("console.option", args[2]);
        org.junit.runner.Result r = JUnitCore.runClasses(PhoneConsole.class);
        for (Failure f : r.getFailures())
            System.err.println(f.getTrace());
        // Robolectric leaves threads running
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        phone = new Phone(new File(System.getProperty("console.sdcard", "target/sdcard")));
        System.out.println("sdcard: " + phone.sdcard);
        toasts = ShadowToast.shownToastCount();
        phone.launch(System.getProperty("console.action"), new File(System.getProperty("console.clip")),
                System.getProperty("console.option"));
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            System.out.println("> " + line);
            if (line.equals("quit"))
                break;
            try {
                act(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
                if (System.getProperty("robolectric.logging") != null)
                    e.printStackTrace();
            }
            show();
        }
    }

    private void act(String line) throws IOException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "allow":
            case "deny":
            case "never":
                phone.answer(w[0]);
                break;
            case "tap":
                phone.tap(w[1]);
                break;
            case "drag":
                phone.drag(w[1], Integer.parseInt(w[2]));
                break;
            case "press":
                phone.press(w[1]);
                break;
            case "release":
                phone.release(w[1]);
                break;
            case "type":
                phone.type(line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1));
                break;
            case "back":
                phone.back();
                break;
            case "wait":
                phone.waitFor(Long.parseLong(w[1]));
                break;
            case "shot":
                shot(new File(w[1]));
                break;
            case "launch":
                phone.launch(w[1], new File(w[2]), w.length > 3 ? w[3] : null);
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + w[0]);
        }
    }

    /** Prints the top screen: its texts, strips, buttons and menu, the dialog, new toasts and the result. */
    private void show() {
        Phone.Screen s = phone.top();
        if (s == null) {
            System.out.println("screen: none");
        } else if (s.system != null) {
            System.out.println("screen: " + s.system);
        } else {
            System.out.println("activity: " + s.activity().getClass().getSimpleName());
            views("  ", s.activity().getWindow().getDecorView());
            Menu m = phone.menu();
            if (m != null && m.hasVisibleItems()) {
                StringBuilder b = new StringBuilder("  menu:");
                for (int i = 0; i < m.size(); i++) {
                    MenuItem item = m.getItem(i);
                    if (item.isVisible())
                        b.append(' ').append(name(item.getItemId())).append(item.isEnabled() ? "" : "(disabled)");
                }
                System.out.println(b);
            }
        }
        Dialog d = phone.dialog();
        if (d != null) {
            System.out.println("dialog:");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog shadow = Shadow.extract(d);
                if (shadow.getTitle() != null && shadow.getTitle().length() > 0)
                    System.out.println("    title: " + shadow.getTitle());
                if (shadow.getMessage() != null && shadow.getMessage().length() > 0)
                    System.out.println("    message: " + shadow.getMessage());
                String[] names = {"positive", "negative", "neutral"};
                int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                StringBuilder b = new StringBuilder("    buttons:");
                for (int i = 0; i < 3; i++) {
                    Button button = ((AlertDialog) d).getButton(which[i]);
                    if (button != null && button.isShown())
                        b.append(' ').append(names[i]).append("=\"").append(button.getText()).append('"')
                                .append(button.isEnabled() ? "" : "(disabled)");
                }
                System.out.println(b);
            }
            views("    ", d.getWindow().getDecorView());
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            if (toasts == ShadowToast.shownToastCount() - 1)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (phone.finished) {
            phone.finished = false;
            result(phone.resultCode, phone.resultData);
        }
    }

    /** The visible texts, image strips and buttons that carry the app's ids. */
    private void views(String indent, View root) {
        List<String> texts = new ArrayList<>(), strips = new ArrayList<>(), buttons = new ArrayList<>();
        collect(root, null, texts, strips, buttons);
        if (!texts.isEmpty())
            System.out.println(indent + "texts: " + String.join(" ", texts));
        for (String strip : strips)
            System.out.println(indent + "strip " + strip);
        if (!buttons.isEmpty())
            System.out.println(indent + "buttons: " + String.join(" ", buttons));
    }

    /** Texts without an id of their own go by their nearest ancestor's. */
    private void collect(View v, String outer, List<String> texts, List<String> strips, List<String> buttons) {
        if (!v.isShown())
            return;
        Menu m = phone.menu();
        if (m != null && v.getId() != View.NO_ID && m.findItem(v.getId()) != null)
            return;
        String name = (v.getId() >>> 24) == 0x7f ? name(v.getId()) : null;
        if (v instanceof TextView && !(v instanceof Button) && (name != null || outer != null))
            texts.add((name != null ? name : outer) + "=\"" + ((TextView) v).getText() + "\"" + (v.isFocused() ? "(focused)" : ""));
        else if (name != null && v.isClickable())
            buttons.add(name + (v.isEnabled() ? "" : "(disabled)"));
        if ((name != null || outer != null) && v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 1) {
            int shown = 0, filled = 0;
            boolean images = true;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                images &= c instanceof ImageView;
                if (c instanceof ImageView && c.getVisibility() == View.VISIBLE) {
                    shown++;
                    if (((ImageView) c).getDrawable() != null)
                        filled++;
                }
            }
            if (images)
                strips.add((name != null ? name : outer) + ": " + filled + " of " + shown + " images");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), name != null ? name : outer, texts, strips, buttons);
        }
    }

    private String name(int id) {
        try {
            return phone.app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return Integer.toHexString(id);
        }
    }

    private static void result(int code, Intent data) {
        System.out.println("result: " + (code == Activity.RESULT_OK ? "RESULT_OK"
                : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code)));
        Uri uri = data == null ? null : data.getData();
        if (uri != null) {
            System.out.println("  data: " + uri);
            if ("file".equals(uri.getScheme()))
                System.out.println("  size: " + new File(uri.getPath()).length() + " bytes"
                        + (new File(uri.getPath()).exists() ? "" : " (no such file)"));
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null) {
            for (String key : extras.keySet())
                System.out.println("  extra " + key + " = " + extras.get(key));
        }
    }

    /** Draws the top activity's window and the showing dialog's over it into a PNG. */
    private void shot(File png) throws IOException {
        Activity a = phone.top() == null ? null : phone.top().activity();
        if (a == null)
            throw new IllegalStateException("no activity on the screen");
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        Dialog d = phone.dialog();
        if (d != null) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            View dd = d.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dd.getWidth()) / 2f, (decor.getHeight() - dd.getHeight()) / 2f);
            dd.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
