/*
 * Serializable user model of string fields and a Long time defaulting to zero.
 */
package com.britetia.marhaba.utilities.network.modles

import java.io.Serializable

class User: Serializable {
    var name=""
    var avatar=""
    var number=""
    var country=""
    var city=""
    var id=""
    var time=0L
}
