// Stand-in for the Twilio Video SDK: log levels.
package com.twilio.video;

/**
 * Twilio also has levels between these two.
 */
public enum LogLevel { OFF, ALL }
