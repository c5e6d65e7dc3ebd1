// Stand-in for the uni-app x runtime (no registry serves it): the error type that the host hands to
// JS fail callbacks. Only the members that the modules use.
package io.dcloud.uniapp

interface IUniError {
  var errSubject: String
  var errCode: Number
  var errMsg: String
}

open class UniError : IUniError {
  override var errSubject: String = ""
  override var errCode: Number = 0
  override var errMsg: String = ""
}
