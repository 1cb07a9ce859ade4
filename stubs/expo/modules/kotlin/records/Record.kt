/*
 * Stand-in for Expo's records: a JavaScript object converted field by field into a Kotlin class.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
