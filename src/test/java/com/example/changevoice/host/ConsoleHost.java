/*
 * Runs the app inside Robolectric as an interactive phone. A JUnit test reads text commands from
 * standard input, turns each into a Phone action, and prints a text picture of the screen after
 * every one. main runs that test through JUnitCore, so the console starts as a program with an
 * exit status. App data is copied from target/phone into Robolectric's data folder before launch
 * and copied back when the console ends, so preferences and files survive between runs. Toasts,
 * vibrations and started intents are reported only when they are new since the previous command.
 */
package com.example.changevoice.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qwert.cn.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The host's part, not the app's: the console of the phone that Robolectric stands in for. It starts
 * the app from its launcher entry and reads commands, one a line, answering each with the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConsoleHost {
    /** The app's data (preferences, databases, files), kept from one start to the next. */
    private static final Path SAVED = Paths.get("target", "phone");

    /**
     * Runs the console as a JUnit test so the Robolectric runner sets up the Android environment.
     * Exit status 0 means it passed and 1 that it failed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleHost.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        // Output goes straight to the process's standard output descriptor, in UTF-8 with auto
        // flush. Lines appear as soon as each command finishes, and Chinese text prints intact.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The app is installed with the data it had when it last ran, before it starts.
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir");
        // The saved data is copied in before the Phone exists, so the app starts with it.
        copy(SAVED, data);
        Phone phone = new Phone();
        phone.launch();
        out.print(screen(phone, null));
        try {
            commands(phone, in, out);
        } finally {
            // Pending SharedPreferences writes are flushed before the copy back. Otherwise the
            // last apply calls could be missing from what is saved.
            QueuedWork.waitToFinish();
            copy(data, SAVED);
        }
    }

    /**
     * Reads lines until end of input or quit. A failing command prints its exception and the loop
     * goes on. The screen is printed after every command, failed or not.
     */
    private static void commands(Phone phone, BufferedReader in, PrintStream out) throws Exception {
        int toasts = 0;
        int vibrations = 0;
        for (String line; (line = in.readLine()) != null; ) {
            // Splits into at most three words: the command, a first argument and the rest of the
            // line, so type keeps the spaces in its text.
            String[] words = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped, with no echo and no screen.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            out.println("> " + line.trim());
            // Takes everything after the command word with its spaces kept, so tap can name
            // visible text that contains spaces.
            String arg = line.trim().substring(words[0].length()).trim();
            try {
                switch (words[0]) {
                    case "screen":
                        break;
                    case "tap":
                        phone.tap(arg);
                        break;
                    case "type":
                        phone.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "recreate":
                        phone.recreate();
                        break;
                    case "allow":
                    case "deny":
                        // One case serves both words, and allow answers yes.
                        phone.answerPermissions(words[0].equals("allow"));
                        break;
                    case "mic":
                        phone.mic(Files.readAllBytes(new File(arg).toPath()));
                        break;
                    case "speaker":
                        phone.speakerTo(new File(arg));
                        break;
                    case "install":
                        // An optional third word, browser, makes the installed app answer view
                        // intents. Otherwise the app has only its launcher component.
                        phone.install(words[1], words.length > 2 && words[2].equals("browser") ? Intent.ACTION_VIEW : null);
                        break;
                    case "otherapp":
                        phone.otherAppRecording(arg.equals("record"));
                        break;
                    case "pick":
                        phone.pick(new File(arg));
                        break;
                    case "photo":
                        phone.photo(new File(arg));
                        break;
                    case "wait":
                        phone.waitMs(Long.parseLong(arg));
                        break;
                    case "shot":
                        shot(phone, new File(arg));
                        out.println("saved " + arg);
                        break;
                    case "quit":
                        phone.saveSpeaker();
                        // quit returns without printing a screen. The speaker is saved first so
                        // its last sound is written.
                        return;
                    default:
                        out.println("unknown command: " + words[0]);
                }
            } catch (Exception e) {
                out.println("error: " + e);
            }
            phone.saveSpeaker();
            // A toast is printed only when the shown count has grown since the previous command,
            // so an old toast is not repeated.
            out.print(screen(phone, ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null));
            toasts = ShadowToast.shownToastCount();
            if (phone.vibrations > vibrations) {
                Vibrator vibrator = (Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE);
                // Reports how many vibrations happened since the last command and the length of
                // the latest one.
                out.println("vibrated: " + (phone.vibrations - vibrations) + " x " + shadowOf(vibrator).getMilliseconds() + " ms");
                vibrations = phone.vibrations;
            }
        }
    }

    /** Replaces what is in one folder with what is in the other. */
    private static void copy(Path from, Path to) throws IOException {
        // Deletes the target's contents but keeps the target folder itself. A missing source
        // leaves the target empty.
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when deleted.
                for (Path path : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    if (!path.equals(to)) {
                        Files.delete(path);
                    }
                }
            }
        }
        if (Files.exists(from)) {
            try (Stream<Path> files = Files.walk(from)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    // Each target is resolved from the relative path, so it lies under to.
                    // Files.walk lists a directory before its contents, so parents are created
                    // before files are copied into them.
                    Path target = to.resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** What the top window shows, the newest toast and what the app started outside itself. */
    private static String screen(Phone phone, String toast) {
        // The top state is one of three kinds: no activity, another app in front, or an app window
        // to describe.
        StringBuilder text = new StringBuilder();
        Activity top = phone.top();
        if (top == null) {
            text.append("[the app is closed]\n");
        } else if (phone.inFront != null) {
            text.append("[").append(phone.inFront).append(" is in front; back returns to the app]\n");
        } else {
            View window = phone.topWindow();
            // The activity's decor view is the plain screen. Any other top window is called a
            // popup if its class name says so, and a dialog otherwise.
            String kind = window == top.getWindow().getDecorView() ? "" : window.getClass().getSimpleName().contains("Popup")
                    ? "popup over " : "dialog over ";
            text.append("[").append(kind).append(top.getClass().getSimpleName()).append("]\n");
            describe(window, text);
            // The permission line appears only while a request is unanswered.
            if (shadowOf(top).getLastRequestedPermission() != null && phone.permissionPending()) {
                text.append("permission request: ")
                        .append(String.join(", ", shadowOf(top).getLastRequestedPermission().requestedPermissions))
                        .append(" (allow / deny)\n");
            }
        }
        if (toast != null) {
            text.append("toast: ").append(toast).append('\n');
        }
        for (String intent : phone.intents) {
            text.append("started: ").append(intent).append('\n');
        }
        // Intents are cleared once printed, so each start is reported once.
        phone.intents.clear();
        return text.toString();
    }

    /**
     * Writes one line per visible view worth showing, checked in order: text, progress, image,
     * then clickable views with an id. An invisible view hides its whole subtree, and views
     * without an id are named -. Children follow their parent, so the output walks the tree depth
     * first.
     */
    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = Phone.idName(view);
        // Empty text views fall through to the later checks, so an empty clickable view with an id
        // still shows as [tap].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(id == null ? "-" : id).append(": ").append(((TextView) view).getText());
            if (view instanceof CompoundButton) {
                text.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            text.append('\n');
        } else if (view instanceof android.widget.ProgressBar) {
            text.append("  ").append(id == null ? "-" : id).append(" [").append(((android.widget.ProgressBar) view).getProgress())
                    .append("%]\n");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            text.append("  ").append(id == null ? "-" : id).append(" [image]\n");
        } else if (view.isClickable() && id != null) {
            text.append("  ").append(id).append(" [tap]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A picture of the screen: the activity in front, then its dialogs and popups where they sit. */
    private static void shot(Phone phone, File file) throws Exception {
        // The bitmap has the display's full size and starts black.
        android.util.DisplayMetrics metrics = phone.app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        if (phone.top() != null) {
            View decor = phone.top().getWindow().getDecorView();
            // The activity shows at its window's alpha over the black behind it.
            canvas.saveLayerAlpha(0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    (int) (phone.top().getWindow().getAttributes().alpha * 255));
            decor.draw(canvas);
            canvas.restore();
            for (View window : phone.overlays()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                // A window that dims what is behind it darkens everything drawn so far by its
                // dimAmount. For example, 0.5 gives alpha 127.
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                // Windows are centred across the screen, and vertically they follow their gravity.
                // On a 1920-pixel screen, a 400-pixel window at the bottom with y 0 lands at 1520,
                // a top one at y, and any other in the middle.
                int x = (bitmap.getWidth() - window.getWidth()) / 2;
                int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int y = vertical == Gravity.BOTTOM ? bitmap.getHeight() - window.getHeight() - params.y
                        : vertical == Gravity.TOP ? params.y : (bitmap.getHeight() - window.getHeight()) / 2;
                canvas.save();
                canvas.translate(x, y);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
