/*
 * Immutable holder of a link plus a nullable origin and originIdentifier.
 */
package com.torlavel.challenge.common.otto

class HandleLinkClick(val link: String,
                      val origin: String?,
                      val originIdentifier: String?) {

}
