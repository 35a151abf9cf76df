/*
 * Mutable country model whose fields are all strings defaulting to empty.
 */
package com.britetia.marhaba.utilities.network.modles

class Country {
    var title = ""
    var image = ""
    var peopleCount=""
    var roomCount=""
    var id=""
}
