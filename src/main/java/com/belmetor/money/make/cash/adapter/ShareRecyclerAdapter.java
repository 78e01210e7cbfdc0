/*
 * Shows a list of Share items as cards in a RecyclerView. onCreateViewHolder inflates one card
 * layout per holder, and the holder caches its four views and handles clicks and long clicks on
 * the whole card. onBindViewHolder fills those views from the item at the bound index. Clicks are
 * forwarded to the single OnItemClickListener given through setClickListener, together with the
 * item and its current position. The constructor keeps the caller's list itself, so delete also
 * removes from that list.
 */
package com.belmetor.money.make.cash.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.Share;
import com.belmetor.money.make.cash.util.NumberUtils;

import java.util.Collections;
import java.util.List;

public class ShareRecyclerAdapter extends RecyclerView.Adapter<ShareRecyclerAdapter.ShareViewHolder> {
    private OnItemClickListener clickListener;
    /**
     * The constructor always replaces this default with the caller's list, which may be null;
     * getItemCount then reports zero.
     */
    List<Share> mListData = Collections.emptyList();

    public ShareRecyclerAdapter(List<Share> data) {
        mListData = data;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false gives the card layout params from the
        // RecyclerView but leaves attaching it to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_card, parent, false);
        ShareViewHolder holder = new ShareViewHolder(v);
        return holder;
    }


    @Override
    public void onBindViewHolder(final ShareViewHolder viewHolder, final int i) {
        Context c = viewHolder.itemView.getContext();
        // The URL is the api_base_url string resource followed by the item's image path. The
        // launcher icon shows until the bitmap arrives, and the bitmap is centre-cropped to fill
        // the view.
        Glide.with(viewHolder.itemView.getContext()).load(c.getString(R.string.api_base_url) + mListData.get(i).getImageUrl()).asBitmap().centerCrop().placeholder(R.mipmap.ic_launcher).into(viewHolder.pic);
        viewHolder.name.setText(mListData.get(i).getName());
        // Payment and stars go through NumberUtils with their own format patterns and a count of
        // 2.
        viewHolder.payment.setText(NumberUtils.createNumberWithFormat(mListData.get(i).getPayment(), "###.##", 2));
        viewHolder.stars.setText(NumberUtils.createNumberWithFormat(mListData.get(i).getStars(), "#.##", 2));
    }

    @Override
    public int getItemCount() {
        return (null == mListData) ? 0 : mListData.size();
    }

    public List<Share> getItemList() {
        return mListData;
    }

    /**
     * The held list must be mutable. notifyItemRemoved lets the RecyclerView animate only this row
     * and shift the positions of the rows after it.
     */
    public void delete(int position) {
        mListData.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Looks each view up once, so binding does no tree searches. The holder is both listeners for
     * its own card.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView pic;
        TextView name;
        TextView payment;
        TextView stars;

        public ShareViewHolder(View itemView) {
            super(itemView);

            pic = (ImageView) itemView.findViewById(R.id.pic);
            name = (TextView) itemView.findViewById(R.id.name);
            payment = (TextView) itemView.findViewById(R.id.price);
            stars = (TextView) itemView.findViewById(R.id.stars);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Uses the holder's current adapter position rather than the bound index, which
                // can differ after deletions. A row being removed has no position and is ignored.
                clickListener.onItemClick(mListData.get(getAdapterPosition()), getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onLongItemClick(mListData.get(getAdapterPosition()), getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Both callbacks receive the item and its position at the time of the click.
     */
    public interface OnItemClickListener {
        public void onItemClick(Share item, int position);

        public void onLongItemClick(Share item, int position);
    }
}
