/*
 * Pairs a TorlaVelEvent with an optional string-to-string options map.
 */
package com.torlavel.challenge.common.otto

import com.torlavel.challenge.common.model.TorlaVelEvent

class SendTorlavelEvent(val event: TorlaVelEvent,
                         val options: HashMap<String, String>?) {

}
