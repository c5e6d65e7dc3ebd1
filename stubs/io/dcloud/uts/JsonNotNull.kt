// Stand-in for the uni-app x runtime (no registry serves it): marks a field that JSON never leaves null.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
