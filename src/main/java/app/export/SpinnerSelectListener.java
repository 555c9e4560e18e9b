package app.export;

import android.view.View;
import android.widget.AdapterView;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

/**
 * Switches to the account the user picks in the account spinner. Programmatic changes (while
 * spinnerUpdating is raised) and a pick of the current account are ignored.
 */
public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public SpinnerSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (activity.spinnerUpdating) return;
        AppState appState = activity.appState;
        QqAccount account = appState.groupList.get(position);
        if (account != appState.currentAccount) appState.switchAccount(account, false);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
