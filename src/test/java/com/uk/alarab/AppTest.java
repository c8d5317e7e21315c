/*
 * Runs the app's activities under Robolectric against the local NewsServer, which every test
 * points Api.baseUrl at before anything starts. Helpers start screens and then turn the main
 * looper until a condition holds or a set time passes. Other helpers read visible text out of view
 * trees and follow started intents into real activities. FrontServer sits in front of the
 * NewsServer, answering chosen paths itself and forwarding the rest; it rewrites Api.baseUrl when
 * built, so it must be created before the screen under test sends requests. Thread counting checks
 * that closing a screen ends its timer and Volley threads.
 */
package com.uk.alarab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.uk.alarab.utils.Api;
import com.uk.alarab.utils.MyAsyncStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app in Robolectric against the news server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set anew for each test by startHost; its baseUrl always ends in "/", since other tests
     * append paths such as "article/1001" to it.
     */
    protected NewsServer server;

    @Before
    public void startHost() throws Exception {
        // A device creates the manifest's providers at start; Robolectric leaves it to the host.
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = NewsServer.get();
        // Api.baseUrl is static, so setting it here undoes whatever a previous test or FrontServer
        // left in it; each test starts pointed at the NewsServer.
        Api.baseUrl = server.baseUrl();
    }

    /** Lets the main looper and its clock run until the condition holds, for at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper clock: idleFor moves the looper's clock
        // 50 ms per turn, so app timers run far faster than real time while the 20 s bound stays
        // real.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            // Advances the main looper's clock by 50 ms and runs every message that falls due, so
            // posted callbacks, delayed runnables and animations move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives background threads such as network replies and Volley
                // workers time to post results before the next turn.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run for a while, for things that should not happen. */
    public static void settle(long millis) {
        // Each turn takes at least 5 ms of real time, so settle(300) gives at most about 60 turns;
        // each advances the looper 50 ms, so looper time can move on by up to about 3 s.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as on any run after the first: its first-run prompt was answered. */
    protected static MainActivity startApp() {
        // Written before the activity is built, so the flag is already in storage when the screen
        // starts.
        MyAsyncStorage.storePushNotificationFlag(RuntimeEnvironment.getApplication(), true);
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // activity returned is on screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app and waits for the landing feed of the home pager's first tab. */
    protected static MainActivity startHome() {
        MainActivity main = startApp();
        // "Issue 12" is the text of the landing feed's first row, so its appearance means tab 0's
        // request came back and was rendered.
        waitFor("the landing feed", () -> allText(main).contains("Issue 12"));
        return main;
    }

    /** The screen's logo comes to rest facing front once its load has ended: it stays there for 300 ms. */
    protected static void assertLogoAtRest(Activity screen) {
        // Reads the screen's private field named "logo" by reflection; a screen without that field
        // fails here.
        ImageView logo = ReflectionHelpers.getField(screen, "logo");
        // A one-element array lets the lambda keep state between calls: any frame with a non-zero
        // rotation resets it, so a logo that passes through 0 while still spinning never counts.
        long[] frontSince = {0};
        waitFor("the logo at rest", () -> {
            if (logo.getRotationY() != 0f) frontSince[0] = 0;
            else if (frontSince[0] == 0) frontSince[0] = System.currentTimeMillis();
            // Passes only after more than 300 ms of real time at rotation 0 without a break.
            return frontSince[0] != 0 && System.currentTimeMillis() - frontSince[0] > 300;
        });
    }

    /** Live threads of the logo timers and of the request queues. */
    static int workerThreads() {
        // Counts threads with java.util.Timer's default "Timer-" names, plus any thread whose
        // class lies in the com.android.volley package.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t.getName().startsWith("Timer-") || t.getClass().getName().startsWith("com.android.volley."))) n++;
        }
        return n;
    }

    /** Runs work on a started screen, then closes it: its timer and request threads must end. */
    protected static <A extends Activity> void assertReleasesThreads(Class<A> type, Intent intent, Consumer<A> work) {
        // The count is taken before the screen starts, so threads already left by MainActivity or
        // earlier screens do not count against this one.
        int before = workerThreads();
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        work.accept(controller.get());
        // Walks the screen through the same pause, stop and destroy order a device uses when
        // closing it.
        controller.pause().stop().destroy();
        // Uses <= rather than ==, since unrelated threads may end while waiting; fails only if the
        // screen's threads outlive the 20 s wait.
        waitFor("the screen's threads to end", () -> workerThreads() <= before);
    }

    /** What the test's own server answers to one request. */
    protected static final class Reply {
        /**
         * HTTP status sent as is; the body is sent as UTF-8 bytes with a JSON content type.
         */
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * A server of the test's own in front of the stand-in, for replies the stand-in never gives:
     * a path that reply() answers gets that answer, any other is passed on to the stand-in.
     */
    protected static class FrontServer implements AutoCloseable {
        /**
         * Synchronized because the handler adds from pool threads while the test reads; count()
         * also locks the list while iterating, as synchronizedList requires.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer http;

        FrontServer(String standIn) throws IOException {
            // Port 0 lets the system pick a free port; the chosen one is read back into
            // Api.baseUrl below.
            http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // A cached pool gives each exchange its own thread, so a request blocked while
            // forwarding does not hold up the app's other requests.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getRawPath();
                // The path is recorded before reply() is asked, so count() inside an override
                // already includes the current request.
                requests.add(path);
                Reply reply = reply(path);
                byte[] body;
                int status;
                // Set first as the default; a forwarded reply overwrites it with the NewsServer's
                // own content type.
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                if (reply == null) {
                    // The raw path starts with "/" and standIn ends with "/", so substring(1)
                    // keeps exactly one: "/api/article/1001" becomes standIn + "api/article/1001",
                    // with the raw query appended after "?".
                    HttpURLConnection passed = (HttpURLConnection) new URL(standIn + path.substring(1) + "?" + exchange.getRequestURI().getRawQuery()).openConnection();
                    status = passed.getResponseCode();
                    exchange.getResponseHeaders().set("Content-Type", passed.getContentType());
                    // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so those
                    // bodies are read from the error stream instead.
                    body = readAll(status < 400 ? passed.getInputStream() : passed.getErrorStream());
                } else {
                    status = reply.status;
                    body = reply.body.getBytes(StandardCharsets.UTF_8);
                }
                // The exact body length is sent in the headers before the body is written.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            // From here on the app's requests come through this server; the next test's startHost
            // points Api.baseUrl back at the NewsServer.
            Api.baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
        }

        /** The answer to a request path, or null to pass the request on. */
        protected Reply reply(String path) {
            // By default every request is forwarded; tests override this in anonymous subclasses
            // to answer chosen paths.
            return null;
        }

        /**
         * Counts requests whose raw path starts with the prefix, so "/api/issues/1/0" counts every
         * request under that path, whatever follows it.
         */
        int count(String pathStart) {
            synchronized (requests) {
                int n = 0;
                for (String r : requests) if (r.startsWith(pathStart)) n++;
                return n;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, which ends the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            http.stop(0);
        }
    }

    /**
     * Runs setup so the activity is resumed; the controller is dropped, so this helper never
     * pauses or destroys the activity.
     */
    protected static <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The activity started last from the given one, started for real. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A follow(Activity from, Class<A> type) {
        // Robolectric's getNextStartedActivity takes the most recent started intent off the
        // shadow's list, so a second call does not see the same intent again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if nothing was started or a different activity was started; the message shows what
        // was found, which may be null.
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("Expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return launch(type, intent);
    }

    /** Texts of the shown TextViews below root. */
    static List<String> texts(View root) {
        // Collects in depth-first order, the order the views are laid out in the tree.
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static String allText(Activity activity) {
        // Joined with newlines, so contains() on the result matches text within one view or
        // spanning neighbouring ones.
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    private static void collect(View view, List<String> out) {
        // Any view not VISIBLE, whether INVISIBLE or GONE, is skipped together with its whole
        // subtree, even if its children are marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text add nothing; a TextView that is also a ViewGroup would still
        // have its children visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown view below root whose text contains the given text. */
    protected static TextView findText(View root, String text) {
        // Uses the same visibility rule as collect, and returns the first match in depth-first
        // order, or null if none is shown.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
