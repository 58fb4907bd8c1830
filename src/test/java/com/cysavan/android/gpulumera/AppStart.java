package com.cysavan.android.gpulumera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host, not a test (surefire's default includes skip it): runs the app under
 * Robolectric the way a user starts it. The Application from the manifest, with the permissions it
 * asks for allowed, then the launcher activity, or with -Dstart.action (and -Dstart.type,
 * -Dstart.data) the activity answering that intent; resumed, its window saved as
 * target/start-N-Name.png and its visible views printed.
 * -Dstart.click=idName taps that view and shows the activity it starts. Native graphics, so the PNG
 * holds what the views draw (surefire opens java.io for Robolectric's native file access).
 * mvn -B test -Dtest=AppStart [-Dstart.action=... -Dstart.type=... -Dstart.data=...] [-Dstart.click=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int shown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The user allows every permission the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent;
        String action = System.getProperty("start.action");
        if (action == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            String data = System.getProperty("start.data");
            intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                    .setDataAndType(data == null ? null : Uri.parse(data), System.getProperty("start.type"));
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("no activity answers " + intent);
        }
        intent.setClassName(app, info.activityInfo.name);
        Activity activity = show(intent);
        String click = System.getProperty("start.click");
        if (click != null) {
            View view = activity.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName()));
            System.out.println("tap " + click + ": " + view.performClick());
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                System.out.println("no activity of the app started: " + next);
            } else {
                show(next);
            }
        }
    }

    /** Shows the activity the intent names, then, as the system brings it to the front, each one it starts. */
    private Activity show(Intent intent) throws Exception {
        Activity activity = showOne(intent);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = showOne(next);
        }
        return activity;
    }

    private Activity showOne(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // a second for what the activity loads in the background to post back
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        File png = new File("target", "start-" + (++shown) + "-" + type.getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("activity: " + type.getName() + (activity.isFinishing() ? " (finishing)" : "") + ", window " + png.getAbsolutePath());
        print(root, "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" ").append(view.getWidth()).append("x").append(view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
