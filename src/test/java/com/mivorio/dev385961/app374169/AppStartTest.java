/*
 * Runs the app under Robolectric with native graphics. launch resolves the launcher activity as
 * the system does and builds it through its lifecycle, and saveScreen renders its window to a PNG.
 * The test clicks into the audio section, provides its services and checks that Up starts the home
 * activity again.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, from the manifest's launcher activity, saves what its screen
 * shows to target/screen.png, opens a section and comes back Up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    static Activity launch() throws Exception {
        // Restricted to this package, so only the manifest's own launcher activity resolves.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, main).setup().get();
    }

    static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has no size of its own here, so it is measured and laid out at exactly
        // 480 by 800 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Lets the audio screen bind its player and cache services. */
    static AudioService bindAudioServices(ServiceHost host) {
        host.bindable(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        return host.bindable(AudioService.class, new Intent("com.mivorio.dev385961.app374169.audio.action.START", null,
                RuntimeEnvironment.getApplication(), AudioService.class));
    }

    @Test
    public void launcherOpensSectionsAndUpReturnsHome() throws Exception {
        Activity home = launch();
        saveScreen(home, new File("target/screen.png"));
        assertTrue(new File("target/screen.png").length() > 0);

        home.findViewById(R.id.audio_entry).performClick();
        // The click only records the started intent; the section activity is built separately from
        // that intent below.
        Intent section = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio44562.class.getName(), section.getComponent().getClassName());
        // Done before the audio screen is built, because that screen binds these services during
        // setup.
        bindAudioServices(new ServiceHost());

        Activity audio = Robolectric.buildActivity(Audio44562.class, section).setup().get();
        assertEquals("Audio", audio.getTitle().toString());
        // Selecting home triggers Up, which is expected to start the home class and finish the
        // audio screen.
        shadowOf(audio).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(home.getClass().getName(), up.getComponent().getClassName());
        assertTrue(audio.isFinishing());
    }
}
