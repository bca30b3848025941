/*
 * Supplies rows for the list of riddle types, each showing the type's name and its solved count
 * over its total. It keeps no data of its own and reads RiddleManager's type list on every call,
 * so the rows always follow that list.
 */
package norletro.game.com.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import norletro.game.com.Managers.RiddleManager;
import norletro.game.com.R;

/**
 * TypesListAdapter
 * @category Adapter
 */
public class TypesListAdapter extends BaseAdapter {
	
	private Typeface font;
	
	@SuppressWarnings("deprecation")
	@Override
	public int getCount() {
		// The row count tracks the shared type list, so it changes as soon as that list does.
		return RiddleManager.getRiddleTypesList().size();
	}

	@Override
	public Object getItem(int position) {
		return RiddleManager.getRiddleTypesList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is passed in and inflates row_type only otherwise.
		View v = convertView;

		if (v == null) { 
			LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_type, null);
		}
		
		((TextView) v.findViewById(R.id.riddleTypesRowLabel)).setText(RiddleManager.getRiddleTypesList().get(position).getName());
		((TextView) v.findViewById(R.id.riddleTypesRowLabel)).setTypeface(font);
		((TextView) v.findViewById(R.id.riddleTypesRowCount)).setText(RiddleManager.getRiddleTypesList().get(position).getSolvedRiddles() + "/" + RiddleManager.getRiddleTypesList().get(position).getNbRiddles());
		((TextView) v.findViewById(R.id.riddleTypesRowCount)).setTypeface(font);

		// The count text is built as solved, a slash, then total, so 3 solved of 10 reads "3/10".
		return v;
	}
}
