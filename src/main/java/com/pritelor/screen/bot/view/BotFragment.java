/*
 * Chat screen for one bot: it builds a BotPresenter from the screen's Nav, attaches itself as the
 * view and then calls load. The presenter pushes ChatMessage objects in through prepend, add,
 * update and remove calls, which edit an ordered list shown by a RecyclerView adapter. A message
 * may carry a stream of ChatMessageData. The fragment subscribes to that stream per guid, keeps
 * the latest value in a map and redraws the row, so row binding prefers the streamed status and
 * text over the message's own. Taps on rows and on result items go back to the presenter to
 * resend, follow a suggestion or open a link.
 */
package com.pritelor.screen.bot.view;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelor.core.model.Product;
import com.pritelor.core.view.chat.ChatMessage;
import com.pritelor.core.view.chat.ChatMessageData;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bot chat screen (nav "/bot?id=<bot id>"): the conversation, an input and a send button, and
 * an offline banner.
 */
public class BotFragment extends AzimovFragmentImpl implements BotView {
    private static final String TAG = "BotFragment";

    /**
     * Built in onViewCreated after the click listeners are set; the listeners read it only when
     * tapped.
     */
    private BotPresenter mPresenter;
    /**
     * Messages in display order, oldest first; adapter positions are indices into this list.
     */
    private final List<ChatMessage> mMessages = new ArrayList<>();
    /** Latest data of each message, by guid, from its data stream. */
    private final Map<String, ChatMessageData> mMessageData = new HashMap<>();
    /**
     * At most one live data subscription per guid, disposed when the message is replaced or
     * removed, and in onDestroyView.
     */
    private final Map<String, Disposable> mDataSubscriptions = new HashMap<>();
    private final MessageAdapter mAdapter = new MessageAdapter();

    private RecyclerView mList;
    private EditText mInput;
    private View mSend;
    private View mLoading;
    private View mOffline;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (RecyclerView) view.findViewById(R.id.bot_messages);
        mInput = (EditText) view.findViewById(R.id.bot_input);
        mSend = view.findViewById(R.id.bot_send);
        mLoading = view.findViewById(R.id.bot_loading);
        mOffline = view.findViewById(R.id.bot_offline);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);

        mSend.setOnClickListener(v -> mPresenter.sendMessage(mInput.getText().toString()));
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The editor action also checks the send button, so while offline the IME send
                // action is consumed but sends nothing.
                if (mSend.isEnabled()) {
                    mPresenter.sendMessage(mInput.getText().toString());
                }
                return true;
            }
            return false;
        });

        // Without a Nav, a bare "/bot" path is used, which carries no bot id.
        Nav nav = getNav() != null ? getNav() : new Nav("/bot");
        mPresenter = new BotPresenter(Controller.getContext(), Product.getInstance().getBotComponent(),
                AttendeeApi.getInstance(), nav);
        mPresenter.attachView(this);
        mPresenter.load();
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached, every data stream disposed and all lists cleared, so a
        // re-created view starts from an empty conversation.
        mPresenter.detachView();
        for (Disposable subscription : mDataSubscriptions.values()) {
            subscription.dispose();
        }
        mDataSubscriptions.clear();
        mMessageData.clear();
        mMessages.clear();
        super.onDestroyView();
    }

    @Override
    public void clearInput() {
        mInput.setText("");
    }

    @Override
    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void showContent() {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void showError(Throwable throwable) {
        Log.e(TAG, "bot error", throwable);
        mLoading.setVisibility(View.GONE);
        Toast.makeText(getContext(), R.string.bot_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void prependMessages(List<ChatMessage> messages) {
        // The batch is inserted at index 0 in its given order. For example, 3 shown messages plus
        // 2 prepended leave the new ones at positions 0 and 1 and the old ones at 2 to 4.
        mMessages.addAll(0, messages);
        for (ChatMessage message : messages) {
            observeData(message);
        }
        mAdapter.notifyItemRangeInserted(0, messages.size());
    }

    @Override
    public void addMessage(ChatMessage message) {
        mMessages.add(message);
        observeData(message);
        // Notify first, then scroll to the new last position so the newest message is visible.
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        mList.scrollToPosition(mMessages.size() - 1);
    }

    @Override
    public void updateMessage(ChatMessage message) {
        int index = indexOf(message.getGuid());
        // An update for a guid that is not shown is treated as a new message appended at the end.
        if (index < 0) {
            addMessage(message);
            return;
        }
        mMessages.set(index, message);
        // Subscribes again because the replacement may bring a different data stream; observeData
        // disposes the old one.
        observeData(message);
        mAdapter.notifyItemChanged(index);
    }

    @Override
    public void removeMessage(ChatMessage message) {
        int index = indexOf(message.getGuid());
        // The subscription and cached data for the guid are dropped even when no row with that
        // guid is shown.
        if (index >= 0) {
            mMessages.remove(index);
            mAdapter.notifyItemRemoved(index);
        }
        Disposable subscription = mDataSubscriptions.remove(message.getGuid());
        if (subscription != null) {
            subscription.dispose();
        }
        mMessageData.remove(message.getGuid());
    }

    @Override
    public void setHasConnection(boolean hasConnection) {
        mOffline.setVisibility(hasConnection ? View.GONE : View.VISIBLE);
        // Sending is disabled while offline; the IME send action checks this too.
        mSend.setEnabled(hasConnection);
    }

    /**
     * Linear search by guid; returns -1 when the guid is absent.
     */
    private int indexOf(String guid) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getGuid().equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    /** Follows the message's data stream, redrawing its row on each new state. */
    private void observeData(ChatMessage message) {
        final String guid = message.getGuid();
        // Any earlier stream for this guid is disposed and its cached data dropped, so a row never
        // shows data from a replaced message.
        Disposable old = mDataSubscriptions.remove(guid);
        if (old != null) {
            old.dispose();
        }
        mMessageData.remove(guid);
        // A message without a data stream is drawn from its own fields only.
        if (message.getData() == null) {
            return;
        }
        // Subscribed on the io scheduler and delivered on the main thread, where the adapter and
        // the maps are touched.
        mDataSubscriptions.put(guid, message.getData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    mMessageData.put(guid, data);
                    // The position is looked up again on each emission, because rows may have
                    // moved or been removed since subscribing.
                    int index = indexOf(guid);
                    if (index >= 0) {
                        mAdapter.notifyItemChanged(index);
                    }
                }, throwable -> Log.d(TAG, throwable.toString())));
    }

    private void onMessageClick(ChatMessage message, @Nullable ChatMessageData data, String status) {
        // A user message reacts only when failed, by resending. A bot suggestion, or an action
        // message whose data has a Uri, goes to the presenter. Every other tap is ignored.
        if (message.isUserMessage()) {
            if (ChatMessage.STATUS_FAILED.equals(status)) {
                mPresenter.resendMessage(message);
            }
        } else if (message.getType() == ChatMessage.TYPE_SUGGESTION) {
            mPresenter.onSuggestionMessage(message);
        } else if (message.getType() == ChatMessage.TYPE_ACTION && data != null && data.getUri() != null) {
            mPresenter.onActionMessage(message, data.getUri());
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_bot_message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            holder.bind(mMessages.get(position));
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }
    }

    private class MessageHolder extends RecyclerView.ViewHolder {
        private final LinearLayout mRow;
        private final ImageView mAvatar;
        private final TextView mText;
        private final LinearLayout mItems;
        private final TextView mStatus;

        MessageHolder(View view) {
            super(view);
            mRow = (LinearLayout) view.findViewById(R.id.bot_message_row);
            mAvatar = (ImageView) view.findViewById(R.id.bot_message_avatar);
            mText = (TextView) view.findViewById(R.id.bot_message_text);
            mItems = (LinearLayout) view.findViewById(R.id.bot_message_items);
            mStatus = (TextView) view.findViewById(R.id.bot_message_status);
        }

        void bind(final ChatMessage message) {
            final ChatMessageData data = mMessageData.get(message.getGuid());
            // Once any data has arrived for the guid, its streamed status wins over the status on
            // the message.
            final String status = data != null ? data.getStatus() : message.getStatus();

            // The user's messages sit on the right with the avatar after the text.
            mRow.setGravity(message.isUserMessage() ? Gravity.END : Gravity.START);
            // The mirroring is done by layout direction rather than child order, so one row layout
            // serves both sides.
            mRow.setLayoutDirection(message.isUserMessage() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

            Uri avatar = message.getAvatar();
            String scheme = avatar == null ? null : avatar.getScheme();
            // Web avatars load through ImageUtil with the icon as placeholder; other URIs are set
            // directly; with no avatar the icon is shown.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                ImageUtil.PopulateImageView.with(mAvatar, avatar.toString())
                        .placeholder(getResources().getDrawable(message.getIconRes()))
                        .run();
            } else if (avatar != null) {
                mAvatar.setImageURI(avatar);
            } else {
                mAvatar.setImageResource(message.getIconRes());
            }

            // Streamed text, such as the invalid-compound notice, replaces the message text when
            // present.
            mText.setText(data != null && data.getText() != null ? data.getText() : message.getText());

            // Rows are recycled, so old result views are removed before new ones are added.
            mItems.removeAllViews();
            if (data != null) {
                for (final ChatMessageData.Item item : data.getItems()) {
                    TextView itemView = new TextView(mItems.getContext());
                    itemView.setPadding(0, 8, 0, 8);
                    // Either the title alone, or the title and subtitle on two lines.
                    itemView.setText(item.getSubtitle() == null ? item.getTitle() : item.getTitle() + "\n" + item.getSubtitle());
                    if (item.getLink() != null) {
                        itemView.setOnClickListener(v -> mPresenter.onActionMessage(message, item.getLink()));
                    }
                    mItems.addView(itemView);
                }
            }

            // A status label shows only on the user's own messages; any other status hides it.
            if (message.isUserMessage() && ChatMessage.STATUS_PENDING.equals(status)) {
                mStatus.setText(R.string.bot_status_pending);
                mStatus.setVisibility(View.VISIBLE);
            } else if (message.isUserMessage() && ChatMessage.STATUS_FAILED.equals(status)) {
                mStatus.setText(R.string.bot_status_failed);
                mStatus.setVisibility(View.VISIBLE);
            } else {
                mStatus.setVisibility(View.GONE);
            }

            // The click captures data and status as bound; a later emission rebinds the row and
            // replaces this listener.
            itemView.setOnClickListener(v -> onMessageClick(message, data, status));
        }
    }
}
