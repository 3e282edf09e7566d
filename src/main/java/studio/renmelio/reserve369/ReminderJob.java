/*
 * Reminds the user to check the backup codes and the backup's freshness. schedule keeps one
 * persisted periodic job from the "reminders" preferences: every day while low is set, else every
 * backup days, and none when reminders are off or neither is set. When it runs while reminders are
 * still on, it posts one notification in the device's language, or the stored one when the app
 * does not have the device's.
 */
package studio.renmelio.reserve369;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

public final class ReminderJob extends JobService {
    private static final int JOB = 369;
    private static final long DAY = 24L * 60 * 60 * 1000;

    static void schedule(Context context, boolean enabled) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        SharedPreferences prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
        long days = prefs.getBoolean("low", false) ? 1 : prefs.getLong("backup", 0);
        if (!enabled || days < 1) { scheduler.cancel(JOB); return; }
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, ReminderJob.class)).setPeriodic(days * DAY).setPersisted(true).build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("reminders", MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) return false;
        String lang = Locale.getDefault().toLanguageTag().split("-")[0];
        if (!lang.matches("ru|en|de|fr|es|he|pt|it|pl|uk|tr|zh|ja|ko|hi|id|vi|th")) lang = prefs.getString("lang", "en");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("reminders", "RESERVE369", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(JOB, new Notification.Builder(this, "reminders").setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("RESERVE369")
                .setContentText(AppLanguages.reminder(lang)).setContentIntent(open).setAutoCancel(true).build());
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
