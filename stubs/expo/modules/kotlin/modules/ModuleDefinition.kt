/*
 * Stand-in for Expo's module definition DSL. Each Function and AsyncFunction is kept by name with
 * the Kotlin classes of its parameters, so the host can convert JavaScript arguments to them.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KClass

class ModuleFunction(
  val async: Boolean,
  val parameterTypes: List<KClass<*>>,
  val body: (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, ModuleFunction>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  val onActivityEntersForeground: (() -> Unit)?,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  /**
   * A module that never calls Name keeps this default; Expo's DSL instead names such a module
   * after its class's simple name.
   */
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = LinkedHashMap<String, ModuleFunction>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  private var onActivityEntersForeground: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  @PublishedApi
  internal fun register(name: String, async: Boolean, types: List<KClass<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = ModuleFunction(async, types, body)
  }

  // Not generic, so a lambda that declares no parameter resolves to this overload.
  fun Function(name: String, body: () -> Any?) =
    register(name, false, emptyList()) { body() }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    register(name, false, listOf(P0::class)) { body(it[0] as P0) }

  /**
   * Function here takes zero, one, three or four parameters and AsyncFunction one or two; Expo's
   * DSL also has overloads for the other counts.
   */
  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    register(name, false, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, false, listOf(P0::class, P1::class, P2::class, P3::class)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, true, listOf(P0::class)) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, true, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground = body
  }

  fun build() = ModuleDefinitionData(
    name,
    events.toList(),
    functions.toMap(),
    onCreate,
    onDestroy,
    onActivityResult,
    onActivityEntersForeground,
  )
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
