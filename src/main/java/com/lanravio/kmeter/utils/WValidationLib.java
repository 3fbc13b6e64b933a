/*
 * Validates the text of Android input fields against fixed regular expressions, a
 * digits-and-length rule, or equality with a second field, and marks the first failing field with
 * an error message and focus. Each static entry point creates a throwaway instance and delegates
 * to an instance check (isValid, isEmptyValid, isEqual or isValidNumber). Each of these checks
 * first clears the field's focus and error, then sets them again on failure. Where a boolean flag
 * is taken, it switches checking on; when it is false, the check only clears the error and returns
 * true.
 */
package com.lanravio.kmeter.utils;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class WValidationLib {
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final String USERNAME_REGEX = "^([-_A-Za-z0-9])*$";
    /**
     * Accepts any 6 to 15 characters except line terminators, applied to trimmed text: "abc12"
     * fails and "abc123" passes.
     */
    private static final String PASSWORD_REGEX = "^.{6,15}$";
    private static final String ALPHANUMERIC = "[a-zA-Z0-9\\u00C0-\\u00FF \\\\./-\\\\?]*";
    private static final String ALPHA = "([a-zA-Z])\\w+";
    private static final String VALID_URL_REGEX = "(((f|ht){1}tp|tps:[//])[-a-zA-Z0-9@:%_\\+.~#?&//=]+)";
    private static final String FULL_NAME = "[\\p{L}- ]+";

    /**
     * Checks the password, then the confirmation, then equality; && stops at the first failure, so
     * only one field carries an error. The equality step ignores bool, and it reports an empty
     * field with emptyPassword.
     */
    public static boolean isConfirmPasswordValidation(EditText etPassword, EditText etCofirmPassword, String emptyPassword, String emptyCPassword, String invalidPass, String notSamePass, boolean bool) {
        return (isPassword(etPassword, emptyPassword, invalidPass, bool) && isPassword(etCofirmPassword, emptyCPassword, invalidPass, bool) && isPasswordEqual(etPassword, etCofirmPassword, emptyPassword, notSamePass));

    }

    public static boolean isEmailAddress(EditText editText, String emptyMsg, String invEmail, boolean bool) {
        return new WValidationLib().isValid(editText, EMAIL_REGEX, emptyMsg, invEmail, bool);
    }

    public static boolean isUserName(EditText editText, String emptyMsg, String invUserName, boolean bool) {
        return new WValidationLib().isValid(editText, USERNAME_REGEX, emptyMsg, invUserName, bool);
    }

    public static boolean isFullName(EditText editText, String emptyMsg, String invFullName, boolean bool) {
        return new WValidationLib().isValid(editText, FULL_NAME, emptyMsg, invFullName, bool);
    }

    public static boolean isPassword(EditText editText, String emptyPass, String invPassword, boolean bool) {
        return new WValidationLib().isValid(editText, PASSWORD_REGEX, emptyPass, invPassword, bool);
    }

    public static boolean isAlphaNumeric(EditText editText, String emptyMsg, String inValidAlphaNumerice, boolean bool) {
        return new WValidationLib().isValid(editText, ALPHANUMERIC, emptyMsg, inValidAlphaNumerice, bool);
    }

    public static boolean isAlphabetic(EditText editText, String emptyMsg, String inValidAlphaNumerice, boolean bool) {
        return new WValidationLib().isValid(editText, ALPHA, emptyMsg, inValidAlphaNumerice, bool);
    }

    public static boolean isValidUrl(EditText editText, String emptyMsg, String inValidUrl, boolean bool) {
        return new WValidationLib().isValid(editText, VALID_URL_REGEX, emptyMsg, inValidUrl, bool);
    }

    /**
     * Takes a TextView rather than an EditText, so it can check fields that are not editable.
     */
    public static boolean isEmpty(TextView tvVal, String emptyField, boolean bool) {
        return new WValidationLib().isEmptyValid(tvVal, emptyField, bool);
    }

    public static boolean isPasswordEqual(EditText editText, EditText editTextTwo, String emptyField, String matchField) {
        return new WValidationLib().isEqual(editText, editTextTwo, emptyField, matchField);
    }

    public static boolean isValidNumeric(EditText editText, String emptyField, String matchField, boolean bool) {
        return new WValidationLib().isValidNumber(editText, emptyField, matchField, bool);
    }

    /**
     * Text is trimmed before matching, and Pattern.matches must match the whole string, so "john
     * doe" fails the username pattern because of the inner space. Emptiness is tested before the
     * pattern, so an empty field gets emptyMsg rather than invTypedMsg.
     */
    public boolean isValid(EditText editText, String regex, String emptyMsg, String invTypedMsg, boolean bool) {
        String text = editText.getText().toString().trim();
        editText.clearFocus();
        editText.setError(null);
        if ((bool) && (!hasText(editText, emptyMsg))) {
            editText.requestFocus();
            editText.setError(emptyMsg);
            return false;
        } else if ((bool) && (!Pattern.matches(regex, text))) {
            editText.requestFocus();
            editText.setError(invTypedMsg);
            return false;
        }
        return true;
    }

    /**
     * Returns false for empty or whitespace-only text and sets the error itself. It takes a
     * TextView so that isEmptyValid can share it.
     */
    private boolean hasText(TextView editText, String emptyTypedMsg) {
        String text = editText.getText().toString().trim();
        editText.clearFocus();
        editText.setError(null);
        if (text.length() == 0) {
            editText.requestFocus();
            editText.setError(emptyTypedMsg);
            return false;
        }
        return true;
    }

    /**
     * Both fields are trimmed before comparing, so "abc " equals "abc". An empty field gets
     * emptyTypedMsg on whichever field it is, checking the first field first, and a mismatch is
     * always reported on the second field.
     */
    private boolean isEqual(EditText editText, EditText editTextTwo, String emptyTypedMsg, String invConfirmMsg) {
        String text = editText.getText().toString().trim();
        editText.clearFocus();
        editText.setError(null);
        String cText = editTextTwo.getText().toString().trim();
        editTextTwo.clearFocus();
        editTextTwo.setError(null);


        if (text.length() == 0) {
            editText.requestFocus();
            editText.setError(emptyTypedMsg);
            return false;
        } else if (cText.length() == 0) {
            editTextTwo.requestFocus();
            editTextTwo.setError(emptyTypedMsg);
            return false;
        } else if (!text.equals(cText)) {
            editTextTwo.requestFocus();
            editTextTwo.setError(invConfirmMsg);
            return false;
        }

        return true;
    }

    public boolean isEmptyValid(TextView editText, String emptyTypedMsg, boolean bool) {
        String text = editText.getText().toString().trim();
        editText.clearFocus();
        editText.setError(null);
        if ((bool) && (!hasText(editText, emptyTypedMsg))) {
            editText.requestFocus();
            editText.setError(emptyTypedMsg);
            return false;
        }
        return true;
    }

    /**
     * Order is empty, then non-digits, then fewer than 6 characters, and the last two share
     * invTypedMsg. For example, "12345" fails on length, "12a456" fails on digits, and "123456"
     * passes.
     */
    public boolean isValidNumber(EditText editText, String emptyTypedMsg, String invTypedMsg, boolean bool) {
        String text = editText.getText().toString().trim();
        editText.clearFocus();
        editText.setError(null);
        if ((bool) && (!hasText(editText, emptyTypedMsg))) {
            editText.requestFocus();
            editText.setError(emptyTypedMsg);
            return false;
        } else if ((bool) && (!TextUtils.isDigitsOnly(text))) {
            editText.requestFocus();
            editText.setError(invTypedMsg);
            return false;
        } else if ((bool) && (text.length() < 6)) {
            editText.requestFocus();
            editText.setError(invTypedMsg);
            return false;
        }

        return true;
    }

}
