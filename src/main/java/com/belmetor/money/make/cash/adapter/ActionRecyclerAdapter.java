/*
 * Lists a user's actions as cards, each with a picture, a name, a payment, and a status shown as a
 * colour, an icon and a label. The image address is built from a base URL that depends on the
 * action type. Pending actions show a live countdown in place of the date: the creation time is
 * converted to local text and then parsed back to find the ten-hour expiry. A CountDownTimer kept
 * on the view holder then updates six digit views every second and switches the card to the
 * rejected look when it ends.
 */
package com.belmetor.money.make.cash.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.Action;
import com.belmetor.money.make.cash.util.ImageUtils;
import com.belmetor.money.make.cash.util.NumberUtils;
import com.belmetor.money.make.cash.util.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ActionRecyclerAdapter extends RecyclerView.Adapter<ActionRecyclerAdapter.ActionViewHolder> {

    /**
     * Replaced by the constructor argument; getItemCount treats a null list as empty.
     */
    List<Action> mListData = Collections.emptyList();

    public ActionRecyclerAdapter(List<Action> list) {
        this.mListData = list;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_action_card, viewGroup, false);
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ActionViewHolder viewHolder, int i) {
        Context context = viewHolder.itemView.getContext();
        String imageUrl;
        // Campaign and App_Usage images are relative to the backend URL, Support_Credit and
        // Weekly_Lottery_Winner use the storage /img/actions/ folder, and any other type uses
        // /img/share/.
        if (mListData.get(i).getType().equals("Campaign") || mListData.get(i).getType().equals("App_Usage")) {
            imageUrl = context.getString(R.string.backend_base_url) + mListData.get(i).getImageUrl();
        } else if (mListData.get(i).getType().equals("Support_Credit") || mListData.get(i).getType().equals("Weekly_Lottery_Winner")) {
            imageUrl = context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/img/actions/" + mListData.get(i).getImageUrl();
        } else {
            imageUrl = context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/img/share/" + mListData.get(i).getImageUrl();
        }
        BitmapRequestBuilder<String, Bitmap> brb = Glide.with(viewHolder.itemView.getContext())
                .load(imageUrl)
                .asBitmap()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher);

        // Only Campaign images go through the circle-cropping target; other types load straight
        // into the plain view.
        if (mListData.get(i).getType().equals("Campaign")) {
            brb.into(ImageUtils.getCircleImageView(viewHolder.itemView.getContext(), viewHolder.pic));
        } else {
            brb.into(viewHolder.pic);
        }

        viewHolder.name.setText(mListData.get(i).getName());
        switch (mListData.get(i).getStatus()) {
            case "Completed":
                TextUtils.setTextColor(context, viewHolder.status, R.color.completed_text_color);
                ImageUtils.setImageViewDrawable(context, viewHolder.statusPic, R.drawable.ic_status_completed);
                viewHolder.status.setText(context.getString(R.string.status_completed_label));
                break;
            case "Rejected":
                TextUtils.setTextColor(context, viewHolder.status, R.color.rejected_text_color);
                ImageUtils.setImageViewDrawable(context, viewHolder.statusPic, R.drawable.ic_status_rejected);
                viewHolder.status.setText(context.getString(R.string.status_try_again_label));
                break;
            case "Pending":
                TextUtils.setTextColor(context, viewHolder.status, R.color.pending_text_color);
                ImageUtils.setImageViewDrawable(context, viewHolder.statusPic, R.drawable.ic_status_pending);
                viewHolder.status.setText(context.getString(R.string.status_pending_label));
                break;
        }
        // Converts a GMT "yyyy-MM-dd HH:mm:ss" timestamp into local "HH:mm:ss  EE, dd MMM" text.
        // That is exactly the pattern calcPendingMillisecondsRemaining parses, so the two patterns
        // must change together.
        String createdAt = TextUtils.convertDateToLocalDate(mListData.get(i).getCreatedAt(), "GMT", "yyyy-MM-dd HH:mm:ss", "HH:mm:ss  EE, dd MMM");
        // Pending cards show the countdown and hide the date; every other status does the reverse.
        viewHolder.counter.setVisibility(StringUtils.equals(mListData.get(i).getStatus(), "Pending") ? View.VISIBLE : View.GONE);
        viewHolder.date.setVisibility(!StringUtils.equals(mListData.get(i).getStatus(), "Pending") ? View.VISIBLE : View.GONE);
        if (StringUtils.equals(mListData.get(i).getStatus(), "Pending")) {
            handleCounterTimer(viewHolder, createdAt);
        } else {
            // A recycled holder's countdown would otherwise end on this item's card.
            if (viewHolder.pendingCountDownTimer != null) viewHolder.pendingCountDownTimer.cancel();
            viewHolder.date.setText(createdAt);
        }
        viewHolder.payment.setText(NumberUtils.createNumberWithFormat(mListData.get(i).getPayment(), "###.##", 2));
    }

    /**
     * Cancels any timer the holder still runs for an earlier item before starting a new one, so at
     * most one timer writes to a holder's views.
     */
    public void handleCounterTimer(ActionViewHolder viewHolder, String createdAt) {
        if (viewHolder.pendingCountDownTimer != null) {
            viewHolder.pendingCountDownTimer.cancel();
        }
        long diffInMs = calcPendingMillisecondsRemaining(createdAt);
        createCountDownTimer(viewHolder, diffInMs, createdAt);
    }

    /**
     * Returns the milliseconds left until ten hours after createdAt, or -1 if either parse fails.
     * The pattern has no year, so both times parse into the same default year; the current time is
     * formatted and reparsed for that reason, so the two sides compare alike. Example: created at
     * 08:00 and now 15:30 the same day gives 10 h minus 7.5 h, which is 9,000,000 ms.
     */
    public long calcPendingMillisecondsRemaining(String createdAt) {
        long diffInMs = -1;
        try {
            SimpleDateFormat localFormatter = new SimpleDateFormat("HH:mm:ss  EE, dd MMM");
            String curTime = localFormatter.format(new Date());
            Date currentDate = localFormatter.parse(curTime);
            localFormatter.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
            Date createdDate = localFormatter.parse(createdAt);
            // After parsing, the formatter's calendar holds the created time; it is cloned so that
            // adding hours leaves the formatter's own calendar alone.
            Calendar endCalendar = (Calendar) localFormatter.getCalendar().clone();
            // a pending action expires 10 hours after creation
            endCalendar.add(Calendar.HOUR, 10);
            // Negative once the ten hours have passed.
            diffInMs = endCalendar.getTimeInMillis() - currentDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diffInMs;
    }

    /**
     * A zero or negative diffInMs makes CountDownTimer call onFinish at once, so an expired or
     * unparsable pending action switches straight to the rejected look.
     */
    public void createCountDownTimer(final ActionViewHolder viewHolder, long diffInMs, final String createdAt) {
        viewHolder.pendingCountDownTimer = new CountDownTimer(diffInMs, 1000) {
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into two-digit fields. Example: 3,725,000 ms gives 1
                // hour, 62 minus 60 = 2 minutes and 3,725 minus 3,720 = 5 seconds, so "01", "02"
                // and "05"; each string's first and second characters go to the tens and units
                // digit views.
                String hours = String.format("%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                String minutes = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                );
                String seconds = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                ((TextView) viewHolder.counter.findViewById(R.id.hours_dig1)).setText(hours.substring(0, 1));
                ((TextView) viewHolder.counter.findViewById(R.id.hours_dig2)).setText(hours.substring(1));
                ((TextView) viewHolder.counter.findViewById(R.id.minutes_dig1)).setText(minutes.substring(0, 1));
                ((TextView) viewHolder.counter.findViewById(R.id.minutes_dig2)).setText(minutes.substring(1));
                ((TextView) viewHolder.counter.findViewById(R.id.seconds_dig1)).setText(seconds.substring(0, 1));
                ((TextView) viewHolder.counter.findViewById(R.id.seconds_dig2)).setText(seconds.substring(1));
            }

            // At expiry the card takes the same look as a Rejected action and shows the date
            // instead of the counter.
            public void onFinish() {
                viewHolder.counter.setVisibility(View.GONE);
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.date.setText(createdAt);
                TextUtils.setTextColor(viewHolder.itemView.getContext(), viewHolder.status, R.color.rejected_text_color);
                ImageUtils.setImageViewDrawable(viewHolder.itemView.getContext(), viewHolder.statusPic, R.drawable.ic_status_rejected);
                viewHolder.status.setText(viewHolder.itemView.getContext().getString(R.string.status_try_again_label));
            }
        }.start();
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    class ActionViewHolder extends RecyclerView.ViewHolder {

        /**
         * The live countdown for the item currently bound, if any; it is kept here so a rebind can
         * cancel it.
         */
        CountDownTimer pendingCountDownTimer;

        ImageView pic;

        TextView status;

        TextView name;

        TextView date;

        TextView payment;

        ImageView statusPic;

        /**
         * The grid holding the six countdown digit views.
         */
        GridLayout counter;

        public ActionViewHolder(View itemView) {
            super(itemView);
            pic = (ImageView) itemView.findViewById(R.id.pic);
            name = (TextView) itemView.findViewById(R.id.name);
            counter = (GridLayout) itemView.findViewById(R.id.counter);
            date = (TextView) itemView.findViewById(R.id.date);
            payment = (TextView) itemView.findViewById(R.id.price);
            status = (TextView) itemView.findViewById(R.id.status);
            statusPic = (ImageView) itemView.findViewById(R.id.statusPic);
        }
    }
}
