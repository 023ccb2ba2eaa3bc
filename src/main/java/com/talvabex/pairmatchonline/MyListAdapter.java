package com.talvabex.pairmatchonline;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;

import java.util.ArrayList;

/**
 * One row of the ranking list a Rank: place, picture, name, rank points, wins, losses and draws.
 */
public class MyListAdapter extends ArrayAdapter<Rank> {
	int mLayout;

	public MyListAdapter(Context context, int layout, ArrayList<Rank> ranks) {
		super(context, layout, ranks);
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);

		Rank rank = getItem(position);
		((TextView)row.findViewById(R.id.rank_num)).setText("" + rank.RankNumber);
		// The server keeps each space of a name as "_".
		((TextView)row.findViewById(R.id.rank_name)).setText(rank.Name.replace("_", " "));
		// The default profile picture shows until the player's picture loads.
		ImageManager.create(getContext()).loadImage((ImageView)row.findViewById(R.id.rank_img), Uri.parse(rank.ImageUrl), R.drawable.profile_default);
		((TextView)row.findViewById(R.id.rank_point)).setText(rank.RankPoint);
		((TextView)row.findViewById(R.id.rank_win)).setText(rank.Win);
		((TextView)row.findViewById(R.id.rank_lose)).setText(rank.Lose);
		((TextView)row.findViewById(R.id.rank_draw)).setText(rank.Draw);
		return row;
	}
}
