package com.torlavel.challenge.common.model;

/**
 * The user's stats. No caller reads its fields, so Gson keeps none.
 */
public class UserStat {
}
