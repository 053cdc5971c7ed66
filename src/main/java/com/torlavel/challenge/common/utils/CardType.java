package com.torlavel.challenge.common.utils;

import java.util.regex.Pattern;

/**
 * Card brands, told apart by the leading digits of the card number.
 */
public enum CardType {

	AMERICAN_EXPRESS("^3[47].*"),
	DISCOVER("^(6011|65).*"),
	MASTERCARD("^(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720).*"),
	VISA("^4.*"),
	UNKNOWN(null);

	private final Pattern mPattern;

	CardType(String regex) {
		mPattern = regex != null ? Pattern.compile(regex) : null;
	}

	/**
	 * Spaces and dashes in the number are ignored. A number that matches no brand gives UNKNOWN.
	 */
	public static CardType detect(String cardNumber) {
		String digits = cardNumber == null ? "" : cardNumber.replaceAll("[\\s-]", "");
		for (CardType type : values()) {
			if (type.mPattern != null && type.mPattern.matcher(digits).matches()) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
