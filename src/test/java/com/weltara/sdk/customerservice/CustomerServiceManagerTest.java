/*
 * Tests CustomerServiceManager using a fresh singleton for each test, bound to a new activity.
 * init takes a provider type and a JSON object of keys and returns whether a provider was
 * registered. An empty type or empty JSON falls back to the app's local configuration. show, on an
 * initialised web provider, starts an ACTION_VIEW intent for the configured Url with the given
 * parameters appended as query arguments.
 */
package com.weltara.sdk.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceManagerTest {

    private Activity activity;
    private CustomerServiceManager manager;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new manager for each test, with no provider registered.
        Field instance = CustomerServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = CustomerServiceManager.getInstance();
        manager.setDebug(true);
        manager.setActivity(activity);
    }

    @Test
    public void initRegistersTheWebProvider() {
        // The web provider needs a "Url" key; the type is then found again regardless of case.
        assertTrue(manager.init("web", "{\"Url\": \"https://help.example.com/game\"}"));
        assertTrue(manager.isAvailable("WEB"));
    }

    @Test
    public void badInitRegistersNothing() {
        // This init is refused because the key is "Page" rather than "Url"; the unknown type and
        // the truncated JSON below are refused as well.
        assertFalse(manager.init("web", "{\"Page\": \"https://help.example.com/game\"}"));
        assertFalse(manager.init("chat", "{\"Url\": \"https://help.example.com/game\"}"));
        assertFalse(manager.init("web", "{\"Url\": "));
        assertFalse(manager.isAvailable("web"));
    }

    @Test
    public void initFromTheLocalConfig() {
        // An empty JSON string makes init read the web provider's settings from the local
        // configuration.
        assertTrue(manager.init("web", ""));
        assertTrue(manager.isAvailable("web"));
    }

    @Test
    public void initWithoutTypeOrKeysReadsTheWholeLocalConfig() throws Exception {
        // An empty type with an empty object loads the local configuration for every provider.
        assertTrue(manager.init("", "{}"));
        assertTrue(manager.isAvailable("web"));
        // Running setUp again resets the singleton, so initWith is checked on a manager with no
        // provider registered.
        setUp();
        // An empty app id and key likewise fall back to the local configuration.
        assertTrue(manager.initWith("", ""));
        assertTrue(manager.isAvailable("web"));
    }

    @Test
    public void initWithKeysNeedsTheNativeLibrary() {
        // With real keys, initWith needs a native library that this JVM lacks, so it returns false
        // and registers nothing.
        assertFalse(manager.initWith("app-1", "key-1"));
        assertFalse(manager.isAvailable("web"));
    }

    @Test
    public void showOpensThePageWithTheParameters() {
        manager.init("web", "{\"Url\": \"https://help.example.com/game?lang=en\"}");
        assertTrue(manager.show("web", "{\"uid\": \"42\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The Url already has a query, so "uid" is added with '&': "?lang=en" becomes
        // "?lang=en&uid=42".
        assertEquals("https://help.example.com/game?lang=en&uid=42", intent.getDataString());
    }

    @Test
    public void showOfAnUninitialisedTypeOpensNothing() {
        assertFalse(manager.show("web", "{\"uid\": \"42\"}"));
        // With no provider for the type, show returns false and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
