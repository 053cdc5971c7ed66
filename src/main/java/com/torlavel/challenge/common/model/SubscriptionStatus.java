/*
 * Collects a user's subscription state as parsed by Gson. It holds a state string, a trial flag,
 * who manages it, two entitlement sets, up to three Subscription records and pause and resume
 * times. It has no logic: each getter returns the stored reference and each setter replaces it.
 * The active, previous and upcoming subscriptions are separate fields, so any of them can be null
 * when the response omits it.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;

public class SubscriptionStatus {

    /**
     * A free-form string; this class defines no fixed set of states.
     */
    private String state;

    @SerializedName("in_trial")
    private boolean inTrial;

    @SerializedName("managed_by")
    private String managedBy;

    /**
     * A HashSet, so duplicate entitlement strings in the JSON array collapse to one and order is
     * lost, while membership checks stay constant time. Null when the key is absent.
     */
    private HashSet<String> entitlements;

    /**
     * Same set behavior as entitlements, read from available_entitlements; this class does not
     * keep the two sets in step.
     */
    @SerializedName("available_entitlements")
    private HashSet<String> availableEntitlements;

    /**
     * Each of the three Subscription references is parsed on its own and may be null.
     */
    @SerializedName("active_subscription")
    private Subscription activeSubscription;

    @SerializedName("previous_subscription")
    private Subscription previousSubscription;

    @SerializedName("upcoming_subscription")
    private Subscription upcomingSubscription;

    /**
     * resumeOn and pausedOn are primitive longs, so both read as 0 when their keys are absent.
     */
    @SerializedName("resume_on")
    private long resumeOn;

    @SerializedName("paused_on")
    private long pausedOn;

    public Subscription getActiveSubscription() {
        return activeSubscription;
    }

    public void setActiveSubscription(Subscription activeSubscription) {
        this.activeSubscription = activeSubscription;
    }

    public Subscription getPreviousSubscription() {
        return previousSubscription;
    }

    public void setPreviousSubscription(Subscription previousSubscription) {
        this.previousSubscription = previousSubscription;
    }

    public Subscription getUpcomingSubscription() {
        return upcomingSubscription;
    }

    public void setUpcomingSubscription(Subscription upcomingSubscription) {
        this.upcomingSubscription = upcomingSubscription;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isInTrial() {
        return inTrial;
    }

    public void setInTrial(boolean inTrial) {
        this.inTrial = inTrial;
    }

    public String getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(String managedBy) {
        this.managedBy = managedBy;
    }

    public HashSet<String> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(HashSet<String> entitlements) {
        this.entitlements = entitlements;
    }

    public HashSet<String> getAvailableEntitlements() {
        return availableEntitlements;
    }

    public void setAvailableEntitlements(HashSet<String> availableEntitlements) {
        this.availableEntitlements = availableEntitlements;
    }

    public long getResumeOn() {
        return resumeOn;
    }

    public void setResumeOn(long resumeOn) {
        this.resumeOn = resumeOn;
    }

    public long getPausedOn() {
        return pausedOn;
    }

    public void setPausedOn(long pausedOn) {
        this.pausedOn = pausedOn;
    }
}
