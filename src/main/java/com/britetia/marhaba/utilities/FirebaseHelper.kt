/*
 * Holds one shared root reference to the default Firebase Realtime Database.
 */
package com.britetia.marhaba.utilities

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

object FirebaseHelper {

  val ref: DatabaseReference = FirebaseDatabase.getInstance().reference

}
