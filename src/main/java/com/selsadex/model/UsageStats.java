/*
 * Plain holder for transfer byte counts, start, end and update times, a sample count, and two
 * float measures.
 */
package com.selsadex.model;

public final class UsageStats {
    public long totalBytes;
    public long bytesSent;
    public long bytesReceived;
    public long startTime;
    public int sampleCount;
    public float rate;
    public float ratio;
    public long endTime;
    public long lastUpdated;
}
