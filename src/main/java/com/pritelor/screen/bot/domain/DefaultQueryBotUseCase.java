/*
 * Sends a user's query to a bot. The query is first saved as a pending message. Each of the bot's
 * sources is then asked in turn, each reply is stored, and the saved query is updated from the
 * replies. Each call returns a stream of message streams. The same streams are also pushed into
 * one shared replay subject, which getActiveMessages exposes to observers that subscribe later.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;

import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.data.BotApiServiceResponse;
import com.pritelor.screen.bot.data.BotUtil;
import com.selbero.azimov.util.Log;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DefaultQueryBotUseCase implements QueryBotUseCase {

    private static final String TAG = "DefaultQueryBotUseCase";

    private final BotComponent mBotComponent;
    /**
     * Shared by every query made through this instance; each element is one message stream
     * produced by query.
     */
    private final Subject<Flowable<DomainBotMessage>> mActiveMessageStream;

    public DefaultQueryBotUseCase(BotComponent botComponent) {
        mBotComponent = botComponent;
        // Late subscribers get at most the last 10 message streams, and only those emitted within
        // the last 30 seconds. Serialized, as queries push into it from different threads.
        mActiveMessageStream = ReplaySubject.<Flowable<DomainBotMessage>>createWithTimeAndSize(30, TimeUnit.SECONDS, Schedulers.io(), 10).toSerialized();
    }

    @Override
    public Observable<Flowable<DomainBotMessage>> getActiveMessages() {
        return mActiveMessageStream;
    }

    @Override
    public Flowable<Flowable<DomainBotMessage>> query(@NonNull String userGuid, @NonNull Bot bot, String query) {
        // Deferred so that each subscription to the returned flowable builds a fresh pipeline,
        // with its own save, its own service calls and its own feed into the shared subject.
        return Flowable.defer(() -> {
            // Cached because both combineLatest and startWith subscribe to it; without the cache
            // the pending message would be saved twice.
            Flowable<DomainBotMessage> saveQuery = saveQuery(userGuid, bot.getGuid(), query).cache();

            // Sources are queried one after another, in the order the store emits them. The cache
            // lets botMessage and combineLatest share one set of service calls.
            Flowable<BotApiServiceResponse> request = mBotComponent.getStore()
                    .getBotSources(bot.getId())
                    .concatMap(botSource ->
                            mBotComponent.getServiceManager().query(botSource.getName(), query))
                    .cache();

            // Each service response is saved through the bot response use case, and every
            // resulting element is held back by 100 ms.
            Flowable<Flowable<DomainBotMessage>> botMessage = request
                    .concatMap(botServiceResponse -> mBotComponent
                            .provideBotResponseUseCase()
                            .saveBotResponse(userGuid, bot, botServiceResponse))
                    .delay(100, TimeUnit.MILLISECONDS)
                    .cache();

            BotResponseUseCase botResponseUseCase = mBotComponent.provideBotResponseUseCase();
            // startWith emits the saved pending message first. After that, combineLatest pairs it
            // with every response, so with two sources the query message is updated and persisted
            // twice.
            Flowable<DomainBotMessage> userMessage = Flowable
                    .combineLatest(saveQuery, request, (message, response) ->
                            botResponseUseCase.updateMessageFromResponse(message, response))
                    .concatMap(message -> mBotComponent
                            .provideMessageBotUseCase()
                            .updateMessage(message))
                    .startWith(saveQuery);

            // Connects once both the active message stream and the caller have subscribed
            Flowable<Flowable<DomainBotMessage>> merged = Flowable
                    .just(userMessage)
                    .mergeWith(botMessage)
                    .publish()
                    .autoConnect(2);

            // This internal subscription is one of the two that autoConnect waits for. Errors are
            // only logged here, while the caller's own subscription still receives them.
            merged.subscribe(message -> mActiveMessageStream.onNext(message),
                    throwable -> Log.d(TAG, throwable.toString()));
            return merged;
        });
    }

    @Override
    public Flowable<Flowable<DomainBotMessage>> requery(@NonNull String userGuid,
                                                        @NonNull Bot bot,
                                                        @NonNull String messageGuid) {
        // Each message that removeMessage emits is queried again with its stored text, so it is
        // saved anew as a pending message with a fresh guid and time.
        return mBotComponent
                .provideMessageBotUseCase()
                .removeMessage(messageGuid)
                .concatMap(message -> query(userGuid, bot, message.getText()));
    }

    private Flowable<DomainBotMessage> saveQuery(String userId, String botGuid,
                                                 String query) {
        // One Date feeds the guid and both timestamps, so all three agree.
        Date now = new Date();
        SimpleBotMessage message = new SimpleBotMessage(
                BotUtil.getMessageGuid(userId, botGuid, now),
                DomainBotMessage.SIMPLE,
                DomainBotMessage.PENDING,
                null,
                now,
                now,
                botGuid,
                userId,
                query
        );

        return mBotComponent
                .provideMessageBotUseCase()
                .saveMessage(message);
    }
}
