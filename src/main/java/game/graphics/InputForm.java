/*
 * Shows a text entry form and hands the typed text back to a waiting caller. awaitInput puts this
 * form on the display and blocks the calling thread on the form's monitor. commandAction wakes it
 * on OK only after the text passes the mode's character check and, when an exact length was asked
 * for, the length check; otherwise an alert appears over the form and the caller keeps waiting.
 * Back wakes it with an empty string, and the screen GameCanvas reported as current is then
 * restored.
 */
package game.graphics;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import view.GameCanvas;

public final class InputForm
        extends Form implements CommandListener {

    Command okCommand = new Command("确定", Command.OK, 0);
    Command backCommand = new Command("返回", Command.BACK, 0);
    Display display;
    TextField field;
    String result;  // "" when cancelled, else the entered text

    int maxLength;
    /**
     * Mode 1 allows digits only, 2 adds ASCII letters, 3 also allows CJK ideographs; any other
     * value skips the character check.
     */
    int inputMode; // 1, 2, 3;

    public InputForm(String title, String prompt, String defaultText,
            int maxLen, int mode, MIDlet app, boolean exact) {
        super(title);
        display = Display.getDisplay(app);
        inputMode = mode;
        maxLength = (exact ? maxLen : -1);    // -1 means no exact length is required

        // Mode 1 also limits the field to NUMERIC at the platform level. maxLen caps the field in
        // every mode, so with exact set the text can only fall short of the required length, never
        // exceed it.
        field = new TextField(null, defaultText, maxLen,
                (mode == 1 ? TextField.NUMERIC : TextField.ANY));
        String mode_string = "IS_SIMPLIFIED_HANZI";
        if (mode == 1) {
            mode_string = "IS_FULLWIDTH_DIGITS";
        } else if (mode == 2) {
            mode_string = "IS_LATIN_DIGITS";
        }
        // This is only a starting hint naming a character subset; mode 3 and unknown modes start
        // in simplified Hanzi.
        field.setInitialInputMode(mode_string);
        field.setPreferredSize(120, -1);

        setTicker(new Ticker(prompt));
        append(field);

        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Returns null without showing anything when no Display was obtained. Otherwise it returns
     * whatever commandAction stored last, or the unchanged field if the wait is interrupted.
     */
    public final String awaitInput() {
        if (display == null) {
            return null;
        }

        // Captured before the swap so the same screen can be put back afterwards.
        Displayable next_displayable = GameCanvas.getCurrentDisplayable();

        display.setCurrent(this);
        // blocks until commandAction notifies
        synchronized (this) {
            try {
                this.wait();
            } catch (InterruptedException ex) {
            }
        }
        display.setCurrent(next_displayable);
        return result;
    }

    public final void commandAction(Command cmd, Displayable unused) {
        if (cmd == okCommand) {
            boolean nameerr = false;
            String text = field.getString();
            String alert = null;

            switch (inputMode) {
                default: // no validation
                    break;
                case 1: // 0-9 only
                    for (int i = text.length() - 1; i >= 0; --i) {
                        // 48 to 57 are the codes of '0' to '9'; the scan runs from the end and
                        // stops at the first offending character.
                        if (text.charAt(i) < 48 || text.charAt(i) > 57) {
                            alert = "不能输入非数字字符！";
                            nameerr = true;
                            break;
                        }
                    }

                    break;
                case 2: // 0-9, a-z, A-Z
                    for (int i = text.length() - 1; i >= 0; --i) {
                        // 97 to 122 are 'a' to 'z' and 65 to 90 are 'A' to 'Z'; a character is
                        // rejected only when it lies outside every range.
                        if ((text.charAt(i) < 48 || text.charAt(i) > 57)
                                && (text.charAt(i) < 97 || text.charAt(i) > 122)
                                && (text.charAt(i) < 65 || text.charAt(i) > 90)) {
                            alert = "不能输入数字和英文以外的字符！";
                            nameerr = true;
                            break;
                        }
                    }
                    break;
                case 3: // 0-9, a-z, A-Z, Chinese characters only
                    for (int i = text.length() - 1; i >= 0; --i) {
                        // 19968 to 40869 is the span 0x4E00 to 0x9FA5 of CJK unified ideographs.
                        if ((text.charAt(i) < 48 || text.charAt(i) > 57)
                                && (text.charAt(i) < 97 || text.charAt(i) > 122)
                                && (text.charAt(i) < 65 || text.charAt(i) > 90)
                                && (text.charAt(i) < 19968 || text.charAt(i) > 40869)) {
                            alert = "只能输入数字、英文和中文字符！";
                            nameerr = true;
                            break;
                        }
                    }
                    break;
            }

            // Skipped once a character error was found, so only one message appears; e.g. exact
            // length 6 with "1234" entered gives the six-character message.
            if (maxLength >= 0 && !nameerr && maxLength != text.length()) {
                alert = "只能输入" + maxLength + "位字符！";
                nameerr = true;
            }

            if (nameerr) {
                showError(alert);
            } else {
                result = field.getString();
                synchronized (this) {
                    this.notify();
                }
            }
        } else if (cmd == backCommand) {
            result = "";
            synchronized (this) {
                this.notify();
            }
        }
    }

    private void showError(String message) {
        // Passing this form as the next displayable returns the user to the form when the alert is
        // dismissed, so the text can be corrected.
        display.setCurrent(new Alert("", message, null, AlertType.INFO), this);
    }
}
