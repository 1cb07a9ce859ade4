/*
 * Stand-in for Expo's Promise, the JavaScript promise an AsyncFunction settles.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
