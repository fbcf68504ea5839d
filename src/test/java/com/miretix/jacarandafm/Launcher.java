package com.miretix.jacarandafm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.facebook.FacebookSdk;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

/**
 * The app's start, with Robolectric as its host: it does what Android does when the user taps the launcher icon
 * (creates the bound service once MainActivity has resumed, delivers started-service intents, launches MainActivity) and no more.
 */
public final class Launcher
{
    /**
     * A new application for each test.
     */
    public final Application application = RuntimeEnvironment.getApplication();
    public final ServiceController<CustomStreamPlayerService> service;
    public ActivityController<MainActivity> main;
    private final Map<String, ServiceController<? extends Service>> otherServices = new HashMap<>();
    private int startId;

    /**
     * The device's network is there before the app starts: Robolectric runs this (named in META-INF/services) before
     * it creates each test's application.
     */
    public static final class Network implements TestEnvironmentLifecyclePlugin
    {
        @Override
        public void onSetupApplicationState()
        {
            try
            {
                StandInServer.start();
            }
            catch (Exception e)
            {
                // The plugin method cannot throw checked exceptions, so the failure is wrapped.
                throw new IllegalStateException("The stand-in servers did not start", e);
            }
        }
    }

    private Launcher() throws Exception
    {
        // Android gives every device an id and creates the manifest's content providers before the app runs.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        Robolectric.setupContentProvider(PicassoProvider.class);
        FacebookSdk.sdkInitialize(application); // what the Facebook SDK's own init provider does
        service = Robolectric.buildService(CustomStreamPlayerService.class);
        // bindService hands out this service's own binder, so MainActivity and the tests share the
        // instance in service.get(). It must be set before MainActivity is created in launch().
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CustomStreamPlayerService.class), ReflectionHelpers.getField(service.get(), "binder"));
    }

    /** Starts the stand-in servers and the app as the launcher icon does, and runs it for a while. */
    public static Launcher launch() throws Exception
    {
        Launcher launcher = new Launcher();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(launcher.application, MainActivity.class.getName());
        // create, start, postCreate and resume, in Android's order.
        launcher.main = Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume();
        // Android creates the service that MainActivity binds to once MainActivity has resumed, then connects them.
        launcher.service.create().bind();
        launcher.main.visible().topActivityResumed(true);
        launcher.run(2000);
        return launcher;
    }

    /**
     * Runs the main looper for the given time, handing each started-service intent to its service (created on its
     * first start) and destroying the other services that are stopped.
     */
    public void run(long millis) throws Exception
    {
        // Steps of 50 ms, so a time that is not a multiple of 50 rounds up: 120 takes 3 steps, or
        // 150 ms.
        for (long spent = 0; spent < millis; spent += 50)
        {
            Intent started;
            while ((started = shadowOf(application).getNextStartedService()) != null)
            {
                String name = started.getComponent() == null ? null : started.getComponent().getClassName();
                // A started intent with no component goes to the stream service.
                if (name == null || name.equals(CustomStreamPlayerService.class.getName()))
                {
                    // The stream service is already created and bound, so it only gets the start.
                    // One startId counter serves every service, counting from 1.
                    service.get().onStartCommand(started, 0, ++startId);
                    continue;
                }
                if (!otherServices.containsKey(name))
                {
                    otherServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                otherServices.get(name).withIntent(started).startCommand(0, ++startId);
            }
            Intent stopped;
            while ((stopped = shadowOf(application).getNextStoppedService()) != null)
            {
                // Only the other services are destroyed on stop. The stream service lives until
                // the test's @After.
                ServiceController<? extends Service> other = stopped.getComponent() == null ? null : otherServices.remove(stopped.getComponent().getClassName());
                if (other != null)
                {
                    other.destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the condition holds or the given real time has passed: the host's clock can jump
     * seconds in one step while the network answers in real time.
     */
    public void waitFor(BooleanSupplier condition, long millis) throws Exception
    {
        // A condition already true returns at once. A timeout returns without failing, so callers
        // assert afterwards.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            run(100);
        }
    }

    /** Runs the screen that from started last (startActivity or startActivityForResult), as Android does. */
    public static <T extends Activity> T open(Activity from, Class<T> type)
    {
        // setup() creates, starts and resumes the screen.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands the result of a finished screen back to the activity that started it for a result, as Android does. */
    public static void handBack(Activity from, Activity screen)
    {
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Saves what the screen shows as a PNG. */
    public void screenshot(File file) throws Exception
    {
        View decor = main.get().getWindow().getDecorView();
        // createBitmap throws when the window is 0 wide or high, i.e. not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless; the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
