/*
 * Stand-in for firebase-jobdispatcher's JobParameters (the library is not served): what the host hands a
 * started job (see README, "Stand-ins").
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
