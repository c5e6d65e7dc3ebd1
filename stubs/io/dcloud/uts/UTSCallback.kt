// Stand-in for the uni-app x runtime (no registry serves it): a JS function handed to Kotlin by the
// host. fnJS is the slot where the *ByJs functions keep the Kotlin wrapper made for it.
package io.dcloud.uts

open class UTSCallback(private val function: (args: Array<out Any?>) -> Any?) {
  var fnJS: Any? = null

  open fun invoke(vararg args: Any?): Any? = function(args)
}
