/*
 * Holds a single nullable copy string for an item's button, which can be changed after
 * construction.
 */
package com.torlavel.challenge.common.model

class HomeItemButton(
        var copy: String?
)
