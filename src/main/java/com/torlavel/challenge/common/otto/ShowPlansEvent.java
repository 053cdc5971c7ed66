package com.torlavel.challenge.common.otto;

/**
 * Event should be fired when we show plans in purchase flow
 */
public class ShowPlansEvent {
}
