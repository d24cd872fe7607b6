package job;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.FetchUtils;

/**
 * A background job that reports a fetch or upload to a ResultReceiver: code 1 when it failed,
 * code 2 with the final URL, the content and its type when it succeeded.
 */
public abstract class ReceiverJob {
    protected final boolean tracing = Constants.NETWORK_TRACING;
    private final ResultReceiver receiver;

    protected ReceiverJob(ResultReceiver receiver) {
        this.receiver = receiver;
    }

    protected void deliverResult(FetchUtils.Results results) {
        if (results == null) {
            receiver.send(1, null);
            return;
        }
        final Bundle data = new Bundle();
        data.putString("com.uscc.ecid.finalURL", results.mFinalUrl);
        data.putString("com.uscc.ecid.cntnt", results.mContent);
        data.putString("com.uscc.ecid.cntnt-type", results.mContentType);
        receiver.send(2, data);
    }
}
