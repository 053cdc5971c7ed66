/*
 * Empty marker type carrying no data; its class alone distinguishes it.
 */
package com.torlavel.challenge.common.otto;

public class DrawerOpenEvent {
}
