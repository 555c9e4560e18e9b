package app.export;

import android.widget.EditText;

import com.x7890.qmsgextract.MainActivity;

/**
 * Runnable that saves the input box's current text as a string preference: mode 0 saves it under
 * "length", any other mode under "splitSize". The text is read when the task runs, not when it is
 * built, and it is stored without any check, so whoever reads it must parse it.
 */
public final class PrefSaveTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;

    public PrefSaveTask(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                activity.settings.edit().putString("length", input.getText().toString()).apply();
                break;
            default:
                activity.settings.edit().putString("splitSize", input.getText().toString()).apply();
                break;
        }
    }
}
