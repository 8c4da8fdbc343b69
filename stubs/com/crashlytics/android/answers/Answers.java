package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers event reporter, which no package registry here serves: a kit that
 * Fabric.with takes and that reports nothing.
 */
public class Answers {
}
