package com.akamai.android.sdk.p2p;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * Immutable settings for one P2P session: mode, display name and listener. Only the Builder
 * creates it, and build() refuses any missing field.
 */
public class P2PContext {
    private P2PEventListener.EventListener listener;
    private MODE mode;
    private String displayName;

    private P2PContext() {
    }

    public MODE getMode() {
        return mode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public P2PEventListener.EventListener getListener() {
        return listener;
    }

    /**
     * Builder that builds {@link P2PContext}
     */
    public static class Builder {
        P2PEventListener.EventListener listener;
        MODE mode;
        String name;

        /**
         * @param m This is user defined mode.
         */
        public Builder(MODE m) {
            mode = m;
        }

        /**
         * @param n Name of the device which can be shown to the user.
         * @return this builder
         * @throws IllegalArgumentException
         */
        public Builder setName(String n) throws IllegalArgumentException {
            // The limit is 100 UTF-8 bytes, not characters. For example, 40 three-byte characters
            // make 120 bytes and are rejected. A null name throws NullPointerException here.
            try {
                if (n.getBytes("UTF-8").length > 100)
                    throw new IllegalArgumentException("Name cannot be greater than 100 bytes");
                name = n;
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch does not run in practice. If it did,
                // name would stay unset and build() would fail.
                e.printStackTrace();
            }
            return this;
        }

        /**
         * @param l The SenderEventListener to set, callbacks fired in SENDER mode only
         * @return this builder
         */
        public Builder setSenderEventListener(P2PEventListener.SenderEventListener l) {
            // The listener type must match the mode, because the manager casts it to the sender or
            // receiver interface when it fires events.
            if (mode != MODE.SENDER)
                throw new IllegalStateException("setSenderEventListener allowed in SENDER mode");
            listener = l;
            return this;
        }

        /**
         * @param l The ReceiverEventListener to set, callbacks fired in RECEIVER mode only
         * @return this builder
         */
        public Builder setReceiverEventListener(P2PEventListener.ReceiverEventListener l) {
            if (mode != MODE.RECEIVER)
                throw new IllegalStateException("setReceiverEventListener allowed in RECEIVER mode");
            listener = l;
            return this;
        }

        /**
         * @return new P2PContext instance
         * @throws IllegalArgumentException
         */
        public P2PContext build() throws IllegalArgumentException {
            // An empty name is refused as well as a null one.
            if (mode == null || listener == null || TextUtils.isEmpty(name))
                throw new IllegalArgumentException("this.mode == null || this.listener == null || " +
                        "this.name is empty");
            P2PContext context = new P2PContext();
            context.mode = mode;
            context.displayName = name;
            context.listener = listener;
            return context;
        }
    }

    public enum MODE {
        /**
         * Sender mode, listens for receivers and sends content
         */
        SENDER,
        /**
         * Receiver mode, broadcasts device's availability for receiving content
         */
        RECEIVER
    }
}
