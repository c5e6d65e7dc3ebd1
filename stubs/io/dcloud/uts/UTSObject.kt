// Stand-in for the uni-app x runtime (no registry serves it): base of the typed option and result
// objects; JSON.stringify writes their properties.
package io.dcloud.uts

open class UTSObject
