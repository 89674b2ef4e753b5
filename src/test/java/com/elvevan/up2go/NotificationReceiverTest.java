/*
 * Runs NotificationReceiver under Robolectric by passing built RemoteMessages straight to
 * onMessageReceived, then reads what the shadow NotificationManager recorded. A message with a
 * dialog_id is a chat message, posted only while the app is in the background, and a message
 * without one is posted in any state. The tap intent of each notification opens MainActivity on a
 * route path. An optional imageUrl is fetched from a local HTTP server to test the big picture,
 * the failed download and the slow download.
 */
package com.elvevan.up2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    /**
     * Robolectric gives each test a fresh application, so notifications and process state do not
     * carry over from one test to the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The service is destroyed right after delivery, so any worker it started must stop. The
     * returned list covers every notification posted in the test so far, not just this message's.
     */
    private List<Notification> receive(RemoteMessage.Builder message) {
        ServiceController<NotificationReceiver> service = Robolectric.buildService(NotificationReceiver.class).create();
        service.get().onMessageReceived(message.build());
        service.destroy();
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Lists the app's own process as cached, so the receiver sees the app in the background.
     * Without this call the tests treat the app as being in the foreground.
     */
    private void appInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void chatMessageInTheBackgroundOpensTheChatList() {
        appInBackground();
        // The dialog_id makes this a chat message. No imageUrl is given, so the test expects no
        // picture extra.
        List<Notification> posted = receive(new RemoteMessage.Builder("up2go").setMessageId("m1")
                .addData("dialog_id", "7").addData("message", "Hello"));

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(MainActivity.CHANNEL_ID_CHAT, notification.getChannelId());
        assertEquals("Up2Go", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("m1", notification.extras.getString("id"));
        assertEquals("7", notification.extras.getString("dialog_id"));
        assertEquals(R.mipmap.ic_notifications, notification.getSmallIcon().getResId());
        // getSavedIntent gives back the Intent held inside the PendingIntent, so its target and
        // data URI can be checked. A chat tap opens the chat list, not the dialog.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/reserved-area/chat-list", tap.getDataString());
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void chatMessageInTheForegroundIsDropped() {
        // With no appInBackground call, the chat message yields no notification.
        assertTrue(receive(new RemoteMessage.Builder("up2go").setMessageId("m2")
                .addData("dialog_id", "7").addData("message", "Hello")).isEmpty());
    }

    @Test
    public void generalMessageIsShownInTheForegroundAndOpensItsOwnEntry() {
        // Without a dialog_id the message goes to the general channel, and its tap route ends with
        // the message ID, m3 here.
        List<Notification> posted = receive(new RemoteMessage.Builder("up2go").setMessageId("m3")
                .addData("message", "News"));

        assertEquals(1, posted.size());
        assertEquals(MainActivity.CHANNEL_ID_GENERAL, posted.get(0).getChannelId());
        assertEquals("/reserved-area/push-notification-list/m3",
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void imageUrlBecomesABigPictureOrIsLeftOutWhenItFails() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 4x3 size lets the later width and height checks prove that the downloaded bytes were
        // decoded.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // This snapshot lets the final loop pick out only the threads started during this test.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // Each client port stands for one TCP connection, so the set shows how many connections
        // the downloads opened.
        Set<Integer> clientPorts = new HashSet<>();
        // The handler for /slow.png waits on this latch for up to 30 seconds. Other paths wait
        // zero seconds and answer at once.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            clientPorts.add(exchange.getRemoteAddress().getPort());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.png")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                try {
                    release.await(path.equals("/slow.png") ? 30 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            List<Notification> posted = receive(new RemoteMessage.Builder("up2go").setMessageId("m4")
                    .addData("message", "Look").addData("imageUrl", base + "/picture.png"));
            // The picture is already attached when receive returns, so the download ends before
            // the notification is posted.
            Bitmap picture = (Bitmap) posted.get(0).extras.get(Notification.EXTRA_PICTURE);
            assertEquals(4, picture.getWidth());
            assertEquals(3, picture.getHeight());

            // receive returns the total list, so clearing it here makes size 1 count only the next
            // message.
            context.getSystemService(NotificationManager.class).cancelAll();
            posted = receive(new RemoteMessage.Builder("up2go").setMessageId("m5")
                    .addData("message", "Gone").addData("imageUrl", base + "/missing.png"));
            assertEquals(1, posted.size());
            assertFalse(posted.get(0).extras.containsKey(Notification.EXTRA_PICTURE));

            context.getSystemService(NotificationManager.class).cancelAll();
            // The server holds this response until the finally block, so the notification must be
            // posted without a picture while the request is still waiting.
            posted = receive(new RemoteMessage.Builder("up2go").setMessageId("m6")
                    .addData("message", "Slow").addData("imageUrl", base + "/slow.png"));
            assertEquals(1, posted.size());
            assertFalse(posted.get(0).extras.containsKey(Notification.EXTRA_PICTURE));
            // Each download hands its connection back for the next one, and a destroyed service leaves no worker behind.
            assertEquals(1, clientPorts.size());
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads from the default Executors factory are named "pool-…". Each new one must
                // end within a second.
                if (!threadsBefore.contains(thread) && thread.getName().startsWith("pool-")) {
                    thread.join(1000);
                    assertFalse(thread.getName(), thread.isAlive());
                }
            }
        } finally {
            // Releasing the latch frees the handler still blocked on /slow.png before the server
            // stops.
            release.countDown();
            server.stop(0);
        }
    }
}
