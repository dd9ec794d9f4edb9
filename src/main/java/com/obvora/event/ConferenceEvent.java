/*
 * A conference event made of a numeric code and an optional payload, where dispatch calls the one
 * handler method that matches the code. Each payload is filled only by a matching constructor or
 * setter: 261 reads text, 259 reads the int and string pair, 769 reads detail, and 770 reads extra
 * from setExtra. Codes not in the switch make no call.
 */
package com.obvora.event;

public class ConferenceEvent extends BaseEvent {

    /**
     * Set once at construction, and it alone decides which handler method runs.
     */
    private final int code;
    private String text;
    /**
     * Set only by the seven-argument constructor; code 769 reads it.
     */
    private DetailExtra detail;
    /**
     * Set only by setExtra; code 770 reads its value.
     */
    private IntExtra extra;
    private int intValue;
    private String stringValue;

    public ConferenceEvent(String name, int code) {
        super(name);
        this.code = code;
    }

    // Calls the listener method that matches this event's code
    public void dispatch(ConferenceEventHandler handler) {
        // A null handler is ignored.
        if (handler == null)
            return;
        switch (code) {
            case 784:
                handler.onConferenceStart();
                break;
            case 261:
                handler.onConferenceNotice(text);
                break;
            case 769:
                handler.onConferenceEvent(detail.value, detail.label, detail.message, detail.source, detail.tag);
                break;
            case 259:
                handler.onConferenceEventCode(intValue, stringValue);
                break;
            case 770:
                handler.onConferenceReason(extra.value);
                break;
            case 258:
                handler.onConferenceNormal();
                break;
            case 257:
                handler.onConferenceKicked();
                break;
            case 260:
                handler.onConferenceError();
                break;

            case 771:
                handler.onConferenceAdded();
                break;
            case 772:
                handler.onConferenceRemoved();
                break;
            case 773:
                handler.onConferenceUpdated();
                break;
            case 774:
                handler.onConferenceCalling();
                break;
            case 775:
                handler.onConferenceCalled();
                break;
            case 776:
                handler.onConferenceJoined();
                break;
            case 777:
                handler.onConferenceLeft();
                break;
            case 516:
                handler.onConferenceJoinFailed();
                break;
            case 515:
                handler.onConferenceInviting();
                break;
            case 1025:
                handler.onConferenceOnHold();
                break;
            case 517:
                handler.onConferenceOffHold();
                break;
            case 518:
                handler.onConferenceBeOnHold();
                break;
        }
    }

    /**
     * Returns this so that setting the extra can be chained, for example new ConferenceEvent(n,
     * 770).setExtra(r).dispatch(h).
     */
    public ConferenceEvent setExtra(int reason) {
        extra = new IntExtra(reason);
        return this;
    }

    /**
     * An inner, non-static class, so each instance is tied to its enclosing event.
     */
    public class DetailExtra extends IntExtra {
        public String message;
        public String label;
        public String source;
        public String tag;

        public DetailExtra(int value, String label, String message, String source, String tag) {
            super(value);
            this.label = label;
            this.message = message;
            this.source = source;
            this.tag = tag;
        }
    }

    public class IntExtra {
        public int value;

        public IntExtra(int value) {
            this.value = value;
        }
    }

    /**
     * For events whose code is 261, which passes the text to the handler.
     */
    public ConferenceEvent(String name, int code, String text) {
        this(name, code);
        this.text = text;
    }

    /**
     * For events whose code is 769, which passes these five values to the handler.
     */
    public ConferenceEvent(String name, int code, int ec, String label, String message, String source, String tag) {
        this(name, code);
        detail = new DetailExtra(ec, label, message, source, tag);
    }

    /**
     * For events whose code is 259, which passes the number and label to the handler.
     */
    public ConferenceEvent(String name, int code, int value, String label) {
        this(name, code);
        intValue = value;
        stringValue = label;
    }
}
