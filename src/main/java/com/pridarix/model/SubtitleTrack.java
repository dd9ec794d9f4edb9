/*
 * Builds the ordered text segments for one recorded audio piece from the key points whose
 * timestamps fall inside its time window; segmentAt then finds the segment in effect at a given
 * offset.
 */
package com.pridarix.model;

import com.obvora.model.OpusRecord;

import java.util.ArrayList;

public class SubtitleTrack {
    public class Segment {
        public final int index;
        public final int offset;
        public final String text;

        Segment(int i, int o, String t) {
            index = i;
            offset = o;
            text = t;
        }
    }

    public final int index;
    public final String fileName;
    public final long startMs;

    private final ArrayList<Segment> segments;

    public SubtitleTrack(int idx, OpusRecord record, ArrayList<KeyPoint> keyPoints) {
        index = idx;
        segments = new ArrayList<>();

        String s = record.getUrl();
        // A URL ending in .opus is rewritten to .mp3, and replace changes every .opus occurrence
        // in it.
        if (s.endsWith(".opus")) {
            s = s.replace(".opus", ".mp3");
        }

        fileName = s;
        // The window runs from the record time to that time plus startMs, with both ends
        // inclusive.
        startMs = record.getDurationSeconds();
        long ms = record.getTime();
        long end = ms + startMs;
        int c = 0;
        // With key points at 100, 250 and 400, record time 200 and startMs 300, the window is 200
        // to 500. Point 100 falls outside. Point 250 gives segment 0 at offset 0 with point 100's
        // text, then segment 1 at offset 50. Point 400 gives segment 2 at offset 200.
        for (int i = 0; i < keyPoints.size(); i++) {
            KeyPoint kp = keyPoints.get(i);
            if (kp.timestamp >= ms && kp.timestamp <= end) {
                int offset = (int) (kp.timestamp - ms);
                // The first segment starts at offset 0, carrying over the preceding key point's text
                if (segments.size() == 0 && offset != 0) {
                    if (i > 0) {
                        KeyPoint prev = keyPoints.get(i - 1);
                        segments.add(new Segment(c++, 0, prev.content.url));
                    } else {
                        segments.add(new Segment(c++, 0, ""));
                    }
                }

                segments.add(new Segment(c++, offset, kp.content.url));
            }
        }

        // With no key point inside the window, a single segment at offset 0 takes the last key
        // point's text, or empty text if there are none, so the track always has at least one
        // segment.
        if (segments.size() == 0) {
            if (keyPoints.size() > 0) {
                KeyPoint kp = keyPoints.get(keyPoints.size() - 1);
                segments.add(new Segment(c, 0, kp.content.url));
            } else {
                segments.add(new Segment(c, 0, ""));
            }
        }
    }

    public int size() {
        return segments.size();
    }

    /**
     * Scans in order and returns the last segment before the first one with a larger offset. With
     * offsets 0, 50 and 200, offset 120 gives the segment at 50, and a negative offset gives null.
     */
    public Segment segmentAt(int offset) {
        Segment segment = null;

        for (int i = 0; i < segments.size(); i++) {
            if (offset < segments.get(i).offset) {
                break;
            }

            segment = segments.get(i);
        }

        return segment;
    }

    /**
     * Throws for an index outside 0 to size() - 1.
     */
    public Segment getSegment(int index) {
        return segments.get(index);
    }
}
