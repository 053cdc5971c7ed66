/*
 * Declares an empty class whose instances hold no data of their own.
 */
package com.torlavel.challenge.common.otto;

public class UserLoginEvent {
}
