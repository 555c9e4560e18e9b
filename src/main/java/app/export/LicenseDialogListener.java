/*
 * Click handler that opens a second dialog showing license text taken from a string array.
 */
package app.export;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.x7890.qmsgextract.MainActivity;

public final class LicenseDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] license;

    public LicenseDialogListener(MainActivity activity, String[] license) {
        this.activity = activity;
        this.license = license;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int UNSET = MainActivity.UNSET;
        MainActivity activity = this.activity;
        // Shows license[1] with its surrounding whitespace trimmed, so the array needs at least
        // two elements or the click throws ArrayIndexOutOfBoundsException.
        new AlertDialog.Builder(activity)
                .setTitle("开源许可")
                .setMessage(license[1].trim())
                .setPositiveButton("知道了", null)
                .show();
    }
}
