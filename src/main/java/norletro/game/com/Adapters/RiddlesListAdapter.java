/*
 * Feeds a list view with the riddles of the current riddle type, drawing each row as a title plus
 * a star when the riddle is resolved. It keeps its own list, showedList, filled from
 * RiddleManager, so sort can show all, unsolved or solved riddles without touching the source.
 * updateData and sort only rebuild showedList; the view is not told to redraw.
 */
package norletro.game.com.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import norletro.game.com.Managers.RiddleManager;
import norletro.game.com.R;
import norletro.game.com.Types.Riddle;
import norletro.game.com.Types.Sort;

/**
 * RiddlesListAdapter
 * @category Adapter
 */
public class RiddlesListAdapter extends BaseAdapter {
	/**
	 * Holds references to the source Riddle objects, so a change to a riddle's resolved flag shows
	 * up without a refresh, but a change in which riddles exist does not.
	 */
	private ArrayList<Riddle> showedList = new ArrayList<Riddle>();

	public RiddlesListAdapter() {
		showedList.addAll(RiddleManager.getRiddlesList(RiddleManager.getCurrentType()));
	}
	
	public void updateData() {
		if(showedList != null) {
			showedList.clear();
			showedList.addAll(RiddleManager.getRiddlesList(RiddleManager.getCurrentType()));
		}
	}
	
	@Override
	public int getCount() {
		return showedList.size();
	}

	@Override
	public Object getItem(int position) {
		return showedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered list, so the same riddle can get a different id
		// after sort.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when no recycled row is passed in; later rows reuse earlier views.
			v = vi.inflate(R.layout.row_riddle, null);
		}
		((TextView)v.findViewById(R.id.rowRiddleLabel)).setText(showedList.get(position).title);
		// The background is set in both branches because a recycled row may still carry the star
		// from another riddle.
		if(showedList.get(position).resolved)
			v.findViewById(R.id.rowRiddleProgress).setBackgroundResource(R.drawable.star);
		else
			v.findViewById(R.id.rowRiddleProgress).setBackgroundResource(
					android.R.color.transparent);
		return v;
	}
	
	/**
	 * 0 shows all, 1 unsolved, 2 solved; with 5 riddles of which 2 are resolved, these give 5, 3
	 * and 2 rows, and any other value leaves the list empty.
	 */
	public void sort(int show) {
		showedList.clear();
		switch (show) {
			case Sort.ALL:
				showedList.addAll(RiddleManager.getRiddlesList(RiddleManager.getCurrentType()));
				break;
			case Sort.TODO:
				for(int i = 0; i < RiddleManager.getRiddlesList(RiddleManager.getCurrentType()).size(); i++)
					if(!RiddleManager.getRiddlesList(RiddleManager.getCurrentType()).get(i).resolved)
						showedList.add(RiddleManager.getRiddlesList(RiddleManager.getCurrentType()).get(i));
				break;
			case Sort.OK:
				for(int i = 0; i < RiddleManager.getRiddlesList(RiddleManager.getCurrentType()).size(); i++)
					if(RiddleManager.getRiddlesList(RiddleManager.getCurrentType()).get(i).resolved)
						showedList.add(RiddleManager.getRiddlesList(RiddleManager.getCurrentType()).get(i));
				break;
		}
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so changes made through it alter what the
	 * adapter shows.
	 */
	public ArrayList<Riddle> getShowedList() {
		return showedList;
	}

}
