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

    /** A new load begins, with the config kept from the last good one. */
    synchronized void startLoading(Map<String, Object> kept) {
        config = kept;
        state = State.LOADING;
    }

    void ready(Map<String, Object> fresh) {
        end(State.READY, fresh);
    }

    void fail() {
        end(State.FAILED, config);
    }

    private void end(State outcome, Map<String, Object> result) {
        List<IConfigReadyCallback> told;
        synchronized (this) {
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
