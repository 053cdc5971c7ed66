/*
 * Describes one subscription, a plan with four time points, parsed by Gson from snake_case keys
 * and exposed through getters and setters.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class Subscription {

    private Plan plan;

    /**
     * All four times are primitive longs whose unit this class does not fix. An absent key reads
     * as 0, which callers cannot tell apart from a real zero.
     */
    @SerializedName("ends_at")
    private long endsAt;

    @SerializedName("starts_at")
    private long startsAt;

    @SerializedName("trial_ends_at")
    private long trialEndsAt;

    @SerializedName("next_billing_at")
    private long nextBillingAt;

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public long getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(long endsAt) {
        this.endsAt = endsAt;
    }

    public long getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(long startsAt) {
        this.startsAt = startsAt;
    }

    public long getTrialEndsAt() {
        return trialEndsAt;
    }

    public void setTrialEndsAt(long trialEndsAt) {
        this.trialEndsAt = trialEndsAt;
    }

    public long getNextBillingAt() {
        return nextBillingAt;
    }

    public void setNextBillingAt(long nextBillingAt) {
        this.nextBillingAt = nextBillingAt;
    }
}
