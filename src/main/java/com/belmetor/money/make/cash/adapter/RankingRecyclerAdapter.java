/*
 * Lists top players as cards with a rank, a round photo, a full name and a formatted total. The
 * rank is the list index plus one and is compared with the player's previous position to show and
 * animate an up or down arrow; an unchanged rank shows neither arrow.
 */
package com.belmetor.money.make.cash.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.TopPlayer;
import com.belmetor.money.make.cash.util.ImageUtils;
import com.belmetor.money.make.cash.util.NumberUtils;

import java.util.Collections;
import java.util.List;

public class RankingRecyclerAdapter extends RecyclerView.Adapter<RankingRecyclerAdapter.TopPlayerViewHolder> {

    List<TopPlayer> mListData = Collections.emptyList();

    public RankingRecyclerAdapter(List<TopPlayer> list) {
        this.mListData = list;
    }

    @Override
    public TopPlayerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ranking_card, viewGroup, false);
        return new TopPlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TopPlayerViewHolder viewHolder, int i) {
        // Player image URLs are loaded as given, with no base prefix, and the guest drawable
        // stands in until the image arrives.
        BitmapRequestBuilder<String, Bitmap> brb = Glide.with(viewHolder.itemView.getContext())
                .load(mListData.get(i).getImageUrl())
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.guest);
        brb.into(ImageUtils.getCircleImageView(viewHolder.itemView.getContext(), viewHolder.pic));
        viewHolder.position.setText(String.valueOf(i + 1));
        viewHolder.name.setText(mListData.get(i).getFirstName() + " " + mListData.get(i).getLastName());
        // The stars field is always blanked on this card.
        viewHolder.stars.setText( "");
        Drawable animDrawable = null;
        // A larger rank number than before means the player dropped. Example: index 2 is rank 3,
        // so a previous position of 5 picks the up arrow, 1 picks the down arrow, and 3 picks
        // neither.
        if (i + 1 > mListData.get(i).getPrevPosition()) {
            animDrawable = viewHolder.arrowDownDirection.getDrawable();
        } else if (i + 1 < mListData.get(i).getPrevPosition()){
            animDrawable = viewHolder.arrowUpDirection.getDrawable();
        }

        // Both visibilities are set on every bind, so a recycled row never keeps the previous
        // player's arrow.
        viewHolder.arrowUpDirection.setVisibility(i + 1 < mListData.get(i).getPrevPosition() ? View.VISIBLE : View.GONE);
        viewHolder.arrowDownDirection.setVisibility(i + 1 > mListData.get(i).getPrevPosition() ? View.VISIBLE : View.GONE);
        // The chosen drawable is started only if it is animatable; a static image is simply shown.
        if (animDrawable instanceof Animatable) ((Animatable) animDrawable).start();

        viewHolder.balance.setText(NumberUtils.createNumberWithFormat(mListData.get(i).getTotal(), "####.##", 2));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mListData == null ? 0 : mListData.size();
    }

    class TopPlayerViewHolder extends RecyclerView.ViewHolder {

        TextView position;

        ImageView pic;

        TextView name;

        TextView stars;

        ImageView arrowUpDirection;

        ImageView arrowDownDirection;

        ImageView balancePic;

        TextView balance;

        /**
         * Looks up each card view once, when the holder is created.
         */
        public TopPlayerViewHolder(View itemView) {
            super(itemView);
            position = (TextView) itemView.findViewById(R.id.position);
            pic = (ImageView) itemView.findViewById(R.id.pic);
            name = (TextView) itemView.findViewById(R.id.name);
            stars = (TextView) itemView.findViewById(R.id.stars);
            arrowUpDirection = (ImageView) itemView.findViewById(R.id.arrow_up_direction);
            arrowDownDirection = (ImageView) itemView.findViewById(R.id.arrow_down_direction);
            balancePic = (ImageView) itemView.findViewById(R.id.balancePic);
            balance = (TextView) itemView.findViewById(R.id.balance);
        }
    }
}
