/*
 * Connects the on-screen TvKeyboardView to the search EditText. Character, backspace and clear
 * keys edit the input's text, and the search key forwards to Host.onSubmit. open hides the title
 * and hint, shows the keyboard and posts focusFirst so it runs after the visibility change. close
 * restores the title and hint and hands focus back to the input when needed.
 */
package stream.evening.app.tv;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** Owns the TV keyboard state of the search page. */
final class TvSearchKeyboard {
    interface Host {
        void onSubmit();
    }

    private final EditText input;
    private final TvKeyboardView keyboard;
    private final TextView title;
    private final TextView hint;

    TvSearchKeyboard(EditText input, TvKeyboardView keyboard,
            TextView title, TextView hint, Host host) {
        this.input = input;
        this.keyboard = keyboard;
        this.title = title;
        this.hint = hint;
        keyboard.setListener(new TvKeyboardView.Listener() {
            @Override
            public void onText(String text) {
                append(text);
            }

            @Override
            public void onBackspace() {
                backspace();
            }

            @Override
            public void onClear() {
                input.setText("");
            }

            @Override
            public void onSearch() {
                host.onSubmit();
            }
        });
    }

    boolean isVisible() {
        return keyboard.getVisibility() == View.VISIBLE;
    }

    boolean hasKeyFocus() {
        return keyboard.hasKeyFocus();
    }

    void open() {
        input.requestFocus();
        title.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        keyboard.setVisibility(View.VISIBLE);
        keyboard.post(keyboard::focusFirst);
    }

    void close(boolean focusInput) {
        // Focus is read before hiding, because once the keyboard is GONE it can no longer hold
        // focus. Without this check, focus could be left on nothing.
        boolean focusWasInKeyboard = keyboard.hasKeyFocus();
        keyboard.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);
        if (focusInput || focusWasInKeyboard) input.requestFocus();
    }

    void focusFirst() {
        keyboard.focusFirst();
    }

    boolean moveFocus(int direction) {
        return keyboard.moveFocus(direction);
    }

    void activateFocused() {
        keyboard.activateFocused();
    }

    /**
     * Ignores null or empty text. Afterwards the caret is moved to the end.
     */
    void append(String text) {
        if (text == null || text.isEmpty()) return;
        input.append(text);
        input.setSelection(input.getText().length());
    }

    /**
     * Deletes the selected range if there is one, otherwise the character before the caret. A
     * negative selection index means there is no selection, and nothing happens. For example,
     * "abc" with the caret at 2 becomes "ac". The caret always ends at the end of the text.
     */
    void backspace() {
        Editable editable = input.getText();
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        if (start < 0 || end < 0) return;
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editable.delete(start - 1, start);
        }
        input.setSelection(input.getText().length());
    }
}
