/*
 * Data class pairing a link with its text, which gives it value equality and copy().
 */
package com.torlavel.challenge.common.model

data class HomeRowButton(var link: String?, var text: String?)
