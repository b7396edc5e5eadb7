/*
 * Validates text formats in two ways. Static regex checks test key, lock, PIN, ticket and incident
 * identifiers and a password rule. An instance bound to one EditText attaches listeners that show
 * or clear the field's error as the user types and when focus leaves. Typing uses a lenient check
 * that ignores input still too short to judge, while losing focus uses a strict one. Attached text
 * watchers are recorded in the view's tag so the static clear method can detach them later.
 */
package com.mivador.acsysmobile.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    /**
     * Three letters then four digits, so "ABC1234" matches and is 7 characters long, which is the
     * length checkKeyIDPattern waits for. The lock pattern is the same with four letters, 8
     * characters. These fields are not final, and each check compiles whatever value they hold at
     * call time.
     */
    public static String PATTERN_KEY_ID = "[A-Za-z]{3}[0-9]{4}";
    public static String PATTERN_LOCK_ID = "[A-Za-z]{4}[0-9]{4}";
    public static String PATTERN_PIN = "[0-9]{4}";
    /**
     * One 'p' or 'P' followed by zero to fifty digits, so "p" alone and "P123" both match. The
     * incident pattern is the same rule with 'i' or 'I'.
     */
    public static String PATTERN_TICKET= "[pP]{1}[0-9]{0,50}";
    public static String PATTERN_INCIDENT= "[iI]{1}[0-9]{0,50}";

    public EditText editText = null;

    /**
     * The lookaheads require at least one lowercase letter, one uppercase letter, one digit and
     * one character that is neither, no whitespace anywhere, and a length of at least six.
     * "Ab1!xy" passes; "Ab1xyz" fails for lack of a symbol.
     */
    public static boolean isPasswordMeetRule(String password) {
        String expression = "^(?=.*?[a-z])(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[^a-zA-Z0-9])(?!.*[\\s]).{6,}$";
        Pattern pattern = Pattern.compile(expression);
        return pattern.matcher(password).matches();
    }

    /**
     * matches() must consume the whole string, so "abcd1234" passes and "abcd12345" fails. A null
     * input returns false instead of reaching the matcher.
     */
    public static boolean isLockSerialFormat(String lockSerial) {
        if (lockSerial == null) {
            return false;
        }
        Pattern p = Pattern.compile(PATTERN_LOCK_ID);
        Matcher m = p.matcher(lockSerial);
        return m.matches();
    }

    public static boolean isTicketFormat(String ticket) {
        if (ticket == null) {
            return false;
        }
        Pattern p = Pattern.compile(PATTERN_TICKET);
        Matcher m = p.matcher(ticket);
        return m.matches();
    }

    public static boolean isIncidentFormat(String incident) {
        if (incident == null) {
            return false;
        }
        Pattern p = Pattern.compile(PATTERN_INCIDENT);
        Matcher m = p.matcher(incident);
        return m.matches();
    }

    public static boolean isKeySerialFormat(String keySerial) {
        if (keySerial == null) {
            return false;
        }
        Pattern p = Pattern.compile(PATTERN_KEY_ID);
        Matcher m = p.matcher(keySerial);
        return m.matches();
    }

    public static boolean isPincodeFormat(String pincode) {
        if (pincode == null) {
            return false;
        }
        Pattern p = Pattern.compile(PATTERN_PIN);
        Matcher m = p.matcher(pincode);
        return m.matches();
    }

    /**
     * Every listener and error method below reads and sets the error on this one field.
     */
    public ValidationUtils(EditText editText) {
        this.editText = editText;
    }

    /**
     * Each edit runs the lenient check, and each loss of focus runs the strict one.
     * setOnFocusChangeListener replaces any focus listener already on the field, so only the last
     * add method called keeps focus checking.
     */
    public void addKeyIDTextWatcher() {

        addTextWatcher(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!checkKeyIDPattern(s.toString(), false)) {
                    showErrorMsgInKeyIDField(true);
                } else {
                    showErrorMsgInKeyIDField(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Counts focus changes. The first change is ignored even if it is a focus loss, so an
            // untouched field is not flagged, and every later loss triggers the strict check.
            int skipAtFirst = 0;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (skipAtFirst != 0) {
                        String input = editText.getText().toString();
                        if (!checkKeyIDPattern(input, true)) {
                            showErrorMsgInKeyIDField(true);
                        } else {
                            showErrorMsgInKeyIDField(false);
                        }
                    }
                }
                skipAtFirst++;
            }
        });
    }

    /**
     * While typing (isEnter false), input shorter than 7 returns true so partial entries such as
     * "AB12" are not flagged. With isEnter true, "AB12" returns false. Longer input is always
     * matched, so 8 characters fail.
     */
    public boolean checkKeyIDPattern(String input, boolean isEnter) {
        if (input.length() >= 7 || isEnter) {
            Pattern p = Pattern.compile(PATTERN_KEY_ID);
            Matcher m = p.matcher(input);
            return m.matches();
        } else {
            return true;
        }
    }

    /**
     * When showing, an empty field gets the empty-field message instead of the invalid-key
     * message. Passing false clears any error.
     */
    public void showErrorMsgInKeyIDField(boolean isShow) {
        if (editText != null && isShow) {
            if (isEmptyField()) {
                showErrorMsgInEmptyField(true);
            } else {
                editText.setError(editText.getContext().getString(R.string.error_invalid_keyserial));
            }
        } else {
            editText.setError(null);
        }
    }

    public void addPinTextWatcher() {
        addTextWatcher(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!checkPinPattern(s.toString(), false)) {
                    showErrorMsgInPinField(true);
                } else {
                    showErrorMsgInPinField(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            int skipAtFirst = 0;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (skipAtFirst != 0) {
                        String input = editText.getText().toString();
                        if (!checkPinPattern(input, true)) {
                            showErrorMsgInPinField(true);
                        } else {
                            showErrorMsgInPinField(false);
                        }
                    }
                }
                skipAtFirst++;
            }
        });
    }

    /**
     * The same rule with a threshold of 4. "12" returns true while typing and false on focus loss,
     * and "12a4" fails either way.
     */
    public boolean checkPinPattern(String input, boolean isEnter) {
        if (input.length() >= 4 || isEnter) {
            Pattern p = Pattern.compile(PATTERN_PIN);
            Matcher m = p.matcher(input);
            return m.matches();
        } else {
            return true;
        }
    }

    public void showErrorMsgInPinField(boolean isShow) {
        if (editText != null && isShow) {
            if (isEmptyField()) {
                showErrorMsgInEmptyField(true);
            } else {
                editText.setError(editText.getContext().getString(R.string.error_invalid_pincode));
            }
        } else {
            editText.setError(null);
        }
    }

    /**
     * Both the watcher and the focus-loss listener set the empty-field error when the text is
     * empty and clear it otherwise, skipping the first focus change.
     */
    public void addEmptyTextWatcher() {
        addTextWatcher(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (isEmptyField()) {
                    showErrorMsgInEmptyField(true);
                } else {
                    showErrorMsgInEmptyField(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            int skipAtFirst = 0;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (skipAtFirst != 0) {
                        if (isEmptyField()) {
                            showErrorMsgInEmptyField(true);
                        } else {
                            showErrorMsgInEmptyField(false);
                        }
                    }
                }
                skipAtFirst++;
            }
        });
    }

    /**
     * A missing EditText counts as empty. Only zero length counts, so text made only of spaces is
     * not empty.
     */
    public boolean isEmptyField() {
        if (editText != null) {
            if (editText.getText().toString().length() == 0) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    public void showErrorMsgInEmptyField(boolean isShow) {
        if (editText != null && isShow) {
            editText.setError(editText.getContext().getString(R.string.error_empty_field));
        } else {
            editText.setError(null);
        }
    }

    /**
     * Adds the watcher and keeps it in the field's tag, so that clearTextWatcher can remove it.
     */
    private void addTextWatcher(TextWatcher watcher) {
        // The list lives in the view's tag under R.id.text_watchers, so it is shared by every
        // ValidationUtils built on the same EditText and outlives this object. The cast assumes
        // only a list of watchers is stored under that key.
        ArrayList<TextWatcher> watchers = (ArrayList<TextWatcher>) editText.getTag(R.id.text_watchers);
        if (watchers == null) {
            watchers = new ArrayList<TextWatcher>();
            editText.setTag(R.id.text_watchers, watchers);
        }
        watchers.add(watcher);
        editText.addTextChangedListener(watcher);
    }

    /**
     * Static, so a field can be reset without an instance. It removes every recorded watcher and
     * empties the list, which stays in the tag for reuse. It also drops whatever focus listener is
     * set and clears the error.
     */
    public static void clearTextWatcher(EditText editText){
        if(editText != null){
            ArrayList<TextWatcher> watchers = (ArrayList<TextWatcher>) editText.getTag(R.id.text_watchers);
            if (watchers != null) {
                for (TextWatcher watcher : watchers) {
                    editText.removeTextChangedListener(watcher);
                }
                watchers.clear();
            }
            editText.setOnFocusChangeListener(null);
            editText.setError(null);
        }
    }
}
