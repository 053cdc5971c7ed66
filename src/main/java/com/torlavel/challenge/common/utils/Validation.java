package com.torlavel.challenge.common.utils;

import java.util.regex.Pattern;

/**
 * Checks for form input. Each check only answers true or false; the callers set the error text on
 * their fields.
 */
public class Validation {

	private static final Pattern EMAIL_PATTERN =
			Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

	private Validation() {
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * Only requires some text. Callers use it for emails, names and postal codes alike.
	 */
	public static boolean validateUsername(String username) {
		return username != null && !username.trim().isEmpty();
	}

	public static boolean validatePassword(String password) {
		return password != null && !password.isEmpty();
	}

	/**
	 * Digits only, so a placeholder such as "YYYY" fails.
	 */
	public static boolean validateNumeric(String value) {
		return value != null && value.matches("[0-9]+");
	}

	/**
	 * True for the month labels ("01 - January" to "12 - December"), false for the "Month"
	 * placeholder at the top of the list.
	 */
	public static boolean validateMonthSpinner(String month) {
		return month != null && month.matches("^(0[1-9]|1[0-2]).*");
	}

	/**
	 * 12 to 19 digits, spaces and dashes ignored, passing the Luhn check.
	 */
	public static boolean validateCreditCard(String cardNumber) {
		if (cardNumber == null) {
			return false;
		}
		String digits = cardNumber.replaceAll("[\\s-]", "");
		if (!digits.matches("[0-9]{12,19}")) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (doubled) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	/**
	 * 3 or 4 digits.
	 */
	public static boolean validateCreditCardCvv(String cvv) {
		return cvv != null && cvv.matches("[0-9]{3,4}");
	}
}
