/*
 * Turns a Runnable into a TextWatcher that runs it once for each onTextChanged call. The before
 * and after callbacks do nothing.
 */
package app.export;

import android.text.Editable;
import android.text.TextWatcher;

public final class RunnableTextWatcher implements TextWatcher {
    public final Runnable action;

    public RunnableTextWatcher(Runnable action) {
        this.action = action;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        action.run();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
