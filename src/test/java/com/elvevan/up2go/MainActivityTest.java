package com.elvevan.up2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothChannelsAndShowsTheWebView() {
        // setup() drives the activity through create, start and resume until it is visible, so
        // channel registration and web view loading have both run before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second start keeps the two channels.
        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Exactly two channels after two launches means that registering the same channel IDs
        // again replaces the existing channels instead of adding new ones.
        assertEquals(2, manager.getNotificationChannels().size());
        NotificationChannel chat = manager.getNotificationChannel(MainActivity.CHANNEL_ID_CHAT);
        assertEquals("Chat", chat.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, chat.getImportance());
        NotificationChannel general = manager.getNotificationChannel(MainActivity.CHANNEL_ID_GENERAL);
        assertEquals("General", general.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, general.getImportance());

        View webView = activity.findViewById(R.id.webview);
        assertTrue(webView instanceof CapacitorWebView);
        assertTrue(webView.isShown());
        // The WebView shadow records the last URL passed to the view, which is the local address
        // the Capacitor bridge serves the app from.
        assertEquals("http://localhost", shadowOf((WebView) webView).getLastLoadedUrl());
    }
}
