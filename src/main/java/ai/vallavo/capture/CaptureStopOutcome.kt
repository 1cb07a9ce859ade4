package ai.vallavo.capture

/** How the stop-settlement watcher resolved. */
enum class CaptureStopOutcome(
    val wire: String,
) {
    /** No capture was live when the stop was requested. */
    NOT_RUNNING("not_running"),

    /** The runtime reported it is no longer running within the deadline. */
    STOPPED("stopped"),

    /** The stop did not settle before the deadline. */
    TIMED_OUT("timeout"),
}
