package com.bramero.olivacardusers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;

import java.io.InputStream;
import java.time.Duration;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh server stand-in on the port of the app's api_url, with the app's
 * process-wide singletons emptied, as after a cold start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Static non-final fields are nulled so the next getInstance builds fresh objects. Final
        // fields are left alone because they cannot be set this way.
        for (Class<?> singleton : new Class<?>[]{DataService.class, VolleyRequestQueue.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The port must be the one in the app's api_url.
        server = new ApiServer(ApiServer.DEFAULT_PORT, ApiServer.DEFAULT_DATA);
        server.start();
    }

    /** A new server: it knows no sign-in of the old one. */
    protected void restartServer() throws Exception {
        // Stopped first so the port is free for the new server.
        server.stop();
        server = new ApiServer(ApiServer.DEFAULT_PORT, ApiServer.DEFAULT_DATA);
        server.start();
    }

    /** The app's Volley queue, or null before the app made one. */
    private static RequestQueue requests() throws Exception {
        // These field names are read by reflection. Renaming them in VolleyRequestQueue breaks
        // every test.
        Field instance = VolleyRequestQueue.class.getDeclaredField("INSTANCE");
        Field queue = VolleyRequestQueue.class.getDeclaredField("requestQueue");
        instance.setAccessible(true);
        queue.setAccessible(true);
        return instance.get(null) == null ? null : (RequestQueue) queue.get(instance.get(null));
    }

    /** Answers still on their way are dropped, so that none reaches the next test's screens. */
    @After
    public void stopServer() throws Exception {
        RequestQueue requests = requests();
        if (requests != null) {
            // Cancelled requests deliver nothing. Stopping the queue ends its dispatcher threads
            // before the server goes away.
            requests.cancelAll(request -> true);
            requests.stop();
        }
        server.stop();
    }

    /** Runs the main looper until every request the app sent has been answered. */
    protected static void waitForAnswers() throws Exception {
        // mCurrentRequests is Volley's own set of requests not yet finished, read by name. This
        // needs the app to have made its queue already, or the read fails.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> pending = (Set<?>) current.get(requests());
        waitFor(() -> {
            synchronized (pending) {
                return pending.isEmpty();
            }
        });
    }

    /** Runs what the main looper has due in the next 100 ms. */
    public static void idle() {
        // Moves the paused main looper's clock on by 100 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so the last try still counts. Waiting
            // is measured in wall-clock time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets Volley's network threads make progress between looper runs.
            Thread.sleep(10);
        }
    }

    /** Signs the card in at the server and stores it with its profile, as SignInActivity does. */
    protected UserInfo signIn(String card, String password) throws Exception {
        // The JSON is built by concatenation, so card and password must hold no quotes or
        // backslashes.
        JSONObject credentials = new JSONObject(post("login", "{\"card\":\"" + card + "\",\"password\":\"" + password + "\"}"));
        UserInfo user = new UserInfo();
        user.card_id = card;
        user.client_id = credentials.getString("client_id");
        user.access_token = credentials.getString("access_token");
        UserInfo.parseUserInfoJson(user, new JSONObject(get("user", user)));
        return dataService().saveUserInfoIntoDatabase(user);
    }

    protected static DataService dataService() {
        return DataService.getInstance(Robolectric.buildActivity(Activity.class).get());
    }

    /** Stores all merchants as the map screen does, so that offers and rewards find them. */
    protected static void storeMerchants(UserInfo user) throws Exception {
        JSONArray merchants = new JSONArray(get("merchants", user));
        for (int i = 0; i < merchants.length(); i++) {
            dataService().parseMerchant(merchants.getJSONObject(i));
        }
    }

    protected static String get(String path, UserInfo user) throws Exception {
        // These calls skip Volley, so they never show up in waitForAnswers' pending set.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.DEFAULT_PORT + "/" + path).openConnection();
        connection.setRequestProperty("client_id", user.client_id);
        connection.setRequestProperty("access_token", user.access_token);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.DEFAULT_PORT + "/" + path).openConnection();
        // setDoOutput turns the request into a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static void openDrawerRow(MainActivity main, int position) {
        ListView rows = main.findViewById(R.id.navList);
        // The clicked row is freshly built, and its id is the position.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    /**
     * Opens the drawer row's screen from the QR screen and goes back at once, before that screen's
     * answers are in, then waits for them.
     */
    protected static void openDrawerRowAndLeaveAtOnce(int position) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's own requests are answered first, so only the drawer screen's requests
        // remain.
        waitForAnswers();
        openDrawerRow(main, position);
        // The transaction is run at once so the screen is really shown before Back, and removed
        // before the wait.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitForAnswers();
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        // Each call takes the next started intent off the shadow's list. It returns null once none
        // are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
