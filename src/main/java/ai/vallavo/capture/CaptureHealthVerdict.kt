/*
 * Enumerates capture health verdicts, each holding a fixed lowercase snake_case string in
 * wireValue.
 */
package ai.vallavo.capture

enum class CaptureHealthVerdict(val wireValue: String) {
  HEALTHY("healthy"),
  STARTING("starting"),
  OVERLAY_RENDER_STALLED("overlay_render_stalled"),
  SOURCE_UNAVAILABLE("source_unavailable"),
  CAPTION_STALLED("caption_stalled"),
  PROJECTION_REVOKED("projection_revoked"),
  TRANSPORT_DEGRADED("transport_degraded"),
  TERMINAL("terminal"),
}
