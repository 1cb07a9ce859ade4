/*
 * Three queue-level buckets, each carrying the string used on the wire.
 */
package ai.vallavo.capture

enum class SocketQueueBucket(val wireValue: String) {
  EMPTY("empty"),
  NORMAL("normal"),
  HIGH("high")
}
