/*
 * Holds one session's caption state and flattens it into a string-keyed map, converting each
 * nested caption through its own toMap.
 */
package ai.vallavo.capture

/**
 * Caption state snapshot.
 *
 * [truncated] is true when [finals] no longer contains every final caption
 * of the session identified by [sessionId].
 */
data class CaptureTranscriptSnapshot(
    val sessionId: String? = null,
    val current: CaptureCaptionSnapshot? = null,
    val finals: List<CaptureCaptionSnapshot> = emptyList(),
    val truncated: Boolean = false,
) {
    /**
     * A null current stays null under its key, and an empty finals list maps to an empty list.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "sessionId" to sessionId,
        "current" to current?.toMap(),
        "finals" to finals.map { it.toMap() },
        "truncated" to truncated,
    )
}
