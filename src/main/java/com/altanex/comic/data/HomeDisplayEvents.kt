/*
 * Streams home display updates from a server-sent event endpoint as a cold Flow. A background IO
 * job checks the response, reads lines and collects event and data fields until a blank line. It
 * then parses the JSON and sends each complete home-display event. The connection is disconnected
 * only once, by whichever ends first: the reader job or the collector.
 */
package com.altanex.comic.data

import com.altanex.comic.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

fun readHomeDisplayEvents(origin: String): Flow<HomeDisplayEvent> = callbackFlow {
    val connection = ServerUrlPolicy.apiUri(origin, "/api/integrations/home-display-events", BuildConfig.DEBUG)
        .toURL()
        .openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    connection.connectTimeout = 5_000
    // A read that stalls longer than this throws an IOException, which closes the flow with that
    // error.
    connection.readTimeout = 40_000
    connection.setRequestProperty("Accept", "text/event-stream")

    val disconnectOnce = AtomicBoolean()
    val job = launch(Dispatchers.IO) {
        try {
            ensureActive()
            // Parameters after ';' are ignored, so 'text/event-stream; charset=utf-8' passes.
            if (connection.responseCode != HttpURLConnection.HTTP_OK ||
                connection.contentType.orEmpty().substringBefore(";").trim()
                    .equals("text/event-stream", ignoreCase = true).not()
            ) {
                throw IOException("首页展示推送暂不可用")
            }
            connection.inputStream.bufferedReader().use { reader ->
                var event = ""
                val data = StringBuilder()
                while (true) {
                    ensureActive()
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) {
                        // A blank line ends an event; other event names, empty data or unparsable
                        // JSON are dropped silently.
                        if (event == "home-display" && data.isNotEmpty()) {
                            parseHomeDisplayEvent(data.toString())?.let { send(it) }
                        }
                        event = ""
                        data.clear()
                        continue
                    }
                    when {
                        line.startsWith("event:") -> event = line.removePrefix("event:").trimStart()
                        line.startsWith("data:") -> {
                            // The limit counts each raw line with its prefix, so one event's
                            // buffered data stays at about 2048 characters.
                            if (data.length + line.length > 2_048) throw IOException("首页展示推送格式无效")
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(line.removePrefix("data:").removePrefix(" "))
                        }
                    }
                }
            }
            // Reaching the end of the stream completes the flow normally.
            close()
        } catch (error: IOException) {
            close(error)
        } finally {
            disconnect(disconnectOnce, connection)
        }
    }
    awaitClose {
        job.cancel()
        // Cancelling the job does not unblock a pending readLine, so the connection is also
        // disconnected, on the IO dispatcher.
        Dispatchers.IO.dispatch(EmptyCoroutineContext) { disconnect(disconnectOnce, connection) }
    }
}

private fun disconnect(disconnectOnce: AtomicBoolean, connection: HttpURLConnection) {
    if (disconnectOnce.compareAndSet(false, true)) {
        connection.disconnect()
    }
}

private fun parseHomeDisplayEvent(data: String): HomeDisplayEvent? {
    val parsed = runCatching { JSONObject(data) }.getOrNull() ?: return null
    val visible = parsed.opt("homeHotPlaysVisible") as? Boolean ?: return null
    val version = homeDisplayVersion(parsed.opt("version")) ?: return null
    return HomeDisplayEvent(visible, version)
}

/**
 * Only non-negative Int or Long values are accepted; for example, 3 gives 3L, while -1 or 2.5 give
 * null.
 */
fun homeDisplayVersion(value: Any?): Long? =
    when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }?.takeIf { it >= 0L }
