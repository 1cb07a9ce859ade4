/*
 * Maps the overlay's collapsed and selected flags to a fixed set of seven chrome visibility flags,
 * testing collapsed first.
 */
package ai.vallavo.capture

/** Collapsed takes precedence over selected. */
internal fun overlayChromeVisibility(
    collapsed: Boolean,
    selected: Boolean,
): OverlayChromeVisibility =
    when {
        // Reached whenever collapsed is true, whatever selected is.
        collapsed ->
            OverlayChromeVisibility(
                true,
                false,
                true,
                false,
                false,
                true,
                false,
            )
        // Only reached when not collapsed; if neither flag holds, every flag is false.
        selected ->
            OverlayChromeVisibility(
                true,
                false,
                false,
                true,
                true,
                true,
                true,
            )
        else ->
            OverlayChromeVisibility(
                false,
                false,
                false,
                false,
                false,
                false,
                false,
            )
    }
