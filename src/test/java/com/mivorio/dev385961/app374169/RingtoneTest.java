/*
 * Drives the set-as entries of a track's context menu in a Robolectric activity. It checks the
 * results in the RingtoneManager defaults, the media store, toasts, dialogs and the broadcasts
 * sent back to the screen. setUp binds the app's services through ServiceHost, mounts external
 * storage and opens the activity. setAs opens the menu on a row with a group id (1 ringtone, 2
 * notification, 3 alarm, as the first test pairs them) and then delivers the service intents this
 * starts. Each test chooses which checks pass by setting write-settings through the app-ops shadow
 * and storage through granted permissions.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Setting a track as ringtone, notification sound or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Application app;
    private ServiceHost host;
    private Audio44562 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        AppStartTest.bindAudioServices(host);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio44562.class).setup().get();
        // Runs the services the activity started while being created, so the playlist is in place
        // before any menu is opened.
        host.deliver();
    }

    /** What the system's write settings screen grants or takes back. */
    private void setCanWrite(boolean allowed) {
        // The mode is set for this process's uid and package name, which is the pair a
        // write-settings check looks up.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantAll() {
        setCanWrite(true);
        // Storage is granted apart from write settings. aDeniedStoragePermissionEndsQuietly grants
        // only write settings, so its storage request stays open.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setAs(int row, int group) throws Exception {
        AudioPlaybackTest.contextMenu(activity, row, group);
        // Without this delivery, the service work started by the menu entry would never run and no
        // default would change.
        host.deliver();
    }

    /** The service's answers that the screen's own receiver takes, through the filter it registered. */
    private List<String> answers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // Reads LocalBroadcastManager's private receiver map by field name. The first record for
        // the activity's setRingtoneReceiver holds the filter it registered with, so the test
        // receiver hears exactly the actions the screen hears.
        Map<BroadcastReceiver, List<Object>> receivers = ReflectionHelpers.getField(manager, "mReceivers");
        IntentFilter filter = ReflectionHelpers.getField(receivers.get(ReflectionHelpers.getField(activity, "setRingtoneReceiver")).get(0), "filter");
        List<String> answers = new ArrayList<>();
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the action's last segment after the final dot, so an action ending in
                // ".RINGTONE_SET" is recorded as "RINGTONE_SET".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The list fills as broadcasts arrive, so this must be called before setAs; earlier
        // broadcasts are not recorded.
        return answers;
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultOfItsType() throws Exception {
        grantAll();
        List<String> answers = answers();
        // Each pair is a menu group and the RingtoneManager type that entry should set.
        int[][] entries = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] entry : entries) {
            // Row 0 is used each time, so one track becomes the default of all three types, and
            // each entry sends one answer.
            setAs(0, entry[0]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, entry[1]));
        }
        // Reads the stored alarm copy byte by byte through the content resolver, and its length is
        // compared with a fixed value.
        InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        int length = 0;
        while (copy.read() != -1) {
            length++;
        }
        assertEquals(12044, length);
        copy.close();
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void aTrackThatCannotBeReadEndsInErrorWithNoMediaEntry() throws Exception {
        grantAll();
        // The saved playlist holds one FILE track whose file in the files directory is never
        // created. The activity is rebuilt afterwards so that its list shows this track.
        AudioPlaylistTest.saveTracks(host, 1, new String[]{new File(app.getFilesDir(), "gone.wav").getPath()}, new String[]{"Gone"},
                new String[]{""}, new String[]{"FILE"});
        activity = Robolectric.buildActivity(Audio44562.class).setup().get();
        host.deliver();
        List<String> answers = answers();
        setAs(0, 1);
        // The only answer is ERROR. The empty external audio table that follows shows that no
        // media store row was left behind.
        assertEquals(Arrays.asList("ERROR"), answers);
        assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedForAndTheFlowGoesOn() throws Exception {
        setCanWrite(false);
        // With write settings refused, the notification entry on row 1 first shows a dialog. Its
        // positive button opens the system settings screen for this package.
        setAs(1, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, so it must run before the started activity
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:com.mivorio.dev385961.app374169", asked.getDataString());

        // Permissions are granted before the result comes back, because the flow checks them again
        // on return. A RESULT_OK result then continues the flow to the notification default.
        grantAll();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        host.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeniedStoragePermissionEndsQuietly() throws Exception {
        setCanWrite(true);
        setAs(0, 3);
        // The result value -1 is PackageManager.PERMISSION_DENIED. The request ends without
        // setting a default and without a toast.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.deliver();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void streamsMissingStorageAndPhonesWithoutCallsAreRefused() throws Exception {
        grantAll();
        // Row 2 is refused as a live stream, and the refusal is a toast.
        setAs(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the alarm entry is refused. Storage is mounted again so that the
        // next step fails only on the phone check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setAs(0, 3);
        assertEquals("Storage is not available to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        setCanWrite(false);
        setAs(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // The phone type is changed while the settings screen is open. The refusal shown on return
        // proves the call check runs after the write-settings step.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        setCanWrite(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // Builds row 0's context menu again with no phone; no item may carry group 1, the ringtone
        // entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AudioPlaybackTest.row(activity, 0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(false, item.getGroupId() == 1);
        }
        // None of the refusals above set a ringtone default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
