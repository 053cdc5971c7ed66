package com.torlavel.challenge.common.model;

/**
 * Suggested equipment of a DB365 episode. No caller reads its fields, so Gson keeps none.
 */
public class EquipmentDB365 {
}
