/*
 * Drives the reminder settings through the bridge and checks the job and notification that follow.
 * With the notification permission granted, setReminders schedules the persisted job with a period
 * taken from the stored settings, running the job posts the stored language's text, and turning
 * reminders off removes the job. With the permission denied, the request waits for the permission
 * result, then answers disabled with nothing scheduled.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Reminders: the choice, the permission, the scheduled job and the notification it posts. */
public class ReminderTest extends Harness {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test public void schedulesAndPostsTheReminder() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // The interval 7.9 ends up as 7 whole days, since schedule reads the backup setting as a
        // long count of days.
        call("setReminders", "r1", true, false, 7.9, "de", true);
        assertTrue(answer("r1").getBoolean("enabled"));
        JobInfo job = scheduler.getPendingJob(369);
        assertEquals(7 * DAY, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        call("setReminders", "r2", true, true, 7.0, "de", true);
        assertTrue(answer("r2").getBoolean("enabled"));
        // With the low flag set, schedule picks one day whatever the backup interval.
        assertEquals(DAY, scheduler.getPendingJob(369).getIntervalMillis());
        Locale device = Locale.getDefault();
        try {
            // Dutch is not among the languages ReminderJob matches, so it falls back to the stored
            // de; the device locale is restored in finally so later tests keep theirs.
            Locale.setDefault(new Locale("nl", "NL"));
            Robolectric.setupService(ReminderJob.class).onStartJob(null);
        } finally { Locale.setDefault(device); }
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("RESERVE369", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AppLanguages.reminder("de"), posted.extras.getString(Notification.EXTRA_TEXT));
        call("setReminders", "r3", false, true, 7.0, "de", true);
        assertFalse(answer("r3").getBoolean("enabled"));
        assertNull(scheduler.getPendingJob(369));
    }

    @Test public void aRefusedPermissionSchedulesNothing() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("setReminders", "r4", true, false, 3.0, "en", true);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 369 with a denial completes the pending r4 request.
        activity.onRequestPermissionsResult(369, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(answer("r4").getBoolean("enabled"));
        assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(369));
    }
}
