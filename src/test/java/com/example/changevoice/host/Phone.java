/*
 * Stands in for the phone around an app under Robolectric, and drives it as a user and the system
 * would. The constructor installs the other apps, permission groups, media store, microphone
 * source and speaker listener; after that, every touch, answer or wait ends in pump, which runs
 * the main looper and carries out what the app asked for. pump pushes the app's own activities
 * onto the stack, records foreign starts in intents and inFront, tracks bound services and counts
 * vibrations. It also pops finished activities, while resultFor and resultRequest hold a pending
 * picker or camera request until answerPicker or photo returns it. The speaker and microphone run
 * on their own threads, in real time at 16 kHz mono 16-bit, guarded by locks on speaker and on
 * this.
 */
package com.example.changevoice.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.changevoice.AutoSendService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, not the app's: under Robolectric it stands in for the phone around the app —
 * the activity stack and touch, system permission dialogs, microphone, speaker, gallery, camera,
 * media store and other apps. It only calls what Android would call.
 */
public final class Phone {
    public final Application app;
    /**
     * The app's activities, bottom first; top() is the last one.
     */
    public final List<Activity> stack = new ArrayList<>();
    /** What the app started outside itself since last read: other apps, the browser, pickers. */
    public final List<String> intents = new ArrayList<>();
    /**
     * Every PCM byte any AudioTrack wrote since the last speakerTo, guarded by its own lock
     * because the audio listener and the speaker clock write from other threads.
     */
    public final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    public File speakerFile;
    /**
     * Keyed by identity so each activity instance keeps the controller that drives its lifecycle.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    /**
     * Permission requests already answered, by identity, so one request is answered only once and
     * permissionPending goes false after it.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The microphone's PCM, read from the front by micPosition under the lock on this; past its
     * end the microphone gives zeros.
     */
    private volatile byte[] mic = new byte[0];
    private int micPosition;
    /** The app's connections to its service that the phone holds bound. */
    private final Set<ServiceConnection> connections = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Permissions the user has refused once: the next refusal is for good. */
    private final Set<String> refused = new java.util.HashSet<>();
    /** Vibrations felt so far. */
    public int vibrations;
    /**
     * Whether the vibrator was on at the last pump, so only a start of vibration counts.
     */
    private boolean vibrating;
    private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();
    /**
     * True while a foreign activity covers the app; its top activity is then paused and stopped.
     */
    private boolean foreignInFront;
    /** The other app (or browser, picker, camera) in front of the app, or null. */
    public String inFront;
    /**
     * The activity that started a picker or camera for a result, with the intent it used; null
     * when nothing is waiting.
     */
    private Activity resultFor;
    private Intent resultRequest;

    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /** Frames written to and played from each track of the speaker. */
    private final Map<android.media.AudioTrack, int[]> tracks = new IdentityHashMap<>();
    /**
     * Advances the tracks on a daemon thread so a finished test run does not wait on it.
     */
    private final java.util.concurrent.ScheduledExecutorService speakerClock =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "speaker");
                thread.setDaemon(true);
                return thread;
            });

    public Phone() {
        // The phone's own identity, there before any app starts.
        android.provider.Settings.Secure.putString(null, android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app = RuntimeEnvironment.getApplication();
        // Intents no installed activity handles then fail, so the gallery, camera and permission
        // controller below are installed to make their intents resolve.
        shadowOf(app).checkActivities(true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        install("com.android.gallery/.Picker", Intent.ACTION_PICK);
        install("com.android.camera/.Camera", MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Read by reflection; the controller package is where the permission dialog intent
            // resolves.
            String controller = (String) PackageManager.class.getMethod("getPermissionControllerPackageName")
                    .invoke(app.getPackageManager());
            install(controller + "/.GrantPermissionsActivity", PERMISSIONS);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The platform's permission groups that the app asks for, with the platform's labels and icons.
        for (String group : new String[] {"storage", "microphone", "camera"}) {
            android.content.pm.PermissionGroupInfo info = new android.content.pm.PermissionGroupInfo();
            info.name = "android.permission-group." + group.toUpperCase(java.util.Locale.ROOT);
            info.packageName = "android";
            // The label and icon are looked up by name among the framework's resources; a missing
            // one gives 0.
            info.labelRes = app.getResources().getIdentifier("permgrouplab_" + group, "string", "android");
            info.icon = app.getResources().getIdentifier("perm_group_" + group, "drawable", "android");
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(info);
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Each write to any track lands in speaker and adds its frame count to slot 0 of that
        // track's counters: 16-bit mono, so 3200 bytes add 1600 frames.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker.write(data, 0, data.length);
                tracks.computeIfAbsent(track, t -> new int[2])[0] += data.length / 2;
            }
        });
        // Every 50 ms, playTracks advances each playing track by 800 frames, which is 50 ms at 16
        // kHz.
        speakerClock.scheduleAtFixedRate(this::playTracks, 50, 50, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Every read the app makes is answered from the phone's mic buffer, at real-time
                // pace.
                return readMic(buffer, offset, size);
            }
        });
        // Android creates a service when an app binds it, hands on the binder that its onBind
        // gives, and unbinds and destroys it after the last connection goes.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Starts the app from the launcher entry of its manifest. */
    public Activity launch() throws ClassNotFoundException {
        // The activity class is loaded from the component the launcher intent names, then created,
        // started and resumed.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        push(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Another app is present on the phone: "package/activity", or a browser with "browser". */
    public void install(String component, String action) {
        // component is "package/class" or "package/.Class"; the activity is added once and then
        // gets the filter.
        ComponentName name = ComponentName.unflattenFromString(component);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        // With no action, the app is a launcher entry; with one, it takes implicit intents for it
        // in the default category.
        IntentFilter filter = new IntentFilter(action == null ? Intent.ACTION_MAIN : action);
        filter.addCategory(action == null ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (Intent.ACTION_PICK.equals(action)) {
            // Pick intents carry a content URI, so the picker must accept the content scheme to
            // match.
            filter.addDataScheme("content");
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            filter.addDataScheme("http");
            filter.addDataScheme("https");
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** The microphone gives this 16 kHz mono 16-bit PCM (or WAV) at real-time pace, then silence. */
    public void mic(byte[] pcm) {
        // A WAV is recognised only by the RIFF tag at the start and more than 44 bytes; its first
        // 44 bytes are taken as the header and dropped.
        boolean wav = pcm.length > 44 && pcm[0] == 'R' && pcm[1] == 'I' && pcm[2] == 'F' && pcm[3] == 'F';
        synchronized (this) {
            // A new clip replaces the old one and plays from its start.
            mic = wav ? java.util.Arrays.copyOfRange(pcm, 44, pcm.length) : pcm;
            micPosition = 0;
        }
    }

    /**
     * The speaker plays what each playing track was given in real time, and tells the track as
     * Android's audio system does: every 250 ms of it (4000 frames), and when all of it was played.
     */
    private void playTracks() {
        synchronized (speaker) {
            for (Map.Entry<android.media.AudioTrack, int[]> entry : tracks.entrySet()) {
                int[] frames = entry.getValue();
                // A track is skipped while it is not playing or has nothing left: slot 1 counts
                // played frames, slot 0 written ones.
                if (entry.getKey().getPlayState() != android.media.AudioTrack.PLAYSTATE_PLAYING || frames[1] >= frames[0]) {
                    continue;
                }
                int before = frames[1];
                frames[1] = Math.min(frames[0], frames[1] + 800);
                ((PhoneShadows.SpeakerTrack) Shadow.extract(entry.getKey())).played = frames[1];
                // One notification per 4000-frame boundary crossed: from 3800 to 4600 frames,
                // 4600/4000 = 1 > 3800/4000 = 0.
                if (frames[1] / 4000 > before / 4000) {
                    notifyTrack(entry.getKey(), 4);
                }
                // Playing stops at what was written, so this holds exactly once per stretch of
                // audio written.
                if (frames[1] == frames[0]) {
                    notifyTrack(entry.getKey(), 3);
                }
            }
        }
    }

    /** True once the speaker has played all it was given to play. */
    public boolean speakerDone() {
        synchronized (speaker) {
            for (Map.Entry<android.media.AudioTrack, int[]> entry : tracks.entrySet()) {
                if (entry.getKey().getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING
                        && entry.getValue()[1] < entry.getValue()[0]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Posts the event through AudioTrack's private static event entry, with a weak reference to
     * the track as Android's native side passes it, so the track's listeners run.
     */
    private static void notifyTrack(android.media.AudioTrack track, int event) {
        try {
            java.lang.reflect.Method post = android.media.AudioTrack.class.getDeclaredMethod("postEventFromNative",
                    Object.class, int.class, int.class, int.class, Object.class);
            post.setAccessible(true);
            post.invoke(null, new java.lang.ref.WeakReference<>(track), event, 0, 0, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private int readMic(byte[] buffer, int offset, int size) {
        try {
            // 32000 bytes make one second at 16 kHz 16-bit mono, so 3200 bytes take 100 ms; an
            // interrupt ends the wait early and keeps the flag set.
            Thread.sleep(size * 1000L / 32000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                // Bytes past the end of the clip are zero, so the read always fills size bytes and
                // returns size.
                buffer[offset + i] = micPosition < mic.length ? mic[micPosition++] : 0;
            }
        }
        return size;
    }

    /** Another app starts (true) or stops (false) recording from the microphone. */
    public void otherAppRecording(boolean recording) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<android.media.AudioRecordingConfiguration> configs = new ArrayList<>();
        if (recording) {
            // One active recording from the microphone by another package; an empty list means no
            // one else records.
            configs.add(shadowOf(audio).createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC,
                    "com.other.recorder"));
        }
        // The true flag has the recording callbacks told; pump then runs what they posted.
        shadowOf(audio).setActiveRecordingConfigurations(configs, true);
        pump();
    }

    public boolean permissionPending() {
        // Only the last request of the top activity counts; it is pending until answered.
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        return request != null && !seen.contains(request);
    }

    /** Answers the pending runtime-permission request. */
    public void answerPermissions(boolean allow) {
        // Needs a top activity; an answered request or none at all leaves everything unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || seen.contains(request)) {
            return;
        }
        seen.add(request);
        int[] results = new int[request.requestedPermissions.length];
        // One answer covers every permission in the request.
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // A grant is made before the result is dispatched, so a permission check in the result
            // callback already sees it.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        for (String permission : request.requestedPermissions) {
            // Refused once, the phone has the app explain why it asks; refused again, no more.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                    !allow && refused.add(permission));
        }
        // The permission controller answers as Android hands its answer on to the activity.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        try {
            // The activity's private dispatch is reached by reflection, with the request code and
            // the names and results that the permission controller sends back.
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(top(), request.requestCode, answer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        frame();
    }

    /** The album picker answers the pending request with this image's media store row, which serves the file. */
    public void pick(File image) {
        android.content.ContentValues values = new android.content.ContentValues();
        // The row records the image's path, which photo and query read back.
        values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        Uri row = mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Opening the row's URI through the content resolver reads the image file itself, at each
        // open.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(row, () -> {
            try {
                return new java.io.FileInputStream(image);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        answerPicker(new Intent().setData(row));
    }

    /** The camera in front writes this image where the media store row it was given points, and answers. */
    public void photo(File image) throws IOException {
        // Only works while a camera intent started for a result is waiting.
        if (resultFor == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(resultRequest.getAction())) {
            throw new IllegalStateException("no camera is waiting for a photo");
        }
        Uri row = resultRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Row ids are 1-based positions in rows, so id 3 is rows.get(2).
        String path = mediaStore.rows.get((int) android.content.ContentUris.parseId(row) - 1).getAsString(MediaStore.Images.Media.DATA);
        Files.copy(image.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // An empty intent, unlike null, makes the result RESULT_OK.
        answerPicker(new Intent());
    }

    /** The phone's media store: it keeps the rows apps insert, with the file each names. */
    public static final class MediaStoreStandIn extends android.content.ContentProvider {
        final List<android.content.ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            rows.add(values);
            // The id is the new row count, so the first row inserted gets id 1.
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row holding just the requested columns; a column the row lacks comes
            // back null.
            android.content.ContentValues row = rows.get((int) android.content.ContentUris.parseId(uri) - 1);
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The picker or camera in front returns to the app with this result. */
    public void answerPicker(Intent data) {
        // Without a pending request nothing happens.
        if (resultFor != null) {
            Activity activity = resultFor;
            resultFor = null;
            foreignInFront = false;
            inFront = null;
            // Restart, then the result, then resume, which is the order in which Android hands a
            // result to an activity coming back to the front.
            ActivityController<? extends Activity> controller = controllers.get(activity).restart();
            // Null data means the user cancelled; any intent means RESULT_OK.
            shadowOf(activity).receiveResult(resultRequest, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            controller.resume();
            frame();
        }
    }

    /** That much time passes: the main looper, timers and the app's own threads run. */
    public void waitMs(long ms) {
        // Real time passes in steps of at most 20 ms, so the microphone and speaker threads keep
        // pace while the looper's clock moves by the same step.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            long step = Math.min(20, end - System.currentTimeMillis());
            if (step > 0) {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            }
            // pump also runs when the last step comes to zero, so what the wait set off is carried
            // out at its end.
            pump();
        }
    }

    /** Runs what is due on the main looper and carries out what the app asked of the phone. */
    public void pump() {
        // Runs what is due first, so the starts and binds it posts are recorded below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult forResult;
        // Reads every start-for-result record; permission requests are left to answerPermissions,
        // and any other makes the top activity wait for its answer.
        while (top() != null && (forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (!PERMISSIONS.equals(forResult.intent.getAction())) {
                resultFor = top();
                resultRequest = forResult.intent;
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (PERMISSIONS.equals(started.getAction())) {
                // Permission dialogs do not cover the app here; they are answered through
                // answerPermissions.
                continue;
            }
            ComponentName component = started.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    push(Class.forName(component.getClassName()).asSubclass(Activity.class), started);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                intents.add(describe(started));
                // Only the first foreign start pauses and stops the app; later ones just change
                // what is in front.
                inFront = describe(started);
                if (top() != null && !foreignInFront) {
                    foreignInFront = true;
                    controllers.get(top()).pause().stop();
                }
            }
        }
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        for (ServiceConnection connection : bound) {
            // Each connection is logged once, when first seen bound, and always under
            // AutoSendService's name.
            if (connections.add(connection)) {
                intents.add("bind " + AutoSendService.class.getSimpleName());
            }
        }
        // However many connections went, one unbind is logged per pump.
        if (connections.removeIf(connection -> !bound.contains(connection))) {
            intents.add("unbind " + AutoSendService.class.getSimpleName());
        }
        boolean vibratingNow = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        // A count of vibrations started: on at this pump and off at the last.
        if (vibratingNow && !vibrating) {
            vibrations++;
        }
        vibrating = vibratingNow;
        // Finished activities are popped from the top, each paused, stopped and destroyed; the one
        // beneath comes back with restart and resume.
        while (top() != null && top().isFinishing()) {
            Activity finished = stack.remove(stack.size() - 1);
            controllers.remove(finished).pause().stop().destroy();
            if (top() != null) {
                controllers.get(top()).restart().resume();
            }
        }
        // Runs what the lifecycle calls above posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a touch or an answer the screen draws its next frame. */
    private void frame() {
        pump();
        // 16 ms is about one 60 Hz frame; the pump after it carries out what that frame's work
        // asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        pump();
    }

    private void push(Class<? extends Activity> type, Intent intent) {
        if (top() != null) {
            // The screen below is paused and stopped before the new one is created, started and
            // resumed by setup.
            controllers.get(top()).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        stack.add(controller.get());
    }

    private static String describe(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().flattenToShortString();
        }
        // Foreign intents without a component read as the action, then the data URI if there is
        // one.
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData());
    }

    /** The system recreates the app's top screen, as on rotation or after reclaiming it behind another app. */
    public void recreate() {
        Activity old = top();
        // The controller's recreate gives a new activity instance, which takes the old one's place
        // in the stack and the map.
        ActivityController<? extends Activity> controller = controllers.remove(old).recreate();
        stack.set(stack.size() - 1, controller.get());
        controllers.put(controller.get(), controller);
        // A pending picker or camera answer goes to the new instance.
        if (resultFor == old) {
            resultFor = controller.get();
        }
        frame();
    }

    /** Back: closes the top dialog or popup, returns from another app, or goes back in the app. */
    public void back() {
        View window = topWindow();
        if (foreignInFront) {
            foreignInFront = false;
            inFront = null;
            // Back from another app brings the app's top screen back to the front.
            controllers.get(top()).restart().resume();
        } else if (window != null && window != top().getWindow().getDecorView()) {
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else {
            top().onBackPressed();
        }
        frame();
    }

    /** The windows on screen, bottom first: activities, dialogs and popups. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            // Reads the private list of root views that the window manager holds, in the order
            // they were added, so bottom first; only visible ones are kept.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // A new list each call, so overlays can remove from it.
            List<View> shown = new ArrayList<>();
            for (View view : (List<View>) views.get(instance)) {
                if (view.getVisibility() == View.VISIBLE) {
                    shown.add(view);
                }
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialogs and popups on screen, bottom first: every window but the activities'. */
    public List<View> overlays() {
        List<View> windows = windows();
        for (Activity activity : stack) {
            // Every activity's window is dropped, not only the top one's.
            windows.remove(activity.getWindow().getDecorView());
        }
        return windows;
    }

    /** The top window of the app in front: its last popup or dialog, else the activity itself. */
    public View topWindow() {
        if (top() == null) {
            return null;
        }
        List<View> windows = overlays();
        return windows.isEmpty() ? top().getWindow().getDecorView() : windows.get(windows.size() - 1);
    }

    /**
     * Taps the view with this id name, or the clickable view holding this text, or the link with this
     * text, in the top window. Of several such views it taps the first that takes the tap (a click
     * listener on it or on the clickable parent the tap goes to), else the first.
     */
    public void tap(String target) {
        View view = null;
        // Each match climbs to its nearest clickable ancestor; if none is clickable, it ends at
        // the root.
        for (View found : findAll(topWindow(), target, new ArrayList<>())) {
            while (!found.isClickable() && found.getParent() instanceof View) {
                found = (View) found.getParent();
            }
            // One with a click listener wins over an earlier one without: among A without and B
            // with, B is tapped.
            if (view == null || found.hasOnClickListeners() && !view.hasOnClickListeners()) {
                view = found;
            }
        }
        if (view != null) {
            view.performClick();
        } else if (!tapLink(topWindow(), target)) {
            throw new IllegalArgumentException("nothing to tap: " + target);
        }
        frame();
    }

    /** A finger on a link in a text taps that link. */
    private static boolean tapLink(View root, String target) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) root).getText();
            for (android.text.style.ClickableSpan link : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
                // The link's covered text must equal the target exactly.
                if (target.equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                    link.onClick(root);
                    return true;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapLink(((ViewGroup) root).getChildAt(i), target)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void type(String id, String text) {
        // Takes the first match in the top window, which must be an EditText.
        View view = find(topWindow(), id);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException("no text box: " + id);
        }
        ((EditText) view).setText(text);
        frame();
    }

    public View find(View root, String target) {
        List<View> found = findAll(root, target, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible views with this id name or text, in screen order, each without those inside it. */
    private static List<View> findAll(View root, String target, List<View> found) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return found;
        }
        // A match's children are not searched, so a view and a view inside it never both appear.
        if (target.equals(idName(root)) || root instanceof TextView && target.equals(((TextView) root).getText().toString())) {
            found.add(root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAll(group.getChildAt(i), target, found);
            }
        }
        return found;
    }

    public static String idName(View view) {
        // Only ids with 0x7f as their top byte are named, so framework ids and generated ids
        // return null.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /** From now on what the app plays is also written to this WAV file. */
    public void speakerTo(File file) {
        // The buffer is cleared, so the file gets only what is played from now on.
        speakerFile = file;
        synchronized (speaker) {
            speaker.reset();
        }
    }

    /**
     * Writes all that was played since speakerTo as a 16 kHz mono 16-bit PCM WAV; without a file,
     * nothing is written.
     */
    public void saveSpeaker() throws IOException {
        if (speakerFile == null) {
            return;
        }
        byte[] pcm;
        synchronized (speaker) {
            pcm = speaker.toByteArray();
        }
        try (RandomAccessFile out = new RandomAccessFile(speakerFile, "rw")) {
            // Truncates the file first, so a shorter recording leaves no old bytes behind.
            out.setLength(0);
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is 36 plus the data length; the format chunk gives 16 bytes, PCM, 1
            // channel, 16000 Hz, 32000 bytes per second, 2-byte frames and 16 bits.
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
            out.write(header.array());
            out.write(pcm);
        }
    }
}
