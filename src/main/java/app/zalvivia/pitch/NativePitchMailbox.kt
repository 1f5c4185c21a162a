/*
 * Passes only the newest pitch result from producer to consumer. reset starts a new session
 * number, and calls with a stale number do nothing. publish returns true only for the first result
 * since the last take, so the consumer is woken once per batch.
 */
package app.zalvivia.pitch

internal class NativePitchMailbox {
  private var session = 0L
  private var latest: NativePitchResult? = null
  private var wakePending = false

  @Synchronized
  fun reset(): Long {
    session += 1L
    latest = null
    wakePending = false
    return session
  }

  @Synchronized
  fun isCurrent(expectedSession: Long): Boolean = expectedSession == session

  @Synchronized
  fun publish(expectedSession: Long, result: NativePitchResult): Boolean {
    if (expectedSession != session) return false
    latest = result
    if (wakePending) return false
    wakePending = true
    return true
  }

  @Synchronized
  fun take(expectedSession: Long, nowMs: Long): NativePitchDelivery? {
    if (expectedSession != session) return null
    val current = latest
    latest = null
    wakePending = false
    return current?.let { NativePitchDelivery(it, (nowMs - it.timestamp).coerceAtLeast(0L)) }
  }
}
