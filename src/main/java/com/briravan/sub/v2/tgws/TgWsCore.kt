/*
 * Runs a loopback-only proxy that accepts client connections, checks each one's 64-byte opening
 * against the configured secret, and relays the session to Telegram. start launches an accept loop
 * and a housekeeping loop on one daemon thread pool, and every accepted socket goes to handle.
 * handle tries a pooled or freshly opened WebSocket first, then the Cloudflare relay domains, then
 * raw TCP to the DC on port 443. The WS pool, refill set and per-direction backoff are guarded by
 * poolLock, TCP backoff by the tcpFail map, and Cloudflare choices sit in concurrent maps. stop
 * closes the listener, drains the pool and closes every live socket and WS, so bridge threads
 * blocked in reads wake up and exit.
 */
package com.briravan.sub.v2.tgws

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Локальный MTProto-прокси на 127.0.0.1: принимает obfuscated2-handshake клиента
 * и ведёт трафик к Telegram через WebSocket, а если он недоступен — через
 * Cloudflare-домены или прямой TCP к DC.
 *
 * Для каждого коннекта: читаем 64-байтный handshake клиента, достаём DC/прото,
 * строим шифры клиент↔мы и мы↔Telegram и гоним байты мостом.
 */
class TgWsCore(
    private val port: Int,
    secretHex: String,
    private val opts: Opts = Opts(),
    private val log: (String) -> Unit = {},
) {
    // Reads two hex characters per byte from the first 32 characters of secretHex, so "0a…" gives
    // 10 as the first byte. A shorter string throws during construction, and characters after the
    // 32nd are ignored.
    private val secret = ByteArray(16) { secretHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    val stats = TgStats()

    // Assigned only by start, and read by boundPort and running.
    private var server: ServerSocket? = null
    // Starts as true so that the first start call proceeds. It is volatile so the accept,
    // housekeeping, refill and bridge threads see stop without taking a lock.
    @Volatile private var stopped = true
    // Records whether the last successful connectOne used the fronted variant, so the next call
    // tries that variant first. One flag is shared by all directions.
    @Volatile private var frontingFirst = false
    // The threads are daemons, so they never keep the process alive. Each client takes one thread,
    // and each bridge, refill and loop takes another.
    private val executor = Executors.newCachedThreadPool { r ->
        Thread(r, "tgws").apply { isDaemon = true }
    }
    // Holds client sockets, upstream sockets and WS connections while they are bridged, so stop
    // can close all of them. Each handler removes its own entries in finally.
    private val live = ConcurrentHashMap.newKeySet<Closeable>()
    // Counts every budget call, refused ones included, over the instance's whole life; nothing
    // resets it.
    val outbound = AtomicInteger()

    // Пул готовых WS по направлению и пауза для неудачных направлений (под poolLock).
    private val poolLock = Any()
    // A FIFO of ready WS connections per direction, each with its open time. poolGet takes from
    // the front and refills append at the back.
    private val pool = HashMap<Key, ArrayDeque<Pooled>>()
    // Holds the directions that have a refill task in flight, so each key has at most one such
    // task.
    private val refilling = HashSet<Key>()
    // Counts consecutive failures per direction, which sets the length of the next backoff.
    private val failures = HashMap<Key, Int>()
    // Holds an epoch-ms time per direction; direct opens and refills skip the key until that time.
    private val retryAfter = HashMap<Key, Long>()
    // Records when a client last asked for a direction. It is a concurrent map because it is
    // written outside poolLock, and housekeeping both iterates it and removes from it.
    private val lastUse = ConcurrentHashMap<Key, Long>()

    // Cloudflare: закреплённый за DC домен, счёт удач с TLS/без TLS, паузы вариантов.
    private val cfCurrent = ConcurrentHashMap<Int, String>()
    // Successful Cloudflare opens over TLS. connectCf compares this with cfNoTls, and a tie
    // favours TLS.
    private val cfTls = AtomicInteger()
    // Successful Cloudflare opens without TLS.
    private val cfNoTls = AtomicInteger()
    // Maps a "domain|tls" variant to the epoch ms until which connectCf skips it after a timeout.
    private val cfCooldown = ConcurrentHashMap<String, Long>()

    // Прямой TCP: счёт неудач, паузы и занятые адреса (под tcpFail).
    private val tcpFail = HashMap<String, Int>()
    // Maps an address to the epoch ms before which no TCP attempt to it is made.
    private val tcpRetry = HashMap<String, Long>()
    // Holds addresses with a TCP connect in progress right now.
    private val tcpBusy = HashSet<String>()

    /**
     * Порт, на котором слушает прокси (после [start] — фактический, если
     * запросили 0). 0 до старта.
     */
    val boundPort: Int get() = server?.localPort ?: 0

    // Before start, server is null, so null == false gives false. The property is true only
    // between start and stop while the listener is open.
    val running: Boolean get() = !stopped && server?.isClosed == false

    // Synchronized with stop so the two never interleave. A second start while running returns the
    // current port and launches no new loops.
    @Synchronized
    @Throws(IOException::class)
    fun start(): Int {
        if (!stopped) return boundPort
        val s = ServerSocket()
        s.reuseAddress = true
        // Слушаем только loopback.
        s.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        // server is assigned before stopped is cleared, so running never reports true without a
        // socket behind it.
        server = s
        stopped = false
        // Both loops poll stopped, so they exit on their own after stop.
        executor.execute { acceptLoop(s) }
        executor.execute { housekeeping() }
        // This is the actual port, which differs from the requested one when port was 0.
        val bound = s.localPort
        log("прокси слушает 127.0.0.1:$bound")
        return bound
    }

    @Synchronized
    fun stop() {
        if (stopped) return
        // stopped is set before the listener closes, so acceptLoop treats the resulting accept
        // exception as intended and returns without logging.
        stopped = true
        try { server?.close() } catch (_: Throwable) {}
        // Закрыть все живые байто-мосты, иначе их потоки так и висят на read.
        val livesnap = live.toList(); live.clear()
        // Пул дренируем под замком, а закрытие сокетов — в фоне, чтобы stop()
        // отвечал сразу.
        val pooledWs = mutableListOf<Ws>()
        // The deques are emptied under poolLock, so poolGet can never hand out a connection that
        // is about to be aborted.
        synchronized(poolLock) {
            pool.values.forEach { d -> pooledWs += d.map { it.ws } }
            pool.clear()
            refilling.clear()
        }
        // shutdownNow interrupts the housekeeping and refill sleeps and rejects new tasks. From
        // then on, acceptLoop's execute and scheduleRefill's execute fall into their catch blocks.
        executor.shutdownNow()
        // A plain thread does the closing because the executor no longer accepts tasks.
        Thread({
            livesnap.forEach { runCatching { it.close() } }
            pooledWs.forEach { runCatching { it.abort() } }
        }, "tgws-stop").apply { isDaemon = true }.start()
        log("прокси остановлен: ${stats.summary()}")
    }

    /** Сбросить пул и все паузы/счётчики неудач (например, после смены сети). */
    fun dropPool() {
        // tcpBusy is left alone, so a TCP connect already in flight still holds its address.
        synchronized(tcpFail) { tcpFail.clear(); tcpRetry.clear() }
        cfCooldown.clear()
        // With both counters at 0, the next connectCf starts with TLS because 0 >= 0.
        cfTls.set(0)
        cfNoTls.set(0)
        // The pool is emptied and the backoff is cleared in one locked step. refilling and lastUse
        // are kept, so running refills continue and hot directions are refilled at the next
        // housekeeping tick.
        val stale = synchronized(poolLock) {
            failures.clear()
            retryAfter.clear()
            val all = pool.values.flatMap { d -> d.map { it.ws } }
            pool.clear()
            all
        }
        if (stale.isNotEmpty()) {
            Thread({
                stale.forEach { runCatching { it.abort() } }
            }, "tgws-drop").apply { isDaemon = true }.start()
        }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!stopped) {
            // If accept fails while running, the loop logs, waits 500 ms so a repeating error does
            // not spin, and ends if the listener has closed.
            val sock = try { s.accept() } catch (e: IOException) {
                // Намеренный stop — не ошибка, не логируем.
                if (stopped) return
                log("accept: ${e.message}")
                try { Thread.sleep(500) } catch (_: Throwable) {}
                if (s.isClosed) return
                continue
            }
            // Once 128 handlers are active, a new connection is closed at once without reading
            // anything.
            if (stats.active.get() >= MAX_CLIENTS) { runCatching { sock.close() }; continue }
            try {
                // execute is rejected after stop's shutdownNow, and the socket is then closed
                // here.
                executor.execute { handle(sock) }
            } catch (_: Exception) {
                runCatching { sock.close() }
            }
        }
    }

    // Раз в 10 с: выкидываем из пула мёртвые и старые WS, для недавно
    // использованных направлений дозаполняем пул.
    private fun housekeeping() {
        while (!stopped) {
            // The interrupt from shutdownNow cuts the sleep short, and the check that follows ends
            // the loop.
            try { Thread.sleep(10_000) } catch (_: Throwable) {}
            if (stopped) break
            val now = System.currentTimeMillis()
            val stale = ArrayList<Ws>()
            synchronized(poolLock) {
                for (d in pool.values) {
                    val iter = d.iterator()
                    while (iter.hasNext()) {
                        val p = iter.next()
                        // An entry stays only while usable and younger than POOL_MAX_AGE. A WS
                        // opened at t is dropped at the first tick after t + 120 s.
                        if (p.ws.usable && now - p.at < POOL_MAX_AGE) continue
                        stale.add(p.ws)
                        iter.remove()
                    }
                }
            }
            // Aborts run outside the lock, so a slow abort never blocks poolGet or refills.
            for (w in stale) w.abort()
            // A direction unused for more than HOT_MS (3 min) is forgotten. Any other direction is
            // topped up, but only if its DC has a redirect IP.
            for ((key, t) in lastUse) {
                if (now - t > HOT_MS) { lastUse.remove(key); continue }
                val ip = opts.dcRedirects[key.dc]
                if (ip != null) scheduleRefill(key, ip)
            }
        }
    }

    // ── один клиент: handshake → выбор пути → байто-мост ──────────────────────

    private fun handle(sock: Socket) {
        // The counters are raised before any read, so every accepted connection counts once. The
        // finally block always undoes active and live, even on early returns.
        stats.total.incrementAndGet(); stats.active.incrementAndGet(); live.add(sock)
        // The log label is only the client's source port.
        val peer = sock.port.toString()
        try {
            sock.tcpNoDelay = true
            // The 10 s timeout covers only the 64-byte opening. It is reset to 0 (no timeout)
            // before bridging, so idle sessions are not cut.
            sock.soTimeout = 10_000
            val init = ByteArray(64); readFully(sock.getInputStream(), init)
            sock.soTimeout = 0
            // A null result means the secret or protocol did not match. The connection is counted
            // as bad, and the finally block closes the socket.
            val hs = TgProto.tryHandshake(init, secret) ?: run {
                stats.bad.incrementAndGet()
                log("[$peer] неверное начало потока (чужой секрет или не тот протокол)")
                return
            }
            val dcRaw = hs.dc
            // DC numbers of 10000 and up mark the test network, so 10002 means test DC 2.
            val isTest = dcRaw >= 10000
            val dc = if (isTest) dcRaw - 10000 else dcRaw
            // Маркер транспорта для разреза кадров: abridged / intermediate / padded.
            val clientProto = when {
                hs.protoTag.contentEquals(TgProto.TAG_ABRIDGED) -> MsgSplitter.ABRIDGED
                hs.protoTag.contentEquals(TgProto.TAG_INTERMEDIATE) -> 0xEEEEEEEE.toInt()
                else -> 0xDDDDDDDD.toInt()
            }
            // The upstream opening carries the client's protocol tag and the DC, negated for
            // media: media DC 4 becomes -4.
            val relayInit = TgProto.generateRelayInit(hs.protoTag, if (hs.isMedia) -dc else dc)
            // ctx holds the four ciphers: cltDec and cltEnc for the client side, tgEnc and tgDec
            // toward Telegram. They are derived from the client's prekey/IV, the secret and the
            // relay opening.
            val ctx = TgProto.buildCryptoCtx(hs.decPrekeyIv, secret, relayInit)
            val label = "DC$dc" + if (hs.isMedia) "m" else ""
            // Its isGone is passed as the cancel check, so outbound dialing stops once the client
            // disconnects.
            val cin = ClientIn(sock)

            // Сначала готовый WS из пула, иначе открываем напрямую.
            val ws = poolGet(dc, hs.isMedia, isTest) ?: directWs(dc, hs.isMedia, isTest, cin::isGone)
            if (ws != null) {
                stats.ws.incrementAndGet(); stats.lastPath = "напрямую"; stats.lastError = ""
                log("[$peer] $label → WebSocket")
                live.add(ws)
                try {
                    // The relay opening must reach Telegram before any bridged bytes, because
                    // upstream ciphers are keyed from it.
                    ws.sendInit(relayInit)
                    bridgeWs(sock, cin, ws, ctx, MsgSplitter(clientProto), peer, label)
                } finally { live.remove(ws); ws.abort() }
                return
            }

            // If the client left during dialing, fallbacks are skipped so no outbound attempts are
            // wasted.
            if (cin.isGone()) { log("[$peer] $label: клиент отключился — дальше не дозваниваемся"); return }

            // WS до Telegram недоступен — запасные пути.
            log("[$peer] $label: WebSocket недоступен → запасные пути")
            // fallback returns true only when a session was actually bridged.
            if (fallback(sock, cin, relayInit, ctx, dc, isTest, hs.isMedia, clientProto, peer, label)) return
            if (cin.isGone()) return
            stats.lastError = "нет пути к серверам Telegram"
            log("[$peer] $label: ни один путь не открылся")
        } catch (e: Exception) {
            // After stop, exceptions come from sockets closed on purpose and are not logged.
            if (!stopped) log("[$peer] ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            stats.active.decrementAndGet(); live.remove(sock)
            runCatching { sock.close() }
        }
    }

    // Loops because a single read may return fewer bytes than asked. An EOF before the buffer is
    // full throws EOFException, which handle's catch logs.
    @Throws(IOException::class)
    private fun readFully(stream: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = stream.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException()
            off += n
        }
    }

    // Ограничение числа исходящих попыток соединения (0 — без ограничения).
    private fun budget() {
        // The counter rises even past the limit, so every call after it also fails. With
        // maxOutbound 3, the fourth call throws IllegalStateException, and connectCf and
        // connectOne recognise its message prefix and stop.
        val n = outbound.incrementAndGet()
        if (opts.maxOutbound > 0 && n > opts.maxOutbound) {
            error("предел проверочных соединений (${opts.maxOutbound})")
        }
    }

    private fun connectCf(
        dc: Int,
        peer: String,
        cancelled: () -> Boolean = { false },
    ): Pair<Ws, String>? {
        // Сначала закреплённый за DC домен (иначе случайный), затем остальные вперемешку.
        var primary = cfCurrent[dc]
        // putIfAbsent makes concurrent first calls for the same DC agree on one domain. random()
        // needs a non-empty list, which fallback checks before calling.
        if (primary == null) {
            val randomDomain = opts.cfDomains.random()
            primary = cfCurrent.putIfAbsent(dc, randomDomain) ?: randomDomain
        }
        // The pinned domain is tried first and the rest follow in random order.
        val domainOrder = listOf(primary) + opts.cfDomains.filter { it != primary }.shuffled()
        // attempt advances only on timeouts, so a call ends after at most five timeouts, with
        // waits growing from 3 s to 10 s.
        val cfTimeouts = longArrayOf(3_000, 3_000, 5_000, 5_000, 10_000)
        val preferSecure = cfTls.get() >= cfNoTls.get()
        var attempt = 0
        for (domain in domainOrder) {
            if (stopped || cancelled()) break
            // Чередуем TLS и без TLS от попытки к попытке, начиная с более удачного варианта.
            val usingTls = preferSecure != (attempt % 2 == 1)
            val key = "$domain|$usingTls"
            // A variant on cooldown is skipped without using up an attempt.
            if (System.currentTimeMillis() < (cfCooldown[key] ?: 0L)) continue
            // The host is "kws<dc>.<domain>", used as both address and Host header; DC 2 on
            // example.com gives kws2.example.com.
            val relay = "kws${dc}.$domain"
            try {
                budget()
                val ws = Ws.connect(
                    host = relay,
                    hostHeader = relay,
                    timeoutMs = cfTimeouts[attempt].toInt(),
                    tls = usingTls,
                    port = if (opts.wsPort > 0) opts.wsPort else 0,
                )
                // Success clears this variant's cooldown and credits its TLS choice for later
                // calls.
                cfCooldown.remove(key)
                (if (usingTls) cfTls else cfNoTls).incrementAndGet()
                // Pins the working domain so the next call for this DC tries it first.
                if (cfCurrent[dc] != domain) cfCurrent[dc] = domain // запомнить рабочий домен
                return ws to domain
            } catch (_: SocketTimeoutException) {
                // Таймаут: вариант на паузу, следующая попытка с большим таймаутом.
            } catch (e: Exception) {
                log("[$peer] Cloudflare $relay: ${e.javaClass.simpleName}: ${e.message}")
                // Once the budget is exhausted every further attempt would fail, so the search
                // stops.
                if (e.message?.startsWith("предел проверочных") == true) return null
                // Other errors neither pause the variant nor advance attempt.
                continue
            }
            // Через полминуты пробуем этот вариант снова.
            cfCooldown[key] = System.currentTimeMillis() + 30_000
            log("[$peer] Cloudflare $relay не ответил вовремя (TLS=$usingTls)")
            // The fifth timeout ends the search even if untried domains remain.
            if (++attempt >= cfTimeouts.size) return null
        }
        return null
    }

    // ── WebSocket к Telegram напрямую с фолбэк-маршрутами ────────────────────

    private fun connectOne(ip: String, domains: List<String>, path: String,
                           cancelled: () -> Boolean = { false }): Ws? {
        // Each domain is tried fronted and unfronted in the order frontingFirst sets, so at most
        // twice as many attempts as domains.
        for (dom in domains) for (fronted in if (frontingFirst) listOf(true, false) else listOf(false, true)) {
            if (stopped || cancelled()) return null
            try {
                budget()
                // Маскировочный домен подставляем только при TLS.
                val front = if (fronted && opts.wsSecure) "sprinthost.ru" else null
                // The fronted variant gets 7 s and the unfronted one 8 s.
                val ws = Ws.connect(ip, dom, if (fronted) 7_000 else 8_000, path, front,
                    tls = opts.wsSecure,
                    port = opts.wsPort)
                frontingFirst = fronted
                return ws
            } catch (e: Exception) {
                // Every failed attempt counts in wsErrors, including the one that hits the budget
                // limit.
                stats.wsErrors.incrementAndGet()
                log("WS $dom через $ip (маскировка=$fronted): ${e.javaClass.simpleName}: ${e.message}")
                if (e.message?.startsWith("предел проверочных") == true) return null
            }
        }
        return null
    }

    /** Прямое (не из пула) открытие WS. */
    private fun directWs(dc: Int, isMedia: Boolean, isTest: Boolean,
                         cancelled: () -> Boolean = { false }): Ws? {
        // With no redirect IP for this DC, no WS is tried and handle moves to the fallbacks.
        val ip = opts.dcRedirects[dc] ?: return null
        val key = Key(dc, isMedia, isTest)
        // Stamped even when backoff skips the dial, which keeps the direction hot for
        // housekeeping.
        lastUse[key] = System.currentTimeMillis()

        // Не долбим заведомо умершее направление при каждом обмене.
        if (System.currentTimeMillis() < synchronized(poolLock) { retryAfter[key] ?: 0L }) return null
        val ws = connectOne(ip, TgProto.wsDomains(dc, isMedia), path(isTest), cancelled)
        // Success clears the backoff. A failure caused by the client leaving is not recorded as a
        // failure.
        when {
            ws != null -> noteSuccess(key)
            // Отмена клиентом — не отказ WS-пути.
            !cancelled() -> noteFailure(key)
        }
        // After a success, a refill starts so the next client finds ready connections.
        if (ws != null) scheduleRefill(key, ip)
        return ws
    }

    private fun path(isTest: Boolean): String = if (isTest) "/apiws_test" else "/apiws"

    // Экспоненциальная пауза направления после неудачи, не больше часа.
    private fun noteFailure(key: Key) {
        synchronized(poolLock) {
            val n = failures[key] ?: 0
            failures[key] = n + 1
            // After n earlier failures the pause is 1000·2^min(n,12) ms, capped at one hour: 1 s,
            // 2 s, 4 s and so on. At n = 12 the value is 4,096,000 ms, which the cap cuts to
            // 3,600,000.
            retryAfter[key] = System.currentTimeMillis() + minOf(1000L shl minOf(n, 12), 3_600_000L)
        }
    }

    // Clears both the count and the pause, so the next failure starts again at 1 s.
    private fun noteSuccess(key: Key): Long? = synchronized(poolLock) {
        failures.remove(key)
        retryAfter.remove(key)
    }

    // ── пул WS ────────────────────────────────────────────────────────────────

    private fun poolGet(dc: Int, isMedia: Boolean, isTest: Boolean): Ws? {
        val ip = opts.dcRedirects[dc] ?: return null
        // With poolSize at 0 or below, pooling is off and handle always dials directly.
        if (opts.poolSize <= 0) return null
        val key = Key(dc, isMedia, isTest)
        lastUse[key] = System.currentTimeMillis()
        var ws: Ws? = null
        synchronized(poolLock) {
            val d = pool[key]
            // Takes from the front and aborts unusable or over-age entries until a fresh one
            // appears or the deque runs out.
            while (d != null && d.isNotEmpty()) {
                val p = d.removeFirst()
                if (p.ws.usable && System.currentTimeMillis() - p.at < POOL_MAX_AGE) {
                    ws = p.ws
                    break
                }
                p.ws.abort()
            }
        }
        // A taken connection triggers a refill to replace it.
        if (ws != null) scheduleRefill(key, ip)
        return ws
    }

    // Фоновое дозаполнение пула направления; не больше одного на ключ одновременно.
    private fun scheduleRefill(key: Key, ip: String) {
        if (opts.poolSize <= 0 || stopped) return
        synchronized(poolLock) {
            // These guards and the add run under one lock. That allows one refill per key at a
            // time, none during backoff and none once the pool is full.
            if (key in refilling) return
            if (System.currentTimeMillis() < (retryAfter[key] ?: 0L)) return
            if ((pool[key]?.size ?: 0) >= opts.poolSize) return
            refilling.add(key)
        }
        try {
            executor.execute {
                try {
                    while (!stopped) {
                        // need is recomputed each pass because poolGet may take entries at the
                        // same time. With poolSize 2 and one pooled, one connect runs and the next
                        // pass stops.
                        val need = synchronized(poolLock) { opts.poolSize - (pool[key]?.size ?: 0) }
                        if (need <= 0) break
                        // No cancel check is passed, so only stop or a failure ends an attempt.
                        val ws = connectOne(ip, TgProto.wsDomains(key.dc, key.media), path(key.test))
                        if (ws == null) {
                            // A failed open puts the direction into backoff and ends this refill.
                            noteFailure(key)
                            break
                        }
                        noteSuccess(key)
                        // A stop during the connect has already drained the pool, so the new
                        // connection is aborted instead of pooled, outside the lock like every abort.
                        val pooled = synchronized(poolLock) {
                            !stopped && pool.getOrPut(key) { ArrayDeque() }.add(Pooled(ws, System.currentTimeMillis()))
                        }
                        if (!pooled) ws.abort()
                        // Waits 400 ms between opens.
                        try { Thread.sleep(REFILL_GAP_MS) } catch (_: Throwable) {}
                    }
                } finally {
                    // Always releases the key, even if the task throws, so later refills can
                    // start.
                    synchronized(poolLock) { refilling.remove(key) }
                }
            }
        } catch (_: Exception) {
            // If the executor rejects the task after stop, the key is released here instead.
            synchronized(poolLock) { refilling.remove(key) }
        }
    }

    // ── запасные пути: Cloudflare → TCP к DC ──────────────────────────────────

    private fun fallback(
        sock: Socket, cin: ClientIn, init: ByteArray, ctx: CryptoCtx, dc: Int, isTest: Boolean,
        isMedia: Boolean, proto: Int, peer: String, label: String,
    ): Boolean {
        // Cloudflare is tried only when it is enabled, the DC is not on the test network and the
        // domain list is non-empty.
        if (opts.cf && !isTest && opts.cfDomains.isNotEmpty()) {
            val pair = connectCf(dc, peer, cin::isGone)
            if (pair != null) {
                val (cws, domain) = pair
                stats.cf.incrementAndGet(); stats.lastPath = "через Cloudflare"; stats.lastError = ""
                log("[$peer] $label → Cloudflare ($domain)")
                live.add(cws)
                try {
                    cws.sendInit(init)
                    bridgeWs(sock, cin, cws, ctx, MsgSplitter(proto), peer, label)
                } finally { live.remove(cws); cws.abort() }
                return true
            }
        }
        // The target IP comes from TgProto's table for the network, indexed by DC. A missing entry
        // means no TCP path.
        val ip = if (isTest) TgProto.DC_TEST_IPS[dc] else TgProto.DC_DEFAULT_IPS[dc]
        // tcpFallback runs only if the option is on, an IP exists and the client is still
        // connected.
        return opts.tcpFallback && ip != null && !cin.isGone() &&
            tcpFallback(sock, cin, ip, init, ctx, peer, label)
    }

    /**
     * Сырой TCP к DC:443 — последний запасной путь. На каждый адрес — одна
     * попытка одновременно и растущая пауза после неудачи.
     */
    private fun tcpFallback(
        sock: Socket, cin: ClientIn, ip: String, init: ByteArray, ctx: CryptoCtx,
        peer: String, label: String,
    ): Boolean {
        val key = "$ip:443"
        // The busy check and the add happen under one lock, so only one handler dials an address
        // at a time. Others return false at once.
        val allow = synchronized(tcpFail) {
            if (key in tcpBusy || System.currentTimeMillis() < (tcpRetry[key] ?: 0L)) {
                log("[$peer] TCP к $key пропущен (пауза после неудачи)")
                false
            } else { tcpBusy.add(key); true }
        }
        if (!allow) return false
        val up = Socket()
        try {
            try {
                // budget sits inside the try, so an exhausted budget is treated like a failed
                // connect and also sets a pause.
                budget()
                up.tcpNoDelay = true
                up.connect(InetSocketAddress(ip, 443), 10_000)
                // The relay opening is written right after a connect that is allowed up to 10 s.
                up.getOutputStream().write(init); up.getOutputStream().flush()
            } catch (e: Exception) {
                val fails = synchronized(tcpFail) { (tcpFail[key] ?: 0) + 1 }
                // The pause is 30 s·2^min(fails−1,7), capped at one hour: 30 s, then 60 s. The
                // eighth failure would give 3,840 s, which the cap cuts to 3,600 s.
                val cool = minOf(30_000L * (1L shl minOf(fails - 1, 7)), 3_600_000L)
                synchronized(tcpFail) { tcpFail[key] = fails; tcpRetry[key] = System.currentTimeMillis() + cool }
                log("[$peer] TCP к $key не вышло: ${e.javaClass.simpleName}: ${e.message}; пауза ${cool / 1000} с")
                return false
            } finally { synchronized(tcpFail) { tcpBusy.remove(key) } }
            // A successful connect resets the failure count and the pause.
            synchronized(tcpFail) { tcpFail.remove(key); tcpRetry.remove(key) }
            stats.tcp.incrementAndGet(); stats.lastPath = "по TCP"; stats.lastError = ""
            log("[$peer] $label → TCP $key")
            live.add(up)
            try { bridgeTcp(sock, cin, up, ctx) } finally { live.remove(up) }
            return true
        } finally { runCatching { up.close() } }
    }

    // ── байто-мосты ───────────────────────────────────────────────────────────

    // Поток сервер→клиент идёт отдельной задачей; закрытие WS в finally
    // разблокирует её recv и завершает её.
    private fun bridgeWs(
        sock: Socket, cin: ClientIn, ws: Ws, ctx: CryptoCtx,
        splitter: MsgSplitter?, peer: String, label: String,
    ) {
        // Downstream runs in a worker task and upstream in this thread. Each side closes both ends
        // when it stops, so neither thread is left blocked.
        val tWall = System.currentTimeMillis()
        // Both threads write reason, and the last write wins; the default covers a clean client
        // EOF.
        var reason = "клиент закрыл"
        val worker = executor.submit {
            try {
                val out = sock.getOutputStream()
                while (true) {
                    // A null from recv means the server closed the connection.
                    val chunk = ws.recv() ?: run { reason = "сервер закрыл"; return@submit }
                    stats.down.addAndGet(chunk.size)
                    // Chunks are decrypted with tgDec and re-encrypted with cltEnc. Both are
                    // stream ciphers with running state, so the one worker thread keeps them in
                    // arrival order.
                    out.write(ctx.cltEnc.update(ctx.tgDec.update(chunk)))
                    out.flush()
                }
            } catch (e: Exception) {
                if (!stopped) reason = "сервер: ${e.javaClass.simpleName}"
            } finally { runCatching { sock.close() }; ws.abort() }
        }
        try {
            val buf = ByteArray(65536)
            while (true) {
                val n = cin.read(buf)
                if (n <= 0) {
                    // At client EOF only the first part that the splitter still holds is sent.
                    splitter?.flush()?.firstOrNull()?.let { ws.send(it) }
                    break
                }
                stats.up.addAndGet(n)
                // copyOf(n) gives the ciphers exactly the bytes read, not the whole buffer.
                val dec = ctx.cltDec.update(buf.copyOf(n))
                val enc = ctx.tgEnc.update(dec)
                if (splitter != null) {
                    // The splitter receives the encrypted and decrypted copies of the same bytes
                    // and returns the parts to send. An empty result sends nothing for now.
                    val parts = splitter.split(enc, dec)
                    if (parts.isNotEmpty()) ws.sendBatch(parts)
                    continue
                }
                // Without a splitter, each read goes out as a single WS message.
                ws.send(enc)
            }
        } catch (e: Exception) {
            if (!stopped) reason = "клиент: ${e.javaClass.simpleName}"
        } finally {
            // Closing the WS unblocks the worker's recv. The wait of up to 3 s lets the worker set
            // its reason before the log line.
            ws.close()
            runCatching { sock.close() }
            runCatching { worker.get(3, TimeUnit.SECONDS) }
        }
        // The duration is truncated to tenths of a second: 12,345 ms becomes 123, then 12.3 s.
        val dur = (System.currentTimeMillis() - tWall) / 100 / 10.0
        log("[$peer] $label закрыто ($reason) за ${dur} с")
    }

    // Has the same two-thread shape as bridgeWs, but streams raw bytes with no framing and keeps
    // no counters besides traffic. Errors end the session silently.
    private fun bridgeTcp(
        sock: Socket, cin: ClientIn, up: Socket, ctx: CryptoCtx,
    ) {
        val worker = executor.submit {
            try {
                val ins = up.getInputStream(); val out = sock.getOutputStream()
                val buf = ByteArray(65536)
                while (true) {
                    // EOF from Telegram ends the downstream side.
                    val n = ins.read(buf); if (n <= 0) break
                    stats.down.addAndGet(n)
                    out.write(ctx.cltEnc.update(ctx.tgDec.update(buf.copyOf(n))))
                    out.flush()
                }
            } catch (_: Exception) {
            } finally { runCatching { sock.close() }; runCatching { up.close() } }
        }
        try {
            val buf = ByteArray(65536)
            val out = up.getOutputStream()
            while (true) {
                val n = cin.read(buf); if (n <= 0) break
                stats.up.addAndGet(n)
                // Upstream bytes are decrypted with cltDec and re-encrypted with tgEnc, in the
                // reverse order of the worker.
                out.write(ctx.tgEnc.update(ctx.cltDec.update(buf.copyOf(n)))); out.flush()
            }
        } catch (_: Exception) {
        } finally { runCatching { up.close() }; runCatching { sock.close() }; runCatching { worker.get(3, TimeUnit.SECONDS) } }
    }

    // ── собственные типы ──────────────────────────────────────────────────────

    /** Направление пула: DC, медиа, тестовая сеть. */
    data class Key(val dc: Int, val media: Boolean, val test: Boolean)

    // dcRedirects maps a DC to the IP used for WS. By default only DCs 2 and 4 have one, so other
    // DCs skip WS and go straight to the fallbacks. A poolSize of 0 disables the pool, and a
    // maxOutbound of 0 means no limit.
    class Opts(
        val dcRedirects: Map<Int, String> = mapOf(2 to "149.154.167.220", 4 to "149.154.167.220"),
        val poolSize: Int = 2,
        val cf: Boolean = true,
        val cfDomains: List<String> = TgProto.defaultCfDomains(),
        val tcpFallback: Boolean = true,
        val maxOutbound: Int = 0,
        val wsPort: Int = 0,
        val wsSecure: Boolean = true,
    )

    /** WS в пуле и время его открытия. */
    class Pooled(val ws: Ws, val at: Long)

    // HOT_MS is 3 min of disuse before a direction stops being refilled. POOL_MAX_AGE is 2 min for
    // pooled connections, and REFILL_GAP_MS is the pause between refill opens.
    companion object {
        const val HOT_MS: Long = 180_000L
        const val MAX_CLIENTS: Int = 128
        const val POOL_MAX_AGE: Long = 120_000L
        const val REFILL_GAP_MS: Long = 400
    }

}
