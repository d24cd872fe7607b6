/*
 * Queries the identify service over HTTP for reputation and caller data, either for one number
 * with GET or for a batch with POST, and provides static helpers that turn a reputation or
 * category string into an icon or a label. The service URL, headers and API paths come from
 * IcsConfig. As a Runnable, it does one single-number lookup with the constructor's context and
 * number, stores the entry in a volatile field and counts down the shared latch, so a thread
 * waiting on the latch can then read getResult. Response codes 303 and 406 are passed to ICS
 * handlers; other failures give null or a no-result entry.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NidbManager encapsulates the logic and application state required to retrieve attribution
 * information from the CallerID service.
 */
public class NidbManager implements Runnable {
    private final static String m_logTag = "com.talmelix.icslib.NidbManager";

    private Context context;
    private String mdn;
    private String extra;
    private CountDownLatch latch;

    /**
     * Written by run on the worker thread and volatile so readers on other threads see the entry;
     * null until run completes.
     */
    private volatile NidbLookupEntry result;

    public NidbManager(Context context, String mdn, String extra, CountDownLatch latch) {
        this.context = context;
        this.mdn = mdn;
        this.extra = extra;
        this.latch = latch;
    }

    /**
     * Builds a request body to post the lookup list.
     */
    private String buildBatchRequestBody2(Context context, ArrayList list) {
        StringBuilder requestBody = new StringBuilder();

        try {
            IcsConfig prefsStore = IcsConfig.getInstance(context);
            int maxNegativeResponses = 0;
            int maxPositiveResponses = 0;

            // Partial-feature mode reads the freemium limits; every other mode, trial included,
            // reads the premium ones.
            if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE) {
                maxNegativeResponses = prefsStore.getInt("ics_init_freemium_spam_count");
                maxPositiveResponses = prefsStore.getInt("ics_init_freemium_identified_count");
            } else {
                maxNegativeResponses = prefsStore.getInt("ics_init_premium_spam_count");
                maxPositiveResponses = prefsStore.getInt("ics_init_premium_identified_count");
            }

            requestBody.append("{");
            requestBody.append("\"").append("maxNegativeResponses").append("\"");
            requestBody.append(":").append(maxNegativeResponses).append(",");
            requestBody.append("\"").append("maxPositiveResponses").append("\"");
            requestBody.append(":").append(maxPositiveResponses).append(",");
            requestBody.append("\"").append("lookupList").append("\"");
            requestBody.append(":").append("[");

            String mdn;

            // A comma goes before every item except the first, so an empty list gives an empty
            // array.
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    requestBody.append(",");
                }

                JSONObject jsonObject = (JSONObject) list.get(i);
                mdn = jsonObject.getString("number").trim();

                requestBody.append("\"").append(mdn).append("\"");
            }
            requestBody.append("]");
            requestBody.append("}");
        } catch (JSONException x) {
            if (ICS.debugLogging) {
                Log.e(m_logTag, "exception in buildBatchRequestBody()::: " + x.toString());
            }
        }
        return requestBody.toString();
    }

    /**
     * Posts the batch body to the base URL plus the batch API path and parses a 200 response into
     * a JSONObject. It returns null for an empty list, for any missing config value, for any
     * non-200 code and on any exception, which is caught and logged. The connection, once opened,
     * is disconnected in finally.
     */
    public JSONObject lookupMdnList3(Context context, ArrayList list) {
        JSONObject jsonObject = null;

        if (list.size() > 0) {
            HttpURLConnection httpConn = null;

            try {
                IcsConfig prefsStore = IcsConfig.getInstance(context);
                String httpBaseUrl = prefsStore.getString("ics_identify_service_url");
                String httpHeaders = prefsStore.getString("ics_identify_service_headers");
                String httpBatchApi = prefsStore.getString("ics_identify_service_batch_api");

                if (!TextUtils.isEmpty(httpBaseUrl) && !TextUtils.isEmpty(httpHeaders) && !TextUtils.isEmpty(httpBatchApi)) {
                    httpBaseUrl += httpBatchApi;

                    if (ICS.debugLogging) {
                        Log.d(m_logTag, "lookupMdnList()::: server url=" + httpBaseUrl);
                    }

                    URL url = new URL(httpBaseUrl);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestProperty("Content-type", "application/json; charset=UTF-8");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.setRequestMethod("POST");
                    // Redirects are not followed, so a 303 reaches the response-code check below.
                    httpConn.setInstanceFollowRedirects(false);
                    ICSUtils.setRequestHeaders(httpConn, httpHeaders);

                    String requestBody = buildBatchRequestBody2(context, list);
                    if (ICS.debugLogging) {
                        Log.d(m_logTag, "lookupMdnList()::: request body=" + requestBody);
                    }

                    // The body is encoded as UTF-8 to match the content-type header, and the
                    // stream is closed before getResponseCode reads the reply.
                    OutputStream os = httpConn.getOutputStream();
                    byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
                    os.write(bytes);
                    os.close();

                    int response_code = httpConn.getResponseCode();
                    if (ICS.debugLogging) {
                        Log.d(m_logTag, "lookupMdnList()::: returned response_code=" + response_code);
                    }
                    if (response_code == HttpURLConnection.HTTP_OK) {
                        String resultJson = ICSUtils.readResponseAsString(httpConn);

                        jsonObject = new JSONObject(resultJson);
                        if (ICS.debugLogging) {
                            Log.d(m_logTag, "lookupMdnList()::: result=" + jsonObject.toString());
                        }
                    } else {
                        jsonObject = null;
                        if (response_code == HttpURLConnection.HTTP_SEE_OTHER/*303*/) {
                            ICS.authorizationRequired2(context);
                        } else if (response_code == 406) {
                            ICS.updateRequired2(context);
                        }
                    }
                }
            } catch (Exception x) {
                if (ICS.debugLogging) {
                    Log.e(m_logTag, "exception in lookupMdnList()::: " + x.toString());
                }
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Maps reputation -1 and -2 to the first spam icon, -3 to the second and -4 to the third; any
     * other value leaves resId at 0 and returns null. A null reputation throws.
     */
    public static Drawable getSpamRiskIcon(Context context, String reputation) {
        int resId = 0;
        if (reputation.equalsIgnoreCase("-1") || reputation.equalsIgnoreCase("-2")) {
            resId = R.drawable.ics_spam_risk_1;
        } else if (reputation.equalsIgnoreCase("-3")) {
            resId = R.drawable.ics_spam_risk_2;
        } else if (reputation.equalsIgnoreCase("-4")) {
            resId = R.drawable.ics_spam_risk_3;
        }
        if (resId > 0) {
            return ContextCompat.getDrawable(context, resId);
        }
        return null;
    }

    public NidbLookupEntry getResult() {
        return result;
    }

    /**
     * Looks up the provided MDN reputation data from the service. The provided
     * context is used to load configuration.
     */
    public NidbLookupEntry lookupMdn2(Context context, String mdn, String httpApi) {
        NidbLookupEntry nidbEntry = new NidbLookupEntry();
        HttpURLConnection httpConn = null;

        try {
            IcsConfig prefsStore = IcsConfig.getInstance(context);

            String httpBaseUrl = prefsStore.getString("ics_identify_service_url");
            String httpHeaders = prefsStore.getString("ics_identify_service_headers");

            if (!TextUtils.isEmpty(httpBaseUrl) && !TextUtils.isEmpty(httpHeaders) && !TextUtils.isEmpty(httpApi)) {
                httpBaseUrl += String.format(httpApi, mdn);

                if (ICS.debugLogging) {
                    Log.d(m_logTag, "lookupMdn()::: server url=" + httpBaseUrl);
                }

                URL url = new URL(httpBaseUrl);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setInstanceFollowRedirects(false);
                ICSUtils.setRequestHeaders(httpConn, httpHeaders);

                int response_code = httpConn.getResponseCode();
                if (ICS.debugLogging) {
                    Log.d(m_logTag, "lookupMdn()::: returned response_code=" + response_code);
                }

                if (response_code == HttpURLConnection.HTTP_OK) {
                    String resultJson = ICSUtils.readResponseAsString(httpConn);

                    JSONObject jsonObject = new JSONObject(resultJson);
                    if (ICS.debugLogging) {
                        Log.d(m_logTag, "lookupMdn()::: result=" + jsonObject.toString());
                    }

                    // Only a 200 response replaces the default entry; the JSON constructor then
                    // decides from the body whether the number was found.
                    nidbEntry = new NidbLookupEntry(context, mdn, jsonObject);
                } else {
                    if (response_code == HttpURLConnection.HTTP_SEE_OTHER/*303*/) {
                        ICS.authorizationRequired2(context);
                    } else if (response_code == 406) {
                        ICS.updateRequired2(context);
                    }
                }
            }
        } catch (Exception x) {
            if (ICS.debugLogging) {
                Log.e(m_logTag, "exception in lookupMdn()::: " + x.toString());
            }
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return nidbEntry;
    }

    /**
     * Scammer and spoofer share the fraud label, spammer gets the spam label, and any other value
     * gets the robocaller label; matching ignores case, and a null category throws.
     */
    public static String getSpamCategoryLabel(Context context, String category) {
        int resId = 0;
        if (category.equalsIgnoreCase("scammer") || category.equalsIgnoreCase("spoofer")) {
            resId = R.string.ics_potential_fraud;
        } else if (category.equalsIgnoreCase("spammer")) {
            resId = R.string.ics_potential_spam;
        } else {
            resId = R.string.ics_robo_caller;
        }
        return context.getString(resId);
    }

    /**
     * Leaves context, number and latch null, so run cannot be used on an instance built this way;
     * the lookup methods take their own context instead.
     */
    public NidbManager() {}

    @Override
    public void run() {
        try {
            IcsConfig prefsStore = IcsConfig.getInstance(context);
            String httpApi = prefsStore.getString("ics_identify_service_rep_only_api");
            result = lookupMdn2(context, mdn, httpApi);
        } finally {
            latch.countDown();
        }
    }
}
