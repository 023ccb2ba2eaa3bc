/*
 * Shows a ranked list of players. When its view is created it asks its listener to fetch the
 * player's own rank and the top 100. setListView later copies the shared MainActivity.arrayRank
 * entries into a list adapter. setListener must run before the view is created, and setListView
 * only after the view exists, since it finds the list through getView().
 */
package com.talvabex.pairmatchonline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class RankFragment extends Fragment{
	ArrayList<Rank> arRank;
	
	View view;
	
    public interface Listener {
    	public void onGetMyRankTaskRequested();
    	public void onGetTop100RankTaskRequested();
    }
    
    Listener mListener = null;

    public RankFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	view = inflater.inflate(R.layout.fragment_rank, container, false);
    	
    	mListener.onGetMyRankTaskRequested();
    	mListener.onGetTop100RankTaskRequested();
    	
        return view;
    }
    
    public void setListener(Listener l) {
    	mListener = l;
    }
    
    public void setListView()
    {
    	arRank = new ArrayList<Rank>();
		
		// Copies at most 100 entries and stops at the first null slot, so a partly filled array
		// gives only its leading rows; for example, entries 0 to 41 with slot 42 null give 42
		// rows.
		for(int i=0;i<100;i++)
		{
			if(MainActivity.arrayRank[i] != null)
    			arRank.add(MainActivity.arrayRank[i]);
			else
				break;
		}
		MyListAdapter MyAdapter = new MyListAdapter(getActivity(), R.layout.rank, arRank);
    	ListView MyList = (ListView)getView().findViewById(R.id.listview_rank);
    	// Setting the divider to null removes the line the ListView would otherwise draw between
    	// rows.
    	MyList.setDivider(null);
    	MyList.setAdapter(MyAdapter);
    }
}
