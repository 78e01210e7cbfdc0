/*
 * Shows a list of Withdraw records as rows inflated from item_money_card in a RecyclerView. Each
 * new row gets a WithdrawViewHolder that looks up its six child views once. onBindViewHolder then
 * fills those views for a position: a remote image loaded with Glide into a circular view, the
 * name and destination account, the date, a status label with matching color and icon, and the
 * formatted amount. The adapter keeps the caller's list by reference, so any change to that list
 * is what later binds show.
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
import com.belmetor.money.make.cash.domain.Withdraw;
import com.belmetor.money.make.cash.util.ImageUtils;
import com.belmetor.money.make.cash.util.NumberUtils;
import com.belmetor.money.make.cash.util.TextUtils;

import java.util.Collections;
import java.util.List;

public class WithdrawRecyclerAdapter extends RecyclerView.Adapter<WithdrawRecyclerAdapter.WithdrawViewHolder> {
    /**
     * Starts as an empty list, but the constructor replaces it with whatever it is given, which
     * may be null; getItemCount handles that case.
     */
    List<Withdraw> mListData = Collections.emptyList();

    /**
     * Caches view lookups so that binding a recycled row does not search the layout again.
     */
    class WithdrawViewHolder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;
        TextView date;
        TextView payment;
        TextView status;
        ImageView statusPic;

        public WithdrawViewHolder(View itemView) {
            super(itemView);
            pic = (ImageView) itemView.findViewById(R.id.pic);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.date);
            // The amount field is bound to the view with id price.
            payment = (TextView) itemView.findViewById(R.id.price);
            status = (TextView) itemView.findViewById(R.id.status);
            statusPic = (ImageView) itemView.findViewById(R.id.statusPic);
        }
    }

    public WithdrawRecyclerAdapter(List<Withdraw> listData) {
        this.mListData = listData;
    }

    @Override
    public WithdrawViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout parameters resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_money_card, parent, false);
        WithdrawViewHolder holder = new WithdrawViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(WithdrawViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        // The URL joins the base URL, the storage path, "/img/withdraw/" and getImageUrl; for a
        // Withdraw whose method is "Paypal" this ends in "/img/withdraw/paypal.png". The launcher
        // icon is shown until the bitmap arrives.
        Glide.with(holder.itemView.getContext())
                .load(context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/img/withdraw/" + mListData.get(position).getImageUrl())
                .asBitmap()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .into(ImageUtils.getCircleImageView(holder.itemView.getContext(), holder.pic));

        // Puts the method name and the account on two lines.
        holder.name.setText(mListData.get(position).getName() + "\nTo: " + mListData.get(position).getAccountId());
        holder.date.setText(mListData.get(position).getCreatedAt());

        // getStatus has already turned underscores into spaces, so a stored "Contact_Us" matches
        // the "Contact Us" case. Any other status matches no case and leaves the status text,
        // color and icon as an earlier bind of this holder set them.
        switch (mListData.get(position).getStatus()) {
            case "Completed":
                TextUtils.setTextColor(context, holder.status, R.color.completed_text_color);
                ImageUtils.setImageViewDrawable(context, holder.statusPic, R.drawable.ic_status_completed);
                holder.status.setText(context.getString(R.string.status_completed_label));
                break;
            case "Pending":
                TextUtils.setTextColor(context, holder.status, R.color.pending_text_color);
                ImageUtils.setImageViewDrawable(context, holder.statusPic, R.drawable.ic_status_pending);
                holder.status.setText(context.getString(R.string.status_pending_label));
                break;
            case "Rejected":
                TextUtils.setTextColor(context, holder.status, R.color.rejected_text_color);
                ImageUtils.setImageViewDrawable(context, holder.statusPic, R.drawable.ic_status_rejected);
                holder.status.setText(context.getString(R.string.status_rejected_label));
                break;
            case "Contact Us":
                TextUtils.setTextColor(context, holder.status, R.color.contact_us_text_color);
                ImageUtils.setImageViewDrawable(context, holder.statusPic, R.drawable.ic_status_contact_us);
                holder.status.setText(context.getString(R.string.withdraw_contact_us));
                break;
        }

        // Withdraw.getPayment returns the withdrawn value, not the payment passed to BaseDomain.
        holder.payment.setText(NumberUtils.createNumberWithFormat(mListData.get(position).getPayment(), "###.##", 2));
    }

    @Override
    public int getItemCount() {
        // Reports zero rows when the adapter was built with a null list.
        return (null == mListData) ? 0 : mListData.size();
    }
}
