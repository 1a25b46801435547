/*
 * Turns a user's text query into a single GET to the conversational bot endpoint and exposes the
 * reply as a Flowable. query builds the request parameters, and the request itself only runs when
 * the Flowable is subscribed. transformResponse then maps the JSON reply into a response object,
 * so the stream emits at most one item and then completes. A query with no value gives an empty
 * Flowable and sends nothing.
 */
package com.pritelor.screen.bot.data.ebapiservice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.pritelor.screen.bot.data.BotApiService;
import com.pritelor.screen.bot.data.BotApiServiceResponse;
import com.pritelor.screen.bot.data.CompoundBotMessageData;
import com.pritelor.screen.bot.data.FailedApiServiceResponse;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that sends queries to the conversational bot endpoint
 */
public class EbBotApiService implements BotApiService {
    private static final String TAG = "EventbaseBotService";

    private final Context mContext;
    private final EbBotApiConfig mConfig;

    public EbBotApiService(@NonNull Context context, @NonNull EbBotApiConfig config) {
        mContext = context;
        mConfig = config;
    }

    @Override
    public Flowable<BotApiServiceResponse> query(@NonNull String query) {
        if(Util.hasValue(query)) {
            try {
                HashMap<String, Object> values = new HashMap<>();
                // The term is URL-encoded as UTF-8 before being added, so for example "hi there"
                // is sent as "hi+there".
                values.put("term", URLEncoder.encode(query, "UTF-8"));
                values.put("db_version", Database.getDatabaseVersion());
                if(Util.isDebugBuild()) {
                    values.put("debug", true);
                }
                // The request is built inside the create callback, so each subscription sends its
                // own request; subscribing twice sends two.
                return Flowable.create(emitter -> {
                    new BotEbApiRequest(mContext, AttendeeApi.getInstance()).withValues(values)
                            .withJsonObjectListener((success, request, result) -> {
                                BotApiServiceResponse response = transformResponse(success, result);

                                // transformResponse returns null only when there is no JSON body
                                // but the call succeeded; in that case nothing is emitted.
                                if (response != null) {
                                    emitter.onNext(response);
                                }

                                // Completion always follows, so a subscriber sees at most one item
                                // before the stream ends.
                                emitter.onComplete();
                            }).asGet().startRequest();
                }, BackpressureStrategy.BUFFER);
            } catch (UnsupportedEncodingException e) {
                Flowable.error(e);
            }
        }
        return Flowable.empty();
    }

    private static final String META = "meta";
    private static final String INTENT = "intent";
    private static final String TYPE = "type";
    private static final String QUERY = "query";
    private static final String DATA = "data";
    private static final String TEXT = "text";

    /**
     * The result is a parsed response when a body is present, and a FailedApiServiceResponse when
     * parsing throws or when there is no body and the call failed. With no body and success it is
     * null.
     */
    @Nullable
    @VisibleForTesting
    BotApiServiceResponse transformResponse(boolean success, @Nullable JSONObject jsonObject) {
        String text = null;
        BotApiServiceResponse botApiServiceResponse = null;
        CompoundBotMessageData dataResponse;

        if(jsonObject != null) {
            try {
                // "meta", "data" and meta "type" are required; if any is missing, a JSONException
                // leads to the failed response below.
                JSONObject metaData = jsonObject.getJSONObject(META);
                // The timestamp is the device's current time when the reply is handled, not a
                // value taken from the response.
                Date timestamp = DateUtil.currentDateTime();
                String type = metaData.getString(TYPE);
                // isNull is true both for an absent key and for a JSON null, so a missing intent
                // or query becomes null rather than an error.
                String intent = metaData.isNull(INTENT) ? null : metaData.getString(INTENT);
                String metaQuery = metaData.isNull(QUERY) ? null : metaData.getString(QUERY);
                JSONObject dataJson = jsonObject.getJSONObject(DATA);
                // The text stays null when data has no "text" or it is JSON null.
                text = !dataJson.isNull(TEXT) ? dataJson.optString(TEXT) : text;

                dataResponse = new EbCompoundBotMessageData(mConfig, dataJson);

                botApiServiceResponse = new EbBotApiServiceResponse(success, timestamp, type,
                        intent, metaQuery, text, dataResponse);
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
                botApiServiceResponse = new FailedApiServiceResponse();
            }
        } else if(!success){
            botApiServiceResponse = new FailedApiServiceResponse();
        }

        return  botApiServiceResponse;
    }
}
