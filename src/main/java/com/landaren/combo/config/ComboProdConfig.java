package com.landaren.combo.config;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The remote ("box") config of the product, fetched from the config server at each SDK start.
 * Until a load ends, {@link #getConfig()} holds the config kept from the last good load (empty on
 * the first start). When a load ends, each registered callback is told on the main thread:
 * {@code whenReady} with the fresh config, or {@code whenFail} with the kept one, then
 * {@code onConfigReady} either way. A callback registered after the end is told at once.
 */
public class ComboProdConfig {

    public interface IConfigReadyCallback {
        default void onConfigReady() {
        }

        default void whenReady(Map<String, Object> config) {
        }

        default void whenFail(Map<String, Object> config) {
        }
    }

    private enum State { LOADING, READY, FAILED }

    private volatile Map<String, Object> config = Collections.emptyMap();
    private State state = State.LOADING;
    private int load;
    private final List<IConfigReadyCallback> waiting = new ArrayList<>();

    public Map<String, Object> getConfig() {
        return config;
    }

    public void registerConfigReadyCallback(IConfigReadyCallback callback) {
        State now;
        synchronized (this) {
            if (state == State.LOADING) {
                waiting.add(callback);
                return;
            }
            now = state;
        }
        tell(callback, now, config);
    }

    /**
     * A new load begins, with the config kept from the last good one; the end of an earlier load
     * no longer counts.
     */
    synchronized int startLoading(Map<String, Object> kept) {
        config = kept;
        state = State.LOADING;
        return ++load;
    }

    void ready(int load, Map<String, Object> fresh) {
        end(load, State.READY, fresh);
    }

    void fail(int load) {
        end(load, State.FAILED, null);
    }

    private void end(int load, State outcome, Map<String, Object> fresh) {
        List<IConfigReadyCallback> told;
        Map<String, Object> result;
        synchronized (this) {
            if (load != this.load) {
                return;
            }
            result = fresh != null ? fresh : config;
            config = result;
            state = outcome;
            told = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (IConfigReadyCallback callback : told) {
            tell(callback, outcome, result);
        }
    }

    private static void tell(IConfigReadyCallback callback, State outcome, Map<String, Object> config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (outcome == State.READY) {
                callback.whenReady(config);
            } else {
                callback.whenFail(config);
            }
            callback.onConfigReady();
        });
    }
}
