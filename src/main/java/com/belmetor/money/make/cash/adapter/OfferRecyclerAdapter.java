/*
 * Lists offers as cards with a round picture, a name, a star rating, a payment, and an expandable
 * panel holding HTML instructions and an action button. Expanded or collapsed state is kept per
 * adapter position in a sparse array: it is restored on bind, updated by the expand listener, and
 * shifted when an item is deleted so later rows keep their state. Clicks on the card or the
 * button, and long clicks, go with the item and its current position to one listener set from
 * outside.
 */
package com.belmetor.money.make.cash.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.Offer;
import com.belmetor.money.make.cash.util.ImageUtils;
import com.belmetor.money.make.cash.util.NumberUtils;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.github.aakira.expandablelayout.Utils;

import java.util.Collections;
import java.util.List;

public class OfferRecyclerAdapter extends RecyclerView.Adapter<OfferRecyclerAdapter.OfferViewHolder> {

    List<Offer> mListData = Collections.emptyList();

    Spannable strSpan;

    /**
     * Missing positions read as false, so every card starts collapsed.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();

    public OfferRecyclerAdapter(List<Offer> list) {
        this.mListData = list;
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_offer_card, viewGroup, false);
        return new OfferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OfferViewHolder viewHolder, final int i) {
        Context context = viewHolder.itemView.getContext();
        // With no image address nothing is loaded, and a recycled holder's last picture is cleared.
        if (mListData.get(i).getImageUrl() != null && !mListData.get(i).getImageUrl().isEmpty()) {
            Glide.with(context)
                    .load(context.getString(R.string.backend_base_url) + mListData.get(i).getImageUrl())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.mipmap.ic_launcher)
                    .into(ImageUtils.getCircleImageView(viewHolder.itemView.getContext(), viewHolder.pic));
        } else {
            Glide.clear(viewHolder.pic);
        }

        viewHolder.name.setText(mListData.get(i).getName());
        // Stars and payment are formatted by NumberUtils with the "#.##" and "###.##" patterns.
        viewHolder.stars.setText(new SpannableString(NumberUtils.createNumberWithFormat(mListData.get(i).getStars(), "#.##", 2)));
        viewHolder.payment.setText(new SpannableString(NumberUtils.createNumberWithFormat(mListData.get(i).getPayment(), "###.##", 2)));

        // Sets the arrow straight to the stored angle, without animation, so a recycled holder
        // does not keep another row's rotation.
        viewHolder.arrow.setRotation(expandState.get(i) ? 180f : 0f);
        // API 24 and later take the flag-accepting fromHtml; both branches render the same bold,
        // underlined heading followed by the item's user-flow HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.desc.setText(new SpannableStringBuilder()
                    .append(Html.fromHtml("<b><u>" + context.getString(R.string.offer_instructions_text) +
                            "</u>:</b><br>" + mListData.get(i).getConversionUserFlow(), Html.FROM_HTML_MODE_LEGACY)));
        } else {
            viewHolder.desc.setText(new SpannableStringBuilder()
                    .append(Html.fromHtml("<b><u>" + context.getString(R.string.offer_instructions_text) +
                            "</u>:</b><br>" + mListData.get(i).getConversionUserFlow())));
        }
        viewHolder.btnAction.setText(mListData.get(i).getBtnDesc());

        viewHolder.expandableLayout.setMinimumHeight(viewHolder.desc.getHeight() + viewHolder.btnAction.getHeight());
        viewHolder.expandableLayout.setInterpolator(new LinearInterpolator());
        viewHolder.expandableLayout.setExpanded(expandState.get(i));
        // The new state is recorded before the animation runs, under the holder's current position.
        viewHolder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                createRotateAnimator(viewHolder.arrow, 0f, 180f).start();
                expandState.put(viewHolder.getAdapterPosition(), true);
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(viewHolder.arrow, 180f, 0f).start();
                expandState.put(viewHolder.getAdapterPosition(), false);
            }
        });
        viewHolder.itemView.setTag(viewHolder);
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }


    /**
     * One instance handles clicks on both the whole card and the action button, so onItemClick
     * receives the clicked view to tell them apart.
     */
    class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView name;

        TextView stars;

        TextView payment;

        ImageView pic;

        WebView description;

        ExpandableRelativeLayout expandableLayout;

        View arrow;

        TextView desc;

        TextView restrictions;

        AppCompatButton btnAction;


        /**
         * Views inside the panel are looked up from expandableLayout, and the button gets the same
         * click handler as the card.
         */
        public OfferViewHolder(View itemView) {
            super(itemView);
            pic = (ImageView) itemView.findViewById(R.id.pic);
            name = (TextView) itemView.findViewById(R.id.name);
            stars = (TextView) itemView.findViewById(R.id.stars);
            payment = (TextView) itemView.findViewById(R.id.price);
            expandableLayout = (ExpandableRelativeLayout) itemView.findViewById(R.id.expandableLayout);
            arrow = itemView.findViewById(R.id.arrow);
            desc = (TextView) expandableLayout.findViewById(R.id.userFlow);
            restrictions = (TextView) expandableLayout.findViewById(R.id.restrictions);
            btnAction = (AppCompatButton) expandableLayout.findViewById(R.id.btnAction);
            btnAction.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than captured at bind time, since delete
            // shifts later items. A row being removed has no position and is ignored.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(v, mListData.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onLongItemClick(mListData.get(getAdapterPosition()), getAdapterPosition());
            // Returning true consumes the long press, so a normal click does not also fire.
            return true;
        }
    }

    /**
     * Returns the adapter's live list, not a copy.
     */
    public List<Offer> getItemList() {
        return mListData;
    }

    /**
     * Clears the list passed to the constructor in place, so the caller's list is emptied too, and
     * then redraws every row.
     */
    public void swap() {
        mListData.clear();
        notifyDataSetChanged();
    }

    /**
     * Shifts stored expand states down one place from the removed position. Example: with four
     * items, deleting 1 copies state 2 to key 1 and state 3 to key 2, and the entry at key 3 is
     * left as it was.
     */
    public void delete(int position) {
        mListData.remove(position);
        for (int k = position; k < mListData.size(); k++) expandState.put(k, expandState.get(k + 1));
        notifyItemRemoved(position);
    }

    /**
     * Null until set; clicks are ignored while it is null.
     */
    private OnItemClickListener clickListener;

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, Offer item, int position);

        public void onLongItemClick(Offer item, int position);
    }

    /**
     * Builds, but does not start, a 300 ms animation of the view's rotation property between the
     * two angles.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_OUT_SLOW_IN_INTERPOLATOR));
        return animator;
    }
}
