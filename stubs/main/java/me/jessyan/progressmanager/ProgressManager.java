// Stand-in for ProgressManager (me.jessyan.progressmanager): an OkHttp interceptor that counts the bytes of each
// response body and reports the progress to the listeners of its URL on the main thread.
package me.jessyan.progressmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();
    private static final long REPORT_INTERVAL_MS = 150;
    private final Map<String, List<ProgressListener>> responseListeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        // This is added as an application interceptor. ProgressManager registers its interceptor
        // with addNetworkInterceptor, so there it sees each network response rather than only the
        // final one.
        return builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                List<ProgressListener> listeners = responseListeners.get(chain.request().url().toString());
                if (listeners == null || response.body() == null) return response;
                return response.newBuilder().body(new ProgressBody(response.body(), listeners)).build();
            }
        });
    }

    public synchronized void addResponseListener(String url, ProgressListener listener) {
        String key = key(url);
        List<ProgressListener> list = responseListeners.get(key);
        if (list == null) responseListeners.put(key, list = new CopyOnWriteArrayList<>());
        list.add(listener);
    }

    public void notifyOnErorr(String url, Exception e) {
        List<ProgressListener> listeners = responseListeners.get(key(url));
        if (listeners == null) return;
        for (ProgressListener listener : listeners) listener.onError(-1, e);
    }

    /** Requests carry the URL in OkHttp's canonical form, so listeners are kept under that form too. */
    private static String key(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? parsed.toString() : url;
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final List<ProgressListener> listeners;
        private BufferedSource source;

        ProgressBody(ResponseBody body, List<ProgressListener> listeners) {
            this.body = body;
            this.listeners = listeners;
        }

        @Override
        public MediaType contentType() { return body.contentType(); }

        @Override
        public long contentLength() { return body.contentLength(); }

        @Override
        public BufferedSource source() {
            if (source == null) source = Okio.buffer(new ForwardingSource(body.source()) {
                long total, sinceReport, lastReport = now();
                boolean finished;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // A failing read throws straight to the caller without calling any listener's
                    // onError. The library reports the IOException to each listener's onError and
                    // then rethrows it.
                    long read = super.read(sink, byteCount);
                    if (finished) return read;
                    if (read > 0) { total += read; sinceReport += read; }
                    long length = contentLength();
                    finished = read == -1 || (length > 0 && total >= length);
                    long now = now();
                    if (finished || now - lastReport >= REPORT_INTERVAL_MS) {
                        int percent = finished ? 100 : length > 0 ? (int) (total * 100 / length) : 0;
                        long speed = sinceReport * 1000 / Math.max(1, now - lastReport);
                        final ProgressInfo info = new ProgressInfo(percent, speed, finished);
                        sinceReport = 0;
                        lastReport = now;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ProgressListener listener : listeners) listener.onProgress(info);
                            }
                        });
                    }
                    return read;
                }
            });
            return source;
        }
    }
}
