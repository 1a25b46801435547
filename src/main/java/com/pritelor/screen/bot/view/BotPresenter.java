/*
 * Runs a bot chat screen. It loads the bot named by the navigation id, streams the stored
 * conversation to the view in reversed batches, and then follows live query results and pending
 * status. Typed text, resends and suggestion taps go through the query use case, but their
 * subscriptions ignore results; replies reach the view through the active-messages streams
 * subscribed in trackPending and after the history load. Shared state is the cached mBot, the user
 * guid and picture from refreshUser, and mMessages, which addMessage uses to choose between update
 * and add. attachView registers a connectivity receiver that detachView unregisters, and
 * detachView also disposes every subscription it can still reach.
 */
package com.pritelor.screen.bot.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.presenter.MvpPresenter;
import com.pritelor.core.view.chat.ChatMessage;
import com.pritelor.core.view.chat.ChatMessageData;
import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.data.BotUtil;
import com.pritelor.screen.bot.domain.Bot;
import com.pritelor.screen.bot.domain.DomainBotMessage;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BotPresenter extends MvpPresenter<BotView> {
  private static final String TAG = "BotPresenter";
  /**
   * Batch size for the history load: each group of up to this many messages is reversed and then
   * prepended to the view as a single list.
   */
  private static final int ALL_MESSAGE_WINDOW_SIZE = 50;

  private final AttendeeApi mAttendeeApi;
  private final BotMessageHelper mBotMessageHelper;
  private final BotComponent mBotComponent;
  private final Nav mNav;
  private final Context mContext;

  private Bot mBot = null;
  private Disposable mMessagesSubscription;
  /**
   * Keyed by message guid. Puts happen inside the history pipeline's map step, which runs on the
   * io scheduler, while reads happen on the main thread, hence the concurrent map.
   */
  private Map<String, ChatMessage> mMessages = new ConcurrentHashMap<>();
  /**
   * Held weakly so this list does not keep disposables alive by itself; detachView disposes only
   * those still reachable and not yet disposed.
   */
  private List<WeakReference<Disposable>> mWeakSendSubscriptions = new ArrayList<>();
  private Uri mUserPicture;
  private String mUserGuid;

  BotPresenter(
      Context context,
      BotComponent botComponent,
      AttendeeApi attendeeApi,
      Nav nav) {
    mContext = context;
    mBotComponent = botComponent;
    mNav = nav;
    mAttendeeApi = attendeeApi;
    mBotMessageHelper = new BotMessageHelper(botComponent.getConfig());
    // Runs before any load or query so that mUserGuid is already set when messages are fetched or
    // sent.
    refreshUser();
  }

  @Override
  public void attachView(@NonNull BotView view) {
    super.attachView(view);

    // Registered on every attach; detachView must unregister it, so attach and detach calls have
    // to stay paired.
    mContext.registerReceiver(networkStatus, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void detachView() {
    super.detachView();

    // unregister connectivity checker
    mContext.unregisterReceiver(networkStatus);

    // dispose subscriptions
    if (mMessagesSubscription != null && !mMessagesSubscription.isDisposed()) {
      mMessagesSubscription.dispose();
    }

    if (!mWeakSendSubscriptions.isEmpty()) {
      for (WeakReference<Disposable> weakSubscription : mWeakSendSubscriptions) {
        Disposable subscription = weakSubscription.get();

        if (subscription != null && !subscription.isDisposed()) {
          subscription.dispose();
        }
      }
    }
  }

  /**
   * getBot caches mBot before loadMessages runs. Pending tracking starts right away, without
   * waiting for the bot to load.
   */
  public void load() {
    Disposable subscription = getBot()
        .subscribe(
            bot -> loadMessages(bot),
            throwable -> showError(throwable)
        );

    mWeakSendSubscriptions.add(new WeakReference<>(subscription));

    trackPending();
  }

  /**
   * The picture is replaced only when the profile URL has a value, so an empty URL keeps the
   * earlier picture. The guid falls back to the anonymous guid when the attendee yields none.
   */
  void refreshUser() {
    // get user avatar for photo
    String avatarUrl = mAttendeeApi.getProfile().getPictureUrl();
    if (Util.hasValue(avatarUrl)) {
      mUserPicture = Uri.parse(avatarUrl);
    }

    // get user guid for message retrieval
    Attendee attendee = mAttendeeApi.getCurrentAttendee();
    mUserGuid = BotUtil.getGuid(attendee);
    if (mUserGuid == null) {
      mUserGuid = BotUtil.getAnonymousGuid(mContext);
    }
  }

  void sendMessage(String text) {
    BotView view = getView();
    // Sends are dropped while the view is detached, before the bot has loaded, or when the text is
    // empty.
    if (view != null && mBot != null && !TextUtils.isEmpty(text)) {

      // clear the editText
      view.clearInput();

      // query
      Disposable subscription = mBotComponent.provideQueryBotUseCase().query(mUserGuid, mBot, text)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              o -> {
              }, // onNext
              throwable -> Log.d(TAG, throwable.toString()) // onError
          );

      mWeakSendSubscriptions.add(new WeakReference<>(subscription));
    }
  }

  /**
   * Removing the guid from both the view and the map means that if a message with that guid
   * arrives again, addMessage adds it rather than updating it.
   */
  void resendMessage(@NonNull ChatMessage message) {
    removeMessage(message);
    mMessages.remove(message.getGuid());

    Disposable subscription = mBotComponent.provideQueryBotUseCase().requery(mUserGuid, mBot, message.getGuid())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            o -> {
            }, // onNext
            throwable -> Log.d(TAG, throwable.toString())); // onError

    mWeakSendSubscriptions.add(new WeakReference<>(subscription));
  }

  void onActionMessage(@NonNull ChatMessage message, @NonNull Uri uri) {
    BotView view = getView();
    if (view != null) {
      String scheme = mContext.getString(R.string.app_url_scheme);
      String uriScheme = uri.getScheme();

      // Navigate within the app.
      if (TextUtils.isEmpty(uriScheme) || scheme.equals(uriScheme)) {
        ReplaceInfoUtil.post(new Nav(uri));
      } else {
        // Navigate to an external URI.
        Activity act = view.getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(act.getPackageManager()) != null) {
          act.startActivity(intent);
        }
      }
    }
  }

  void onSuggestionMessage(@NonNull ChatMessage message) {
    // query
    Disposable subscription = mBotComponent.provideQueryBotUseCase().query(mUserGuid, mBot, message.getText())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            o -> {
            }, // onNext
            throwable -> Log.d(TAG, throwable.toString()) // onError
        );

    mWeakSendSubscriptions.add(new WeakReference<>(subscription));
  }

  private Flowable<Bot> getBot() {
    return mBotComponent.provideBotUseCase().getBot(mNav.getId())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map(bot -> {
          mBot = bot;
          return bot;
        });
  }

  private void trackPending() {
    // Each active message stream is flattened into single messages. Every emission switches the
    // view: a PENDING status shows loading, and any other status shows content.
    Disposable subscription = mBotComponent.provideQueryBotUseCase().getActiveMessages()
        .flatMap(messageStream -> messageStream.toObservable())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            message -> {
              BotView view = getView();

              if (view != null) {
                if (DomainBotMessage.PENDING.equals(message.getMessageStatus())) {
                  view.showLoading();
                } else {
                  view.showContent();
                }
              }
            }, // onNext
            throwable -> Log.d(TAG, throwable.toString()) // onError
        );

    mWeakSendSubscriptions.add(new WeakReference<>(subscription));
  }

  final void showError(Throwable errorResponse) {
    BotView view = getView();
    if (view != null) {
      view.showError(errorResponse);
    }
  }

  final void loadMessages(Bot bot) {
    BotView view = getView();

    // A new history load starts only when there is no current load subscription or that
    // subscription has been disposed, so repeated calls do not stack loads.
    if (view != null && (mMessagesSubscription == null || mMessagesSubscription.isDisposed())) {
      // retrieve all messages for display
      mMessagesSubscription = mBotComponent.provideMessageBotUseCase().getAllMessages(mUserGuid, bot, true)
          .map(domainBotMessage -> transformMessage(domainBotMessage))
          .map(message -> {
            // Add message.
            mMessages.put(message.getGuid(), message);
            return message;
          })
          .buffer(ALL_MESSAGE_WINDOW_SIZE)
          .map(messages -> {
            // reverse the order of messages per buffer
            Collections.reverse(messages);
            return messages;
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              messages -> prependMessages(messages), // onNext
              throwable -> showError(throwable), // onError
              () -> {
                // Live streams are subscribed only after the history completes, so live replies
                // are added after the full history is on screen.
                Disposable subscription = mBotComponent.provideQueryBotUseCase().getActiveMessages()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        messageStream -> addUserQueryMessage(messageStream), // onNext
                        throwable -> Log.d(TAG, throwable.toString()) // onError
                    );

                mWeakSendSubscriptions.add(new WeakReference<>(subscription));
              }
          );
    }
  }

  final void prependMessages(List<ChatMessage> messages) {
    BotView view = getView();

    if (view != null) {
      view.prependMessages(messages);
    }
  }

  private void removeMessage(ChatMessage message) {
    BotView view = getView();
    if (view != null) {
      view.removeMessage(message);
    }
  }

  // only non-simple messages get a message data stream
  final ChatMessage transformMessage(DomainBotMessage message) {
    Flowable<ChatMessageData> messageObservable = null;

    // SIMPLE messages get a null data stream. Every other type has its data derived from a
    // single-item stream holding this message.
    if (!DomainBotMessage.SIMPLE.equals(message.getMessageType())) {
      messageObservable = mBotMessageHelper.transformMessageData(Flowable.just(message));
    }

    return transformMessage(message, messageObservable);
  }

  // used to observe the incoming message
  final void addUserQueryMessage(Flowable<DomainBotMessage> queryObservable) {
    // The first message builds the ChatMessage, while the helper receives the whole stream so
    // later emissions can feed its data. A stream that completes empty makes firstOrError fail,
    // and that error is only logged.
    Disposable subscription = queryObservable
        .firstOrError() // collect the first item on the stream, complete after publishing
        .map(message -> {
          Flowable<ChatMessageData> messageObservable = mBotMessageHelper.transformMessageData(queryObservable);

          return transformMessage(message, messageObservable);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            message -> addMessage(message), // onNext
            throwable -> Log.d(TAG, throwable.toString()) // onError
        );

    mWeakSendSubscriptions.add(new WeakReference<>(subscription));
  }

  /**
   * Only the history load writes to mMessages, so a live message whose guid was not in the loaded
   * history is always added, never updated.
   */
  final void addMessage(ChatMessage message) {
    BotView view = getView();
    if (view != null) {
      // update existing message
      if (mMessages.containsKey(message.getGuid())) {
        view.updateMessage(message);
      } else { // add new message
        view.addMessage(message);
      }
    }
  }

  private ChatMessage transformMessage(DomainBotMessage message, @Nullable Flowable<ChatMessageData> messageObservable) {
    String guid = message.getGuid();
    String senderGuid = message.getSenderGuid();
    Uri avatar = null;
    int icon = R.drawable.placeholder_generic_attendee;
    int messageType = getMessageType(message);
    String messageText = message.getText();
    String messageStatus = mBotMessageHelper.getMessageStatus(message.getMessageStatus());

    // A sender matching the user guid or the anonymous guid gets the user type and the user
    // picture. A sender matching the bot gets the bot avatar and the bot icon. Any other sender
    // keeps a null avatar and the placeholder icon. This step reads mBot, so the bot must already
    // be loaded.
    if (senderGuid.equals(mUserGuid) || senderGuid.equals(BotUtil.getAnonymousGuid(mContext))) {
      messageType = getUserMessageType(message);
      avatar = mUserPicture;
    } else if (senderGuid.equals(mBot.getGuid())) {
      avatar = mBot.getAvatar();
      icon = R.drawable.bot_navigation_avatar;
    }

    return new ChatMessage(guid, senderGuid, avatar, icon, messageType, messageText, messageStatus, messageObservable);
  }

  /**
   * Types not listed in the switch keep the default value of 1.
   */
  private int getMessageType(DomainBotMessage message) {
    // set the message type a basic "displayed" message or specialized bot message type
    int messageType = 1;

    switch (message.getMessageType()) {
      case DomainBotMessage.COMPOUND:
        messageType = 16;
        break;
      case DomainBotMessage.ACTION:
        messageType = ChatMessage.TYPE_ACTION;
        break;
      case DomainBotMessage.SUGGESTION:
        messageType = ChatMessage.TYPE_SUGGESTION;
        break;
    }

    return messageType;
  }

  /**
   * The same switch as getMessageType, with FLAG_USER ORed into every result, including the
   * default.
   */
  private int getUserMessageType(DomainBotMessage message) {
    // same types as getMessageType, with the user message bit set
    int messageType = ChatMessage.FLAG_USER | 1;

    switch (message.getMessageType()) {
      case DomainBotMessage.COMPOUND:
        messageType = ChatMessage.FLAG_USER | 16;
        break;
      case DomainBotMessage.ACTION:
        messageType = ChatMessage.FLAG_USER | ChatMessage.TYPE_ACTION;
        break;
      case DomainBotMessage.SUGGESTION:
        messageType = ChatMessage.FLAG_USER | ChatMessage.TYPE_SUGGESTION;
        break;
    }

    return messageType;
  }

  /**
   * Every connectivity broadcast first switches the view to content. The connection flag is then
   * set to the inverse of EXTRA_NO_CONNECTIVITY, so a broadcast without that extra counts as
   * connected.
   */
  private BroadcastReceiver networkStatus = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      BotView view = getView();
      if (view != null) {
        view.showContent();
        view.setHasConnection(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
      }
    }
  };
}
