/*
 * Sign-in stages stored by name; renaming a constant breaks saved values.
 */
package com.britetia.marhaba.utilities

enum class LoginStatus(){
  notlogin,
  privacy,
  avatar,
  login
}
