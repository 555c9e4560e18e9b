package app.export;

import android.view.View;
import android.widget.AdapterView;

import com.x7890.qmsgextract.MainActivity;

/**
 * Kind 0 opens the group dialog for a row of the main list (target: MainActivity). Kind 1 toggles
 * a picture in the cleanup picker grid (target: MediaCleanupDialog).
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final int kind;
	public final Object target;

	public ItemClickListener(final int k, final Object t) {
		kind = k;
		target = t;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		if (kind == 0) {
			final MainActivity activity = (MainActivity)target;
			// The position indexes the filtered list, so it must match the adapter's current item
			// order.
			activity.showGroupDialog((ChatTarget)activity.filteredItems.get(position), activity.detailTab);
		} else {
			final MediaCleanupDialog dialog = (MediaCleanupDialog)target;
			dialog.selected[position] ^= true;
			dialog.gridAdapter.notifyDataSetChanged();
			dialog.updateSummary();
		}
	}
}
