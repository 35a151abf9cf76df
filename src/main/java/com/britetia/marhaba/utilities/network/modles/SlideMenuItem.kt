/*
 * Holds an Int image value and a title, both mutable after construction.
 */
package com.britetia.marhaba.utilities.network.modles

class SlideMenuItem(var image:Int,var title:String) {
}
