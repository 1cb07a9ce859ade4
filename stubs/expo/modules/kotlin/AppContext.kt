/*
 * Stand-in for Expo's AppContext: what a module reaches of its host (the React context, the
 * current activity, the permission module) and the host's registry of modules. callFunction and
 * callAsyncFunction play JavaScript calling a module function by name: JavaScript values (maps,
 * lists, numbers as doubles, strings, booleans) are converted to the declared parameter types, a
 * map becoming the Record class with each @Field filled from the key of its name. Events a module
 * sends reach the listeners added with addEventListener.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

class AppContext(context: Context) {
  val reactContext: Context? = context

  @Volatile
  var currentActivity: Activity? = null

  val permissions = HostPermissions(this)

  internal val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>?) -> Unit>()

  internal fun register(module: Module, definition: ModuleDefinitionData) {
    modules[definition.name] = module to definition
  }

  internal fun definitions(): List<ModuleDefinitionData> = modules.values.map { it.second }

  fun moduleNames(): Set<String> = modules.keys

  fun addEventListener(listener: (module: String, event: String, body: Map<String, Any?>?) -> Unit) {
    listeners += listener
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.firstOrNull { it.value.first === module }?.key ?: return
    listeners.forEach { it(name, event, body) }
  }

  /** Calls a Function and returns its value; a thrown exception reaches the caller as in JavaScript. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? {
    val entry = function(module, function)
    require(!entry.async) { "$module.$function is an AsyncFunction." }
    return entry.body(convertArguments(entry.parameterTypes, args, null))
  }

  /** Calls an AsyncFunction; the returned promise is settled by the module or by a thrown exception. */
  fun callAsyncFunction(module: String, function: String, vararg args: Any?): HostPromise {
    val entry = function(module, function)
    require(entry.async) { "$module.$function is a Function." }
    val promise = HostPromise()
    try {
      val result = entry.body(convertArguments(entry.parameterTypes, args, promise))
      if (Promise::class !in entry.parameterTypes) promise.resolve(result)
    } catch (error: Exception) {
      if (!promise.isSettled) promise.reject("ERR_UNEXPECTED", error.message, error)
    }
    return promise
  }

  private fun function(module: String, function: String) =
    requireNotNull(modules[module]?.second?.functions?.get(function)) { "No function $module.$function." }

  private fun convertArguments(types: List<KClass<*>>, args: Array<out Any?>, promise: Promise?): Array<Any?> {
    var next = 0
    return Array(types.size) { index ->
      if (types[index] == Promise::class) promise else convert(args.getOrNull(next++), types[index].java)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? {
    val boxed = type.kotlin.javaObjectType
    return when {
      value == null -> null
      boxed == java.lang.Double::class.java -> (value as Number).toDouble()
      boxed == java.lang.Integer::class.java -> (value as Number).toInt()
      boxed == java.lang.Long::class.java -> (value as Number).toLong()
      Record::class.java.isAssignableFrom(type) -> toRecord(value as Map<*, *>, type)
      else -> boxed.cast(value)
    }
  }

  private fun toRecord(map: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    type.declaredFields.forEach { field ->
      val annotation = field.getAnnotation(Field::class.java) ?: return@forEach
      val key = annotation.key.ifEmpty { field.name }
      if (map.containsKey(key)) {
        field.isAccessible = true
        field.set(record, convert(map[key], field.type))
      }
    }
    return record
  }
}
