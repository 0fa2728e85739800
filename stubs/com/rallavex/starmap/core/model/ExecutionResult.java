// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import lombok.Getter;

@Getter
public class ExecutionResult {
    private final String status;
    private Object result;
    private String errorMsg;
    private boolean callback;
    private long callbackSeconds;

    private ExecutionResult(String status) {
        this.status = status;
    }

    public static ExecutionResult success() {
        return new ExecutionResult("SUCCESS");
    }

    public static ExecutionResult failed() {
        return new ExecutionResult("FAILED");
    }

    public static ExecutionResult stopped() {
        return new ExecutionResult("STOPPED");
    }

    public static ExecutionResult hangUp() {
        return new ExecutionResult("HANG_UP");
    }

    public ExecutionResult result(Object result) {
        this.result = result;
        return this;
    }

    public ExecutionResult errorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public ExecutionResult shouldCallback(boolean callback, long callbackSeconds) {
        this.callback = callback;
        this.callbackSeconds = callbackSeconds;
        return this;
    }

    public ExecutionResult build() {
        return this;
    }
}
