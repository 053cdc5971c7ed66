package com.torlavel.challenge.common.model;

/**
 * A plan as the plans endpoint bills it; it adds nothing to Plan.
 */
public class BilledPlan extends Plan {
}
