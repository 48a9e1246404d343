package com.dorvira;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.util.DorviRaShaderManager;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.server.Backend;
import com.torvivo.ShaderManagerBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts the backend replacement afresh, and the app as its
 * launcher does.
 */
public abstract class AppTest {


    /** Waits until the value is there. */
    public static <T> T awaitValue(Callable<T> value) {
        Object[] found = new Object[1];
        await(() -> (found[0] = value.call()) != null);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    /** Each test is a new process: nobody is signed in yet, and the app's shader registry holds only what its start-up put there. */
    @Before
    public void newProcess() {
        Backend.start();
        sFront = null;
        UserManager.setUserLoggedOut();
        MyApplication.showRecordingId = 0;
        for (String list : new String[]{"shaderList", "nameList", "classList"}) {
            ((List<?>) ReflectionHelpers.getStaticField(ShaderManagerBase.class, list)).clear();
        }
        DorviRaShaderManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** The screen in front is left, so its timers and players stop with the test. */
    @After
    public void leave() {
        if (sFront != null && !sFront.get().isFinishing()) {
            sFront.pause().stop().destroy();
        }
        Backend.stop();
    }

    /**
     * Runs the main thread's work until the condition holds (the app's requests run on others);
     * its clock goes with the real one, so frames and delayed work run as on a device.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main thread has to do now. */
    public static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for a while, its clock going with the real one. */
    public static void runFor(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static ActivityController<? extends Activity> sFront;

    /** Starts the activity the launcher starts. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity in front; the one that was there stops, as it would on a device. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (sFront != null && !sFront.get().isFinishing()) {
            sFront.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sFront = controller;
        // Its first frames: the toolbar's menu is made then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return controller.get();
    }

    public static ShadowApplication shadowOfApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The app's binding to the service reaches this instance of it. */
    public static void bindable(Class<? extends Service> type, Service service) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOfApp().setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The intent the app last started that service with. */
    public static Intent startedService(Class<?> service) {
        for (Intent intent; (intent = shadowOfApp().getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("Not started: " + service);
    }

    /** The screen in front gets a new intent, as a singleTop activity does. */
    public static void newIntent(Intent intent) {
        sFront.newIntent(intent);
        runMainLooper();
    }

    /** The user leaves the screen in front (it pauses). */
    public static void pauseFront() {
        sFront.pause();
    }

    /** The phone is turned: the screen in front is made again, unless it handles the turn itself. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turnFront() {
        boolean landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        sFront.configurationChange();
        runMainLooper();
        return (T) sFront.get();
    }

    /** The system closes the screen in front, as it may while the user is away from it. */
    public static void destroyFront() {
        sFront.pause().stop().destroy();
        sFront = null;
        runMainLooper();
    }

    /** The user comes back to the screen in front. */
    public static void resumeFront() {
        sFront.resume();
        runMainLooper();
    }

    /** Waits for the next screen the app opens, and starts it as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The message of the snackbar the activity shows, or null. */
    public static String snackbar(Activity activity) {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** An account made on the backend, as the sign-up form makes it, then signed out again. */
    public static User account(String name, String password) {
        User user = UserManager.signup(name, name + "@example.com", password, null).toBlocking().first();
        UserManager.setUserLoggedOut();
        return user;
    }

    /** Signs the user in with the app's own log-in. */
    public static User signIn(String name, String password) {
        return UserManager.login(name + "@example.com", password).toBlocking().first();
    }

    /** A recording of the signed-in user, as the app sends it once its files are uploaded. */
    public static Recording record(long trackId, String caption) {
        return me().uploadRecordingDetails(trackId, "take.mp4", false, true, 0,
                caption, true, false, false).toBlocking().first();
    }

    /** The signed-in user follows the user with that id. */
    public static void follow(long userId) {
        me().followUser(User.fetch(userId, true).toBlocking().first()).toBlocking().first();
    }

    public static User me() {
        try {
            return UserManager.loggedInUser();
        } catch (BadLoginException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the list's rows, and gives the holder of one. */
    public static <T extends RecyclerView.ViewHolder> T row(RecyclerView list, int position, Class<T> type) {
        await(() -> type.isInstance(list.findViewHolderForAdapterPosition(position)));
        return type.cast(list.findViewHolderForAdapterPosition(position));
    }

    /** Picks the item of the pop-up menu that is showing. */
    public static void popupItem(int id) {
        PopupWindow popup = shadowOfApp().getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                runMainLooper();
                return;
            }
        }
        fail("No such item");
    }

    /** Types the text into the view, as the keyboard would. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A tap; the main thread then runs what it posted (buttons take no second tap before). */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the call ends with: the error it gives. */
    public static String refusal(Observable<?> call) {
        try {
            call.toBlocking().first();
        } catch (RuntimeException e) {
            return String.valueOf(e.getCause() != null ? e.getCause() : e);
        }
        fail("Not refused");
        return null;
    }

    /** The activity as it is drawn now, saved as a PNG under target/screenshots. */
    public static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
