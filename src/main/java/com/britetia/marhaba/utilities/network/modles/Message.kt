/*
 * Message model with sender fields, text, and a Long time defaulting to zero.
 */
package com.britetia.marhaba.utilities.network.modles

class Message {
    var senderId=""
    var displayName=""
    var image=""
    var text=""
    var time=0L
}
