/*
 * The expiry reminder from ExpiryReminder.set: the alarm at the plan's moments, the notification
 * through ExpiryReceiver and its tap intent, cancelling; then ExpiryPlan's rules.
 */
package com.briravan.sub.v2

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.TimeZone

/**
 * H is one hour and D one day, both in milliseconds, the unit ExpiryReminder.set and ExpiryPlan
 * work in.
 */
private const val H = 3_600_000L
private const val D = 24 * H

// instrumented, so System.currentTimeMillis() in the app is ShadowSystem's, moved by ShadowSystemClock
@Config(instrumentedPackages = ["com.briravan.sub.v2"])
@RunWith(RobolectricTestRunner::class)
class ExpiryTest {
    /**
     * Runs one reminder cycle end to end: set an expiry five days out, fire the alarm, check the
     * notification and the next alarm, then check that a past expiry and a zero expiry leave no
     * alarm.
     */
    @Test fun reminderFlow() {
        val app = RuntimeEnvironment.getApplication()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val nm = app.getSystemService(NotificationManager::class.java)
        val now = ShadowSystem.currentTimeMillis()
        // off is the default zone's offset from UTC in milliseconds at now; ExpiryPlan.next takes
        // it because reminder moments are placed in local time.
        val off = TimeZone.getDefault().getOffset(now)
        val at = now + 5 * D
        ExpiryReminder.set(app, at)
        val alarm = am.scheduledAlarms.single()
        assertEquals(ExpiryPlan.next(at, now, off), alarm.triggerAtTime)

        // Moving the clock by exactly the trigger's distance makes t equal to alarm.triggerAtTime,
        // so the notification text is computed at the moment the alarm fires.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - now))
        val t = ShadowSystem.currentTimeMillis()
        am.fireAlarm(alarm)
        // Draining the main looper lets work queued there by the fired alarm finish before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(ExpiryPlan.text(at, t), n.extras.getString(Notification.EXTRA_TEXT))
        // Firing replaces the alarm rather than adding one: there is still exactly one, later than
        // the first, at the plan's next moment after t.
        val second = am.scheduledAlarms.single().triggerAtTime
        assertTrue(second > alarm.triggerAtTime)
        assertEquals(ExpiryPlan.next(at, t, off), second)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("subscription", open.getStringExtra("open"))

        // Cleared so the empty check below sees only what is posted after this point.
        nm.cancelAll()
        // An expiry already in the past (t - 1) cancels the alarm, and the receiver run directly
        // afterwards posts nothing.
        ExpiryReminder.set(app, t - 1)
        assertTrue(am.scheduledAlarms.isEmpty())
        ExpiryReceiver().onReceive(app, Intent("expiry"))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // Setting a future expiry again brings back exactly one alarm, and 0 cancels it.
        ExpiryReminder.set(app, at)
        assertEquals(1, am.scheduledAlarms.size)
        ExpiryReminder.set(app, 0)
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun planRules() {
        val e = 20_000 * D
        // e is a UTC midnight because 20000 whole days is a multiple of D.
        val at = e + H // 04:00 of day e at +3 h, 20:00 of day e-1 at -5 h
        val p3 = 3 * H.toInt()
        // At +3 h the expiry falls on local day e, so the first reminder is 09:00 UTC three days
        // before, which is 12:00 local.
        assertEquals((e - 3 * D) + 9 * H, ExpiryPlan.next(at, at - 5 * D, p3))
        assertEquals((e - D) + 9 * H, ExpiryPlan.next(at, (e - 3 * D) + 9 * H, p3))
        // From the reminder one day before, next gives null: no reminder remains.
        assertNull(ExpiryPlan.next(at, (e - D) + 9 * H, p3))
        // At -5 h the expiry falls on local day e-1; from local 19:00 of day e-4 the next reminder
        // is 17:00 UTC of day e-2, again 12:00 local.
        assertEquals((e - 2 * D) + 17 * H, ExpiryPlan.next(at, (e - 3 * D), -5 * H.toInt()))
        assertEquals("До конца подписки: 2 дня 5 часов", ExpiryPlan.text(at, at - 2 * D - 5 * H))
        // The remainder is rounded down to whole hours: one day and half an hour reads as just one
        // day.
        assertEquals("До конца подписки: 1 день", ExpiryPlan.text(at, at - D - H / 2))
        assertEquals("До конца подписки: 11 дней 21 час", ExpiryPlan.text(at, at - 11 * D - 21 * H))
        assertEquals("До конца подписки: меньше часа", ExpiryPlan.text(at, at - 1))
        assertEquals("Подписка закончилась", ExpiryPlan.text(at, at))
    }
}
