/*
 * Formats an edit field's text against a mask as the user types, and reports the typed part and
 * the rest of the mask hint to a listener. afterTextChanged builds a fresh MaskFormatter from the
 * mask string, formats the field's text and writes the result back into the Editable, keeping it
 * in _maskedResult. That stored result drives three things: the hint sent through
 * updateDelegateHintMask, the completeness check in isValidString, and the detection of text
 * re-entered whole. MaskFormatter parses the mask into one MaskCharacter per position. Each
 * position either writes a literal, accepts one input character, or ends formatting.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;

import java.util.ArrayList;

public class MaskFormattingTextWatcher implements TextWatcher
{
    /**
     * Guards against re-entry: replacing the Editable's contents fires this watcher again, and
     * without the flag that nested call would format the already formatted text recursively.
     */
    private Boolean isFormatting = false;
    private String _mask;
    /**
     * Last formatted text written into the field; null until the first edit. Its length tells
     * typing from deleting, and it decides validity and how much of the hint is still shown.
     */
    private String _maskedResult;
    /**
     * The valid and invalid sets are handed to every formatter; null means that set adds no
     * restriction.
     */
    private String _invalidCharacters;
    private String _validCharacters;
    private MaskFormattingTextWatcherListener _textListener = null;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        if(!isFormatting)
        {
            isFormatting = true;
            String mask = _mask;

            String unformattedValue = editable.toString();
            // newLength < oldLength is treated as a deletion below. Example of the re-entry case:
            // a previous result "123-" and new text "123-123-4" give lengths 4 and 9, so the text
            // is cut back to "123-4".
            int oldLength = _maskedResult == null ? 0 : _maskedResult.length();
            int newLength = unformattedValue.length();

            // when the full text is entered at once on top of the previous result,
            //  keep the previous result and append only the last character; an empty field has no
            //  previous result, so text entered there is formatted whole
            if(unformattedValue != null && _maskedResult != null && _maskedResult.length() > 0 && unformattedValue.contains(_maskedResult) && newLength - oldLength > 1)
                unformattedValue = _maskedResult + unformattedValue.charAt(newLength - 1); // appended text

            Log.d("MaskFormattingTextWatcher", "unformatted value: " + unformattedValue + "maskResult: " + _maskedResult + " deleting: " + (newLength<oldLength));

            MaskFormatter formatter = new MaskFormatter(mask);
            formatter.setPlaceholderCharacter('\001');
            // With mask "###-##", typing "123" gives "123-" because the trailing literal is
            // appended. If the user deletes the '-', the text "123" is shorter than "123-", so no
            // literal is appended and the result stays "123" instead of the dash returning at
            // once.
            formatter.setAppendLiterals(newLength<oldLength ? false : true); // never append literals when deleting
            formatter.setValidCharacters(_validCharacters);
            formatter.setInvalidCharacters(_invalidCharacters);
            // A literal is inserted even when not typed, so "12345" under "###-##" gives "123-45".
            // Formatting stops at the first rejected character, so "12a" under "###" gives "12".
            String formattedValue = formatter.valueToString(unformattedValue);
            Log.d("MaskFormattingTextWatcher", "afterTextChanged formatted value = " + formattedValue);
            // Saved before the replace; the nested watcher call that replace triggers returns at
            // once because isFormatting is still true.
            _maskedResult = formattedValue;
            editable.replace(0, editable.length(), formattedValue);

            updateDelegateHintMask();
            isFormatting = false;
        }
    }

    /**
     * Leaves both character sets null, so each position is limited only by its own character
     * class.
     */
    public MaskFormattingTextWatcher(String mask) // can use this constructor if you don't need to specify valid/invalid character sets
    {
        this(mask, null, null);
    }

    public MaskFormattingTextWatcher(String mask, String validCharacters, String invalidCharacters)
    {
        _mask = mask;
        _validCharacters = validCharacters;
        _invalidCharacters = invalidCharacters;
    }

    /**
     * One regex fragment per mask position; optional positions get a trailing '?', so "##9" gives
     * "[0-9][0-9][0-9]?".
     */
    public String getMaskRegexp()
    {
        MaskFormatter formatter = new MaskFormatter(_mask);
        return formatter.getMaskRegExp();
    }

    /**
     * Complete once the stored result reaches the last required position. Literals count as
     * required, while optional positions after the last required one do not. With mask "###-99",
     * typing "123" yields "123-", which meets the required count of 4. Before any edit the length
     * is 0.
     */
    public boolean isValidString()
    {
        MaskFormatter formatter = new MaskFormatter(_mask);
        int length = _maskedResult == null ? 0 : _maskedResult.length();
        int requiredLength = formatter.getRequiredCharacterCount();
        return length >= requiredLength;
    }

    /**
     * Each mask position adds at most one character, so the result is never longer than the hint
     * and the substring start stays in range. With mask "###-##" and result "12", the hint sent is
     * "#-##".
     */
    private void updateDelegateHintMask()
    {
        if(_textListener == null) return;

        MaskFormatter formatter = new MaskFormatter(_mask);
        String hintPlaceholder = formatter.getHint();

        if (_maskedResult == null || _maskedResult.length() == 0)
            _textListener.updateHintMask(this, "", hintPlaceholder);
        else
        {
            String currentText = _maskedResult;
            String hint = hintPlaceholder.substring(_maskedResult.length());
            _textListener.updateHintMask(this, currentText, hint);

        }
    }

    /**
     * The listener must be non-null and already return its EditText, since both are used at once;
     * the initial hint is sent at the end.
     */
    public void setMaskFormattingTextWatcherListener(MaskFormattingTextWatcherListener textListener)
    {
        _textListener = textListener;

        int inputType = _textListener.getTextWatcherEditText(this).getInputType();

        // In the expression below, & binds tighter than |, so the listed flags are cleared first
        // and no-suggestions is or-ed in afterwards.
        if((inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT)
        {
            // turn off auto-complete, auto-correct and capitalization, and suggestions
            _textListener.getTextWatcherEditText(this).setInputType(inputType & ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT & ~InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // update mask hint
        updateDelegateHintMask();
    }

    /**
     * Settings such as appendLiterals and the character sets are read by the inner MaskCharacter
     * classes through MaskFormatter.this, so they must be set before valueToString is called.
     */
    public class MaskFormatter
    {
        private String mMask;
        private boolean mAppendLiterals = true;
        private transient MaskCharacter[] mMaskChars = new MaskCharacter[0];
        private char mPlaceholder = ' ';
        private String mPlaceholderString;
        private String mValidCharacters;
        private String mInvalidCharacters;

        public MaskFormatter() {}

        public MaskFormatter(String mask) {
            setMask(mask);
        }

        public boolean getAppendLiterals()
        {
            return this.mAppendLiterals;
        }

        /**
         * Literals show themselves and input positions show their mask symbol, so "(###)" hints as
         * "(###)" and an escaped "\#" also shows as "#".
         */
        public String getHint()
        {
            String retval = "";

            for (int counter1 = 0; counter1 < this.mMaskChars.length; counter1++)
                retval += this.mMaskChars[counter1].getHint();

            return retval;
        }

        public String getInvalidCharacters() { return this.mInvalidCharacters; }

        public String getMask() { return this.mMask; }

        public String getMaskRegExp()
        {
            String retval = "";

            for (int counter1 = 0; counter1 < this.mMaskChars.length; counter1++)
                retval += this.mMaskChars[counter1].getRegExp();

            return retval;
        }

        public String getPlaceholder() { return this.mPlaceholderString; }

        public char getPlaceholderCharacter() { return this.mPlaceholder; }

        /**
         * Scans from the end for the last non-optional position and returns its index plus one.
         * Literals are not optional, so "##-99" gives 3. The result is 0 for an empty mask or one
         * whose positions are all optional.
         */
        public int getRequiredCharacterCount()
        {
            int retval = 0;

            for (int counter1 = this.mMaskChars.length - 1; counter1 >= 0; counter1--) {
                if (!this.mMaskChars[counter1].isOptional())
                    return counter1 + 1;
            }

            return retval;
        }

        public String getValidCharacters() {
            return this.mValidCharacters;
        }

        public void setAppendLiterals(boolean appendLiterals) {
            this.mAppendLiterals = appendLiterals;
        }

        public void setInvalidCharacters(String invalidCharacters) {
            this.mInvalidCharacters = invalidCharacters;
        }

        public void setMask(String mask) {
            this.mMask = mask;
            updateInternalMask();
        }

        public void setPlaceholderCharacter(char placeholder) {
            this.mPlaceholder = placeholder;
        }

        public void setValidCharacters(String validCharacters) {
            this.mValidCharacters = validCharacters;
        }

        /**
         * A null value formats as empty. The position is a one-element array so each MaskCharacter
         * can advance it in place.
         */
        public String valueToString(Object value) {
            String str;
            if (value == null) {
                str = "";
            } else {
                str = value.toString();
            }
            StringBuffer buffer = new StringBuffer();

            append(buffer, str, new int[] { 0 }, getPlaceholder(), this.mMaskChars);
            return buffer.toString();
        }

        private void append(StringBuffer buffer, String value, int[] position, String placeholder, MaskCharacter[] maskChars)
        {
            int i = 0;
            while (i < maskChars.length) {
                if (!maskChars[i].append(buffer, value, position, placeholder))
                    return;

                i++;
            }
        }

        /**
         * '#', '?' and 'A' map to required digit, letter and letter-or-digit positions, while '9'
         * and 'a' map to optional digit and letter-or-digit positions. Anything else is a literal.
         * A backslash makes the next character literal, and a backslash at the mask's end is
         * dropped. A null mask leaves no positions.
         */
        private void updateInternalMask()
        {
            ArrayList characters = new ArrayList();
            String str = getMask();

            if (str != null)
            {
                int j = str.length();
                int i = 0;
                while (i < j)
                {
                    char c = str.charAt(i);
                    switch (c)
                    {
                        case '#':
                            characters.add(new DigitMaskCharacter());
                            break;
                        case '?':
                            characters.add(new CharCharacter());
                            break;
                        case 'A':
                            characters.add(new AlphaNumericCharacter());
                            break;
                        default:
                            switch (c)
                            {
                                case '9':
                                    characters.add(new OptionalDigitMaskCharacter());
                                    break;
                                case 'a':
                                    characters.add(new OptionalAlphaNumericCharacter());
                                    break;
                                case '\\':
                                    i++; if (i < j)
                                    {
                                        characters.add(new LiteralCharacter(str.charAt(i)));
                                    }
                                    break;
                                default:
                                    characters.add(new LiteralCharacter(c));
                            }
                            break;
                    }
                    i++;
                }
            }

            if (characters.size() == 0)
                this.mMaskChars = new MaskCharacter[0];
            else
                this.mMaskChars = ((MaskCharacter[])characters.toArray(new MaskCharacter[characters.size()]));
        }

        /**
         * One mask position. append writes at most one character and advances the shared position
         * only when it uses an input character.
         */
        private abstract class MaskCharacter
        {
            private MaskCharacter()
            {
            }

            /**
             * Once input runs out, only a literal may continue, and only while literals are
             * appended; every other case ends formatting. A literal is always written and consumes
             * the input character only when it matches, so "123-45" and "12345" under "###-##"
             * both give "123-45". An input position writes the character if isValidCharacter
             * accepts it and returns false otherwise.
             */
            public boolean append(StringBuffer buffer, String value, int[] position, String placeholder)
            {
                int i = position[0] < value.length() ? 1 : 0;
                char c = i != 0 ? value.charAt(position[0]) : '\0';
                if ((i == 0) && ((!MaskFormatter.this.getAppendLiterals()) || (!isLiteral())))
                    return false;
                if (isLiteral()) {
                    buffer.append(getChar(c));
                    if ((i != 0) && (c == getChar(c)))
                        position[0] += 1;
                } else if (position[0] >= value.length()) {
                    if ((placeholder != null) && (position[0] < placeholder.length()))
                        buffer.append(placeholder.charAt(position[0]));
                    else
                        buffer.append(MaskFormatter.this.getPlaceholderCharacter());
                    position[0] += 1;
                } else {
                    if (!isValidCharacter(c))
                        return false;
                    buffer.append(getChar(c));
                    position[0] += 1;
                }
                return true;
            }

            public char getChar(char ch)
            {
                return ch;
            }

            public abstract char getHint();

            public abstract String getRegExp();

            public boolean isLiteral()
            {
                return false;
            }

            public boolean isOptional()
            {
                return false;
            }

            /**
             * The character must be in the valid set when one is given and absent from the invalid
             * set when one is given; subclasses add their class test before this.
             */
            public boolean isValidCharacter(char ch)
            {
                if (isLiteral()) {
                    return getChar(ch) == ch;
                }
                char c = getChar(ch);
                String str = MaskFormatter.this.getValidCharacters();
                if ((str != null) && (str.indexOf(c) == -1)) {
                    return false;
                }
                str = MaskFormatter.this.getInvalidCharacters();
                return (str == null) || (str.indexOf(c) == -1);
            }
        }

        private class AlphaNumericCharacter extends MaskFormatter.MaskCharacter
        {
            private AlphaNumericCharacter()
            {
                super();
            }

            public char getHint()
            {
                return 'A';
            }

            public String getRegExp()
            {
                return "[a-zA-Z0-9]";
            }

            /**
             * Adds the letter-or-digit rule to the base check, so the watcher's valid and invalid
             * character sets also apply to this position.
             */
            public boolean isValidCharacter(char ch)
            {
                return Character.isLetterOrDigit(ch) && super.isValidCharacter(ch);
            }
        }

        private class CharCharacter extends MaskFormatter.MaskCharacter
        {
            private CharCharacter()
            {
                super();
            }

            public char getHint()
            {
                return '?';
            }

            public String getRegExp()
            {
                return "[a-zA-Z]";
            }

            public boolean isValidCharacter(char ch)
            {
                return Character.isLetter(ch) && super.isValidCharacter(ch);
            }
        }

        private class DigitMaskCharacter extends MaskFormatter.MaskCharacter
        {
            private DigitMaskCharacter()
            {
                super();
            }

            public char getHint()
            {
                return '#';
            }

            public String getRegExp()
            {
                return "[0-9]";
            }

            public boolean isValidCharacter(char ch)
            {
                return Character.isDigit(ch) && super.isValidCharacter(ch);
            }
        }

        private class LiteralCharacter extends MaskFormatter.MaskCharacter
        {
            private char mLiteralCharacter;

            public LiteralCharacter(char literalCharacter)
            {
                super();
                this.mLiteralCharacter = literalCharacter;
            }

            /**
             * Returns the literal whatever is passed, which lets append both write it and compare
             * it with the input.
             */
            public char getChar(char ch)
            {
                return this.mLiteralCharacter;
            }

            public char getHint()
            {
                return this.mLiteralCharacter;
            }

            /**
             * '[', ']' and '^' are escaped so they stay literal inside the one-character class,
             * e.g. "[\[]".
             */
            public String getRegExp()
            {
                StringBuilder builder = new StringBuilder().append("[");
                Object escaped;
                if ((this.mLiteralCharacter == '[') || (this.mLiteralCharacter == ']') || (this.mLiteralCharacter == '^'))
                    escaped = "\\" + this.mLiteralCharacter;
                else {
                    escaped = Character.valueOf(this.mLiteralCharacter);
                }
                return builder.append(escaped).append("]").toString();
            }

            public boolean isLiteral()
            {
                return true;
            }
        }

        /**
         * Accepts the same characters as its parent; isOptional only lowers the required count and
         * adds '?' to the regex.
         */
        private class OptionalAlphaNumericCharacter extends MaskFormatter.AlphaNumericCharacter
        {
            private OptionalAlphaNumericCharacter()
            {
                super();
            }

            public char getHint()
            {
                return 'a';
            }

            public String getRegExp()
            {
                return super.getRegExp() + '?';
            }

            public boolean isOptional()
            {
                return true;
            }
        }

        private class OptionalDigitMaskCharacter extends MaskFormatter.DigitMaskCharacter
        {
            private OptionalDigitMaskCharacter()
            {
                super();
            }

            public char getHint()
            {
                return '9';
            }

            public String getRegExp()
            {
                return super.getRegExp() + '?';
            }

            public boolean isOptional()
            {
                return true;
            }
        }
    }
}
