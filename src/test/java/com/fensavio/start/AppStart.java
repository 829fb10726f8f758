/*
 * Runs the app interactively under Robolectric with native graphics on a 360x640dp xhdpi screen,
 * steered by system properties instead of assertions. start() brings up local download and account
 * servers and publishes their URLs as properties, then places optional saved data. It then starts
 * the chosen activity and follows every activity that is started, writing a PNG per screen and
 * replaying queued clicks. The static opened stack holds every live ActivityController, so a
 * screen that finishes can hand back to the one below. settle and waitForStarted advance the main
 * looper in real-time loops, because much of the app's work arrives from background threads.
 */
package com.fensavio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fensavio.db.DBManager;
import com.fensavio.db.MidiDBHelper;
import com.fensavio.main.SplashActivity;
import com.fensavio.stubs.AccountServer;
import com.fensavio.stubs.DownloadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way the host does (not a test of anything; run by the README's start command):
 * the stand-in servers on 127.0.0.1, then the launcher (or the activity named by -Dstart.activity with
 * the extras of -Dstart.extras="key=value;key2=7"), following each activity that is started and writing
 * a PNG of each screen to target/screens/. -Dstart.clicks="id1,id2" clicks the views of those ids in turn on
 * the screens that have them; -Dstart.asdata=FILE puts the albums and songs of FILE in place first (e.g. an album cover, a song's edit action, then the editor's score tab).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // download.root picks the served folder; port 0 lets each server choose a free port, so
        // the URL is read back from the server.
        File served = new File(System.getProperty("download.root", "target/download"));
        served.mkdirs();
        DownloadServer downloadServer = new DownloadServer(served, 0);
        // Set before any activity starts, so code reading these properties sees the ports actually
        // chosen.
        System.setProperty("download.url", downloadServer.getUrl());
        System.out.println("download stand-in: " + downloadServer.getUrl() + " serving " + served);
        AccountServer accountServer = new AccountServer(0);
        System.setProperty("server.url", accountServer.getUrl());
        System.out.println("backend stand-in: " + accountServer.getUrl());

        // the billing service stand-in (unpaid), and the share folder the launcher makes on the first start
        com.fensavio.stubs.BillingService billing = com.fensavio.stubs.BillingHost.install(RuntimeEnvironment.getApplication());
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "ss").mkdirs();
        String asData = System.getProperty("start.asdata");
        if (asData != null) {
            // the albums and songs an earlier session left (files/as/asdata.json)
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "as");
            dir.mkdirs();
            // Files.copy with no options throws FileAlreadyExistsException if asdata.json is
            // already present.
            java.nio.file.Files.copy(new File(asData).toPath(), new File(dir, "asdata.json").toPath());
        }
        // start.guest=n writes a guest album with n songs; 0 writes an empty album, and the
        // default -1 skips it.
        int guestSongs = Integer.getInteger("start.guest", -1);
        if (guestSongs >= 0) {
            writeGuestAlbum(guestSongs);
        }
        // Any value other than the default must name an Activity class on the classpath, or
        // Class.forName or asSubclass below throws.
        String name = System.getProperty("start.activity", SplashActivity.class.getName());
        Intent intent = new Intent();
        String extras = System.getProperty("start.extras", "");
        // Splits on ';' into key=value pairs: "uid=7" becomes an int extra, "t=7L" a long 7, and
        // anything else a String. Pairs without '=' or starting with it are skipped, and so is the
        // single empty pair of an empty property. A digit string beyond int range throws
        // NumberFormatException.
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1);
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (value.matches("-?\\d+L")) {
                    intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // Caps how many screens are followed; default 4.
        int steps = Integer.getInteger("start.steps", 4);
        // An empty property means no clicks; items are split on commas and trimmed one by one
        // later.
        String[] clicks = System.getProperty("start.clicks", "").isEmpty() ? new String[0] : System.getProperty("start.clicks").split(",");
        // The index into clicks carries across screens, so items left unused wait for a later
        // screen.
        int click = 0;
        File screens = new File("target/screens");
        screens.mkdirs();
        // start.olddb builds the older database before the first screen; start.oldscore also
        // prints the score row built from the built-in melody.
        if (Boolean.getBoolean("start.olddb")) {
            buildOlderDatabase();
            if (Boolean.getBoolean("start.oldscore")) {
                // a saved score (the built-in "Little star" melody) for the older editor
                System.out.println("saved score row: " + com.fensavio.utils.Utils.makeMusicScoreElementFormPitchAndDurationList(
                        RuntimeEnvironment.getApplication(), "Little star", 100, new com.fensavio.musicscore.element.TimeSignature(4, 4),
                        com.fensavio.musicscore.element.NoteAndRestDuration.QUARTER, com.fensavio.utils.Utils.getPitchAndDurationForLittleStart()));
            }
            // the older record screen asks for a new frame from each one: frames come with the clock
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        }
        Activity activity = start(Class.forName(name).asSubclass(Activity.class), intent);
        // One pass per screen; i numbers the PNGs and counts toward start.steps, and the loop ends
        // through a break.
        for (int i = 1; activity != null; i++) {
            System.out.println("screen " + i + ": " + activity.getClass().getName());
            // Gives the screen's start-up work 1.5 s before its first picture.
            settle(activity, 1500);
            writePng(activity, new File(screens, i + "-" + activity.getClass().getSimpleName() + ".png"));
            // -Dstart.clicks="id,ms,id...": views clicked by id name on the screens in turn (an id this
            // screen lacks is left for the next one), a number lets that many ms go by
            while (click < clicks.length) {
                String item = clicks[click].trim();
                // For "play,2000,stop", play is clicked, 2000 ms pass, then stop is clicked if
                // this screen has it.
                if (item.matches("\\d+")) {
                    settle(activity, Long.parseLong(item));
                } else {
                    View view = findView(activity, item);
                    if (view == null) {
                        break;
                    }
                    System.out.println("  click: " + item);
                    view.performClick();
                    // 300 ms for the click to take effect; finishPurchaseFlow then ends any
                    // purchase flow the click opened and returns true when it did.
                    settle(activity, 300);
                    if (com.fensavio.stubs.BillingHost.finishPurchaseFlow(billing, activity)) {
                        System.out.println("  purchase flow ended (unpaid: cancelled)");
                    }
                }
                click++;
            }
            // click never resets, so once any item has been used, this screen and every later one
            // also gets an -after picture.
            if (click > 0) {
                writePng(activity, new File(screens, i + "-" + activity.getClass().getSimpleName() + "-after.png"));
            }
            // Waits up to 10 s for the screen to start another activity.
            Intent next = waitForStarted(activity, 10000);
            // A finished screen needs another controller beneath it to return to. The finished one
            // is torn down and the one below is restarted and resumed, and the loop goes on with i
            // still counting up.
            if (next == null && activity.isFinishing() && opened.size() > 1) {
                // the screen closed itself: the host shows the one beneath it again
                opened.pop().pause().stop().destroy();
                activity = opened.peek().restart().resume().get();
                continue;
            }
            // Stops when nothing else starts or the step limit is reached; an Intent started
            // beyond the limit is dropped.
            if (next == null || i >= steps) {
                break;
            }
            // Uses the Intent the current screen sent, so its extras reach the next screen.
            activity = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        downloadServer.stop();
        accountServer.stop();
    }

    /**
     * The guest library's album as a user who has run the app before has it: the launcher's first run copied
     * the default covers to files/album/ and wrote the album (Utils.makeGuestModeAlbumInfo: "My album" with a
     * default cover); then songs "Hum 1".."Hum n" were recorded into it.
     */
    public static void writeGuestAlbum(int songs) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String guest = app.getFilesDir().getPath() + "/guest/", covers = app.getFilesDir().getPath() + "/album/";
        new File(covers).mkdirs();
        // Copies the five default covers from the assets, replacing existing files.
        for (int i = 1; i <= 5; i++) {
            try (java.io.InputStream in = app.getAssets().open("default_album_img_" + i + ".png")) {
                java.nio.file.Files.copy(in, new File(covers, "default_album_img_" + i + ".png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Writes the guest album into the guest folder, then reads it back so songs can be added
        // to that object.
        com.fensavio.utils.Utils.makeGuestModeAlbumInfo(app, guest, covers);
        com.fensavio.client.AlbumDao album = com.fensavio.utils.Utils.getGuestAlbumDao(guest);
        for (int i = 1; i <= songs; i++) {
            com.fensavio.client.SongDao song = new com.fensavio.client.SongDao();
            song.setSongName("Hum " + i);
            // Song ids run 1..n in order, and every song gets pdVer 2.
            song.setSid(i);
            song.setPdVer(2);
            album.getSongList().add(song);
        }
        // The count is kept separately from the list, so it is set to match.
        album.setSongCount(songs);
        // Java-serializes the whole album to guest/guest1, replacing any file already there.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(guest + "guest1"))) {
            out.writeObject(album);
        }
    }

    /**
     * The older version's first run: its database (humon.db) is built from the assets, and MidiDBHelper
     * signals SplashActivity.m_handler when done (the result); the older screens read it.
     */
    public static boolean buildOlderDatabase() throws InterruptedException {
        // A one-element array lets the handler lambda record the signal; any message at all counts
        // as built.
        final boolean[] built = new boolean[1];
        // Replaces the static SplashActivity.m_handler, so this must happen before DBManager is
        // created.
        SplashActivity.m_handler = new Handler(Looper.getMainLooper(), message -> built[0] = true);
        try {
            // a fresh install: the helper of an earlier run in this JVM is forgotten
            java.lang.reflect.Field instance = MidiDBHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target sets the static field.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Only the constructor's side effects are wanted; the object is not kept.
        new DBManager(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 60000;
        // Waits at most 60 s, advancing the looper clock 20 ms at a time so the helper's message
        // can be delivered. The result reports whether it came in time, and start() ignores it.
        while (!built[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return built[0];
    }

    /**
     * Controllers of the screens started so far, newest on top; start pushes, and the return path
     * in start() pops.
     */
    private static final java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<? extends Activity>> opened = new java.util.ArrayDeque<>();

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        // Sets the component to the com.fensavio.main package with the class's name, including on
        // Intents built from system properties.
        intent.setClassName("com.fensavio.main", cls.getName());
        if (!opened.isEmpty()) {
            // The covered screen is paused and stopped before the new one is set up, as when one
            // activity covers another.
            opened.peek().pause().stop();
        }
        opened.push(Robolectric.buildActivity(cls, intent).setup());
        // shown on top, its window has the focus (without the controller's idling: the older record
        // screen draws frames endlessly)
        opened.peek().get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
        return opened.peek().get();
    }

    /** The view of an id name, or with "name:n" the n-th view of that id in the screen's tree (from 0). */
    private static View findView(Activity activity, String item) {
        // "ok:1" finds every view with ok's id in breadth-first order from the decor view and
        // returns the second, or null if there are fewer. A non-numeric index throws
        // NumberFormatException, and a negative one makes found.get throw.
        String[] parts = item.split(":");
        // getIdentifier returns 0 for a name with no such id.
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        if (parts.length == 1) {
            return activity.findViewById(id);
        }
        java.util.List<View> found = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(activity.getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (view.getId() == id) {
                found.add(view);
            }
            if (view instanceof android.view.ViewGroup) {
                for (int c = 0; c < ((android.view.ViewGroup) view).getChildCount(); c++) {
                    queue.add(((android.view.ViewGroup) view).getChildAt(c));
                }
            }
        }
        int n = Integer.parseInt(parts[1]);
        return n < found.size() ? found.get(n) : null;
    }

    /** Runs the main looper and the clock for a while so that posted and delayed work and background tasks land. */
    private static void settle(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view once, at least 1x1, so createBitmap never gets a zero size
        // before layout.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by 20 ms and runs what falls due; the real sleep lets
            // background threads deliver results in between.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(frame)); // as the display would: drawing drives the recorder's view
            Thread.sleep(20);
        }
    }

    private static Intent waitForStarted(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only Intents that name a component count; getNextStartedActivity removes an implicit
            // Intent from the queue, and it is skipped.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A new ARGB bitmap at the decor view's current size; before layout this gives a 1x1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file);
    }
}
