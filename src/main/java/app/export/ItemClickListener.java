package app.export;

import android.view.View;
import android.widget.AdapterView;

import com.x7890.qmsgextract.MainActivity;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final MainActivity activity;

	public ItemClickListener(final MainActivity a) {
		activity = a;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// The position indexes the filtered list, so it must match the adapter's current item
		// order.
		activity.showExportDialog((FileEntry)activity.filteredGroups.get(position));
	}
}
