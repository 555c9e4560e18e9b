/*
 * Finishes setting up the detail dialog once it is visible. onShow first redraws the panel through
 * ExportPanelUpdater. It then gives the positive button a new DetailExportClickListener built from
 * the same widgets. Setting a plain View.OnClickListener on the button replaces AlertDialog's own
 * button handling, which would otherwise dismiss the dialog on every press, so closing the dialog
 * is left to the new listener.
 */
package app.export;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

/**
 * Runs when the dialog appears. It draws the panel first, then wires the positive button to
 * DetailExportClickListener.
 */
public final class ExportDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final ExportPanelUpdater panelUpdater;
    /**
     * Apart from activity and panelUpdater, every field is kept only to be passed unchanged to
     * DetailExportClickListener; this class reads none of them itself.
     */
    public final boolean pictureMode;
    public final CheckBox originalsOption;
    public final CheckBox originalsSharedOption;
    public final ChatTarget settings;
    public final CheckBox originalsCheck;
    public final CheckBox originalsSharedCheck;
    public final CheckBox thumbnailsCheck;
    public final CheckBox thumbnailsSharedCheck;
    public final CheckBox optionCheck;
    public final EditText pathField;
    public final CheckBox secondOptionCheck;
    public final EditText secondField;
    public final CheckBox thirdOptionCheck;
    public final LinearLayout optionPanel;
    public final EditText pathField2;
    public final DateRangeListener saveHandler;

    public ExportDialogShowListener(MainActivity activity, ExportPanelUpdater panelUpdater, boolean pictureMode, CheckBox originalsOption, CheckBox originalsSharedOption, ChatTarget settings, CheckBox originalsCheck, CheckBox originalsSharedCheck, CheckBox thumbnailsCheck, CheckBox thumbnailsSharedCheck, CheckBox optionCheck, EditText pathField, CheckBox secondOptionCheck, EditText secondField, CheckBox thirdOptionCheck, LinearLayout optionPanel, EditText pathField2, DateRangeListener saveHandler) {
        this.activity = activity;
        this.panelUpdater = panelUpdater;
        this.pictureMode = pictureMode;
        this.originalsOption = originalsOption;
        this.originalsSharedOption = originalsSharedOption;
        this.settings = settings;
        this.originalsCheck = originalsCheck;
        this.originalsSharedCheck = originalsSharedCheck;
        this.thumbnailsCheck = thumbnailsCheck;
        this.thumbnailsSharedCheck = thumbnailsSharedCheck;
        this.optionCheck = optionCheck;
        this.pathField = pathField;
        this.secondOptionCheck = secondOptionCheck;
        this.secondField = secondField;
        this.thirdOptionCheck = thirdOptionCheck;
        this.optionPanel = optionPanel;
        this.pathField2 = pathField2;
        this.saveHandler = saveHandler;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The redraw runs first, so the positive button already shows the label and enabled state
        // for the current tab before the listener is attached.
        panelUpdater.run();
        MainActivity activity = this.activity;
        // The button is taken from activity.detailDialog rather than from the dialogInterface
        // argument, so detailDialog must already point to the dialog being shown.
        View btn = activity.detailDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        DetailExportClickListener listener = new DetailExportClickListener(
                activity,
                pictureMode,
                originalsOption,
                originalsSharedOption,
                settings,
                originalsCheck,
                originalsSharedCheck,
                thumbnailsCheck,
                thumbnailsSharedCheck,
                optionCheck,
                pathField,
                secondOptionCheck,
                secondField,
                thirdOptionCheck,
                optionPanel,
                pathField2,
                saveHandler
        );
        // Each show builds a fresh listener, so showing the dialog again replaces the previous
        // one.
        btn.setOnClickListener(listener);
    }
}
