/*
 * The screen a notification asks the window to open: clean lets through only a plain screen name,
 * and Slot (DeviceLink's) keeps one name with the time it came until the page takes it, or it expires.
 */
package com.briravan.sub.v2

/** Цель перехода из уведомления (экстра "open"). */
object NotifyTarget {
    private val NAME = Regex("[a-z][a-z0-9_]{0,31}")

    /** Имя экрана (латиница в нижнем регистре, цифры, '_'; до 32 знаков) или "". */
    fun clean(s: String?): String {
        val t = s?.trim() ?: return ""
        return if (NAME.matches(t)) t else ""
    }

    /** Ячейка с целью и моментом её прихода: та же, что для кода привязки (TTL [DeviceLink.TTL_MS]). */
    class Slot : DeviceLink.Slot()
}
