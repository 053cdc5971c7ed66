/*
 * Adds a separate nullable options map and passes the event name and properties up to the base
 * class.
 */
package com.torlavel.challenge.common.model

class TorlaVelEventWithOptions(event: String, properties: HashMap<String, String>?, var options: HashMap<String, String>?): TorlaVelEvent(event, properties)
