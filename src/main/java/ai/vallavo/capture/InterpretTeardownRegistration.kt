/*
 * Pairs a generation with an optional teardown that takes a completion callback.
 */
package ai.vallavo.capture

internal class InterpretTeardownRegistration(
    val generation: Long,
    val teardown: ((() -> Unit) -> Unit)?,
)
