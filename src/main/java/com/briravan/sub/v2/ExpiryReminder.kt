/*
 * Keeps one reminder alarm tied to a stored subscription end moment. set saves the moment, and
 * reschedule asks ExpiryPlan for the next trigger and then arms or cancels the alarm. fire posts a
 * notification while the end is still ahead, then reschedules, so each alarm leads to the next.
 * The stored end moment under K_AT is the only shared state, and 0 means no reminder.
 */
package com.briravan.sub.v2

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.briravan.sub.MagicLog
import com.briravan.sub.R

import java.util.TimeZone

/**
 * Напоминание «подписка заканчивается» по абсолютному ms-моменту конца
 * срока. Расчёт моментов и текста — [ExpiryPlan]; здесь только будильник
 * и уведомление.
 *
 * Будильник один и неточный (setAndAllowWhileIdle); смена срока
 * переставляет его через [set].
 */
object ExpiryReminder {
    private const val K_AT = "expiry_at"
    private const val ID = 77001
    private const val RC = 7701
    private const val CH = "mv2_expiry"

    fun set(context: Context, at: Long) {
        val app = context.applicationContext
        // Zero or negative input is stored as 0, which reschedule treats as no reminder, so it
        // cancels the alarm.
        val v = if (at > 0) at else 0L
        // Тот же момент повторно не записываем.
        if (Store.getString(app, K_AT, "0").toLongOrNull() != v)
            Store.putString(app, K_AT, v.toString())
        reschedule(app)
    }

    /** Поставить будильник на следующий момент из [ExpiryPlan] или снять его. */
    fun reschedule(context: Context) {
        val app = context.applicationContext
        runCatching {
            // This return exits reschedule from inside runCatching, so the alarm is left as it is
            // when the service is unavailable.
            val am = app.getSystemService(AlarmManager::class.java) ?: return
            val at = Store.getString(app, K_AT, "0").toLongOrNull() ?: 0L
            val now = System.currentTimeMillis()
            val trigger = if (at > 0)
                ExpiryPlan.next(at, now, TimeZone.getDefault().getOffset(now))
            else null
            // A null trigger from ExpiryPlan means no moment is left, so any armed alarm is
            // cancelled.
            if (trigger == null) { am.cancel(pending(app)); return }
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending(app))
        }.onFailure { MagicLog.e("expiry", "будильник не поставился: ${it.message}") }
    }

    /** Будильник сработал: показать уведомление, если срок ещё не истёк,
     *  и поставить следующий. */
    fun fire(context: Context) {
        val app = context.applicationContext
        val at = Store.getString(app, K_AT, "0").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        // Once the end has passed, no notification is shown, but reschedule below still runs.
        if (at > now) runCatching {
            val nm = app.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(
                CH, "Срок подписки", NotificationManager.IMPORTANCE_DEFAULT))
            val text = ExpiryPlan.text(at, now)
            val n = Notification.Builder(app, CH)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("NIMBUS CONNECT")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(NotifyPending.pending(app, "subscription"))
                .build()
            nm.notify(ID, n)
            // Integer division truncates the hours, so 90 000 000 ms left logs 25 h and 3 599 999
            // ms logs 0 h.
            MagicLog.i("expiry", "напоминание показано: до конца " +
                "${(at - now) / 3_600_000} ч")
        }.onFailure { MagicLog.e("expiry", "уведомление не показалось: ${it.message}") }
        reschedule(app)
    }

    /**
     * A fixed request code, component and action give the same PendingIntent each time. Because of
     * this, cancel matches the alarm that was armed, and a new alarm replaces the old one.
     */
    private fun pending(app: Context): PendingIntent =
        PendingIntent.getBroadcast(app, RC,
            Intent(app, ExpiryReceiver::class.java).setAction("expiry"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
