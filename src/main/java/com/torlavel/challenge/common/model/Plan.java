/*
 * Gson model of a plan: its price in cents, entitlement names, trial length and unit, billing
 * periodicity, currency and processor identifier. Apart from getCostInDollars, which converts
 * cents to a double, each method only reads or writes a single field.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class Plan {

    private int id;
    /**
     * Price is held as integer cents; getCostInDollars derives the decimal amount from it.
     */
    private int cents;
    /**
     * Because entitlements are a Set, duplicate names in the JSON array collapse into a single
     * entry.
     */
    private Set<String> entitlements;
    private String name;
    private int sku;
    /**
     * trialDuration is a count whose unit comes from trialDurationPeriod; this class interprets
     * neither value.
     */
    @SerializedName("trial_duration")
    private int trialDuration;
    @SerializedName("trial_duration_period")
    private String trialDurationPeriod;
    private String periodicity;
    @SerializedName("plan_changes_immediately")
    private boolean planChangesImmediately;
    private String currency;
    @SerializedName("processor_identifier")
    private String processorIdentifier;
    /**
     * This field has no SerializedName, so Gson matches it only against the exact key
     * singlePlanGroup.
     */
    private boolean singlePlanGroup;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCents() {
        return cents;
    }

    public void setCents(int cents) {
        this.cents = cents;
    }

    public Set<String> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(Set<String> entitlements) {
        this.entitlements = entitlements;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSku() {
        return sku;
    }

    public void setSku(int sku) {
        this.sku = sku;
    }

    public int getTrialDuration() {
        return trialDuration;
    }

    public void setTrialDuration(int trialDuration) {
        this.trialDuration = trialDuration;
    }

    public String getTrialDurationPeriod() {
        return trialDurationPeriod;
    }

    public void setTrialDurationPeriod(String trialDurationPeriod) {
        this.trialDurationPeriod = trialDurationPeriod;
    }

    public String getPeriodicity() {
        return periodicity;
    }

    public void setPeriodicity(String periodicity) {
        this.periodicity = periodicity;
    }

    public boolean isPlanChangesImmediately() {
        return planChangesImmediately;
    }

    public void setPlanChangesImmediately(boolean planChangesImmediately) {
        this.planChangesImmediately = planChangesImmediately;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProcessorIdentifier() {
        return processorIdentifier;
    }

    public void setProcessorIdentifier(String processorIdentifier) {
        this.processorIdentifier = processorIdentifier;
    }

    public double getCostInDollars() {
        // Dividing by 100.0 forces floating-point division: 1999 cents gives 19.99, where integer
        // division would give 19. As a double, the result may not be exactly representable.
        return cents / 100.0;
    }

    public boolean getSinglePlanGroup() {return singlePlanGroup; }

    public void setSinglePlanGroup(boolean singlePlanGroup){this.singlePlanGroup = singlePlanGroup;}
}
