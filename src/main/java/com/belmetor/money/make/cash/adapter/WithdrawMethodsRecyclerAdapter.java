/*
 * Shows withdraw methods as cards, each with an expandable section holding either a withdraw form
 * or messages on why withdrawal is not yet allowed. onBindViewHolder loads the picture and
 * restores the section's open state from expandState, which is keyed by position. It then picks
 * the form when the shared User's completed offers and money meet the method's minimums, and the
 * messages otherwise. The form's fields depend on the method type, 1 to 3 as in WithdrawTypes. The
 * withdraw button runs validate on the fields, and only a form that passes reaches the click
 * listener. Tapping the card toggles the section for a synced user and otherwise goes to the
 * listener.
 */
package com.belmetor.money.make.cash.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.WithdrawMethod;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.util.ImageUtils;
import com.belmetor.money.make.cash.util.NumberUtils;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.github.aakira.expandablelayout.Utils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class WithdrawMethodsRecyclerAdapter extends RecyclerView.Adapter<WithdrawMethodsRecyclerAdapter.WithdrawMethodViewHolder> {
    Spannable strSpan;
    List<WithdrawMethod> mListData = Collections.emptyList();
    private OnItemClickListener clickListener;
    /**
     * Maps an adapter position to whether that row is open. Keys that were never set read as
     * false, so rows start closed. The state lives in the adapter because holders are reused
     * across positions.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();

    public WithdrawMethodsRecyclerAdapter(List<WithdrawMethod> data) {
        mListData = data;
    }

    @Override
    public WithdrawMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_withdraw_method_card, parent, false);
        WithdrawMethodViewHolder holder = new WithdrawMethodViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final WithdrawMethodViewHolder viewHolder, final int i) {
        final Context c = viewHolder.itemView.getContext();
        // No image request is made when the URL is null or empty, and a recycled holder's last
        // picture is cleared.
        if (mListData.get(i).getImageUrl() != null && !mListData.get(i).getImageUrl().isEmpty()) {
            BitmapRequestBuilder<String, Bitmap> brb = Glide.with(c).load(c.getString(R.string.api_base_url) + mListData.get(i).getImageUrl()).asBitmap().centerCrop().placeholder(R.mipmap.ic_launcher);
            // When the is_circle_withdraw_method_pic boolean resource is true, the load goes into
            // whatever ImageUtils.getCircleImageView returns for the holder's picture view,
            // instead of into the view itself.
            if (c.getResources().getBoolean(R.bool.is_circle_withdraw_method_pic)) {
                brb.into(ImageUtils.getCircleImageView(viewHolder.itemView.getContext(), viewHolder.pic));
            } else {
                brb.into(viewHolder.pic);
            }
        } else {
            Glide.clear(viewHolder.pic);
        }
        viewHolder.name.setText(mListData.get(i).getName());

        // Runs before the form or message choice, so the open state is restored whichever content
        // the section shows.
        onDrawExpandableLayout(viewHolder, i);
        // Both bounds are inclusive. With 3 minimum campaigns and a minimum withdraw of 5.0, a
        // user with 3 offers and 5.0 gets the form, and a user with 3 offers and 4.99 gets the
        // messages.
        if ((User.getInstance().getCurrentCompletedOffers() >= mListData.get(i).getMinCompletedCampaigns()) && !(User.getInstance().getMoney() < mListData.get(i).getMinWithdraw())) {
            //show form
            onDrawWithdrawForm(viewHolder, mListData.get(i));
        } else {
            //show error message
            onDrawErrorMsgLayout(viewHolder, mListData.get(i));
        }

        // Stores the holder on the item view, so code that has only the view can get back to it.
        viewHolder.itemView.setTag(viewHolder);

    }

    public void onDrawErrorMsgLayout(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        Context c = viewHolder.itemView.getContext();
        viewHolder.formLayout.setVisibility(View.GONE);
        viewHolder.messagesLayout.setVisibility(View.VISIBLE);
        // Each message is visible only for a rule the user fails, so one or both can show. Both
        // texts are set even when hidden. Example: with 3 minimum offers and 5 completed, but
        // money 2 below a minimum of 5, only the minimum-withdraw line shows.
        viewHolder.minCompletedOffersMessage.setVisibility((User.getInstance().getCurrentCompletedOffers() < withdraw.getMinCompletedCampaigns()) ? View.VISIBLE : View.GONE);
        viewHolder.minCompletedOffersMessage.setText(String.format(c.getResources().getString(R.string.min_complete_offers_text), String.valueOf(withdraw.getMinCompletedCampaigns())));
        viewHolder.minWithdrawMessage.setVisibility((User.getInstance().getMoney() < withdraw.getMinWithdraw()) ? View.VISIBLE : View.GONE);
        viewHolder.minWithdrawMessage.setText(String.format(c.getResources().getString(R.string.min_withdraw_text), NumberUtils.createNumberWithFormat(withdraw.getMinWithdraw(), "##.##", 2)));
    }

    /**
     * The listener is replaced on every bind and captures this holder. Open and close events record
     * state for the holder's current position.
     */
    public void onDrawExpandableLayout(final WithdrawMethodViewHolder viewHolder, final int position) {
        viewHolder.expandableLayout.setInterpolator(new LinearInterpolator());
        viewHolder.expandableLayout.setExpanded(expandState.get(position));
        viewHolder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                createRotateAnimator(viewHolder.arrow, 0f, 180f).start();
                // Reads the holder's current position rather than the bound one, so the flag lands
                // on the row's index after earlier rows were removed.
                expandState.put(viewHolder.getAdapterPosition(), true);
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(viewHolder.arrow, 180f, 0f).start();
                expandState.put(viewHolder.getAdapterPosition(), false);
            }
        });
        // Sets the rotation directly without animating, so a rebound row's arrow matches its
        // stored state: 180 when open, 0 when closed.
        viewHolder.arrow.setRotation(expandState.get(position) ? 180f : 0f);
    }

    public void onDrawWithdrawForm(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        viewHolder.formLayout.setVisibility(View.VISIBLE);
        viewHolder.messagesLayout.setVisibility(View.GONE);
        onDrawAccountEditTextField(viewHolder, withdraw);
        onDrawAmountField(viewHolder, withdraw);
    }

    public void onDrawAccountEditTextField(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        Context c = viewHolder.accountInputLayout.getContext();
        // Types 1 and 3 show the email field and hide the wm field; type 2 does the reverse. Any
        // other type only changes the hint.
        switch (withdraw.getType()) {
            case 1:
            case 3:
                viewHolder.account.setVisibility(View.VISIBLE);
                viewHolder.wm.setVisibility(View.GONE);
                // Type 1 gets the hint "<name> <part2>" and type 3 gets "<part1> <name>".
                if (withdraw.getType() == WithdrawTypes.Email_And_Amount.getValue()) {
                    viewHolder.accountInputLayout.setHint(withdraw.getName() + " " + c.getString(R.string.account_eddittext_hint_text_part2));
                } else if (withdraw.getType() == WithdrawTypes.Email_And_Spinner.getValue()) {
                    viewHolder.accountInputLayout.setHint(c.getString(R.string.wm_eddittext_hint_text_part1) + " " + withdraw.getName());
                }
                break;
            case 2:
                viewHolder.account.setVisibility(View.GONE);
                viewHolder.wm.setVisibility(View.VISIBLE);
                break;
            default:
                viewHolder.accountInputLayout.setHint(withdraw.getName() + " " + c.getString(R.string.account_eddittext_hint_text_part2));
                break;
        }

    }

    public void onDrawAmountField(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        Context c = viewHolder.accountInputLayout.getContext();
        // Types 1 and 2 take a typed amount, limited to four digits before the point and two
        // after. setFilters replaces any earlier filters on the field. Type 3 hides that field and
        // shows a spinner of the method's fixed options.
        switch (withdraw.getType()) {
            case 1:
                viewHolder.amount.setVisibility(View.VISIBLE);
                viewHolder.amount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 2)});
                viewHolder.amount_spinner.setVisibility(View.GONE);
                break;
            case 2:
                viewHolder.amount.setVisibility(View.VISIBLE);
                viewHolder.amount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 2)});
                viewHolder.amount_spinner.setVisibility(View.GONE);
                break;
            case 3:
                viewHolder.amount.setVisibility(View.GONE);
                viewHolder.amount_spinner.setVisibility(View.VISIBLE);
                // A new adapter on every bind makes a reused spinner show this method's options
                // rather than the previous row's.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, withdraw.getAvailableOptionsAsStringList());
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                viewHolder.amount_spinner.setAdapter(dataAdapter);
                break;
            default:
                break;
        }

    }

    public boolean validate(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        // The non-short-circuit & runs both checks, so errors on both fields appear at once. With
        // && the amount check would be skipped whenever the account check failed.
        return validateAccountField(viewHolder, withdraw) & validateAmountField(viewHolder, withdraw);
    }

    public boolean validateAccountField(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        boolean valid = true;
        switch (withdraw.getType()) {
            case 1:
            case 3:
                String email = viewHolder.account.getText().toString();
                // Empty text and text that fails Android's EMAIL_ADDRESS pattern both set the
                // error. A valid value clears any error left from an earlier try.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    viewHolder.account.setError(viewHolder.amount.getContext().getString(R.string.account_error_text));
                    valid = false;
                } else {
                    viewHolder.account.setError(null);
                }
                break;
            case 2:
                String wm = viewHolder.wm.getText().toString();
                // matches() must cover the whole text: a Z of either case, then exactly twelve
                // digits. "z123456789012" passes, and "Z12345" fails.
                Pattern pattern = Pattern.compile("Z[0-9]{12}$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(wm);
                if (!matcher.matches()) {
                    viewHolder.wm.setError(viewHolder.wm.getContext().getString(R.string.wm_error_text));
                    valid = false;
                } else {
                    viewHolder.wm.setError(null);
                }
                break;
            default:
                break;
        }

        return valid;
    }

    public boolean validateAmountField(WithdrawMethodViewHolder viewHolder, WithdrawMethod withdraw) {
        boolean valid = true;
        // Stays empty for an unknown type, which then fails as a missing amount.
        String amountText = "";
        switch (withdraw.getType()) {
            case 1:
            case 2:
                // A lone point, which the filter lets through, counts as no amount.
                amountText = StringUtils.removeEnd(viewHolder.amount.getText().toString(), ".");
                break;
            case 3:
                // The option text before the first "$" is parsed as the amount, so "10$" gives
                // "10". Text with no "$" is kept whole.
                amountText = StringUtils.substringBefore(viewHolder.amount_spinner.getSelectedItem().toString(), "$");
                break;
            default:
                break;
        }

        // A valid amount lies between the minimum withdraw and the user's money, both inclusive.
        // A range error on the spinner type goes on its selected option, as the amount field is hidden.
        if (amountText.isEmpty() || Double.valueOf(amountText) < withdraw.getMinWithdraw() || Double.valueOf(amountText) > User.getInstance().getMoney()) {
            valid = false;
            // An empty amount always reports its error on the typed amount field.
            if (amountText.isEmpty()) {
                viewHolder.amount.setError(viewHolder.amount.getContext().getString(R.string.amount_empty_error_text));
            } else if (Double.valueOf(amountText) < withdraw.getMinWithdraw() || Double.valueOf(amountText) > User.getInstance().getMoney()) {
                (withdraw.getType() == WithdrawTypes.Email_And_Spinner.getValue() ? (TextView) viewHolder.amount_spinner.getSelectedView() : viewHolder.amount).setError(String.format(viewHolder.amount.getContext().getString(R.string.amount_error_text), NumberUtils.createNumberWithFormat(withdraw.getMinWithdraw(), "##.##", 2), NumberUtils.createNumberWithFormat(User.getInstance().getMoney(), "###.##", 2)));
            } else {
                viewHolder.amount.setError(null);
            }
        }
        return valid;
    }

    @Override
    public int getItemCount() {
        return (null == mListData) ? 0 : mListData.size();
    }

    public List<WithdrawMethod> getItemList() {
        return mListData;
    }

    /**
     * Moves every stored open flag after the removed row down one place, so the flags follow their
     * items. Removing row 1 of three, where row 2 was open, leaves row 1 open.
     */
    public void delete(int position) {
        mListData.remove(position);
        for (int k = position; k < mListData.size(); k++) expandState.put(k, expandState.get(k + 1));
        notifyItemRemoved(position);
    }


    public void deleteAll() {
        // The size is read before the loop because each removal shrinks the list. A single range
        // notification then covers every former row.
        int listSize = mListData.size();
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                mListData.remove(0);
            }
            notifyItemRangeRemoved(0, listSize);
        }
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, WithdrawMethod item, int position);

        public void onLongItemClick(WithdrawMethod item, int position);
    }

    /**
     * Maps the int codes that the switches in this adapter compare against: literals 1 to 3, plus
     * getValue in a few places.
     */
    public enum WithdrawTypes {
        Email_And_Amount(1), WebMoney(2), Email_And_Spinner(3);

        private int value;

        private WithdrawTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public class WithdrawMethodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView pic;
        TextView name;
        View arrow;
        TextInputLayout accountInputLayout;
        EditText account;
        EditText wm;
        EditText amount;
        Spinner amount_spinner;
        LinearLayout formLayout;
        LinearLayout messagesLayout;
        TextView minCompletedOffersMessage;
        TextView minWithdrawMessage;
        ExpandableRelativeLayout expandableLayout;
        AppCompatButton withdraw_btn;

        public WithdrawMethodViewHolder(View itemView) {
            super(itemView);

            pic = (ImageView) itemView.findViewById(R.id.pic);
            name = (TextView) itemView.findViewById(R.id.name);
            arrow = itemView.findViewById(R.id.arrow);
            accountInputLayout = (TextInputLayout) itemView.findViewById(R.id.account_input_layout);
            account = (EditText) itemView.findViewById(R.id.input_account);
            wm = (EditText) itemView.findViewById(R.id.input_wm);
            amount = (EditText) itemView.findViewById(R.id.input_amount);
            amount_spinner = (Spinner) itemView.findViewById(R.id.spinner_amount);
            formLayout = (LinearLayout) itemView.findViewById(R.id.formLayout);
            messagesLayout = (LinearLayout) itemView.findViewById(R.id.errorMsg);
            // The message views are searched for within messagesLayout, and the button within
            // formLayout.
            minCompletedOffersMessage = (TextView) messagesLayout.findViewById(R.id.minCompletedOffers);
            minWithdrawMessage = (TextView) messagesLayout.findViewById(R.id.minWithdrawMsg);
            expandableLayout = (ExpandableRelativeLayout) itemView.findViewById(R.id.expandableLayout);
            // Every new holder starts collapsed until onDrawExpandableLayout restores the stored
            // state.
            expandableLayout.setExpanded(false);
            withdraw_btn = (AppCompatButton) formLayout.findViewById(R.id.btn_withdraw);
            // onClick reads this tag to get the holder it passes to validate.
            withdraw_btn.setTag(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // One holder handles both the card and the button, and onClick tells them apart by
            // view id.
            withdraw_btn.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Without a listener, clicks do nothing, including expand and collapse; so do clicks
            // on a row being removed, which has no position.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                switch (v.getId()) {
                    case R.id.btn_withdraw:
                        if (validate((WithdrawMethodViewHolder) v.getTag(), mListData.get(getAdapterPosition()))) {
                            clickListener.onItemClick(v, mListData.get(getAdapterPosition()), getAdapterPosition());
                        }
                        break;
                    default:
                        // A synced user's card tap only opens or closes the section. Otherwise the
                        // tap goes to the listener with the card view.
                        if (User.getInstance().isSynced()) {
                            expandableLayout.toggle();
                        } else {
                            clickListener.onItemClick(v, mListData.get(getAdapterPosition()), getAdapterPosition());
                        }
                        break;
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onLongItemClick(mListData.get(getAdapterPosition()), getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }


    }

    /**
     * Rotates the arrow over 300 ms with the library's linear-out-slow-in interpolator.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        // Animates the view's "rotation" property from one angle to the other, in degrees.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_OUT_SLOW_IN_INTERPOLATOR));
        return animator;
    }

    /**
     * Decides from the text the edit would give. Returning "" drops the inserted text; null keeps
     * it.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        /**
         * Built once per filter in the constructor. filter matches the whole resulting text
         * against it.
         */
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // For (4, 2) this builds "[0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)?", which also allows
            // empty text. So "1234" accepts no more digits, and "12.34" accepts no more decimals.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the text as it would be after the edit: source[start, end) replaces
            // dest[dstart, dend). Pastes and deletions are therefore checked on their result.
            // Typing "5" at the end of "12.34" gives "12.345", which fails, so the edit is
            // dropped.
            Matcher matcher = mPattern.matcher(new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()));
            if (!matcher.matches())
                return "";
            return null;
        }

    }

}
