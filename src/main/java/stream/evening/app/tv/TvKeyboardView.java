/*
 * Shows an on-screen keyboard for D-pad use and passes typed text, backspace, clear and search to
 * an optional Listener. A swappable page of three key rows sits above a fixed footer of four keys:
 * page switch, space, clear and search. Every key is registered in the keyboard's own TvFocus grid
 * by row and column, and the footer uses row 3. Switching pages unregisters and rebuilds only the
 * page keys, so the footer stays in place. The host sends focus moves and activation in through
 * moveFocus and activateFocused.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stream.evening.app.R;

public final class TvKeyboardView extends LinearLayout {

    public interface Listener {
        void onText(String text);
        void onBackspace();
        void onClear();
        void onSearch();
    }

    /**
     * Letter rows hold 10, 9 and 7 keys, and symbol rows hold 10, 10 and 9. The last row of each
     * page also gets a delete key after its final character.
     */
    private static final String[] LETTER_ROWS = {"QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
    private static final String[] SYMBOL_ROWS = {"1234567890", "-:.'&!?()/", "@#%+=_;\"*"};
    private static final int PAGE_ROWS = 3;
    private static final int FOOTER_ROW = 3;
    private static final int KEY_HEIGHT_DP = 44;

    private final TvFocus focus = new TvFocus();
    private final List<TvFocus.Target> pageTargets = new ArrayList<>();
    private final LinearLayout pageContainer;
    private final LinearLayout footer;
    private final TextView pageToggle;
    /**
     * Optional; while it is null, key presses do nothing.
     */
    private Listener listener;
    /**
     * Holds the first key of the current page (Q or 1), and every page build replaces it.
     */
    private TvFocus.Target firstKeyTarget;
    private boolean lettersPage = true;

    public TvKeyboardView(Context context) {
        this(context, null);
    }

    public TvKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.tv_scrim);
        int inset = dp(10);
        setPadding(inset, dp(4), inset, dp(4));

        pageContainer = new LinearLayout(context);
        pageContainer.setOrientation(VERTICAL);
        addView(pageContainer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        footer = new LinearLayout(context);
        footer.setOrientation(HORIZONTAL);
        footer.setGravity(Gravity.CENTER);
        addView(footer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer is built before showPage runs, because showPage relabels pageToggle; the
        // label set here is overwritten at once.
        pageToggle = addKey(footer, getString(R.string.tv_keyboard_letters),
                getString(R.string.tv_keyboard_switch), FOOTER_ROW, 0, 1f,
                this::togglePage);
        // Footer keys take columns 0–3 of row 3, and space gets weight 2, twice the width of a
        // weight-1 key.
        addKey(footer, getString(R.string.tv_keyboard_space),
                getString(R.string.tv_keyboard_space), FOOTER_ROW, 1, 2f,
                () -> emitText(" "));
        addKey(footer, getString(R.string.tv_keyboard_clear),
                getString(R.string.tv_keyboard_clear), FOOTER_ROW, 2, 1f,
                this::clearText);
        addKey(footer, getString(R.string.tv_keyboard_search),
                getString(R.string.tv_keyboard_search), FOOTER_ROW, 3, 1.5f,
                this::submit);
        // Building the letters page also sets firstKeyTarget, so focusFirst has a key to focus.
        showPage(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void focusFirst() {
        focus.focus(firstKeyTarget);
    }

    public boolean hasKeyFocus() {
        return focus.currentFocused() != null;
    }

    public boolean moveFocus(int direction) {
        return focus.move(direction);
    }

    public void activateFocused() {
        TvFocus.Target target = focus.currentFocused();
        if (target != null) target.activate();
    }

    private void showPage(boolean letters) {
        // This is checked before the old keys are unregistered and removed, since after that focus
        // can no longer be traced to a page key. Focus on a footer key, such as the switch itself,
        // is left where it is.
        boolean hadFocus = focus.currentFocused() != null
                && pageTargets.contains(focus.currentFocused());
        for (TvFocus.Target target : pageTargets) focus.unregister(target);
        pageTargets.clear();
        pageContainer.removeAllViews();
        lettersPage = letters;
        firstKeyTarget = null;
        // The toggle names the other page: "numbers" on the letters page and "letters" on the
        // symbols page.
        pageToggle.setText(getString(letters ? R.string.tv_keyboard_numbers : R.string.tv_keyboard_letters));
        String[] rows = letters ? LETTER_ROWS : SYMBOL_ROWS;
        for (int row = 0; row < PAGE_ROWS; row++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(HORIZONTAL);
            line.setGravity(Gravity.CENTER);
            pageContainer.addView(line, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            String keys = rows[row];
            for (int column = 0; column < keys.length(); column++) {
                final String character = String.valueOf(keys.charAt(column));
                addKey(line, character, getString(R.string.tv_keyboard_letter, character),
                        row, column, 1f,
                        () -> emitText(letters ? character.toLowerCase(Locale.ROOT) : character));
                if (firstKeyTarget == null) {
                    // This is the target addKey just added, which is the first key of row 0.
                    firstKeyTarget = pageTargets.get(pageTargets.size() - 1);
                }
            }
            if (row == PAGE_ROWS - 1) {
                // Delete takes column keys.length(), just right of the row's last key: column 7 on
                // the letters page and 9 on the symbols page.
                addKey(line, getString(R.string.tv_keyboard_delete),
                        getString(R.string.tv_keyboard_delete), row, keys.length(), 1f,
                        this::backspace);
            }
        }
        // Focus moves to the new page's first key only if a page key had focus before the rebuild.
        if (hadFocus) focus.focus(firstKeyTarget);
    }

    private TextView addKey(LinearLayout parent, String text, String description,
                            int row, int column, float weight, Runnable action) {
        // The key is inflated without a parent, which drops its XML layout attributes, so the
        // params below set them instead. A width of 0 with a weight shares the row's width, and
        // each key is 44 dp tall with 3 dp margins.
        TextView key = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.tv_key, null);
        key.setText(text);
        key.setContentDescription(description);
        LayoutParams params = new LayoutParams(0, dp(KEY_HEIGHT_DP), weight);
        int margin = dp(3);
        params.setMargins(margin, margin, margin, margin);
        key.setLayoutParams(params);
        key.setOnClickListener(v -> action.run());
        parent.addView(key);
        // Footer keys are registered once and kept, while page keys are also tracked in
        // pageTargets so that showPage can unregister them.
        if (parent == footer) {
            focus.register(targetFor(key), row, column);
        } else {
            TvFocus.Target target = targetFor(key);
            focus.register(target, row, column);
            pageTargets.add(target);
        }
        return key;
    }

    private void togglePage() {
        showPage(!lettersPage);
    }

    private void emitText(String text) {
        if (listener != null) listener.onText(text);
    }

    private void backspace() {
        if (listener != null) listener.onBackspace();
    }

    private void clearText() {
        if (listener != null) listener.onClear();
    }

    private void submit() {
        if (listener != null) listener.onSearch();
    }

    private TvFocus.Target targetFor(TextView key) {
        return new TvFocus.Target() {
            @Override public boolean isEnabled() {
                // isShown also checks every ancestor's visibility, so a key counts as disabled
                // while any parent is hidden.
                return key.isShown() && key.isEnabled();
            }
            @Override public boolean isFocused() { return key.isFocused(); }
            @Override public boolean requestFocus() { return key.requestFocus(); }
            @Override public void reveal() {
                key.requestRectangleOnScreen(
                        new Rect(0, 0, key.getWidth(), key.getHeight()), true);
            }
            @Override public void activate() { key.performClick(); }
        };
    }

    private String getString(int id, Object... args) {
        return getContext().getString(id, args);
    }

    private int dp(int value) {
        // For example, 10 dp at density 2.0 gives 20 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
